package com.hypixel.hytale.server.core.plugin;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class of a plugin. The {@link PluginManager} constructs it, loads its configs, then
 * calls {@link #setup()}, {@link #start()} and, when the server stops, {@link #shutdown()}.
 */
public abstract class JavaPlugin {

	private final JavaPluginInit init;
	private final HytaleLogger logger;
	private final EventRegistry eventRegistry = new EventRegistry();
	private final List<Config<?>> configs = new ArrayList<>();
	private volatile PluginState state = PluginState.NONE;

	protected JavaPlugin(JavaPluginInit init) {
		this.init = init;
		this.logger = HytaleLogger.get(init.getManifest().getName());
	}

	protected void setup() {
	}

	protected void start() {
	}

	protected void shutdown() {
	}

	public PluginManifest getManifest() {
		return init.getManifest();
	}

	public PluginIdentifier getIdentifier() {
		return init.getManifest().getIdentifier();
	}

	public PluginState getState() {
		return state;
	}

	void setState(PluginState state) {
		this.state = state;
	}

	public Path getDataDirectory() {
		return init.getDataDirectory();
	}

	/** The jar or class directory the plugin class was loaded from. */
	public Path getFile() {
		if (init.getFile() != null) {
			return init.getFile();
		}
		try {
			return Path.of(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (URISyntaxException | NullPointerException e) {
			throw new IllegalStateException("cannot locate the file of " + getClass().getName(), e);
		}
	}

	public HytaleLogger getLogger() {
		return logger;
	}

	/**
	 * A config stored as {@code <data dir>/<name>.json}. It holds the codec's default object
	 * until loaded; the plugin manager loads every such config before {@link #setup()}.
	 */
	public <T> Config<T> withConfig(String name, BuilderCodec<T> codec) {
		Config<T> config = new Config<>(getDataDirectory(), name, codec);
		synchronized (configs) {
			configs.add(config);
		}
		return config;
	}

	/** Loads every config made by {@link #withConfig}. */
	void loadConfigs() {
		List<Config<?>> snapshot;
		synchronized (configs) {
			snapshot = List.copyOf(configs);
		}
		for (Config<?> config : snapshot) {
			config.load().join();
		}
	}

	public ComponentRegistry<EntityStore> getEntityStoreRegistry() {
		return EntityStore.REGISTRY;
	}

	public ComponentRegistry<ChunkStore> getChunkStoreRegistry() {
		return ChunkStore.REGISTRY;
	}

	public CommandManager getCommandRegistry() {
		return CommandManager.get();
	}

	public EventRegistry getEventRegistry() {
		return eventRegistry;
	}

	/** The registry for a codec family is the codec itself (e.g. a {@code CodecMapCodec}). */
	public <C extends Codec<?>> C getCodecRegistry(C codec) {
		return codec;
	}
}
