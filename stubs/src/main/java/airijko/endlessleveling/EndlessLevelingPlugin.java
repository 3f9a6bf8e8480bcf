package airijko.endlessleveling;

// Stand-in for the optional Airijko:EndlessLevelingCore plugin (see stubs/README.md). The host does
// not load it: register it with the plugin manager before the Cultivation plugin is set up to have
// it present.

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginManifest;

import java.nio.file.Path;
import java.util.Map;

/** Endless Leveling as the plugin manager sees it: identifier Airijko:EndlessLevelingCore. */
public class EndlessLevelingPlugin extends JavaPlugin {

	public EndlessLevelingPlugin(Path dataDirectory) {
		super(new JavaPluginInit(new PluginManifest("Airijko", "EndlessLevelingCore", "1.0.0",
				"Endless Leveling stand-in", EndlessLevelingPlugin.class.getName(), Map.of(), Map.of()),
				dataDirectory, null));
	}
}
