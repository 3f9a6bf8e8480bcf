package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.hypixel.hytale.assetstore.map.IndexedAssetMap;

// Stand-in for the game server class of this name (see stubs/README.md).
/** A sound event asset; only its id is known here, and any id is accepted as a plain asset. */
public class SoundEvent {
	private static final IndexedAssetMap<String, SoundEvent> ASSET_MAP = new IndexedAssetMap<>(SoundEvent::new);

	private final String id;

	public SoundEvent(String id) {
		this.id = id;
	}

	public static IndexedAssetMap<String, SoundEvent> getAssetMap() {
		return ASSET_MAP;
	}

	public String getId() {
		return this.id;
	}

	@Override
	public String toString() {
		return "SoundEvent[" + this.id + "]";
	}
}
