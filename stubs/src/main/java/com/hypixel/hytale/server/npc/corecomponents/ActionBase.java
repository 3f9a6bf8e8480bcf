package com.hypixel.hytale.server.npc.corecomponents;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderActionBase;
import com.hypixel.hytale.server.npc.instructions.Action;
import com.hypixel.hytale.server.npc.instructions.ExecutionSupport;
import com.hypixel.hytale.server.npc.sensorinfo.InfoProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Base of the built-in and plugin actions: runs only on a live NPC and counts its executions. */
public abstract class ActionBase implements Action {
	private final BuilderActionBase builder;
	private int executions;

	protected ActionBase(@Nonnull BuilderActionBase builder) {
		this.builder = builder;
	}

	@Override
	public boolean canExecute(@Nonnull Ref<EntityStore> ref, @Nonnull ExecutionSupport executionSupport,
			@Nullable InfoProvider sensorInfo, double dt, @Nonnull Store<EntityStore> store) {
		return ref.isValid();
	}

	@Override
	public boolean execute(@Nonnull Ref<EntityStore> ref, @Nonnull ExecutionSupport executionSupport,
			@Nullable InfoProvider sensorInfo, double dt, @Nonnull Store<EntityStore> store) {
		executions++;
		return true;
	}

	@Nonnull
	public BuilderActionBase getBuilder() {
		return builder;
	}

	/** How many times execute ran on this action. */
	public int getExecutions() {
		return executions;
	}
}
