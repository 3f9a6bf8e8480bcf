package com.hypixel.hytale.builtin.companionblockspawner;

import com.hypixel.hytale.builtin.companionblockspawner.config.CompanionBlockSpawnerRecipe;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.components.SpawnMarkerReference;

import it.unimi.dsi.fastutil.Pair;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

// Part of the game server stand-in (see stubs/README.md): not a class of the game server.
/**
 * What a companion spawner block does when it fires: adds a spawn-marker entity pointing at the
 * spawner and spawns the companion NPC on top of the block, linked to the marker. Each world tick
 * runs {@link #keepCompanions} for the blocks carrying a {@link CompanionSpawnerBlock}.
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

	/**
	 * One world tick of the companion spawners: a marker whose companion is gone or whose spawner
	 * block was broken is removed (the companion's link with it), and each spawner block left
	 * without a living companion spawns the role its recipe names.
	 */
	public static void keepCompanions(@Nonnull World world) {
		Store<EntityStore> store = world.getEntityStore().getStore();
		Set<Ref<EntityStore>> linked = new HashSet<>();
		for (Ref<EntityStore> ref : store.getRefs()) {
			SpawnMarkerReference link = store.getComponent(ref, SpawnMarkerReference.getComponentType());
			if (link != null && store.getComponent(ref, DeathComponent.getComponentType()) == null) {
				linked.add(link.getReference().getEntity(store));
			}
		}
		Set<Vector3i> kept = new HashSet<>();
		for (Ref<EntityStore> ref : store.getRefs()) {
			CompanionSpawnerMarkerReference marker = store.getComponent(ref, CompanionSpawnerMarkerReference.getComponentType());
			if (marker == null) continue;
			Vector3i at = marker.getSpawnerPosition();
			if (linked.contains(ref) && at != null
					&& BlockModule.getComponent(CompanionSpawnerBlock.getComponentType(), world, at.x, at.y, at.z) != null) {
				kept.add(at);
			} else {
				store.removeEntity(ref, RemoveReason.REMOVE);
			}
		}
		Store<ChunkStore> blocks = world.getChunkStore().getStore();
		for (Ref<ChunkStore> ref : blocks.getRefs()) {
			CompanionSpawnerBlock spawner = blocks.getComponent(ref, CompanionSpawnerBlock.getComponentType());
			BlockModule.BlockStateInfo info = blocks.getComponent(ref, BlockModule.BlockStateInfo.getComponentType());
			if (spawner == null || info == null) continue;
			Vector3i at = new Vector3i();
			info.fillWorldPos(blocks, at);
			CompanionBlockSpawnerRecipe recipe = CompanionBlockSpawnerRecipe.getAssetMap().getAsset(spawner.getRecipe());
			if (recipe != null && !kept.contains(at)) spawnCompanion(store, at, recipe.getRole());
		}
	}
}
