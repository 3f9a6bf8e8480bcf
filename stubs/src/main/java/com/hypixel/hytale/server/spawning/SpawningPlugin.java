package com.hypixel.hytale.server.spawning;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.spawning.assets.spawns.config.BeaconNPCSpawn;
import com.hypixel.hytale.server.spawning.beacons.SpawnBeacon;
import com.hypixel.hytale.server.spawning.util.FloodFillPositionSelector;
import com.hypixel.hytale.server.spawning.wrappers.BeaconSpawnWrapper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * The NPC spawning module, reduced to spawn beacons: it resolves beacon spawn configs and gives
 * every beacon added to a store its position cache.
 */
public class SpawningPlugin {
	private static final SpawningPlugin INSTANCE = new SpawningPlugin();

	@Nonnull
	public static SpawningPlugin get() {
		return INSTANCE;
	}

	/** Registers the module's systems (the host calls this on every boot). */
	public static void registerSystems(@Nonnull ComponentRegistry<EntityStore> registry) {
		registry.registerSystem(new BeaconPositionCacheSystem());
	}

	/** The wrapper for the beacon spawn config at {@code index}, or null when there is none. */
	@Nullable
	public BeaconSpawnWrapper getBeaconSpawnWrapper(int index) {
		BeaconNPCSpawn spawn = BeaconNPCSpawn.getAssetMap().getAsset(index);
		return spawn == null ? null : new BeaconSpawnWrapper(spawn);
	}

	/** Builds the position cache of a beacon as it is added, around its position and over its spawn radius. */
	static final class BeaconPositionCacheSystem extends RefSystem<EntityStore> {
		@Override
		public Query<EntityStore> getQuery() {
			return SpawnBeacon.getComponentType();
		}

		@Override
		public void onEntityAdded(Ref<EntityStore> ref, AddReason reason, Store<EntityStore> store,
				CommandBuffer<EntityStore> commandBuffer) {
			SpawnBeacon beacon = store.getComponent(ref, SpawnBeacon.getComponentType());
			TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
			if (beacon == null || beacon.getSpawnWrapper() == null || transform == null) return;
			FloodFillPositionSelector selector = new FloodFillPositionSelector();
			selector.build(transform.getPosition(), beacon.getSpawnWrapper().getSpawn().getRadius());
			commandBuffer.putComponent(ref, FloodFillPositionSelector.getComponentType(), selector);
		}

		@Override
		public void onEntityRemove(Ref<EntityStore> ref, RemoveReason reason, Store<EntityStore> store,
				CommandBuffer<EntityStore> commandBuffer) {
			// The NPCs a beacon spawned outlive it; its cache goes with the entity.
		}
	}
}
