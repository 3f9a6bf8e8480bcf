package com.hypixel.hytale.server.npc.role;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.instructions.ExecutionSupport;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import com.hypixel.hytale.server.npc.role.support.StateSupport;
import com.hypixel.hytale.server.npc.role.support.WorldSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * An NPC's role: its role id and the supports its actions use. The stand-in has no role assets;
 * any role id is a role with no behaviour beyond what the plugin sets.
 */
public class Role implements ExecutionSupport {
	private final String roleName;
	private final int roleIndex;
	private final StateSupport stateSupport = new StateSupport(this);
	private final MarkedEntitySupport markedEntitySupport = new MarkedEntitySupport(this);
	private final WorldSupport worldSupport = new WorldSupport();
	@Nullable
	private String displayName;
	private boolean invulnerable;

	public Role(@Nonnull String roleName, int roleIndex) {
		this.roleName = roleName;
		this.roleIndex = roleIndex;
	}

	/** The role of the NPC behind {@code ref}; fails with IllegalArgumentException for a non-NPC. */
	@Nonnull
	public static Role of(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor) {
		NPCEntity npc = ref.isValid() ? accessor.getComponent(ref, NPCEntity.getComponentType()) : null;
		if (npc == null || npc.getRole() == null) {
			throw new IllegalArgumentException("Entity " + ref.getIndex() + " is not an NPC with a role");
		}
		return npc.getRole();
	}

	@Nonnull
	public String getRoleName() {
		return roleName;
	}

	public int getRoleIndex() {
		return roleIndex;
	}

	@Nonnull
	@Override
	public StateSupport getStateSupport() {
		return stateSupport;
	}

	@Nonnull
	@Override
	public MarkedEntitySupport getMarkedEntitySupport() {
		return markedEntitySupport;
	}

	@Nonnull
	public WorldSupport getWorldSupport() {
		return worldSupport;
	}

	@Nullable
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(@Nullable String displayName) {
		this.displayName = displayName;
	}

	/** An invulnerable role takes no damage from anyone (see {@link NPCEntity#getCanCauseDamage}). */
	public boolean isInvulnerable() {
		return invulnerable;
	}

	public void setInvulnerable(boolean invulnerable) {
		this.invulnerable = invulnerable;
	}
}
