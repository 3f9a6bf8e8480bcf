package com.hypixel.hytale.server.core.entity;

import java.util.UUID;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.ServerComponentTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/** An entity's stable id; {@code ensureComponent} gives a random one. */
public class UUIDComponent implements Component<EntityStore> {

	private final UUID uuid;

	public UUIDComponent() {
		this(UUID.randomUUID());
	}

	public UUIDComponent(UUID uuid) {
		this.uuid = uuid;
	}

	public static ComponentType<EntityStore, UUIDComponent> getComponentType() {
		return ServerComponentTypes.entity(UUIDComponent.class, UUIDComponent::new);
	}

	public UUID getUuid() {
		return uuid;
	}

	@Override
	public UUIDComponent clone() {
		return new UUIDComponent(uuid);
	}
}
