package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.ServerComponentTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Render scale of an entity (1 = normal size). */
public class EntityScaleComponent implements Component<EntityStore> {

	private float scale;

	public EntityScaleComponent() {
		this(1.0f);
	}

	public EntityScaleComponent(float scale) {
		this.scale = scale;
	}

	public static ComponentType<EntityStore, EntityScaleComponent> getComponentType() {
		return ServerComponentTypes.entity(EntityScaleComponent.class, EntityScaleComponent::new);
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	@Override
	public EntityScaleComponent clone() {
		return new EntityScaleComponent(scale);
	}
}
