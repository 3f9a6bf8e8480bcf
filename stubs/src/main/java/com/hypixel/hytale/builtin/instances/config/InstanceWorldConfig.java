package com.hypixel.hytale.builtin.instances.config;

import com.hypixel.hytale.builtin.instances.removal.RemovalCondition;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

// Stand-in for the game server class of this name (see stubs/README.md).
/** The instance settings kept with a world's config. */
public class InstanceWorldConfig {
	private static final Map<WorldConfig, InstanceWorldConfig> BY_CONFIG = new WeakHashMap<>();

	private RemovalCondition[] removalConditions = RemovalCondition.EMPTY;

	/** The instance settings of {@code config}, created on first use. */
	@Nonnull
	public static InstanceWorldConfig ensureAndGet(@Nonnull WorldConfig config) {
		synchronized (BY_CONFIG) {
			return BY_CONFIG.computeIfAbsent(config, c -> new InstanceWorldConfig());
		}
	}

	@Nonnull
	public RemovalCondition[] getRemovalConditions() {
		return removalConditions.clone();
	}

	public void setRemovalConditions(@Nonnull RemovalCondition... removalConditions) {
		this.removalConditions = removalConditions.clone();
	}
}
