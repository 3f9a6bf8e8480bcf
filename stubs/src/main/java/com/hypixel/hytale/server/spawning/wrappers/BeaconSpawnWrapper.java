package com.hypixel.hytale.server.spawning.wrappers;

import com.hypixel.hytale.server.spawning.assets.spawns.config.BeaconNPCSpawn;

import java.util.List;
import java.util.Random;

import javax.annotation.Nonnull;

// Stand-in for the game server class of this name (see stubs/README.md).
/** A beacon spawn config ready for use by a {@code SpawnBeacon}. */
public class BeaconSpawnWrapper {
	private final BeaconNPCSpawn spawn;

	public BeaconSpawnWrapper(@Nonnull BeaconNPCSpawn spawn) {
		this.spawn = spawn;
	}

	@Nonnull
	public BeaconNPCSpawn getSpawn() {
		return spawn;
	}

	/** One of the config's roles, chosen uniformly. */
	@Nonnull
	public String pickRole(@Nonnull Random random) {
		List<String> roles = spawn.getRoles();
		return roles.get(random.nextInt(roles.size()));
	}
}
