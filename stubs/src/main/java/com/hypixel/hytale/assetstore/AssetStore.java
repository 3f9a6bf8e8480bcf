package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.assetstore.map.IndexedAssetMap;

// Stand-in for the game server's asset store (see stubs/README.md).
/** Holds the asset map of one asset type. */
public class AssetStore<K, T, M extends IndexedAssetMap<K, T>> {
	private final Class<T> assetClass;
	private final M assetMap;

	public AssetStore(Class<T> assetClass, M assetMap) {
		this.assetClass = assetClass;
		this.assetMap = assetMap;
	}

	public Class<T> getAssetClass() {
		return this.assetClass;
	}

	public M getAssetMap() {
		return this.assetMap;
	}
}
