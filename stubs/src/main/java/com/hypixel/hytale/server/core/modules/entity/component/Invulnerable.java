package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.ServerComponentTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Marks an entity that takes no damage. Carries no data. */
public class Invulnerable implements Component<EntityStore> {

	public static final Invulnerable INSTANCE = new Invulnerable();

	public static ComponentType<EntityStore, Invulnerable> getComponentType() {
		return ServerComponentTypes.entity(Invulnerable.class, () -> INSTANCE);
	}

	@Override
	public Invulnerable clone() {
		return INSTANCE;
	}
}
