package helpchat.placeholderapi;

// Stand-in for the optional HelpChat:PlaceholderAPI plugin (see stubs/README.md). The host does not
// load it: register it with the plugin manager before the Cultivation plugin is set up to have it
// present.

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginManifest;

import java.nio.file.Path;
import java.util.Map;

/** PlaceholderAPI as the plugin manager sees it: identifier HelpChat:PlaceholderAPI. */
public class PlaceholderAPIPlugin extends JavaPlugin {

	public PlaceholderAPIPlugin(Path dataDirectory) {
		super(new JavaPluginInit(new PluginManifest("HelpChat", "PlaceholderAPI", "1.0.0", "PlaceholderAPI stand-in",
				PlaceholderAPIPlugin.class.getName(), Map.of(), Map.of()), dataDirectory, null));
	}
}
