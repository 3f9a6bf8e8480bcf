package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// Stand-in for the game server class of this name (see stubs/README.md).
/** The entities an NPC has marked, by slot name (e.g. {@code LockedTarget}). */
public class MarkedEntitySupport {
	private final Role role;
	private final Map<String, Ref<EntityStore>> marked = new HashMap<>();
	private final Map<String, Boolean> exclusive = new HashMap<>();

	public MarkedEntitySupport(@Nonnull Role role) {
		this.role = role;
	}

	/** The marked-entity support of the NPC behind {@code ref}; fails when the entity is not an NPC. */
	@Nonnull
	public static MarkedEntitySupport get(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor) {
		return Role.of(ref, accessor).getMarkedEntitySupport();
	}

	/**
	 * Marks {@code target} in {@code slot}; a null target clears the slot. {@code exclusiveTarget}
	 * is recorded with the mark.
	 */
	public void setMarkedEntity(@Nonnull String slot, @Nullable Ref<EntityStore> target, boolean exclusiveTarget,
			@Nonnull ComponentAccessor<EntityStore> accessor) {
		if (target == null) {
			marked.remove(slot);
			exclusive.remove(slot);
			return;
		}
		marked.put(slot, target);
		exclusive.put(slot, exclusiveTarget);
		System.out.println("[npc] " + role.getRoleName() + " marks entity #" + target.getIndex() + " as " + slot);
	}

	/** The entity marked in {@code slot}, or null when none is marked or it is gone. */
	@Nullable
	public Ref<EntityStore> getMarkedEntity(@Nonnull String slot) {
		Ref<EntityStore> ref = marked.get(slot);
		return ref != null && ref.isValid() ? ref : null;
	}

	public boolean isExclusive(@Nonnull String slot) {
		return exclusive.getOrDefault(slot, false);
	}
}
