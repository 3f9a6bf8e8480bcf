package com.hypixel.hytale.server.core.modules.entity.component;

import org.joml.Vector3d;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.ServerComponentTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/** An entity's position and body rotation (saved with the player). */
public class TransformComponent implements Component<EntityStore> {

	public static final BuilderCodec<TransformComponent> CODEC = BuilderCodec.builder(TransformComponent.class, TransformComponent::new)
			.append(new KeyedCodec<>("X", Codec.DOUBLE), (t, v) -> t.getPosition().x = v, t -> t.getPosition().x).add()
			.append(new KeyedCodec<>("Y", Codec.DOUBLE), (t, v) -> t.getPosition().y = v, t -> t.getPosition().y).add()
			.append(new KeyedCodec<>("Z", Codec.DOUBLE), (t, v) -> t.getPosition().z = v, t -> t.getPosition().z).add()
			.append(new KeyedCodec<>("Yaw", Codec.FLOAT),
					(t, v) -> t.getRotation().set(v, t.getRotation().getPitch(), t.getRotation().getRoll()),
					t -> t.getRotation().getYaw()).add()
			.append(new KeyedCodec<>("Pitch", Codec.FLOAT),
					(t, v) -> t.getRotation().set(t.getRotation().getYaw(), v, t.getRotation().getRoll()),
					t -> t.getRotation().getPitch()).add()
			.build();

	private final Transform transform;

	public TransformComponent() {
		this.transform = new Transform();
	}

	public TransformComponent(Vector3d position, Rotation3f rotation) {
		this.transform = new Transform(position, rotation);
	}

	public static ComponentType<EntityStore, TransformComponent> getComponentType() {
		return ServerComponentTypes.entity(TransformComponent.class, "Transform", CODEC);
	}

	/** The live position. */
	public Vector3d getPosition() {
		return transform.getPosition();
	}

	/** The live rotation. */
	public Rotation3f getRotation() {
		return transform.getRotation();
	}

	/** The live transform. */
	public Transform getTransform() {
		return transform;
	}

	/** Moves the entity at once (no interpolation in the stand-in). */
	public void teleportPosition(Vector3d position) {
		transform.getPosition().set(position);
	}

	public void teleportRotation(Rotation3f rotation) {
		transform.getRotation().set(rotation);
	}

	@Override
	public TransformComponent clone() {
		return new TransformComponent(transform.getPosition(), transform.getRotation());
	}
}
