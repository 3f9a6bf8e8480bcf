package com.hypixel.hytale.component.system.tick;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;

/** Runs on every {@code Store.tick}; systemIndex is its place in the run order. */
public abstract class TickingSystem<ECS_TYPE> implements ISystem<ECS_TYPE> {

	public abstract void tick(float dt, int systemIndex, Store<ECS_TYPE> store);
}
