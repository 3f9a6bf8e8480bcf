package com.hypixel.hytale.server.core.universe.world.chunk;

import javax.annotation.Nullable;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.ServerComponentTypes;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * A loaded chunk column of a world. Its entity in the world's chunk store holds this and its
 * {@link BlockChunk}; each section's entity holds its {@link BlockSection} (the world fills them
 * through the chunk store's initializer). Block methods take world block coordinates.
 */
public class WorldChunk implements Component<ChunkStore> {

	private final World world;
	private final int chunkX;
	private final int chunkZ;
	private final BlockChunk blockChunk;

	public WorldChunk(World world, int chunkX, int chunkZ, BlockChunk blockChunk) {
		this.world = world;
		this.chunkX = chunkX;
		this.chunkZ = chunkZ;
		this.blockChunk = blockChunk;
	}

	public static ComponentType<ChunkStore, WorldChunk> getComponentType() {
		return ServerComponentTypes.chunk(WorldChunk.class, () -> {
			throw new IllegalStateException("world chunks are made by World when a chunk loads");
		});
	}

	public World getWorld() {
		return world;
	}

	public int getX() {
		return chunkX;
	}

	public int getZ() {
		return chunkZ;
	}

	public long getIndex() {
		return ChunkUtil.indexChunk(chunkX, chunkZ);
	}

	public BlockChunk getBlockChunk() {
		return blockChunk;
	}

	/** This chunk's entity in the world's chunk store. */
	public Ref<ChunkStore> getReference() {
		return world.getChunkStore().getChunkReference(getIndex());
	}

	/** The entity of a section (index y / SIZE), holding its {@link BlockSection}. */
	public Ref<ChunkStore> getSectionReference(int sectionIndex) {
		return world.getChunkStore().getChunkSectionReference(getIndex(), sectionIndex);
	}

	public boolean contains(int x, int z) {
		return ChunkUtil.chunkCoordinate(x) == chunkX && ChunkUtil.chunkCoordinate(z) == chunkZ;
	}

	public int getBlock(int x, int y, int z) {
		return contains(x, z) ? blockChunk.getBlock(x, y, z) : 0;
	}

	@Nullable
	public BlockType getBlockType(int x, int y, int z) {
		return BlockType.getAssetMap().getAsset(getBlock(x, y, z));
	}

	/**
	 * Puts the block type with this id at the position.
	 *
	 * @param settings update flags (physics, particles, drops); the stand-in has none of these
	 * @return false when the position is outside this chunk or its height
	 */
	public boolean setBlock(int x, int y, int z, String blockTypeId, int settings) {
		return setBlock(x, y, z, BlockType.getAssetMap().getIndex(blockTypeId), settings);
	}

	public boolean setBlock(int x, int y, int z, int blockId, int settings) {
		if (!contains(x, z) || !BlockChunk.isInHeight(y)) return false;
		blockChunk.setBlock(x, y, z, blockId);
		world.blockSet(this, x, y, z, blockId);
		return true;
	}

	/** Empties the position; true when a block was there. */
	public boolean breakBlock(int x, int y, int z, int settings) {
		if (!contains(x, z) || !BlockChunk.isInHeight(y)) return false;
		boolean broke = blockChunk.setBlock(x, y, z, 0) > 0;
		world.blockSet(this, x, y, z, 0);
		return broke;
	}

	@Override
	public WorldChunk clone() {
		return new WorldChunk(world, chunkX, chunkZ, blockChunk.clone());
	}

	@Override
	public String toString() {
		return "WorldChunk[" + world.getName() + " " + chunkX + ", " + chunkZ + "]";
	}
}
