package com.hypixel.hytale.builtin.augmentblocks;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Helpers of the augment-block module. */
public final class AugmentBlocksUtils {
	private AugmentBlocksUtils() {
	}

	/**
	 * The augment tags granted by the augment blocks within {@code radius} blocks (sphere) of
	 * {@code center}, the block at the centre itself left out.
	 */
	@Nonnull
	public static Set<String> collectActiveAugmentTags(@Nonnull Store<ChunkStore> store, @Nonnull Vector3i center, int radius) {
		Set<String> tags = new LinkedHashSet<>();
		ChunkStore chunkStore = store.getExternalData();
		int radiusSq = radius * radius;
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dy = -radius; dy <= radius; dy++) {
				for (int dz = -radius; dz <= radius; dz++) {
					int distSq = dx * dx + dy * dy + dz * dz;
					if (distSq == 0 || distSq > radiusSq) continue;
					int x = center.x + dx, y = center.y + dy, z = center.z + dz;
					Ref<ChunkStore> section = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
					if (section == null || !section.isValid()) continue;
					Ref<ChunkStore> blockEntity = BlockModule.getBlockEntity(store, section, x, y, z);
					if (blockEntity == null || !blockEntity.isValid()) continue;
					AugmentBlock augment = store.getComponent(blockEntity, AugmentBlock.getComponentType());
					if (augment == null) continue;
					for (String tag : augment.getGrantsAugmentTags()) {
						if (tag != null) tags.add(tag);
					}
				}
			}
		}
		return tags;
	}
}
