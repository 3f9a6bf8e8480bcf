package com.hypixel.hytale.server.core.asset.type.weather.config;

import com.hypixel.hytale.assetstore.map.IndexedAssetMap;

// Stand-in for the game server class of this name (see stubs/README.md).
/** A weather asset; only its id is known here, and any id is accepted as a plain asset. */
public class Weather {
	private static final IndexedAssetMap<String, Weather> ASSET_MAP = new IndexedAssetMap<>(Weather::new);

	static {
		// Index 0 stands for "no weather" (WeatherTracker.NO_WEATHER), so no real asset gets it.
		ASSET_MAP.put("", new Weather(""));
	}

	private final String id;

	public Weather(String id) {
		this.id = id;
	}

	public static IndexedAssetMap<String, Weather> getAssetMap() {
		return ASSET_MAP;
	}

	public String getId() {
		return this.id;
	}

	@Override
	public String toString() {
		return "Weather[" + this.id + "]";
	}
}
