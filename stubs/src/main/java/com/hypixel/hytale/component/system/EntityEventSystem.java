package com.hypixel.hytale.component.system;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;

/**
 * Handles events of one class sent to an entity its query matches; the entity is index
 * {@code index} of the chunk.
 */
public abstract class EntityEventSystem<ECS_TYPE, E extends EcsEvent> implements QuerySystem<ECS_TYPE> {

	private final Class<E> eventType;

	protected EntityEventSystem(Class<E> eventType) {
		this.eventType = eventType;
	}

	public Class<E> getEventType() {
		return eventType;
	}

	public abstract void handle(int index, ArchetypeChunk<ECS_TYPE> archetypeChunk, Store<ECS_TYPE> store,
			CommandBuffer<ECS_TYPE> commandBuffer, E event);

	/** Whether this system sees {@code event}; by default every event of its class. */
	protected boolean shouldProcessEvent(E event) {
		return true;
	}

	/** Hands {@code event} to {@link #handle} unless {@link #shouldProcessEvent} refuses it. */
	public final void process(int index, ArchetypeChunk<ECS_TYPE> archetypeChunk, Store<ECS_TYPE> store,
			CommandBuffer<ECS_TYPE> commandBuffer, E event) {
		if (shouldProcessEvent(event)) handle(index, archetypeChunk, store, commandBuffer, event);
	}
}
