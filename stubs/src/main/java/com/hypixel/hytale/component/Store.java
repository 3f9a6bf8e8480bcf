package com.hypixel.hytale.component;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.WorldEventSystem;
import com.hypixel.hytale.component.system.tick.TickingSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

/**
 * The entities of one world (entity store) or of its chunks (chunk store), with per-store
 * resources. The systems of the registry run on it: ticking systems from {@link #tick(float)},
 * event systems from {@link #invoke}, ref systems when entities are added or removed and ref-change
 * systems when a component is added, set or removed. Each system run gets a {@link CommandBuffer}
 * that is applied right after it.
 */
public class Store<ECS_TYPE> implements ComponentAccessor<ECS_TYPE> {

	private final ComponentRegistry<ECS_TYPE> registry;
	private final ECS_TYPE externalData;
	private final Map<Integer, Ref<ECS_TYPE>> refs = new LinkedHashMap<>();
	private final Map<Integer, Holder<ECS_TYPE>> entities = new HashMap<>();
	private final Map<ResourceType<ECS_TYPE, ?>, Object> resources = new HashMap<>();
	private int nextIndex;

	public Store(ComponentRegistry<ECS_TYPE> registry, ECS_TYPE externalData) {
		this.registry = registry;
		this.externalData = externalData;
	}

	@Override
	public ECS_TYPE getExternalData() {
		return externalData;
	}

	// ---- entities

	@Override
	public Ref<ECS_TYPE> addEntity(Holder<ECS_TYPE> holder, AddReason reason) {
		Ref<ECS_TYPE> ref = reserveRef();
		attach(ref, holder, reason);
		return ref;
	}

	Ref<ECS_TYPE> reserveRef() {
		return new Ref<>(this, nextIndex++);
	}

	/** Puts the holder's components in the store under the ref, then runs the matching ref systems. */
	void attach(Ref<ECS_TYPE> ref, Holder<ECS_TYPE> holder, AddReason reason) {
		refs.put(ref.getIndex(), ref);
		entities.put(ref.getIndex(), holder.shallowCopy());
		ref.setValid(true);
		runRefSystems(ref, (system, buffer) -> system.onEntityAdded(ref, reason, this, buffer));
	}

	/**
	 * Removes the entity after running the matching ref systems; returns its components, or null
	 * when the ref was already invalid.
	 */
	@Nullable
	public Holder<ECS_TYPE> removeEntity(Ref<ECS_TYPE> ref, RemoveReason reason) {
		if (holderOf(ref) == null) return null;
		runRefSystems(ref, (system, buffer) -> system.onEntityRemove(ref, reason, this, buffer));
		if (!ref.isValid()) return null;
		refs.remove(ref.getIndex());
		ref.setValid(false);
		return entities.remove(ref.getIndex());
	}

	private void runRefSystems(Ref<ECS_TYPE> ref, BiConsumer<RefSystem<ECS_TYPE>, CommandBuffer<ECS_TYPE>> call) {
		for (ISystem<ECS_TYPE> system : registry.getSortedSystems()) {
			if (system instanceof RefSystem<ECS_TYPE> refSystem && matches(refSystem.getQuery(), ref)) {
				CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
				call.accept(refSystem, buffer);
				buffer.flush();
			}
		}
	}

	public int getEntityCount() {
		return refs.size();
	}

	/** The valid refs, in the order the entities were added. */
	public List<Ref<ECS_TYPE>> getRefs() {
		return new ArrayList<>(refs.values());
	}

	/** A copy of the entity's components (clones), or null when the ref is invalid. */
	@Nullable
	public Holder<ECS_TYPE> copyEntity(Ref<ECS_TYPE> ref) {
		Holder<ECS_TYPE> holder = holderOf(ref);
		return holder == null ? null : holder.clone();
	}

	@Nullable
	private Holder<ECS_TYPE> holderOf(Ref<ECS_TYPE> ref) {
		return ref != null && ref.getStore() == this && ref.isValid() ? entities.get(ref.getIndex()) : null;
	}

	private Holder<ECS_TYPE> requireHolder(Ref<ECS_TYPE> ref) {
		Holder<ECS_TYPE> holder = holderOf(ref);
		if (holder == null) throw new IllegalStateException("Invalid entity ref " + ref);
		return holder;
	}

	/** The matching entities grouped in chunks by archetype. */
	public List<ArchetypeChunk<ECS_TYPE>> getChunks(@Nullable Query<ECS_TYPE> query) {
		Map<Archetype<ECS_TYPE>, List<Ref<ECS_TYPE>>> groups = new LinkedHashMap<>();
		for (Ref<ECS_TYPE> ref : refs.values()) {
			Archetype<ECS_TYPE> archetype = entities.get(ref.getIndex()).getArchetype();
			if (query == null || query.test(archetype)) {
				groups.computeIfAbsent(archetype, a -> new ArrayList<>()).add(ref);
			}
		}
		List<ArchetypeChunk<ECS_TYPE>> chunks = new ArrayList<>();
		groups.forEach((archetype, members) -> chunks.add(new ArchetypeChunk<>(this, archetype, members)));
		return chunks;
	}

	/** Calls the consumer for each chunk matching the query; the buffer is applied at the end. */
	public void forEachChunk(Query<ECS_TYPE> query, BiConsumer<ArchetypeChunk<ECS_TYPE>, CommandBuffer<ECS_TYPE>> consumer) {
		CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
		for (ArchetypeChunk<ECS_TYPE> chunk : getChunks(query)) {
			consumer.accept(chunk, buffer);
		}
		buffer.flush();
	}

