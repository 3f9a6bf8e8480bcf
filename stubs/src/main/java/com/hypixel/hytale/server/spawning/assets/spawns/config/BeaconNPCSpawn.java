package com.hypixel.hytale.server.spawning.assets.spawns.config;

import com.hypixel.hytale.server.npc.asset.NamedAssetMap;

import java.util.List;

import javax.annotation.Nonnull;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * A spawn-beacon config: which NPC roles a beacon spawns, how many per trigger and how far out.
 * The stand-in ships no spawn assets; the host loads a plugin's configs into {@link #getAssetMap()}
 * when it loads the plugin.
 */
public class BeaconNPCSpawn {
	private static final NamedAssetMap<BeaconNPCSpawn> ASSET_MAP = new NamedAssetMap<>();

	private final String id;
	private final List<String> roles;
	private final int count;
	private final double radius;

	public BeaconNPCSpawn(@Nonnull String id, @Nonnull List<String> roles, int count, double radius) {
		if (roles.isEmpty()) throw new IllegalArgumentException("Beacon spawn " + id + " names no NPC role");
		this.id = id;
		this.roles = List.copyOf(roles);
		this.count = Math.max(1, count);
		this.radius = Math.max(1.0, radius);
	}

	@Nonnull
	public static NamedAssetMap<BeaconNPCSpawn> getAssetMap() {
		return ASSET_MAP;
	}

	@Nonnull
	public String getId() {
		return id;
	}

	@Nonnull
	public List<String> getRoles() {
		return roles;
	}

	public int getCount() {
		return count;
	}

	public double getRadius() {
		return radius;
	}
}
