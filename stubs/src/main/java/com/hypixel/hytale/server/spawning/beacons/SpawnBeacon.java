package com.hypixel.hytale.server.spawning.beacons;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import com.hypixel.hytale.server.spawning.util.FloodFillPositionSelector;
import com.hypixel.hytale.server.spawning.wrappers.BeaconSpawnWrapper;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * A spawn-beacon entity's state: the spawn config it uses and the NPCs it spawned. The spawning
 * module attaches a {@link FloodFillPositionSelector} when the beacon is added.
 */
public class SpawnBeacon implements Component<EntityStore> {
	private static final class TypeHolder {
		static final ComponentType<EntityStore, SpawnBeacon> TYPE =
				EntityStore.REGISTRY.registerComponent(SpawnBeacon.class, SpawnBeacon::new);
	}

	@Nullable
	private BeaconSpawnWrapper spawnWrapper;
	private final List<Ref<EntityStore>> spawned = new ArrayList<>();

	public static ComponentType<EntityStore, SpawnBeacon> getComponentType() {
		return TypeHolder.TYPE;
	}

	public void setSpawnWrapper(@Nullable BeaconSpawnWrapper spawnWrapper) {
		this.spawnWrapper = spawnWrapper;
	}

	@Nullable
	public BeaconSpawnWrapper getSpawnWrapper() {
		return spawnWrapper;
	}

	/**
	 * Spawns one wave now: the config's count of NPCs at cached positions, each marking
	 * {@code targetRef} as its LockedTarget. Returns whether any NPC was spawned.
	 */
	public boolean manualTrigger(@Nonnull Ref<EntityStore> beaconRef, @Nonnull FloodFillPositionSelector selector,
			@Nullable Ref<EntityStore> targetRef, @Nonnull Store<EntityStore> store) {
		if (spawnWrapper == null || !beaconRef.isValid() || selector.shouldRebuildCache()) return false;
		Random random = ThreadLocalRandom.current();
		int count = 0;
		for (int i = 0; i < spawnWrapper.getSpawn().getCount(); i++) {
			Pair<Ref<EntityStore>, INonPlayerCharacter> npc = NPCPlugin.get().spawnNPC(store,
					spawnWrapper.pickRole(random), null, selector.pick(random), new Rotation3f());
			if (npc == null) continue;
			count++;
			spawned.add(npc.first());
			if (targetRef != null && targetRef.isValid()) {
				MarkedEntitySupport.get(npc.first(), store).setMarkedEntity("LockedTarget", targetRef, false, store);
			}
		}
		spawned.removeIf(r -> !r.isValid());
		System.out.println("[spawning] beacon #" + beaconRef.getIndex() + " (" + spawnWrapper.getSpawn().getId()
				+ ") spawned " + count + " NPC(s)");
		return count > 0;
	}

	/** The NPCs this beacon spawned that still exist. */
	@Nonnull
	public List<Ref<EntityStore>> getSpawned() {
		spawned.removeIf(r -> !r.isValid());
		return List.copyOf(spawned);
	}

	@Nonnull
	@Override
	public SpawnBeacon clone() {
		SpawnBeacon copy = new SpawnBeacon();
		copy.spawnWrapper = spawnWrapper;
		return copy;
	}
}
