package com.hypixel.hytale.server.core.universe.world.chunk;

import javax.annotation.Nullable;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.ServerComponentTypes;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * The block ids of one chunk column, {@link #HEIGHT} blocks high, kept in {@link BlockSection}s that
 * are made when a first block is set in them. Takes world block coordinates.
 */
public class BlockChunk implements Component<ChunkStore> {

	public static final int HEIGHT = 320;
	public static final int SECTION_COUNT = HEIGHT / ChunkUtil.SIZE;

	private final BlockSection[] sections;

	public BlockChunk() {
		this.sections = new BlockSection[SECTION_COUNT];
	}

	private BlockChunk(BlockChunk other) {
		this.sections = new BlockSection[SECTION_COUNT];
		for (int i = 0; i < SECTION_COUNT; i++) {
			if (other.sections[i] != null) this.sections[i] = other.sections[i].clone();
		}
	}

	public static ComponentType<ChunkStore, BlockChunk> getComponentType() {
		return ServerComponentTypes.chunk(BlockChunk.class, BlockChunk::new);
	}

	public static boolean isInHeight(int y) {
		return y >= 0 && y < HEIGHT;
	}

	/** Block id at the position; 0 (empty) outside the column's height or in an unset section. */
	public int getBlock(int x, int y, int z) {
		if (!isInHeight(y)) return 0;
		BlockSection section = sections[y >> ChunkUtil.BITS];
		return section == null ? 0 : section.get(x, y, z);
	}

	/** Sets a block id; returns the previous id, or -1 when y is outside the column. */
	public int setBlock(int x, int y, int z, int blockId) {
		if (!isInHeight(y)) return -1;
		int s = y >> ChunkUtil.BITS;
		if (sections[s] == null) {
			if (blockId == 0) return 0;
			sections[s] = new BlockSection();
		}
		return sections[s].set(x, y, z, blockId);
	}

	/** The section with the given index (y / SIZE), made when {@code create} is set. */
	@Nullable
	public BlockSection getSection(int sectionIndex, boolean create) {
		if (sectionIndex < 0 || sectionIndex >= SECTION_COUNT) return null;
		if (sections[sectionIndex] == null && create) sections[sectionIndex] = new BlockSection();
		return sections[sectionIndex];
	}

	@Override
	public BlockChunk clone() {
		return new BlockChunk(this);
	}
}
