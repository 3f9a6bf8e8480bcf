package com.hypixel.hytale.component;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.system.EcsEvent;

import javax.annotation.Nullable;

/** Read and write access to a store's entities: the store itself or a command buffer. */
public interface ComponentAccessor<ECS_TYPE> {

	ECS_TYPE getExternalData();

	/** The entity's component, or null when it has none or the ref is no longer valid. */
	@Nullable
	<T extends Component<ECS_TYPE>> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type);

	@Nullable
	Archetype<ECS_TYPE> getArchetype(Ref<ECS_TYPE> ref);

	/** Sets the component, replacing any present. */
	<T extends Component<ECS_TYPE>> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component);

	/** Adds a component the entity does not have yet (an entity that has one is an error). */
	<T extends Component<ECS_TYPE>> void addComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component);

	/** Adds a default component when the entity has none. */
	void ensureComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, ?> type);

	<T extends Component<ECS_TYPE>> T ensureAndGetComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type);

	/** Removes a component the entity has (an entity without it is an error). */
	void removeComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, ?> type);

	/** Removes the component if present; returns whether it was. */
	boolean tryRemoveComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, ?> type);

	Ref<ECS_TYPE> addEntity(Holder<ECS_TYPE> holder, AddReason reason);

	<T> T getResource(ResourceType<ECS_TYPE, T> type);

	/** Runs the entity event systems whose event class and query match the entity. */
	void invoke(Ref<ECS_TYPE> ref, EcsEvent event);

	/** Runs the world event systems whose event class matches. */
	void invoke(EcsEvent event);
}
