package com.hypixel.hytale.builtin.augmentblocks.config;

import javax.annotation.Nonnull;

// Stand-in for the game server class of this name (see stubs/README.md).
/** One upgrade level of an augment block: the augment tags that must be active around it. */
public class AugmentBlockUpgradeLevel {
	private final String[] requiredAugmentTags;

	public AugmentBlockUpgradeLevel(@Nonnull String... requiredAugmentTags) {
		this.requiredAugmentTags = requiredAugmentTags.clone();
	}

	@Nonnull
	public String[] getRequiredAugmentTags() {
		return requiredAugmentTags.clone();
	}
}
