package com.hypixel.hytale.server.core.universe.world.worldgen.provider;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Fills a newly made chunk of a world. Plugins register their own through {@link #CODEC}. */
public interface IWorldGenProvider {

	/** Providers by type id, for the world config file. */
	CodecMapCodec<IWorldGenProvider> CODEC = new CodecMapCodec<IWorldGenProvider>()
			.register("Flat", FlatWorldGenProvider.class, FlatWorldGenProvider.CODEC);

	/** Writes the blocks of a chunk that is made for the first time. */
	void generate(WorldChunk chunk);
}
