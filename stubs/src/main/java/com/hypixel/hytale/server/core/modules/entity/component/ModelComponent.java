package com.hypixel.hytale.server.core.modules.entity.component;

import javax.annotation.Nullable;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.ServerComponentTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/** The model an entity is drawn with (changed by effects with a ModelChange). */
public class ModelComponent implements Component<EntityStore> {

	@Nullable
	private Model model;

	public ModelComponent() {
	}

	public ModelComponent(@Nullable Model model) {
		this.model = model;
	}

	public static ComponentType<EntityStore, ModelComponent> getComponentType() {
		return ServerComponentTypes.entity(ModelComponent.class, ModelComponent::new);
	}

	@Nullable
	public Model getModel() {
		return model;
	}

	public void setModel(@Nullable Model model) {
		this.model = model;
	}

	@Override
	public ModelComponent clone() {
		return new ModelComponent(model);
	}
}
