package com.hypixel.hytale.component;

// Stand-in for the game server class of this name (see stubs/README.md).

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** The set of component types an entity holds. */
public final class Archetype<ECS_TYPE> {

	private final Set<ComponentType<ECS_TYPE, ?>> types;

	Archetype(Set<ComponentType<ECS_TYPE, ?>> types) {
		this.types = Collections.unmodifiableSet(new LinkedHashSet<>(types));
	}

	public boolean contains(ComponentType<ECS_TYPE, ?> type) {
		return types.contains(type);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Archetype<?> a && a.types.equals(types);
	}

	@Override
	public int hashCode() {
		return types.hashCode();
	}

	@Override
	public String toString() {
		return "Archetype" + types;
	}
}
