package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.PersistentDisplayName;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

import javax.annotation.Nonnull;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Sets the name shown over an NPC. */
public final class DisplayNameSupport {
	private DisplayNameSupport() {
	}

	/**
	 * Gives the NPC behind {@code ref} the display name {@code name}. When {@code persistent}, the
	 * name is also stored as the entity's {@link PersistentDisplayName}.
	 */
	public static void setDisplayName(@Nonnull Ref<EntityStore> ref, @Nonnull String name, boolean persistent,
			@Nonnull ComponentAccessor<EntityStore> accessor) {
		Role role = Role.of(ref, accessor);
		role.setDisplayName(name);
		if (persistent) {
			accessor.putComponent(ref, PersistentDisplayName.getComponentType(), new PersistentDisplayName(Message.raw(name)));
		}
		System.out.println("[npc] " + role.getRoleName() + " is now named '" + name + "'");
	}
}
