package com.hypixel.hytale.builtin.instances;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * Instance worlds: {@link #spawnInstance} adds a world to the universe, players are sent in with a
 * {@link Teleport} to its spawn and remember where they came from, and {@link #exitInstance} sends
 * them back there.
 */
public class InstancesPlugin {
	private static final InstancesPlugin INSTANCE = new InstancesPlugin();

	/** An instance world: its template name and where its players return by default. */
	private record Instance(String instanceName, String entranceWorldName, Transform returnPoint) {
	}

	/** Where one player entered an instance from. */
	private record Return(String worldName, Transform transform) {
	}

	private final Map<String, Instance> instances = new ConcurrentHashMap<>();
	private final Map<UUID, Return> returns = new ConcurrentHashMap<>();

	@Nonnull
	public static InstancesPlugin get() {
		return INSTANCE;
	}

	/** {@code name} reduced to letters, digits, '_', '-' and '/', others replaced by '_'. */
	@Nonnull
	public static String safeName(@Nonnull String name) {
		return name.replaceAll("[^A-Za-z0-9_/-]", "_");
	}

	/** Adds the world {@code worldKey} as an instance of {@code instanceName}; fails when the name is taken. */
	@Nonnull
	public CompletableFuture<World> spawnInstance(@Nonnull String instanceName, @Nonnull String worldKey,
			@Nonnull World entranceWorld, @Nonnull Transform returnPoint) {
		try {
			World world = Universe.get().addWorld(worldKey);
			instances.put(world.getName(), new Instance(instanceName, entranceWorld.getName(), new Transform(returnPoint)));
			System.out.println("[instances] spawned instance " + instanceName + " as world " + world.getName());
			return CompletableFuture.completedFuture(world);
		} catch (RuntimeException e) {
			return CompletableFuture.failedFuture(e);
		}
	}

	public boolean isInstanceWorld(@Nullable String worldName) {
		return worldName != null && instances.containsKey(worldName);
	}

	/** Forgets the instances and return points (host reset between boots). */
	public void reset() {
		instances.clear();
		returns.clear();
	}

	/**
	 * Sends the player into {@code world} once {@code worldFuture} completes (at once when it
	 * already has); a failed load leaves the player where they are.
	 */
	public static void teleportPlayerToLoadingInstance(@Nonnull Ref<EntityStore> ref,
			@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull CompletableFuture<World> worldFuture,
			@Nullable Transform returnPoint) {
		if (worldFuture.isDone()) {
			if (!worldFuture.isCompletedExceptionally()) {
				teleportPlayerToInstance(ref, accessor, worldFuture.join(), returnPoint);
			}
			return;
		}
		World from = accessor.getExternalData().getWorld();
		if (from == null) return;
		worldFuture.thenAccept(world -> from.execute(() -> {
			if (ref.isValid()) teleportPlayerToInstance(ref, ref.getStore(), world, returnPoint);
		}));
	}

	/**
	 * Sends the player to {@code world}'s spawn, remembering their current world and
	 * {@code returnPoint} (or the instance's own return point when null) for the exit.
	 */
	public static void teleportPlayerToInstance(@Nonnull Ref<EntityStore> ref,
			@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull World world, @Nullable Transform returnPoint) {
		UUIDComponent uuid = accessor.getComponent(ref, UUIDComponent.getComponentType());
		World from = accessor.getExternalData().getWorld();
		if (uuid == null) throw new IllegalArgumentException("Entity " + ref.getIndex() + " has no UUID");
		Instance instance = INSTANCE.instances.get(world.getName());
		Transform back = returnPoint != null ? returnPoint : instance != null ? instance.returnPoint() : new Transform();
		// Hopping between instances keeps the first non-instance origin.
		if (from != null && !INSTANCE.isInstanceWorld(from.getName())) {
			INSTANCE.returns.put(uuid.getUuid(), new Return(from.getName(), new Transform(back)));
		}
		accessor.putComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(world, spawnPoint(world, uuid.getUuid())));
		System.out.println("[instances] entity #" + ref.getIndex() + " -> instance world " + world.getName());
	}

	/**
	 * Sends the player back to where they entered the current instance world from. Fails with
	 * IllegalArgumentException when they are not in an instance world or the way back is gone.
	 */
	public static void exitInstance(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor) {
		World current = accessor.getExternalData().getWorld();
		Instance instance = current == null ? null : INSTANCE.instances.get(current.getName());
		UUIDComponent uuid = accessor.getComponent(ref, UUIDComponent.getComponentType());
		Return back = uuid == null ? null : INSTANCE.returns.get(uuid.getUuid());
		// A world the plugin made itself and sent the player into with teleportPlayerToInstance
		// counts as an instance too: the recorded way back leads out of it.
		if (instance == null && (back == null || current == null || back.worldName().equals(current.getName()))) {
			throw new IllegalArgumentException("Entity " + ref.getIndex() + " is not in an instance world");
		}
		if (back != null) INSTANCE.returns.remove(uuid.getUuid());
		String worldName = back != null ? back.worldName() : instance.entranceWorldName();
		Transform target = back != null ? back.transform() : instance.returnPoint();
		World world = Universe.get().getWorld(worldName);
		if (world == null) throw new IllegalArgumentException("Return world " + worldName + " no longer exists");
		accessor.putComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(world, target));
		System.out.println("[instances] entity #" + ref.getIndex() + " leaves " + current.getName() + " for " + worldName);
	}

	@Nonnull
	private static Transform spawnPoint(@Nonnull World world, @Nonnull UUID uuid) {
		ISpawnProvider provider = world.getWorldConfig().getSpawnProvider();
		return provider != null ? provider.getSpawnPoint(world, uuid) : new Transform();
	}
}
