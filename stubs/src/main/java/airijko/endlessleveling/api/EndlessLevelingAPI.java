package airijko.endlessleveling.api;

// Stand-in for the API of the optional Airijko:EndlessLevelingCore plugin (see stubs/README.md):
// only the calls the Cultivation bridge makes. It records the bonuses other mods hand over and
// prints each change.

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Bonuses handed over by other mods, by player, source and stat. */
public final class EndlessLevelingAPI {

	private static final PluginIdentifier IDENTIFIER = new PluginIdentifier("Airijko", "EndlessLevelingCore");
	private static final Map<UUID, Map<String, Float>> EXTERNAL = new ConcurrentHashMap<>();

	private EndlessLevelingAPI() {
	}

	/** The loaded plugin's version; throws when Endless Leveling is not loaded. */
	public static String getVersion() {
		JavaPlugin plugin = HytaleServer.get().getPluginManager().getPlugin(IDENTIFIER);
		if (plugin == null) {
			throw new IllegalStateException(IDENTIFIER + " is not loaded");
		}
		return plugin.getManifest().getVersion();
	}

	/** Max health added by {@code source}. */
	public static void setExternalHealthBonus(UUID player, String source, float amount) {
		put(player, source + "/health", amount);
	}

	/** Outgoing damage multiplier of {@code source}. */
	public static void setExternalDamageMultiplier(UUID player, String source, float multiplier) {
		put(player, source + "/damage", multiplier);
	}

	/** Damage reduction percent {@code source} reports. */
	public static void setExternalDamageReduction(UUID player, String source, float percent) {
		put(player, source + "/protection", percent);
	}

	/** Drops everything {@code source} handed over for the player. */
	public static void clearExternal(UUID player, String source) {
		Map<String, Float> values = EXTERNAL.get(player);
		if (values != null) {
			values.keySet().removeIf(key -> key.startsWith(source + "/"));
		}
		System.out.println("[EndlessLeveling] " + player + " " + source + " cleared");
	}

	private static void put(UUID player, String key, float value) {
		EXTERNAL.computeIfAbsent(player, uuid -> new ConcurrentHashMap<>()).put(key, value);
		System.out.println("[EndlessLeveling] " + player + " " + key + " = " + value);
	}
}
