package com.hypixel.hytale.server.core.universe;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventBus;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.entity.AnimationUtils;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.Model;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.EffectRecord;
import com.hypixel.hytale.server.core.universe.world.GameplayConfig;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * All worlds and online players. The host adds worlds ({@link #addWorld}), joins and removes
 * players ({@link #joinPlayer}, {@link #leave}) and ticks ({@link #tick}). A player's saved
 * components are kept in {@code <data dir>/players/<uuid>.json} between sessions.
 */
public class Universe {

	private static final HytaleLogger LOGGER = HytaleLogger.get("Universe");
	/** The model new players are drawn with. */
	public static final String PLAYER_MODEL = "Player";

	private static Universe instance;

	private final Map<String, World> worlds = new LinkedHashMap<>();
	private final Map<UUID, PlayerRef> players = new LinkedHashMap<>();
	private final Set<UUID> operators = new HashSet<>();
	@Nullable
	private Path dataDirectory;

	public static synchronized Universe get() {
		if (instance == null) instance = new Universe();
		return instance;
	}

	/** Where player saves go ({@code players/} inside it); null keeps nothing between sessions. */
	public synchronized void setDataDirectory(@Nullable Path dataDirectory) {
		this.dataDirectory = dataDirectory;
	}

	@Nullable
	public synchronized Path getDataDirectory() {
		return dataDirectory;
	}

	// ---- worlds

	/** Adds an in-memory world with a new config and fires {@link AddWorldEvent}. */
	public World addWorld(String name) {
		return register(new World(name, new WorldConfig(), null));
	}

	/**
	 * Makes a world saved under {@code savePath} (its config is written there) and fires
	 * {@link AddWorldEvent}. Fails when a world of that name exists.
	 */
	public CompletableFuture<World> makeWorld(String name, Path savePath, WorldConfig config, boolean start) {
		try {
			World world = new World(name, config, savePath);
			config.save(savePath);
			return CompletableFuture.completedFuture(register(world));
		} catch (RuntimeException e) {
			return CompletableFuture.failedFuture(e);
		}
	}

	private World register(World world) {
		synchronized (this) {
			if (worlds.containsKey(world.getName())) {
				throw new IllegalArgumentException("A world named '" + world.getName() + "' already exists");
			}
			worlds.put(world.getName(), world);
		}
		EventBus.dispatch(new AddWorldEvent(world));
		return world;
	}

	@Nullable
	public synchronized World getWorld(String name) {
		return worlds.get(name);
	}

	/** The world whose config has this uuid. */
	@Nullable
	public synchronized World getWorld(UUID worldUuid) {
		for (World world : worlds.values()) {
			if (world.getWorldConfig().getUuid().equals(worldUuid)) return world;
		}
		return null;
	}

	/** The worlds by name, in the order they were added. */
	public synchronized Map<String, World> getWorlds() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(worlds));
	}

	/** The world named "default", else the first one added. */
	@Nullable
	public synchronized World getDefaultWorld() {
		World world = worlds.get("default");
		return world != null || worlds.isEmpty() ? world : worlds.values().iterator().next();
	}

	/**
	 * Stops and removes a world. Its players go to the default world's spawn; its save directory is
	 * deleted when the config says so.
	 */
	public boolean removeWorld(String name) {
		World world;
		synchronized (this) {
			world = worlds.remove(name);
		}
		if (world == null) return false;
		World fallback = getDefaultWorld();
		for (PlayerRef player : world.getPlayerRefs()) {
			if (fallback != null) {
				movePlayer(player, world, fallback, spawnPoint(fallback, player.getUuid()));
			} else {
				leave(player);
			}
		}
		world.stop();
		Path savePath = world.getSavePath();
		if (savePath != null && world.getWorldConfig().isDeleteOnRemove()) deleteTree(savePath);
		return true;
	}

	private void movePlayer(PlayerRef player, World from, World to, Transform at) {
		Ref<EntityStore> ref = player.getReference();
		from.removePlayer(player);
		Holder<EntityStore> holder = ref == null ? null : from.getEntityStore().getStore().removeEntity(ref, RemoveReason.UNLOAD);
		if (holder == null) return;
		placeIn(holder, at);
		to.loadChunksAround(at.getPosition());
		player.moveTo(to, to.getEntityStore().getStore().addEntity(holder, AddReason.LOAD));
		to.addPlayer(player);
	}

	// ---- players

	@Nullable
	public synchronized PlayerRef getPlayer(UUID uuid) {
		return players.get(uuid);
	}

	@Nullable
	public synchronized PlayerRef getPlayerByUsername(String username) {
		for (PlayerRef player : players.values()) {
			if (player.getUsername().equalsIgnoreCase(username)) return player;
		}
		return null;
	}

	public synchronized List<PlayerRef> getPlayers() {
		return new ArrayList<>(players.values());
	}

	public synchronized int getPlayerCount() {
		return players.size();
	}

	/** Puts the player on the host's operator list: an operator now when online, and at every join. */
	public synchronized void addOperator(String username) {
		UUID uuid = uuidOf(username);
		operators.add(uuid);
		PlayerRef online = players.get(uuid);
		if (online != null) online.setOperator(true);
	}

	/** The uuid a player name always gets (offline-mode style), so saves find the player again. */
	public static UUID uuidOf(String username) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Connects a player: builds the entity (PlayerRef, Player, UUIDComponent, transform, head
	 * rotation, movement, effects, model, stats, hotbar and storage) with the saved components
	 * restored, puts it in its saved world (when loaded) or {@code world} at its spawn point, and
	 * fires {@link PlayerReadyEvent}. A player already online is returned as is.
	 */
	public PlayerRef joinPlayer(String username, World world) {
		UUID uuid = uuidOf(username);
		synchronized (this) {
			PlayerRef online = players.get(uuid);
			if (online != null) return online;
		}
		// Saved types must be registered before the save is read.
		TransformComponent.getComponentType();
		EntityStatMap.getComponentType();
		InventoryComponent.Hotbar.getComponentType();
		InventoryComponent.Storage.getComponentType();
		InventoryComponent.Armor.getComponentType();
		World target = world;
		Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
		JsonObject save = readSave(uuid);
		if (save != null) {
			World savedWorld = save.has("World") ? getWorld(save.get("World").getAsString()) : null;
			if (savedWorld != null && savedWorld.isAlive()) target = savedWorld;
			if (save.has("Components")) holder = EntityStore.REGISTRY.deserialize(save.getAsJsonObject("Components"));
			if (target != savedWorld) holder.removeComponent(TransformComponent.getComponentType());
		}
		PlayerRef playerRef = new PlayerRef(uuid, username);
		synchronized (this) {
			playerRef.setOperator(operators.contains(uuid));
		}
		holder.putComponent(PlayerRef.getComponentType(), playerRef);
		holder.putComponent(Player.getComponentType(), new Player(playerRef));
		holder.putComponent(UUIDComponent.getComponentType(), new UUIDComponent(uuid));
		if (!holder.hasComponent(TransformComponent.getComponentType())) placeIn(holder, spawnPoint(target, uuid));
		TransformComponent transform = holder.getComponent(TransformComponent.getComponentType());
		holder.putComponent(HeadRotation.getComponentType(), new HeadRotation(transform.getRotation()));
		holder.ensureComponent(MovementManager.getComponentType());
		holder.ensureComponent(EffectControllerComponent.getComponentType());
		holder.putComponent(ModelComponent.getComponentType(), new ModelComponent(new Model(PLAYER_MODEL)));
		holder.ensureComponent(EntityStatMap.getComponentType());
		holder.ensureComponent(InventoryComponent.Hotbar.getComponentType());
		holder.ensureComponent(InventoryComponent.Storage.getComponentType());
		holder.ensureComponent(InventoryComponent.Armor.getComponentType());

		target.loadChunksAround(transform.getPosition());
		Ref<EntityStore> ref = target.getEntityStore().getStore().addEntity(holder, AddReason.LOAD);
		playerRef.attach(target, ref);
		synchronized (this) {
			players.put(uuid, playerRef);
		}
		target.addPlayer(playerRef);
		Player player = target.getEntityStore().getStore().getComponent(ref, Player.getComponentType());
		EventBus.dispatch(new PlayerReadyEvent(ref, player));
		return playerRef;
	}

	/**
	 * Fires {@link PlayerDisconnectEvent}, runs the world's queued tasks, saves the player's
	 * components and removes the entity.
	 */
	public void leave(PlayerRef playerRef) {
		synchronized (this) {
			if (players.get(playerRef.getUuid()) != playerRef) return;
		}
		EventBus.dispatch(new PlayerDisconnectEvent(playerRef));
		// The entity is removed on the world thread, after the work the listeners queued there.
		World world = playerRef.getWorld();
		if (world != null) world.runTasks();
		disconnect(playerRef);
	}

	private void disconnect(PlayerRef playerRef) {
		World world = playerRef.getWorld();
		Ref<EntityStore> ref = playerRef.getReference();
		if (world != null && ref != null && ref.isValid()) {
			Store<EntityStore> store = world.getEntityStore().getStore();
			if (world.getWorldConfig().isSavingPlayers()) writeSave(playerRef.getUuid(), world, EntityStore.REGISTRY.serialize(store, ref));
			store.removeEntity(ref, RemoveReason.UNLOAD);
		}
		if (world != null) world.removePlayer(playerRef);
		playerRef.disconnect();
		synchronized (this) {
			players.remove(playerRef.getUuid());
		}
	}

	// ---- ticking and reset

	/** Ticks every world once. */
	public void tick(float dtSeconds) {
		for (World world : getWorlds().values()) {
			world.tick(dtSeconds);
		}
	}

	/**
	 * Saves and disconnects every player (without events), stops and forgets every world and
	 * clears the stand-in's records: the host calls this between boots, with the ECS registries'
	 * {@code clear()}.
	 */
	public void reset() {
		for (PlayerRef player : getPlayers()) {
			disconnect(player);
		}
		List<World> stopped;
		synchronized (this) {
			stopped = new ArrayList<>(worlds.values());
			worlds.clear();
		}
		stopped.forEach(World::stop);
		ServerComponentTypes.reset();
		GameplayConfig.clear();
		EffectRecord.clear();
		AnimationUtils.clear();
	}

	// ---- helpers

	private static Transform spawnPoint(World world, UUID uuid) {
		ISpawnProvider provider = world.getWorldConfig().getSpawnProvider();
		return provider != null ? provider.getSpawnPoint(world, uuid) : new Transform();
	}

	private static void placeIn(Holder<EntityStore> holder, Transform at) {
		TransformComponent transform = holder.getComponent(TransformComponent.getComponentType());
		if (transform == null) {
			holder.putComponent(TransformComponent.getComponentType(), new TransformComponent(at.getPosition(), at.getRotation()));
		} else {
			transform.teleportPosition(at.getPosition());
			transform.teleportRotation(at.getRotation());
		}
		HeadRotation head = holder.getComponent(HeadRotation.getComponentType());
		if (head != null) head.setRotation(at.getRotation());
	}

	@Nullable
	private synchronized Path saveFile(UUID uuid) {
		return dataDirectory == null ? null : dataDirectory.resolve("players").resolve(uuid + ".json");
	}

	@Nullable
	private JsonObject readSave(UUID uuid) {
		Path file = saveFile(uuid);
		if (file == null || !Files.isRegularFile(file)) return null;
		try {
			return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException | RuntimeException e) {
			LOGGER.atWarning().withCause(e).log("Unreadable player save %s ignored", file);
			return null;
		}
	}

	private void writeSave(UUID uuid, World world, JsonObject components) {
		Path file = saveFile(uuid);
		if (file == null) return;
		JsonObject save = new JsonObject();
		save.addProperty("World", world.getName());
		save.add("Components", components);
		try {
			Files.createDirectories(file.getParent());
			Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(save), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void deleteTree(Path root) {
		if (!Files.exists(root)) return;
		try (Stream<Path> paths = Files.walk(root)) {
			for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
				Files.deleteIfExists(path);
			}
		} catch (IOException e) {
			LOGGER.atWarning().withCause(e).log("Could not delete %s", root);
		}
	}
}