	private boolean matches(@Nullable Query<ECS_TYPE> query, Ref<ECS_TYPE> ref) {
		Holder<ECS_TYPE> holder = holderOf(ref);
		return holder != null && (query == null || query.test(holder.getArchetype()));
	}

	// ---- components

	@Override
	@Nullable
	public <T extends Component<ECS_TYPE>> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
		Holder<ECS_TYPE> holder = holderOf(ref);
		return holder == null || type == null ? null : holder.getComponent(type);
	}

	@Override
	@Nullable
	public Archetype<ECS_TYPE> getArchetype(Ref<ECS_TYPE> ref) {
		Holder<ECS_TYPE> holder = holderOf(ref);
		return holder == null ? null : holder.getArchetype();
	}

	@Override
	public <T extends Component<ECS_TYPE>> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
		T old = requireHolder(ref).putComponent(type, component);
		runChangeSystems(ref, type, (system, buffer) -> {
			if (old == null) {
				system.onComponentAdded(ref, component, this, buffer);
			} else {
				system.onComponentSet(ref, old, component, this, buffer);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private <T extends Component<ECS_TYPE>> void runChangeSystems(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type,
			BiConsumer<RefChangeSystem<ECS_TYPE, T>, CommandBuffer<ECS_TYPE>> call) {
		for (ISystem<ECS_TYPE> system : registry.getSortedSystems()) {
			if (system instanceof RefChangeSystem<ECS_TYPE, ?> change && change.componentType() == type
					&& matches(change.getQuery(), ref)) {
				CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
				call.accept((RefChangeSystem<ECS_TYPE, T>) change, buffer);
				buffer.flush();
			}
		}
	}

	@Override
	public <T extends Component<ECS_TYPE>> void addComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
		if (requireHolder(ref).hasComponent(type)) {
			throw new IllegalArgumentException("Entity " + ref + " already has " + type);
		}
		putComponent(ref, type, component);
	}

	@Override
	public void ensureComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, ?> type) {
		ensureAndGetComponent(ref, type);
	}

	@Override
	public <T extends Component<ECS_TYPE>> T ensureAndGetComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
		T current = requireHolder(ref).getComponent(type);
		if (current == null) {
			current = type.newInstance();
			putComponent(ref, type, current);
		}
		return current;
	}

	@Override
	public void removeComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, ?> type) {
		if (!tryRemoveComponent(ref, type)) {
			throw new IllegalArgumentException("Entity " + ref + " has no " + type);
		}
	}

	@Override
	public boolean tryRemoveComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, ?> type) {
		return removeTyped(ref, type);
	}

	private <T extends Component<ECS_TYPE>> boolean removeTyped(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
		Holder<ECS_TYPE> holder = holderOf(ref);
		T old = holder == null ? null : holder.getComponent(type);
		if (old == null) return false;
		runChangeSystems(ref, type, (system, buffer) -> system.onComponentRemoved(ref, old, this, buffer));
		holder.removeComponent(type);
		return true;
	}

	// ---- resources

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getResource(ResourceType<ECS_TYPE, T> type) {
		Object resource = resources.get(type);
		if (resource == null) {
			resource = type.newInstance();
			resources.put(type, resource);
			if (resource instanceof SpatialResource<?, ?> spatial) {
				((SpatialResource<?, ECS_TYPE>) spatial).bind(this);
			}
		}
		return (T) resource;
	}

	// ---- systems

	/** Advances the store by dtSeconds: every ticking system runs in system order. */
	public void tick(float dtSeconds) {
		List<ISystem<ECS_TYPE>> systems = registry.getSortedSystems();
		for (int i = 0; i < systems.size(); i++) {
			if (systems.get(i) instanceof TickingSystem<ECS_TYPE> ticking) {
				ticking.tick(dtSeconds, i, this);
			}
		}
	}

	/**
	 * Runs, in system order, each entity event system whose event class takes the event, whose
	 * query matches the entity and whose {@code shouldProcessEvent} accepts it. Cancelling stops
	 * nothing by itself: systems check the event themselves.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void invoke(Ref<ECS_TYPE> ref, EcsEvent event) {
		for (ISystem<ECS_TYPE> system : registry.getSortedSystems()) {
			if (!(system instanceof EntityEventSystem<ECS_TYPE, ?> eventSystem) || !eventSystem.getEventType().isInstance(event)) {
				continue;
			}
			Holder<ECS_TYPE> holder = holderOf(ref);
			if (holder == null) return;
			Archetype<ECS_TYPE> archetype = holder.getArchetype();
			Query<ECS_TYPE> query = eventSystem.getQuery();
			if (query != null && !query.test(archetype)) continue;
			CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
			((EntityEventSystem<ECS_TYPE, EcsEvent>) eventSystem)
					.process(0, new ArchetypeChunk<>(this, archetype, List.of(ref)), this, buffer, event);
			buffer.flush();
		}
	}

	/** Runs, in system order, each world event system whose event class takes the event. */
	@Override
	@SuppressWarnings("unchecked")
	public void invoke(EcsEvent event) {
		for (ISystem<ECS_TYPE> system : registry.getSortedSystems()) {
			if (system instanceof WorldEventSystem<ECS_TYPE, ?> eventSystem && eventSystem.getEventType().isInstance(event)) {
				CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
				((WorldEventSystem<ECS_TYPE, EcsEvent>) eventSystem).handle(this, buffer, event);
				buffer.flush();
			}
		}
	}
}
