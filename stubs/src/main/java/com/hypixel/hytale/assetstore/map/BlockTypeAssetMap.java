package com.hypixel.hytale.assetstore.map;

import java.util.function.Function;

// Stand-in for the game server class of this name (see stubs/README.md).
/** The block type map; index 0 is the empty (air) block. */
public class BlockTypeAssetMap<K, T> extends IndexedAssetMap<K, T> {
	public BlockTypeAssetMap(Function<K, T> factory) {
		super(factory);
	}
}
