package com.hypixel.hytale.builtin.augmentblocks.progression;

import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Augment progression's world rules. */
public final class AugmentProgression {
	private AugmentProgression() {
	}

	/** Whether {@code world} takes part in instance-scoped progression: true for instance worlds. */
	public static boolean participates(@Nonnull World world) {
		return InstancesPlugin.get().isInstanceWorld(world.getName());
	}
}
