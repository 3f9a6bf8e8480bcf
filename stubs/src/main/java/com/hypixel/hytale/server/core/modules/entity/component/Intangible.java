package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.ServerComponentTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Marks an entity that cannot be hit or collided with. Carries no data. */
public class Intangible implements Component<EntityStore> {

	public static final Intangible INSTANCE = new Intangible();

	public static ComponentType<EntityStore, Intangible> getComponentType() {
		return ServerComponentTypes.entity(Intangible.class, () -> INSTANCE);
	}

	@Override
	public Intangible clone() {
		return INSTANCE;
	}
}
