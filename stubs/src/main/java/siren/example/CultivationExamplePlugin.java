package siren.example;

// Example add-on (not a stand-in; see stubs/README.md): a plugin of its own that uses the
// Cultivation plugin's public API (plugin.siren.API) as another mod would. The console start
// registers it with -Dconsole.plugins=Siren:CultivationExample.

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginManifest;

import java.nio.file.Path;
import java.util.Map;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationEvents;

/** Prints each meditation start it hears of, with the player's realm read through {@link CultivationAPI}. */
public class CultivationExamplePlugin extends JavaPlugin {

	public CultivationExamplePlugin(Path dataDirectory) {
		super(new JavaPluginInit(new PluginManifest("Siren", "CultivationExample", "1.0.0", "Cultivation API example",
				CultivationExamplePlugin.class.getName(), Map.of("Siren:Cultivation", "*"), Map.of()), dataDirectory, null));
	}

	@Override
	protected void setup() {
		CultivationEvents.onMeditationStart(event -> System.out.println("[CultivationExample] " + event.player().getUsername()
				+ " began to meditate; realm " + CultivationAPI.getRealm(event.ref().getStore(), event.ref())));
	}
}
