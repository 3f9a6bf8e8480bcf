package com.hypixel.hytale.server.core.plugin;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.logger.HytaleLogger;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The loaded plugins, by identifier, and their lifecycle. The host calls {@link #load}, then
 * {@link #setup} and {@link #start}; {@link #shutdownAll()} when the server stops.
 */
public class PluginManager {

	private static final HytaleLogger LOGGER = HytaleLogger.get("PluginManager");

	private final Map<PluginIdentifier, JavaPlugin> plugins = new LinkedHashMap<>();

	/** The loaded plugin with this identifier, or null when it is not loaded. */
	public synchronized JavaPlugin getPlugin(PluginIdentifier identifier) {
		return plugins.get(identifier);
	}

	public synchronized Collection<JavaPlugin> getPlugins() {
		return List.copyOf(plugins.values());
	}

	/** Constructs the manifest's {@code Main} class with {@code init} and registers it. */
	public JavaPlugin load(JavaPluginInit init) {
		PluginManifest manifest = init.getManifest();
		JavaPlugin plugin;
		try {
			Class<? extends JavaPlugin> mainClass = Class.forName(manifest.getMain()).asSubclass(JavaPlugin.class);
			plugin = mainClass.getConstructor(JavaPluginInit.class).newInstance(init);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("constructing " + manifest.getMain() + " failed", e.getCause());
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new IllegalStateException("cannot construct plugin class " + manifest.getMain(), e);
		}
		register(plugin);
		return plugin;
	}

	/** Registers a plugin constructed by the host itself. */
	public synchronized void register(JavaPlugin plugin) {
		PluginIdentifier identifier = plugin.getIdentifier();
		if (plugins.containsKey(identifier)) {
			throw new IllegalStateException("plugin " + identifier + " is already loaded");
		}
		plugins.put(identifier, plugin);
	}

	/** Loads the plugin's configs, then runs its {@code setup()}. */
	public void setup(JavaPlugin plugin) {
		LOGGER.atInfo().log("Setting up %s %s", plugin.getIdentifier(), plugin.getManifest().getVersion());
		plugin.loadConfigs();
		plugin.setup();
		plugin.setState(PluginState.SETUP);
	}

	public void start(JavaPlugin plugin) {
		plugin.start();
		plugin.setState(PluginState.ENABLED);
		LOGGER.atInfo().log("Enabled %s", plugin.getIdentifier());
	}

	/** Runs the plugin's {@code shutdown()}, drops its event listeners and unloads it. */
	public void shutdown(JavaPlugin plugin) {
		try {
			plugin.shutdown();
		} finally {
			plugin.getEventRegistry().shutdown();
			plugin.setState(PluginState.DISABLED);
			synchronized (this) {
				plugins.remove(plugin.getIdentifier());
			}
			LOGGER.atInfo().log("Disabled %s", plugin.getIdentifier());
		}
	}

	/** Shuts down every plugin, last loaded first. */
	public void shutdownAll() {
		List<JavaPlugin> loaded = new ArrayList<>(getPlugins());
		for (int i = loaded.size() - 1; i >= 0; i--) {
			shutdown(loaded.get(i));
		}
	}
}
