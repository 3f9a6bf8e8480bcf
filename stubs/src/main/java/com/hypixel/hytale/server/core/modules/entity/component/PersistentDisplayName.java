package com.hypixel.hytale.server.core.modules.entity.component;

import javax.annotation.Nullable;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.ServerComponentTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/** The name shown above an entity (NPCs). */
public class PersistentDisplayName implements Component<EntityStore> {

	@Nullable
	private Message displayName;

	public PersistentDisplayName() {
	}

	public PersistentDisplayName(@Nullable Message displayName) {
		this.displayName = displayName;
	}

	public static ComponentType<EntityStore, PersistentDisplayName> getComponentType() {
		return ServerComponentTypes.entity(PersistentDisplayName.class, PersistentDisplayName::new);
	}

	@Nullable
	public Message getDisplayName() {
		return displayName;
	}

	public void setDisplayName(@Nullable Message displayName) {
		this.displayName = displayName;
	}

	@Override
	public PersistentDisplayName clone() {
		return new PersistentDisplayName(displayName);
	}
}
