package com.hypixel.hytale.server.core.modules.block;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.ServerComponentTypes;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * Block entities: chunk-store entities that hold the components of one block (state, augment
 * data...), found by world position.
 */
public final class BlockModule {
	/** Block entities of each chunk store, by packed position. */
	private static final Map<Store<ChunkStore>, Map<Long, Ref<ChunkStore>>> BLOCK_ENTITIES = new WeakHashMap<>();

	private BlockModule() {
	}

	private static long pack(int x, int y, int z) {
		return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
	}

	/** Adds a block entity for the block at {@code x, y, z}; the holder gets its {@link BlockStateInfo}. */
	@Nonnull
	public static synchronized Ref<ChunkStore> createBlockEntity(@Nonnull Store<ChunkStore> store, int x, int y, int z,
			@Nonnull Holder<ChunkStore> holder) {
		holder.putComponent(BlockStateInfo.getComponentType(), new BlockStateInfo(x, y, z));
		Ref<ChunkStore> ref = store.addEntity(holder, AddReason.SPAWN);
		BLOCK_ENTITIES.computeIfAbsent(store, s -> new HashMap<>()).put(pack(x, y, z), ref);
		return ref;
	}

	/**
	 * The host's part when the block at {@code x, y, z} of {@code world} changes: the old block's
	 * entity is removed, and a block whose type has block-entity components (its asset's) gets an
	 * entity holding copies of them.
	 */
	public static void blockChanged(@Nonnull World world, int x, int y, int z, @Nullable BlockType type) {
		Store<ChunkStore> store = world.getChunkStore().getStore();
		Ref<ChunkStore> old;
		synchronized (BlockModule.class) {
			Map<Long, Ref<ChunkStore>> byPos = BLOCK_ENTITIES.get(store);
			old = byPos == null ? null : byPos.remove(pack(x, y, z));
		}
		if (old != null && old.isValid()) store.removeEntity(old, RemoveReason.REMOVE);
		Holder<ChunkStore> components = type == null ? null : type.getBlockEntity();
		if (components != null) createBlockEntity(store, x, y, z, components.clone());
	}

	/** The block entity of the block at {@code x, y, z} in the given section, or null. */
	@Nullable
	public static synchronized Ref<ChunkStore> getBlockEntity(@Nonnull Store<ChunkStore> store, @Nullable Ref<ChunkStore> sectionRef,
			int x, int y, int z) {
		Map<Long, Ref<ChunkStore>> byPos = BLOCK_ENTITIES.get(store);
		Ref<ChunkStore> ref = byPos == null ? null : byPos.get(pack(x, y, z));
		return ref != null && ref.isValid() ? ref : null;
	}

	/** The component of the block entity at {@code x, y, z} in {@code world}, or null. */
	@Nullable
	public static <T extends Component<ChunkStore>> T getComponent(@Nonnull ComponentType<ChunkStore, T> type, @Nonnull World world,
			int x, int y, int z) {
		Store<ChunkStore> store = world.getChunkStore().getStore();
		Ref<ChunkStore> ref = getBlockEntity(store, null, x, y, z);
		return ref == null ? null : store.getComponent(ref, type);
	}

	/** Where a block entity's block is, and whether its state changed since it was saved. */
	public static class BlockStateInfo implements Component<ChunkStore> {
		private final int x;
		private final int y;
		private final int z;
		private boolean needsSaving;

		public BlockStateInfo(int x, int y, int z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		public static ComponentType<ChunkStore, BlockStateInfo> getComponentType() {
			return ServerComponentTypes.chunk(BlockStateInfo.class, () -> new BlockStateInfo(0, 0, 0));
		}

		/** Writes the block's world position into {@code out}; false when it is unknown. */
		public boolean fillWorldPos(@Nonnull Store<ChunkStore> store, @Nonnull Vector3i out) {
			out.set(this.x, this.y, this.z);
			return true;
		}

		public void markNeedsSaving() {
			this.needsSaving = true;
		}

		public boolean isNeedsSaving() {
			return this.needsSaving;
		}

		@Override
		public BlockStateInfo clone() {
			BlockStateInfo copy = new BlockStateInfo(this.x, this.y, this.z);
			copy.needsSaving = this.needsSaving;
			return copy;
		}
	}
}
