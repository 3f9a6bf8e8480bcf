package com.hypixel.hytale.server.npc.instructions;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.sensorinfo.InfoProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// Stand-in for the game server class of this name (see stubs/README.md).
/** One step of an NPC instruction: checked with canExecute, then run with execute. */
public interface Action {
	boolean canExecute(@Nonnull Ref<EntityStore> ref, @Nonnull ExecutionSupport executionSupport,
			@Nullable InfoProvider sensorInfo, double dt, @Nonnull Store<EntityStore> store);

	boolean execute(@Nonnull Ref<EntityStore> ref, @Nonnull ExecutionSupport executionSupport,
			@Nullable InfoProvider sensorInfo, double dt, @Nonnull Store<EntityStore> store);
}
