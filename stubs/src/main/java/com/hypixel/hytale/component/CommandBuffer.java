package com.hypixel.hytale.component;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.system.EcsEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Changes a system asks for while it runs, applied to the store in order by {@link #flush()} right
 * after the system (changes to an entity removed meanwhile are dropped). Reads through the buffer see the components it has queued (a queued removal
 * reads as null); everything else is read from the store. Events are dispatched at once.
 */
public class CommandBuffer<ECS_TYPE> implements ComponentAccessor<ECS_TYPE> {

	private final Store<ECS_TYPE> store;
	private final List<Consumer<Store<ECS_TYPE>>> commands = new ArrayList<>();
	/** Components queued per entity; a null value is a queued removal. */
	private final Map<Ref<ECS_TYPE>, Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>>> pending = new HashMap<>();

	public CommandBuffer(Store<ECS_TYPE> store) {
		this.store = store;
	}

	public Store<ECS_TYPE> getStore() {
		return store;
	}

	@Override
	public ECS_TYPE getExternalData() {
		return store.getExternalData();
	}

	@Override
	@Nullable
	@SuppressWarnings("unchecked")
	public <T extends Component<ECS_TYPE>> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
		Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> queued = pending.get(ref);
		if (queued != null && queued.containsKey(type)) return (T) queued.get(type);
		return store.getComponent(ref, type);
	}

	@Override
	@Nullable
	public Archetype<ECS_TYPE> getArchetype(Ref<ECS_TYPE> ref) {
		return store.getArchetype(ref);
	}

	@Override
	public <T extends Component<ECS_TYPE>> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
		pending.computeIfAbsent(ref, r -> new HashMap<>()).put(type, component);
		commands.add(s -> {
			if (ref.isValid()) s.putComponent(ref, type, component);
		});
	}

	@Override
	public <T extends Component<ECS_TYPE>> void addComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
		if (getComponent(ref, type) != null) {
			throw new IllegalArgumentException("Entity " + ref + " already has " + type);
		}
		pending.computeIfAbsent(ref, r -> new HashMap<>()).put(type, component);
		commands.add(s -> {
			if (ref.isValid()) s.addComponent(ref, type, component);
		});
	}

	@Override
	public void ensureComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, ?> type) {
		ensureAndGetComponent(ref, type);
	}

	@Override
	public <T extends Component<ECS_TYPE>> T ensureAndGetComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
		T current = getComponent(ref, type);
		if (current == null) {
			current = type.newInstance();
			putComponent(ref, type, current);
		}
		return current;
	}

	@Override
	public void removeComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, ?> type) {
		if (getComponent(ref, type) == null) {
			throw new IllegalArgumentException("Entity " + ref + " has no " + type);
		}
		tryRemoveComponent(ref, type);
	}

	@Override
	public boolean tryRemoveComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, ?> type) {
		boolean present = getComponent(ref, type) != null;
		pending.computeIfAbsent(ref, r -> new HashMap<>()).put(type, null);
		commands.add(s -> s.tryRemoveComponent(ref, type));
		return present;
	}

	/** Returns the new entity's ref at once; it becomes valid when the buffer is applied. */
	@Override
	public Ref<ECS_TYPE> addEntity(Holder<ECS_TYPE> holder, AddReason reason) {
		Ref<ECS_TYPE> ref = store.reserveRef();
		commands.add(s -> s.attach(ref, holder, reason));
		return ref;
	}

	public void removeEntity(Ref<ECS_TYPE> ref, RemoveReason reason) {
		commands.add(s -> s.removeEntity(ref, reason));
	}

	/** Queues work that needs the store itself (for example adding an entity and using its ref). */
	public void run(Consumer<Store<ECS_TYPE>> action) {
		commands.add(action);
	}

	@Override
	public <T> T getResource(ResourceType<ECS_TYPE, T> type) {
		return store.getResource(type);
	}

	@Override
	public void invoke(Ref<ECS_TYPE> ref, EcsEvent event) {
		store.invoke(ref, event);
	}

	@Override
	public void invoke(EcsEvent event) {
		store.invoke(event);
	}

	/** Applies the queued changes in order (the store runs the systems they trigger). */
	public void flush() {
		for (int i = 0; i < commands.size(); i++) {
			commands.get(i).accept(store);
		}
		commands.clear();
		pending.clear();
	}
}
