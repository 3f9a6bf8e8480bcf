package com.hypixel.hytale.builtin.instances.removal;

import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;

// Stand-in for the game server class of this name (see stubs/README.md).
/** When an instance world may be removed. The stand-in records conditions; it removes no world. */
@FunctionalInterface
public interface RemovalCondition {
	/** No conditions: the world is never removed on its own. */
	RemovalCondition[] EMPTY = new RemovalCondition[0];

	boolean shouldRemoveWorld(@Nonnull World world);
}
