package com.hypixel.hytale.builtin.companionblockspawner;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.components.SpawnMarkerReference;

import it.unimi.dsi.fastutil.Pair;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

// Part of the game server stand-in (see stubs/README.md): not a class of the game server.
/**
 * What a companion spawner block does when it fires: adds a spawn-marker entity pointing at the
 * spawner and spawns the companion NPC on top of the block, linked to the marker. The host calls
 * it (the stand-in has no block ticking).
 */
public final class CompanionBlockSpawner {
	private CompanionBlockSpawner() {
	}

	/** Spawns a companion of {@code roleId} for the spawner at {@code spawnerPosition}; null when refused. */
	@Nullable
	public static Ref<EntityStore> spawnCompanion(@Nonnull Store<EntityStore> store, @Nonnull Vector3i spawnerPosition,
			@Nonnull String roleId) {
		Vector3d above = new Vector3d(spawnerPosition.x + 0.5, spawnerPosition.y + 1.0, spawnerPosition.z + 0.5);
		Holder<EntityStore> marker = EntityStore.REGISTRY.newHolder();
		marker.addComponent(CompanionSpawnerMarkerReference.getComponentType(), new CompanionSpawnerMarkerReference(spawnerPosition));
		marker.addComponent(TransformComponent.getComponentType(), new TransformComponent(above, new Rotation3f()));
		Ref<EntityStore> markerRef = store.addEntity(marker, AddReason.SPAWN);
		Pair<Ref<EntityStore>, INonPlayerCharacter> npc = NPCPlugin.get().spawnNPC(store, roleId, null, above, new Rotation3f());
		if (npc == null) {
			store.removeEntity(markerRef, RemoveReason.REMOVE);
			return null;
		}
		store.putComponent(npc.first(), SpawnMarkerReference.getComponentType(), new SpawnMarkerReference(markerRef));
		return npc.first();
	}
}
