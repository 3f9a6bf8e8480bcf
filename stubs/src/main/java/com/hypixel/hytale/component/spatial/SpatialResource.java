package com.hypixel.hytale.component.spatial;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joml.Vector3d;

/**
 * A per-store index of positioned entries (entities) for range look-ups. The stand-in scans its
 * source on every look-up, so it never goes stale. The store binds itself when it creates the
 * resource.
 */
public class SpatialResource<T, ECS_TYPE> {

	/** Lists the entries of a store with their positions. */
	@FunctionalInterface
	public interface Source<T, ECS_TYPE> {

		void forEach(Store<ECS_TYPE> store, BiConsumer<T, Vector3d> sink);
	}

	private static final ThreadLocal<List<Object>> REFERENCE_LIST = ThreadLocal.withInitial(ArrayList::new);

	private final Source<T, ECS_TYPE> source;
	private final SpatialStructure structure = new SpatialStructure();
	private Store<ECS_TYPE> store;

	public SpatialResource(Source<T, ECS_TYPE> source) {
		this.source = source;
	}

	/**
	 * The entities the query matches, at the position read from their positionType component
	 * (entities without it are left out).
	 */
	public static <E, C extends Component<E>> SpatialResource<Ref<E>, E> ofEntities(Query<E> query,
			ComponentType<E, C> positionType, Function<C, Vector3d> position) {
		return new SpatialResource<>((store, sink) -> {
			for (ArchetypeChunk<E> chunk : store.getChunks(query)) {
				for (int i = 0; i < chunk.size(); i++) {
					C component = chunk.getComponent(i, positionType);
					Vector3d at = component == null ? null : position.apply(component);
					if (at != null) sink.accept(chunk.getReferenceTo(i), at);
				}
			}
		});
	}

	/** Called by the store that owns this resource. */
	public void bind(Store<ECS_TYPE> store) {
		this.store = store;
	}

	public SpatialStructure getSpatialStructure() {
		return structure;
	}

	/** This thread's shared result list, emptied; a later call on the same thread empties it again. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getThreadLocalReferenceList() {
		List<Object> list = REFERENCE_LIST.get();
		list.clear();
		return (List<T>) list;
	}

	/** Range queries over the resource's entries. */
	public final class SpatialStructure {

		/** Appends to results every entry within radius of center (inclusive). */
		public void collect(Vector3d center, double radius, List<T> results) {
			if (store == null) throw new IllegalStateException("SpatialResource is not bound to a store");
			double radiusSquared = radius * radius;
			source.forEach(store, (entry, position) -> {
				if (position.distanceSquared(center) <= radiusSquared) results.add(entry);
			});
		}
	}
}
