package com.hypixel.hytale.assetstore.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

// Stand-in for the game server's indexed asset maps (see stubs/README.md).
/**
 * Assets by key and by a dense int index. The stand-in ships no asset files, so an unknown key
 * creates a plain asset through the factory; {@link #getIndex} answers {@link Integer#MIN_VALUE}
 * only for a null key, and {@link #getAsset(int)} null for an index never handed out.
 */
public class IndexedAssetMap<K, T> {
	/** Index the maps answer for "no such asset". */
	public static final int NOT_FOUND = Integer.MIN_VALUE;

	private final Function<K, T> factory;
	private final Map<K, Integer> indexByKey = new HashMap<>();
	private final List<K> keys = new ArrayList<>();
	private final List<T> assets = new ArrayList<>();

	public IndexedAssetMap(Function<K, T> factory) {
		this.factory = factory;
	}

	/** Registers an asset under its key, replacing an older one with the same key. */
	public synchronized int put(K key, T asset) {
		Integer index = this.indexByKey.get(key);
		if (index != null) {
			this.assets.set(index, asset);
			return index;
		}
		this.keys.add(key);
		this.assets.add(asset);
		this.indexByKey.put(key, this.assets.size() - 1);
		return this.assets.size() - 1;
	}

	public synchronized int getIndex(@Nullable K key) {
		if (key == null) return NOT_FOUND;
		Integer index = this.indexByKey.get(key);
		return index != null ? index : this.put(key, this.factory.apply(key));
	}

	@Nullable
	public synchronized T getAsset(@Nullable K key) {
		if (key == null) return null;
		return this.assets.get(this.getIndex(key));
	}

	@Nullable
	public synchronized T getAsset(int index) {
		return index >= 0 && index < this.assets.size() ? this.assets.get(index) : null;
	}
}
