package com.hypixel.hytale.server.core.universe.world;

import java.util.List;

import javax.annotation.Nullable;

import org.joml.Vector3d;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Spawns particle effects; the stand-in records them in {@link EffectRecord}. */
public final class ParticleUtil {

	private ParticleUtil() {
	}

	public static void spawnParticleEffect(String particleId, Vector3d position, ComponentAccessor<EntityStore> accessor) {
		spawnParticleEffect(particleId, position.x, position.y, position.z, 0f, 0f, 0f, 1f, null, null, null, accessor, 0f);
	}

	public static void spawnParticleEffect(String particleId, Vector3d position, float yaw, float pitch, float roll,
			float scale, float startTime, ComponentAccessor<EntityStore> accessor) {
		spawnParticleEffect(particleId, position.x, position.y, position.z, yaw, pitch, roll, scale, null, null, null,
				accessor, startTime);
	}

	/** @param audience players that see it, or null for everyone near */
	public static void spawnParticleEffect(String particleId, double x, double y, double z, float yaw, float pitch,
			float roll, float scale, @Nullable Color color, @Nullable Ref<EntityStore> source,
			@Nullable List<Ref<EntityStore>> audience, ComponentAccessor<EntityStore> accessor, float startTime) {
		World world = accessor.getExternalData().getWorld();
		// Unlike the game server, which spawns the effect for players, this only logs one text
		// line; yaw, pitch, roll, color, source and startTime are ignored.
		EffectRecord.record(String.format("particle %s at %.1f %.1f %.1f scale %.2f in %s%s", particleId, x, y, z, scale,
				world == null ? "?" : world.getName(), audience == null ? "" : " for " + audience.size() + " viewer(s)"));
	}
}
