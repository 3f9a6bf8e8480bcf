package com.hypixel.hytale.component;

// Stand-in for the game server class of this name (see stubs/README.md).

import java.util.List;

/** The entities of one archetype that a system visits together; index i is the i-th entity. */
public class ArchetypeChunk<ECS_TYPE> {

	private final Store<ECS_TYPE> store;
	private final Archetype<ECS_TYPE> archetype;
	private final List<Ref<ECS_TYPE>> refs;

	ArchetypeChunk(Store<ECS_TYPE> store, Archetype<ECS_TYPE> archetype, List<Ref<ECS_TYPE>> refs) {
		this.store = store;
		this.archetype = archetype;
		this.refs = List.copyOf(refs);
	}

	public int size() {
		return refs.size();
	}

	public Archetype<ECS_TYPE> getArchetype() {
		return archetype;
	}

	public Ref<ECS_TYPE> getReferenceTo(int index) {
		return refs.get(index);
	}

	/** The entity's current component, or null when it has none (or was removed meanwhile). */
	public <T extends Component<ECS_TYPE>> T getComponent(int index, ComponentType<ECS_TYPE, T> type) {
		return store.getComponent(refs.get(index), type);
	}
}
