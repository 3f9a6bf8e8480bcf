package com.hypixel.hytale.builtin.augmentblocks;

import com.hypixel.hytale.builtin.augmentblocks.config.AugmentBlockUpgradeLevel;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * A block-entity component of an augment block: the augment tags it grants to blocks around it,
 * the radius it looks in, and its upgrade levels (level 1 first).
 */
public class AugmentBlock implements Component<ChunkStore> {
	private static final class TypeHolder {
		static final ComponentType<ChunkStore, AugmentBlock> TYPE =
				ChunkStore.REGISTRY.registerComponent(AugmentBlock.class, AugmentBlock::new);
	}

	private String[] grantsAugmentTags = new String[0];
	private int radius;
	private AugmentBlockUpgradeLevel[] levels = new AugmentBlockUpgradeLevel[0];

	public AugmentBlock() {
	}

	public AugmentBlock(@Nonnull String[] grantsAugmentTags, int radius, @Nonnull AugmentBlockUpgradeLevel... levels) {
		this.grantsAugmentTags = grantsAugmentTags.clone();
		this.radius = Math.max(0, radius);
		this.levels = levels.clone();
	}

	public static ComponentType<ChunkStore, AugmentBlock> getComponentType() {
		return TypeHolder.TYPE;
	}

	@Nonnull
	public String[] getGrantsAugmentTags() {
		return grantsAugmentTags.clone();
	}

	public int getRadius() {
		return radius;
	}

	public int getMaxLevel() {
		return levels.length;
	}

	/** Upgrade level {@code level} (1-based), or null when the block does not define it. */
	@Nullable
	public AugmentBlockUpgradeLevel getLevel(int level) {
		return level >= 1 && level <= levels.length ? levels[level - 1] : null;
	}

	@Nonnull
	@Override
	public AugmentBlock clone() {
		return new AugmentBlock(grantsAugmentTags, radius, levels);
	}
}
