package com.hypixel.hytale.server.npc;

import com.google.gson.JsonObject;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.asset.builder.InstructionType;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderActionBase;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.instructions.Action;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.StateSupport;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * The NPC module. Spawns NPCs as plain entities (NPCEntity with a {@link Role}, transform, UUID and
 * stat map), interns role ids (there are no role assets, so any non-blank id is a role), and keeps
 * the registry of NPC action builders that the host can list and run against an NPC.
 */
public class NPCPlugin {
	/** Called once the NPC entity exists in the store. */
	@FunctionalInterface
	public interface SpawnCallback {
		void accept(@Nonnull NPCEntity npc, @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store);
	}

	private static NPCPlugin instance;

	private final Map<String, Integer> roleIndexes = new HashMap<>();
	private final List<String> roleNames = new ArrayList<>();
	private final Map<String, Supplier<? extends BuilderActionBase>> coreComponentTypes = new LinkedHashMap<>();
	private final List<Ref<EntityStore>> spawned = new ArrayList<>();

	@Nonnull
	public static synchronized NPCPlugin get() {
		if (instance == null) instance = new NPCPlugin();
		return instance;
	}

	// --- roles ---

	/** The index of a role id, interning a new id; negative for a null or blank id. */
	public synchronized int getIndex(@Nullable String roleId) {
		if (roleId == null || roleId.isBlank()) return Integer.MIN_VALUE;
		return roleIndexes.computeIfAbsent(roleId, id -> {
			roleNames.add(id);
			return roleNames.size() - 1;
		});
	}

	@Nullable
	public synchronized String getName(int roleIndex) {
		return roleIndex >= 0 && roleIndex < roleNames.size() ? roleNames.get(roleIndex) : null;
	}

	// --- spawning ---

	/**
	 * Spawns an NPC of the role at {@code roleIndex}. Returns null for an unknown index or when the
	 * store refused the entity; otherwise runs {@code onSpawned} and returns the ref and the NPC.
	 */
	@Nullable
	public Pair<Ref<EntityStore>, INonPlayerCharacter> spawnEntity(@Nonnull Store<EntityStore> store, int roleIndex,
			@Nonnull Vector3d position, @Nonnull Rotation3f rotation, @Nullable String appearance,
			@Nullable SpawnCallback onSpawned) {
		String roleName = getName(roleIndex);
		if (roleName == null) return null;
		NPCEntity npc = new NPCEntity(new Role(roleName, roleIndex), appearance);
		Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
		holder.addComponent(NPCEntity.getComponentType(), npc);
		holder.addComponent(TransformComponent.getComponentType(),
				new TransformComponent(new Vector3d(position), new Rotation3f(rotation)));
		holder.ensureComponent(UUIDComponent.getComponentType());
		holder.ensureComponent(EntityStatMap.getComponentType());
		Ref<EntityStore> ref = store.addEntity(holder, AddReason.SPAWN);
		if (ref == null || !ref.isValid()) return null;
		synchronized (this) {
			spawned.removeIf(r -> !r.isValid());
			spawned.add(ref);
		}
		System.out.printf("[npc] spawned %s (entity #%d) at %.1f %.1f %.1f%n", roleName, ref.getIndex(),
				position.x, position.y, position.z);
		if (onSpawned != null) onSpawned.accept(npc, ref, store);
		return Pair.of(ref, npc);
	}

	/** Spawns an NPC by role id; null for a blank id or a refused spawn. */
	@Nullable
	public Pair<Ref<EntityStore>, INonPlayerCharacter> spawnNPC(@Nonnull Store<EntityStore> store, @Nonnull String roleId,
			@Nullable String appearance, @Nonnull Vector3d position, @Nonnull Rotation3f rotation) {
		int index = getIndex(roleId);
		return index < 0 ? null : spawnEntity(store, index, position, rotation, appearance, null);
	}

	/** The NPCs this module spawned that still exist, oldest first. */
	@Nonnull
	public synchronized List<Ref<EntityStore>> getSpawnedNpcs() {
		spawned.removeIf(r -> !r.isValid());
		return List.copyOf(spawned);
	}

	// --- actions ---

	/**
	 * Registers an NPC action builder under the name NPC assets use for it. A plugin booted again
	 * replaces its earlier registration.
	 */
	public synchronized void registerCoreComponentType(@Nonnull String name, @Nonnull Supplier<? extends BuilderActionBase> builder) {
		coreComponentTypes.put(name, builder);
	}

	@Nonnull
	public synchronized Set<String> getCoreComponentTypeNames() {
		return Set.copyOf(coreComponentTypes.keySet());
	}

	/** A fresh builder for the registered name, or null. */
	@Nullable
	public synchronized BuilderActionBase newBuilder(@Nonnull String name) {
		Supplier<? extends BuilderActionBase> supplier = coreComponentTypes.get(name);
		return supplier == null ? null : supplier.get();
	}

	/**
	 * Runs the registered action {@code name} as an Interaction instruction of the NPC behind
	 * {@code npcRef}, with {@code playerRef} as the interaction target: builds it from an empty
	 * config, then canExecute and execute. Returns execute's result (false when canExecute refused).
	 */
	public boolean runInteractionAction(@Nonnull String name, @Nonnull Ref<EntityStore> npcRef,
			@Nonnull Ref<EntityStore> playerRef, @Nonnull Store<EntityStore> store) {
		BuilderActionBase builder = newBuilder(name);
		if (builder == null) throw new IllegalArgumentException("Unknown NPC action: " + name);
		Role role = Role.of(npcRef, store);
		builder = builder.readConfig(new JsonObject());
		if (!builder.isAllowedIn(InstructionType.Interaction)) {
			throw new IllegalStateException("NPC action " + name + " is not allowed in Interaction instructions");
		}
		Action action = builder.build(new BuilderSupport(role.getRoleName(), InstructionType.Interaction));
		StateSupport state = role.getStateSupport();
		state.setInteractionIterationTarget(playerRef);
		try {
			if (!action.canExecute(npcRef, role, null, 0.0, store)) return false;
			return action.execute(npcRef, role, null, 0.0, store);
		} finally {
			state.setInteractionIterationTarget(null);
		}
	}
}
