package siren.marriage;

// Stand-in for the optional Siren:Marriage plugin (see stubs/README.md). The host does not load it:
// register it with the plugin manager before the Cultivation plugin is set up to have it present.

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginManifest;

import java.nio.file.Path;
import java.util.Map;

/** The Marriage plugin as the plugin manager sees it: identifier Siren:Marriage, version 2.0.0. */
public class MarriagePlugin extends JavaPlugin {

	public static final String VERSION = "2.0.0";

	public MarriagePlugin(Path dataDirectory) {
		this(dataDirectory, VERSION);
	}

	/** The stand-in reporting {@code version}, as an older or newer Marriage install would. */
	public MarriagePlugin(Path dataDirectory, String version) {
		super(new JavaPluginInit(new PluginManifest("Siren", "Marriage", version, "Marriage stand-in",
				MarriagePlugin.class.getName(), Map.of(), Map.of()), dataDirectory, null));
	}
}
