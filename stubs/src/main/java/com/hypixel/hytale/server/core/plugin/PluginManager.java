package com.hypixel.hytale.server.core.plugin;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.builtin.augmentblocks.AugmentBlock;
import com.hypixel.hytale.builtin.augmentblocks.config.AugmentBlockUpgradeLevel;
import com.hypixel.hytale.builtin.companionblockspawner.CompanionSpawnerBlock;
import com.hypixel.hytale.builtin.companionblockspawner.config.CompanionBlockSpawnerRecipe;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.spawning.assets.spawns.config.BeaconNPCSpawn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/**
 * The loaded plugins, by identifier, and their lifecycle. The host calls {@link #load} (which also
 * loads the plugin's asset files), then {@link #setup} and {@link #start}; {@link #shutdownAll()}
 * when the server stops.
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

	/** Constructs the manifest's {@code Main} class with {@code init}, registers it and loads its assets. */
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
		loadAssets(plugin);
		return plugin;
	}

	/**
	 * Loads the asset files shipped beside the plugin's classes (its directory or jar), as the server
	 * loads a plugin's asset pack: {@code Server/BeaconNPCSpawn/<id>.json} ({@code Roles}, {@code Count},
	 * {@code Radius}), {@code Server/CompanionBlockSpawnerRecipe/<id>.json} ({@code Radius}, {@code Role}) and
	 * {@code Server/BlockType/<id>.json} (a {@code BlockEntity} holding an {@code AugmentBlock}:
	 * {@code GrantsAugmentTags}, {@code Radius}, {@code Levels} of {@code RequiredAugmentTags}; and/or a
	 * {@code CompanionBlockSpawner}: its {@code Recipe}).
	 */
	private static void loadAssets(JavaPlugin plugin) {
		try {
			Path location = Path.of(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
			try (FileSystem jar = Files.isDirectory(location) ? null : FileSystems.newFileSystem(location)) {
				Path root = jar == null ? location : jar.getPath("/");
				readAssets(root.resolve("Server/BeaconNPCSpawn"), (id, json) -> BeaconNPCSpawn.getAssetMap().register(id,
						new BeaconNPCSpawn(id, json.getAsJsonArray("Roles").asList().stream().map(JsonElement::getAsString).toList(),
								json.get("Count").getAsInt(), json.get("Radius").getAsDouble())));
				readAssets(root.resolve("Server/CompanionBlockSpawnerRecipe"), (id, json) -> CompanionBlockSpawnerRecipe
						.getAssetMap().register(id, new CompanionBlockSpawnerRecipe(id, json.get("Radius").getAsDouble(),
								json.get("Role").getAsString())));
				readAssets(root.resolve("Server/BlockType"), (id, json) -> BlockType.getAssetMap().put(id,
						new BlockType(id, null, null, Map.of(), blockEntity(json.getAsJsonObject("BlockEntity")))));
			}
		} catch (IOException e) {
			throw new UncheckedIOException("loading the assets of " + plugin.getIdentifier() + " failed", e);
		} catch (URISyntaxException | NullPointerException e) {
			throw new IllegalStateException("cannot locate the assets of " + plugin.getIdentifier(), e);
		}
	}

	/** The block-entity components of a block type asset, or null when it names none. */
	private static Holder<ChunkStore> blockEntity(JsonObject json) {
		JsonObject augment = json == null ? null : json.getAsJsonObject("AugmentBlock");
		JsonObject spawner = json == null ? null : json.getAsJsonObject("CompanionBlockSpawner");
		if (augment == null && spawner == null) return null;
		Holder<ChunkStore> holder = ChunkStore.REGISTRY.newHolder();
		if (spawner != null) {
			holder.addComponent(CompanionSpawnerBlock.getComponentType(), new CompanionSpawnerBlock(spawner.get("Recipe").getAsString()));
		}
		if (augment == null) return holder;
		JsonArray levels = augment.has("Levels") ? augment.getAsJsonArray("Levels") : new JsonArray();
		holder.addComponent(AugmentBlock.getComponentType(), new AugmentBlock(strings(augment.getAsJsonArray("GrantsAugmentTags")),
				augment.has("Radius") ? augment.get("Radius").getAsInt() : 0,
				levels.asList().stream().map(level -> new AugmentBlockUpgradeLevel(
						strings(level.getAsJsonObject().getAsJsonArray("RequiredAugmentTags")))).toArray(AugmentBlockUpgradeLevel[]::new)));
		return holder;
	}

	private static String[] strings(JsonArray array) {
		return array.asList().stream().map(JsonElement::getAsString).toArray(String[]::new);
	}

	/** Hands each {@code <id>.json} of {@code directory} (when it exists) to {@code register}. */
	private static void readAssets(Path directory, BiConsumer<String, JsonObject> register) throws IOException {
		if (!Files.isDirectory(directory)) return;
		try (Stream<Path> files = Files.list(directory)) {
			for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
				String name = file.getFileName().toString();
				register.accept(name.substring(0, name.length() - 5), JsonParser.parseString(Files.readString(file)).getAsJsonObject());
			}
		}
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
