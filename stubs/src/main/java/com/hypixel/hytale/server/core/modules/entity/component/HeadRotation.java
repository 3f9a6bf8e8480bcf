package com.hypixel.hytale.server.core.modules.entity.component;

import org.joml.Vector3d;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.ServerComponentTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Where an entity's head looks. */
public class HeadRotation implements Component<EntityStore> {

	private final Rotation3f rotation;

	public HeadRotation() {
		this(new Rotation3f());
	}

	public HeadRotation(Rotation3f rotation) {
		this.rotation = new Rotation3f(rotation);
	}

	public static ComponentType<EntityStore, HeadRotation> getComponentType() {
		return ServerComponentTypes.entity(HeadRotation.class, HeadRotation::new);
	}

	/** The live rotation. */
	public Rotation3f getRotation() {
		return rotation;
	}

	public void setRotation(Rotation3f rotation) {
		this.rotation.set(rotation);
	}

	/** Unit look vector of the current rotation. */
	public Vector3d getDirection() {
		return rotation.toDirection();
	}

	@Override
	public HeadRotation clone() {
		return new HeadRotation(rotation);
	}
}
