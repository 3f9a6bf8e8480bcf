package com.hypixel.hytale.server.core.modules.interaction.interaction;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the game server class of this name (see stubs/README.md).
/** An entity's interaction cooldowns, by cooldown id, on a clock the host advances. */
public class CooldownHandler {
	private final Map<String, Float> readyAt = new HashMap<>();
	private float now;

	/** Advances the clock. */
	public void tick(float dtSeconds) {
		this.now += dtSeconds;
	}

	public boolean isOnCooldown(String id) {
		return this.readyAt.getOrDefault(id, Float.NEGATIVE_INFINITY) > this.now;
	}

	/** Starts (or restarts) cooldown {@code id} for {@code seconds}. */
	public void startCooldown(String id, float seconds) {
		this.readyAt.put(id, this.now + seconds);
	}

	public float getRemaining(String id) {
		return Math.max(0.0f, this.readyAt.getOrDefault(id, this.now) - this.now);
	}
}
