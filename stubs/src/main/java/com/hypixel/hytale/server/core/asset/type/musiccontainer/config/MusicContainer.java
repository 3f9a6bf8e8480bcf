package com.hypixel.hytale.server.core.asset.type.musiccontainer.config;

import com.hypixel.hytale.assetstore.map.IndexedAssetMap;

// Stand-in for the game server class of this name (see stubs/README.md).
/** A music container asset; only its id is known here, and any id is accepted as a plain asset. */
public class MusicContainer {
	private static final IndexedAssetMap<String, MusicContainer> ASSET_MAP = new IndexedAssetMap<>(MusicContainer::new);

	private final String id;

	public MusicContainer(String id) {
		this.id = id;
	}

	public static IndexedAssetMap<String, MusicContainer> getAssetMap() {
		return ASSET_MAP;
	}

	public String getId() {
		return this.id;
	}

	@Override
	public String toString() {
		return "MusicContainer[" + this.id + "]";
	}
}
