package com.hypixel.hytale.component.system.tick;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.QuerySystem;

/** Runs once per matching entity on every store tick; the buffer is applied after all of them. */
public abstract class EntityTickingSystem<ECS_TYPE> extends TickingSystem<ECS_TYPE> implements QuerySystem<ECS_TYPE> {

	@Override
	public void tick(float dt, int systemIndex, Store<ECS_TYPE> store) {
		CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(store);
		for (ArchetypeChunk<ECS_TYPE> chunk : store.getChunks(getQuery())) {
			for (int i = 0; i < chunk.size(); i++) {
				if (chunk.getReferenceTo(i).isValid()) {
					tick(dt, i, chunk, store, buffer);
				}
			}
		}
		buffer.flush();
	}

	public abstract void tick(float dt, int index, ArchetypeChunk<ECS_TYPE> archetypeChunk, Store<ECS_TYPE> store,
			CommandBuffer<ECS_TYPE> commandBuffer);
}
