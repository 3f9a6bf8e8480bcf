package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// Stand-in for the game server class of this name (see stubs/README.md).
/** An NPC's view of other entities: attitude overrides with an expiry. */
public class WorldSupport {
	private record Override(Attitude attitude, long expiresAtMillis) {
	}

	private final Map<Ref<EntityStore>, Override> attitudeOverrides = new HashMap<>();

	/** The world support of the NPC behind {@code ref}; fails when the entity is not an NPC. */
	@Nonnull
	public static WorldSupport get(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor) {
		return Role.of(ref, accessor).getWorldSupport();
	}

	/** Makes the NPC treat {@code target} with {@code attitude} for {@code durationSeconds}. */
	public void overrideAttitude(@Nonnull Ref<EntityStore> target, @Nonnull Attitude attitude, double durationSeconds) {
		long millis = (long) Math.min(Long.MAX_VALUE / 2.0, durationSeconds * 1000.0);
		attitudeOverrides.put(target, new Override(attitude, System.currentTimeMillis() + millis));
	}

	/** The attitude override towards {@code target} still in force, or null. */
	@Nullable
	public Attitude getAttitudeOverride(@Nonnull Ref<EntityStore> target) {
		Override override = attitudeOverrides.get(target);
		if (override == null) return null;
		if (override.expiresAtMillis() < System.currentTimeMillis()) {
			attitudeOverrides.remove(target);
			return null;
		}
		return override.attitude();
	}
}
