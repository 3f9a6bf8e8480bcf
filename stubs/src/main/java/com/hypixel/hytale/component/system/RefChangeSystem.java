package com.hypixel.hytale.component.system;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

/**
 * Told when a component of {@link #componentType()} is added to, replaced on or removed from an
 * entity its query matches (the query is tested after an add or set, before a removal).
 */
public abstract class RefChangeSystem<ECS_TYPE, T extends Component<ECS_TYPE>> implements QuerySystem<ECS_TYPE> {

	public abstract ComponentType<ECS_TYPE, T> componentType();

	public abstract void onComponentAdded(Ref<ECS_TYPE> ref, T component, Store<ECS_TYPE> store,
			CommandBuffer<ECS_TYPE> commandBuffer);

	public abstract void onComponentSet(Ref<ECS_TYPE> ref, T oldComponent, T newComponent, Store<ECS_TYPE> store,
			CommandBuffer<ECS_TYPE> commandBuffer);

	public abstract void onComponentRemoved(Ref<ECS_TYPE> ref, T component, Store<ECS_TYPE> store,
			CommandBuffer<ECS_TYPE> commandBuffer);
}
