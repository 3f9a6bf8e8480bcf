package com.hypixel.hytale.server.core.modules.entity.teleport;

import javax.annotation.Nullable;

import org.joml.Vector3d;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.ServerComponentTypes;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * A pending move: adding it to an entity asks the world to move the entity to the target
 * (in another world when one is given) on its next tick, after which the component is removed.
 */
public class Teleport implements Component<EntityStore> {

	@Nullable
	private final World targetWorld;
	private final Transform target;

	public Teleport(@Nullable World targetWorld, Transform target) {
		this.targetWorld = targetWorld;
		this.target = new Transform(target);
	}

	public static ComponentType<EntityStore, Teleport> getComponentType() {
		return ServerComponentTypes.entity(Teleport.class, () -> new Teleport(null, new Transform()));
	}

	/** A move to {@code transform} in {@code world}. */
	public static Teleport createForPlayer(@Nullable World world, Transform transform) {
		return new Teleport(world, transform);
	}

	/** A move inside the entity's current world. */
	public static Teleport createForPlayer(Vector3d position, Rotation3f rotation) {
		return new Teleport(null, new Transform(position, rotation));
	}

	/** Target world, or null for the entity's current world. */
	@Nullable
	public World getTargetWorld() {
		return targetWorld;
	}

	public Transform getTarget() {
		return target;
	}

	@Override
	public Teleport clone() {
		return new Teleport(targetWorld, target);
	}
}
