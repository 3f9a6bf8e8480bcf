package com.hypixel.hytale.server.core.modules.blockhealth;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.ServerComponentTypes;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Block damage: owns the {@link BlockHealthChunk} chunk component. */
public final class BlockHealthModule {
	private static final BlockHealthModule INSTANCE = new BlockHealthModule();

	private BlockHealthModule() {
	}

	public static BlockHealthModule get() {
		return INSTANCE;
	}

	public ComponentType<ChunkStore, BlockHealthChunk> getBlockHealthChunkComponentType() {
		return ServerComponentTypes.chunk(BlockHealthChunk.class, BlockHealthChunk::new);
	}
}
