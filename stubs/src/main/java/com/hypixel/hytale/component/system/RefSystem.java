package com.hypixel.hytale.component.system;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;

/** Told when an entity its query matches is added to or removed from a store. */
public abstract class RefSystem<ECS_TYPE> implements QuerySystem<ECS_TYPE> {

	public abstract void onEntityAdded(Ref<ECS_TYPE> ref, AddReason reason, Store<ECS_TYPE> store,
			CommandBuffer<ECS_TYPE> commandBuffer);

	/** Runs before the entity leaves the store, so its components can still be read. */
	public abstract void onEntityRemove(Ref<ECS_TYPE> ref, RemoveReason reason, Store<ECS_TYPE> store,
			CommandBuffer<ECS_TYPE> commandBuffer);
}
