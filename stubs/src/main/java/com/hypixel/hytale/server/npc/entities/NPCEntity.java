package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Marks an entity as an NPC and holds its role. Added by {@code NPCPlugin.spawnEntity}. */
public class NPCEntity implements Component<EntityStore>, INonPlayerCharacter {
	private static final class TypeHolder {
		static final ComponentType<EntityStore, NPCEntity> TYPE =
				EntityStore.REGISTRY.registerComponent(NPCEntity.class, NPCEntity::new);
	}

	@Nullable
	private Role role;
	@Nullable
	private String appearance;

	public NPCEntity() {
	}

	public NPCEntity(@Nonnull Role role, @Nullable String appearance) {
		this.role = role;
		this.appearance = appearance;
	}

	public static ComponentType<EntityStore, NPCEntity> getComponentType() {
		return TypeHolder.TYPE;
	}

	@Nullable
	public Role getRole() {
		return role;
	}

	@Nullable
	public String getRoleName() {
		return role == null ? null : role.getRoleName();
	}

	@Nullable
	public String getAppearance() {
		return appearance;
	}

	/**
	 * Whether {@code attacker} may damage this NPC: not itself, not a removed entity, and not when
	 * the role is invulnerable.
	 */
	public boolean getCanCauseDamage(@Nonnull Ref<EntityStore> attacker, @Nonnull ComponentAccessor<EntityStore> accessor) {
		if (!attacker.isValid() || role == null || role.isInvulnerable()) return false;
		NPCEntity attackerNpc = accessor.getComponent(attacker, getComponentType());
		return attackerNpc != this;
	}

	@Nonnull
	@Override
	public NPCEntity clone() {
		// The role (and the state the plugin set on it) belongs to the NPC, so a copy shares it.
		return new NPCEntity(role, appearance);
	}
}
