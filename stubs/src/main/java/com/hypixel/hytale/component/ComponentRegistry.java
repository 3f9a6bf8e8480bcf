package com.hypixel.hytale.component;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.system.ISystem;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * What a kind of store holds and runs: component types, resource types and systems. The systems
 * run in one order, worked out from their groups (earlier-created group first) and their
 * dependencies, ties kept in registration order. Components registered with an id and a codec are
 * saved by {@link #serialize} and restored by {@link #deserialize}.
 */
public final class ComponentRegistry<ECS_TYPE> {

	private final Map<String, ComponentType<ECS_TYPE, ?>> typesById = new LinkedHashMap<>();
	private final List<ISystem<ECS_TYPE>> systems = new ArrayList<>();
	private final ComponentType<ECS_TYPE, NonSerialized<ECS_TYPE>> nonSerializedType;
	@Nullable
	private List<ISystem<ECS_TYPE>> sortedSystems;
	private int version;
	private boolean sorting;

	@SuppressWarnings("unchecked")
	public ComponentRegistry() {
		Class<NonSerialized<ECS_TYPE>> cls = (Class<NonSerialized<ECS_TYPE>>) (Class<?>) NonSerialized.class;
		nonSerializedType = new ComponentType<>(cls, null, null, NonSerialized::new);
	}

	/** Registers a saved component: stored under id, encoded with codec, created with its no-argument constructor. */
	public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(Class<T> cls, String id, Codec<T> codec) {
		if (typesById.containsKey(id)) {
			throw new IllegalArgumentException("Component id already registered: " + id);
		}
		ComponentType<ECS_TYPE, T> type = new ComponentType<>(cls, id, codec, () -> construct(cls));
		typesById.put(id, type);
		return type;
	}

	/** Registers a saved component type again, the same type, after {@link #clear()}. */
	public void registerComponent(ComponentType<ECS_TYPE, ?> type) {
		if (type.getId() != null) typesById.putIfAbsent(type.getId(), type);
	}

	/** Registers a component that is never saved. */
	public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(Class<T> cls, Supplier<T> supplier) {
		return new ComponentType<>(cls, null, null, supplier);
	}

	private static <T> T construct(Class<T> cls) {
		try {
			return cls.getDeclaredConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException e) {
			throw new IllegalStateException("Cannot create a default " + cls.getName(), e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Cannot create a default " + cls.getName(), e.getCause());
		}
	}

	/** The marker component whose entities are never saved. */
	public ComponentType<ECS_TYPE, NonSerialized<ECS_TYPE>> getNonSerializedComponentType() {
		return nonSerializedType;
	}

	public <T> ResourceType<ECS_TYPE, T> registerResource(Class<? super T> cls, Supplier<T> supplier) {
		return new ResourceType<>(cls, supplier);
	}

	public void registerSystem(ISystem<ECS_TYPE> system) {
		systems.add(system);
		sortedSystems = null;
		version++;
	}

	public Holder<ECS_TYPE> newHolder() {
		return new Holder<>();
	}

	/** Forgets the registered ids and systems (the host calls this between boots). */
	public void clear() {
		typesById.clear();
		systems.clear();
		sortedSystems = null;
		version++;
	}

	/** The systems in the order they run. */
	public List<ISystem<ECS_TYPE>> getSortedSystems() {
		while (sortedSystems == null) {
			// A system's getGroup may look the order up (and register systems) while it is worked out.
			if (sorting) return List.copyOf(systems);
			int seen = version;
			sorting = true;
			try {
				List<ISystem<ECS_TYPE>> order = sort(List.copyOf(systems));
				if (seen == version) sortedSystems = Collections.unmodifiableList(order);
			} finally {
				sorting = false;
			}
		}
		return sortedSystems;
	}

	/** Topological order (Kahn) with registration order breaking ties; systems caught in a cycle keep registration order. */
	private static <E> List<ISystem<E>> sort(List<ISystem<E>> systems) {
		int n = systems.size();
		List<SystemGroup<E>> groups = new ArrayList<>(n);
		List<Set<Dependency<E>>> dependencies = new ArrayList<>(n);
		for (ISystem<E> system : systems) {
			groups.add(system.getGroup());
			Set<Dependency<E>> own = system.getDependencies();
			dependencies.add(own == null ? Set.of() : own);
		}
		List<List<Integer>> after = new ArrayList<>();
		int[] incoming = new int[n];
		for (int i = 0; i < n; i++) after.add(new ArrayList<>());
		for (int a = 0; a < n; a++) {
			for (int b = 0; b < n; b++) {
				if (a != b && mustPrecede(systems, groups, dependencies, a, b)) {
					after.get(a).add(b);
					incoming[b]++;
				}
			}
		}
		PriorityQueue<Integer> ready = new PriorityQueue<>();
		for (int i = 0; i < n; i++) if (incoming[i] == 0) ready.add(i);
		List<ISystem<E>> order = new ArrayList<>(n);
		boolean[] placed = new boolean[n];
		while (order.size() < n) {
			if (ready.isEmpty()) {
				for (int i = 0; i < n; i++) {
					if (!placed[i]) {
						ready.add(i);
						incoming[i] = 0;
						break;
					}
				}
			}
			int next = ready.poll();
			if (placed[next]) continue;
			placed[next] = true;
			order.add(systems.get(next));
			for (int b : after.get(next)) {
				if (!placed[b] && --incoming[b] == 0) ready.add(b);
			}
		}
		return order;
	}

	private static <E> boolean mustPrecede(List<ISystem<E>> systems, List<SystemGroup<E>> groups,
			List<Set<Dependency<E>>> dependencies, int a, int b) {
		SystemGroup<E> groupA = groups.get(a);
		SystemGroup<E> groupB = groups.get(b);
		if (groupA != null && groupB != null && groupA != groupB) {
			return groupA.getRank() < groupB.getRank();
		}
		for (Dependency<E> dependency : dependencies.get(a)) {
			if (dependency.getOrder() == Order.BEFORE && dependency.matches(systems.get(b))) return true;
		}
		for (Dependency<E> dependency : dependencies.get(b)) {
			if (dependency.getOrder() == Order.AFTER && dependency.matches(systems.get(a))) return true;
		}
		return false;
	}

	// ---- persistence

	/** The saved components of the holder as {id: encoded}; empty for a non-serialized entity. */
	public JsonObject serialize(Holder<ECS_TYPE> holder) {
		JsonObject json = new JsonObject();
		if (holder.hasComponent(nonSerializedType)) return json;
		for (ComponentType<ECS_TYPE, ?> type : typesById.values()) {
			JsonElement encoded = encode(type, holder);
			if (encoded != null) json.add(type.getId(), encoded);
		}
		return json;
	}

	/** The saved components of a live entity, as {@link #serialize(Holder)}. */
	public JsonObject serialize(Store<ECS_TYPE> store, Ref<ECS_TYPE> ref) {
		Holder<ECS_TYPE> copy = store.copyEntity(ref);
		return copy == null ? new JsonObject() : serialize(copy);
	}

	@Nullable
	private static <E, T extends Component<E>> JsonElement encode(ComponentType<E, T> type, Holder<E> holder) {
		T component = holder.getComponent(type);
		return component == null || type.getCodec() == null ? null : type.getCodec().encode(component);
	}

	/** A holder with the components of the JSON whose ids are registered; other entries are skipped. */
	public Holder<ECS_TYPE> deserialize(JsonObject json) {
		Holder<ECS_TYPE> holder = new Holder<>();
		for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
			ComponentType<ECS_TYPE, ?> type = typesById.get(entry.getKey());
			if (type != null) decodeInto(holder, type, entry.getValue());
		}
		return holder;
	}

	private static <E, T extends Component<E>> void decodeInto(Holder<E> holder, ComponentType<E, T> type, JsonElement json) {
		T component = type.getCodec().decode(json);
		if (component != null) holder.putComponent(type, component);
	}
}
