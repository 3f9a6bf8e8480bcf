package com.hypixel.hytale.server.core.universe.world.spawn;

import java.util.UUID;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Where players (re)spawn in a world. */
public interface ISpawnProvider {

	/** Providers by type id, for the world config file. */
	CodecMapCodec<ISpawnProvider> CODEC = new CodecMapCodec<ISpawnProvider>()
			.register("Global", GlobalSpawnProvider.class, GlobalSpawnProvider.CODEC);

	Transform getSpawnPoint(World world, UUID playerUuid);
}
