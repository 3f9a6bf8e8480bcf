package com.hypixel.hytale.component.system;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;

/** Handles events of one class sent to a whole store rather than to an entity. */
public abstract class WorldEventSystem<ECS_TYPE, E extends EcsEvent> implements ISystem<ECS_TYPE> {

	private final Class<E> eventType;

	protected WorldEventSystem(Class<E> eventType) {
		this.eventType = eventType;
	}

	public Class<E> getEventType() {
		return eventType;
	}

	public abstract void handle(Store<ECS_TYPE> store, CommandBuffer<ECS_TYPE> commandBuffer, E event);
}
