package com.hypixel.hytale.server.core.universe.world.storage;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.HashMap;
import java.util.Map;

/**
 * A world's chunks as entities of its chunk {@link Store}: one entity per chunk (keyed by chunk
 * index) and one per chunk section (chunk index and section y). The in-memory world has every
 * chunk available, so a chunk or section entity is loaded (AddReason.LOAD) when first asked for;
 * the world can fill a new one through the initializers.
 */
public class ChunkStore {

	public static final ComponentRegistry<ChunkStore> REGISTRY = new ComponentRegistry<>();

	/** Fills the holder of a chunk (sectionY null) or chunk section before it is added. */
	@FunctionalInterface
	public interface Initializer {

		void init(long chunkIndex, Integer sectionY, Holder<ChunkStore> holder);
	}

	private record SectionKey(long chunkIndex, int sectionY) {
	}

	private final World world;
	private final Store<ChunkStore> store;
	private final Map<Long, Ref<ChunkStore>> chunks = new HashMap<>();
	private final Map<SectionKey, Ref<ChunkStore>> sections = new HashMap<>();
	private Initializer initializer = (chunkIndex, sectionY, holder) -> { };

	public ChunkStore(World world) {
		this.world = world;
		this.store = new Store<>(REGISTRY, this);
	}

	public World getWorld() {
		return world;
	}

	public Store<ChunkStore> getStore() {
		return store;
	}

	public void setInitializer(Initializer initializer) {
		this.initializer = initializer;
	}

	/** The chunk's entity, loaded on first use. */
	public Ref<ChunkStore> getChunkReference(long chunkIndex) {
		Ref<ChunkStore> ref = chunks.get(chunkIndex);
		if (ref == null || !ref.isValid()) {
			Holder<ChunkStore> holder = REGISTRY.newHolder();
			initializer.init(chunkIndex, null, holder);
			ref = store.addEntity(holder, AddReason.LOAD);
			chunks.put(chunkIndex, ref);
		}
		return ref;
	}

	/** The section's entity (its chunk is loaded first), loaded on first use. */
	public Ref<ChunkStore> getChunkSectionReference(long chunkIndex, int sectionY) {
		SectionKey key = new SectionKey(chunkIndex, sectionY);
		Ref<ChunkStore> ref = sections.get(key);
		if (ref == null || !ref.isValid()) {
			getChunkReference(chunkIndex);
			Holder<ChunkStore> holder = REGISTRY.newHolder();
			initializer.init(chunkIndex, sectionY, holder);
			ref = store.addEntity(holder, AddReason.LOAD);
			sections.put(key, ref);
		}
		return ref;
	}

	public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
		return getChunkSectionReference(ChunkUtil.indexChunkFromBlock(x, z), ChunkUtil.chunkCoordinate(y));
	}
}
