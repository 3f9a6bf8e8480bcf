package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.BlockTypeAssetMap;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * A block type asset. Ids without a registered asset become plain block types (no group, no tags,
 * no state key, no block entity). Index 0 is {@link #EMPTY_ID}, the air block.
 */
public class BlockType {
	public static final String EMPTY_ID = "Empty";

	private static final BlockTypeAssetMap<String, BlockType> ASSET_MAP = new BlockTypeAssetMap<>(BlockType::new);
	private static final AssetStore<String, BlockType, BlockTypeAssetMap<String, BlockType>> ASSET_STORE =
			new AssetStore<>(BlockType.class, ASSET_MAP);

	static {
		ASSET_MAP.put(EMPTY_ID, new BlockType(EMPTY_ID));
	}

	private final String id;
	@Nullable
	private final String group;
	@Nullable
	private final String defaultStateKey;
	private final Data data;
	@Nullable
	private final Holder<ChunkStore> blockEntity;

	public BlockType(String id) {
		this(id, null, null, Map.of());
	}

	public BlockType(String id, @Nullable String group, @Nullable String defaultStateKey, Map<String, String[]> rawTags) {
		this(id, group, defaultStateKey, rawTags, null);
	}

	public BlockType(String id, @Nullable String group, @Nullable String defaultStateKey, Map<String, String[]> rawTags,
			@Nullable Holder<ChunkStore> blockEntity) {
		this.id = id;
		this.group = group;
		this.defaultStateKey = defaultStateKey;
		this.data = new Data(rawTags);
		this.blockEntity = blockEntity;
	}

	public static BlockTypeAssetMap<String, BlockType> getAssetMap() {
		return ASSET_MAP;
	}

	public static AssetStore<String, BlockType, BlockTypeAssetMap<String, BlockType>> getAssetStore() {
		return ASSET_STORE;
	}

	public String getId() {
		return this.id;
	}

	@Nullable
	public String getGroup() {
		return this.group;
	}

	/** Key of the base type this type is a state of, or null for a base type. */
	@Nullable
	public String getDefaultStateKey() {
		return this.defaultStateKey;
	}

	public Data getData() {
		return this.data;
	}

	/** The components a placed block of this type gets as its block entity, or null when it has none. */
	@Nullable
	public Holder<ChunkStore> getBlockEntity() {
		return this.blockEntity;
	}

	@Override
	public String toString() {
		return "BlockType[" + this.id + "]";
	}

	/** Extra asset data: the raw tags, by category. */
	public static class Data {
		private final Map<String, String[]> rawTags;

		public Data(Map<String, String[]> rawTags) {
			this.rawTags = Collections.unmodifiableMap(new HashMap<>(rawTags));
		}

		public Map<String, String[]> getRawTags() {
			return this.rawTags;
		}
	}
}
