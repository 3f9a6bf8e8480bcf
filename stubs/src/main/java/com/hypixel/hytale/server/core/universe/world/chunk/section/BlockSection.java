package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.ServerComponentTypes;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * A cube of {@link ChunkUtil#SIZE}^3 block ids (index into the block type map, 0 = empty).
 * Coordinates may be world block coordinates: only their low bits are used.
 */
public class BlockSection implements Component<ChunkStore> {

	private static final int SIZE = ChunkUtil.SIZE;

	private final int[] blocks;
	private int nonEmpty;

	public BlockSection() {
		this.blocks = new int[SIZE * SIZE * SIZE];
	}

	private BlockSection(BlockSection other) {
		this.blocks = other.blocks.clone();
		this.nonEmpty = other.nonEmpty;
	}

	public static ComponentType<ChunkStore, BlockSection> getComponentType() {
		return ServerComponentTypes.chunk(BlockSection.class, BlockSection::new);
	}

	private static int indexOf(int x, int y, int z) {
		return (ChunkUtil.localCoordinate(y) * SIZE + ChunkUtil.localCoordinate(z)) * SIZE + ChunkUtil.localCoordinate(x);
	}

	public int get(int x, int y, int z) {
		return blocks[indexOf(x, y, z)];
	}

	/** Sets a block; returns the id that was there. */
	public int set(int x, int y, int z, int blockId) {
		int i = indexOf(x, y, z);
		int old = blocks[i];
		if (old == 0 && blockId != 0) nonEmpty++;
		else if (old != 0 && blockId == 0) nonEmpty--;
		blocks[i] = blockId;
		return old;
	}

	public boolean isEmpty() {
		return nonEmpty == 0;
	}

	@Override
	public BlockSection clone() {
		return new BlockSection(this);
	}
}
