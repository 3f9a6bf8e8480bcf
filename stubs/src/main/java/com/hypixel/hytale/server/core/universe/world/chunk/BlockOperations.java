package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Block edits that work on a section entity of a chunk store. */
public final class BlockOperations {

	private BlockOperations() {
	}

	/**
	 * Puts the {@code stateName} state of {@code baseType} at the position: the block type
	 * {@code <base id>_State_<stateName>} (a state of the base, so its default state key names the
	 * base), or the base itself for an empty state name.
	 *
	 * @return false when the section entity has no block section
	 */
	public static boolean setBlockInteractionState(ChunkStore chunkStore, Ref<ChunkStore> sectionRef, int x, int y, int z,
			BlockType baseType, String stateName, boolean notify) {
		BlockSection section = chunkStore.getStore().getComponent(sectionRef, BlockSection.getComponentType());
		if (section == null) return false;
		section.set(x, y, z, stateIndex(baseType, stateName));
		return true;
	}

	/** Index of the state block type, registering it as a state of the base on first use. */
	public static int stateIndex(BlockType baseType, String stateName) {
		if (stateName == null || stateName.isEmpty()) {
			return BlockType.getAssetMap().getIndex(baseType.getId());
		}
		String key = baseType.getId() + "_State_" + stateName;
		synchronized (BlockType.getAssetMap()) {
			BlockType existing = BlockType.getAssetMap().getAsset(key);
			if (existing == null || !baseType.getId().equals(existing.getDefaultStateKey())) {
				return BlockType.getAssetMap().put(key, new BlockType(key, baseType.getGroup(), baseType.getId(),
						baseType.getData().getRawTags()));
			}
			return BlockType.getAssetMap().getIndex(key);
		}
	}
}
