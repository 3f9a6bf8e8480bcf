package com.hypixel.hytale.server.core.universe.world.spawn;

import java.util.UUID;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Everyone spawns at the same point. */
public class GlobalSpawnProvider implements ISpawnProvider {

	public static final BuilderCodec<GlobalSpawnProvider> CODEC = BuilderCodec.builder(GlobalSpawnProvider.class, GlobalSpawnProvider::new)
			.append(new KeyedCodec<>("X", Codec.DOUBLE), (p, v) -> p.spawnPoint.getPosition().x = v, p -> p.spawnPoint.getPosition().x).add()
			.append(new KeyedCodec<>("Y", Codec.DOUBLE), (p, v) -> p.spawnPoint.getPosition().y = v, p -> p.spawnPoint.getPosition().y).add()
			.append(new KeyedCodec<>("Z", Codec.DOUBLE), (p, v) -> p.spawnPoint.getPosition().z = v, p -> p.spawnPoint.getPosition().z).add()
			.build();

	private final Transform spawnPoint;

	public GlobalSpawnProvider() {
		this(new Transform());
	}

	public GlobalSpawnProvider(Transform spawnPoint) {
		this.spawnPoint = new Transform(spawnPoint);
	}

	/** A copy of the spawn point. */
	@Override
	public Transform getSpawnPoint(World world, UUID playerUuid) {
		return new Transform(spawnPoint);
	}
}
