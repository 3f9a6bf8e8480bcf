package com.hypixel.hytale.component;

// Stand-in for the game server class of this name (see stubs/README.md).

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The components of an entity outside a store: built before adding it, returned after removing it. */
public class Holder<ECS_TYPE> {

	private final Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = new LinkedHashMap<>();

	@SuppressWarnings("unchecked")
	public <T extends Component<ECS_TYPE>> T getComponent(ComponentType<ECS_TYPE, T> type) {
		return (T) components.get(type);
	}

	public boolean hasComponent(ComponentType<ECS_TYPE, ?> type) {
		return components.containsKey(type);
	}

	/** Adds a component the holder does not have yet. */
	public <T extends Component<ECS_TYPE>> void addComponent(ComponentType<ECS_TYPE, T> type, T component) {
		if (components.containsKey(type)) {
			throw new IllegalArgumentException("Holder already has " + type);
		}
		components.put(type, component);
	}

	/** Sets a component, replacing any present; returns the replaced one. */
	@SuppressWarnings("unchecked")
	public <T extends Component<ECS_TYPE>> T putComponent(ComponentType<ECS_TYPE, T> type, T component) {
		return (T) components.put(type, component);
	}

	public void ensureComponent(ComponentType<ECS_TYPE, ?> type) {
		ensureAndGetComponent(type);
	}

	public <T extends Component<ECS_TYPE>> T ensureAndGetComponent(ComponentType<ECS_TYPE, T> type) {
		T current = getComponent(type);
		if (current == null) {
			current = type.newInstance();
			components.put(type, current);
		}
		return current;
	}

	@SuppressWarnings("unchecked")
	public <T extends Component<ECS_TYPE>> T removeComponent(ComponentType<ECS_TYPE, T> type) {
		return (T) components.remove(type);
	}

	public Archetype<ECS_TYPE> getArchetype() {
		return new Archetype<>(components.keySet());
	}

	public Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> getComponents() {
		return Collections.unmodifiableMap(components);
	}

	/** A copy holding the same component instances. */
	Holder<ECS_TYPE> shallowCopy() {
		Holder<ECS_TYPE> copy = new Holder<>();
		copy.components.putAll(components);
		return copy;
	}

	/** A copy holding clones of every component. */
	@Override
	public Holder<ECS_TYPE> clone() {
		Holder<ECS_TYPE> copy = new Holder<>();
		components.forEach((type, component) -> copy.components.put(type, component.clone()));
		return copy;
	}
}
