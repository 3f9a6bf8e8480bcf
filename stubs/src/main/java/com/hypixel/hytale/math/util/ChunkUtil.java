package com.hypixel.hytale.math.util;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * Chunk arithmetic: chunks are columns of {@link #SIZE} x {@link #SIZE} blocks, indexed by a long
 * packing the chunk X in the high and the chunk Z in the low 32 bits.
 */
public final class ChunkUtil {

	public static final int BITS = 5;
	public static final int SIZE = 1 << BITS;
	public static final int MASK = SIZE - 1;

	private ChunkUtil() {
	}

	/** Chunk coordinate of a block coordinate (floors for negatives). */
	public static int chunkCoordinate(int block) {
		return block >> BITS;
	}

	/** Lowest block coordinate of a chunk coordinate. */
	public static int minBlock(int chunk) {
		return chunk << BITS;
	}

	/** Block coordinate inside its chunk, 0..SIZE-1. */
	public static int localCoordinate(int block) {
		return block & MASK;
	}

	public static long indexChunk(int chunkX, int chunkZ) {
		return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
	}

	public static long indexChunkFromBlock(int blockX, int blockZ) {
		return indexChunk(chunkCoordinate(blockX), chunkCoordinate(blockZ));
	}

	public static int xOfChunkIndex(long index) {
		return (int) (index >> 32);
	}

	public static int zOfChunkIndex(long index) {
		return (int) index;
	}
}
