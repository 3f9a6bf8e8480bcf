package siren.marriage.api;

// Stand-in for the API of the optional Siren:Marriage plugin (see stubs/README.md): only the calls
// the Cultivation bridge makes, plus marry() to set a couple up.

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Who is married to whom, by player UUID. */
public final class MarriageAPI {

	private static final PluginIdentifier IDENTIFIER = new PluginIdentifier("Siren", "Marriage");

	private record Spouse(UUID uuid, String name) {
	}

	private static final Map<UUID, Spouse> SPOUSES = new ConcurrentHashMap<>();

	private MarriageAPI() {
	}

	/** The loaded Marriage plugin's version; throws when the plugin is not loaded. */
	public static String getVersion() {
		JavaPlugin plugin = HytaleServer.get().getPluginManager().getPlugin(IDENTIFIER);
		if (plugin == null) {
			throw new IllegalStateException(IDENTIFIER + " is not loaded");
		}
		return plugin.getManifest().getVersion();
	}

	/** The spouse of {@code player}, or null when unmarried. */
	public static UUID getPartner(UUID player) {
		Spouse spouse = SPOUSES.get(player);
		return spouse == null ? null : spouse.uuid();
	}

	/** The spouse's name as recorded at the wedding, or null when unmarried. */
	public static String getPartnerName(UUID player) {
		Spouse spouse = SPOUSES.get(player);
		return spouse == null ? null : spouse.name();
	}

	/** Marries two players, ending any earlier marriage of either. */
	public static void marry(UUID first, String firstName, UUID second, String secondName) {
		for (UUID player : new UUID[] {first, second}) {
			Spouse previous = SPOUSES.remove(player);
			if (previous != null) {
				SPOUSES.remove(previous.uuid());
			}
		}
		SPOUSES.put(first, new Spouse(second, secondName));
		SPOUSES.put(second, new Spouse(first, firstName));
	}
}
