package com.hypixel.hytale.server.core.universe.world;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Part of the game server stand-in (see stubs/README.md): a world's gameplay rules by id.
/** Gameplay rules a world names in {@link WorldConfig#getGameplayConfig()}. Unknown ids get default rules. */
public class GameplayConfig {

	public static final String DEFAULT_ID = "Default";

	private static final Map<String, GameplayConfig> CONFIGS = new ConcurrentHashMap<>();

	private final String id;
	private final CombatConfig combatConfig = new CombatConfig();

	public GameplayConfig(String id) {
		this.id = id;
	}

	/** The config with this id, made with default rules on first use. */
	public static GameplayConfig get(String id) {
		return CONFIGS.computeIfAbsent(id == null ? DEFAULT_ID : id, GameplayConfig::new);
	}

	public static void clear() {
		CONFIGS.clear();
	}

	public String getId() {
		return id;
	}

	public CombatConfig getCombatConfig() {
		return combatConfig;
	}

	/** Combat rules. */
	public static class CombatConfig {
		private volatile boolean playerIncomingDamageDisabled;

		public boolean isPlayerIncomingDamageDisabled() {
			return playerIncomingDamageDisabled;
		}

		public void setPlayerIncomingDamageDisabled(boolean disabled) {
			this.playerIncomingDamageDisabled = disabled;
		}
	}
}
