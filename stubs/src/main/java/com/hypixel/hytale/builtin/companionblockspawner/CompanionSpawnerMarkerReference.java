package com.hypixel.hytale.builtin.companionblockspawner;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

// Stand-in for the game server class of this name (see stubs/README.md).
/** On a spawn-marker entity: the position of the companion spawner block it belongs to. */
public class CompanionSpawnerMarkerReference implements Component<EntityStore> {
	private static final class TypeHolder {
		static final ComponentType<EntityStore, CompanionSpawnerMarkerReference> TYPE =
				EntityStore.REGISTRY.registerComponent(CompanionSpawnerMarkerReference.class, CompanionSpawnerMarkerReference::new);
	}

	@Nullable
	private Vector3i spawnerPosition;

	public CompanionSpawnerMarkerReference() {
	}

	public CompanionSpawnerMarkerReference(@Nonnull Vector3i spawnerPosition) {
		this.spawnerPosition = new Vector3i(spawnerPosition);
	}

	public static ComponentType<EntityStore, CompanionSpawnerMarkerReference> getComponentType() {
		return TypeHolder.TYPE;
	}

	/** The spawner block position, or null when the marker was made without one. */
	@Nullable
	public Vector3i getSpawnerPosition() {
		return spawnerPosition == null ? null : new Vector3i(spawnerPosition);
	}

	@Nonnull
	@Override
	public CompanionSpawnerMarkerReference clone() {
		CompanionSpawnerMarkerReference copy = new CompanionSpawnerMarkerReference();
		copy.spawnerPosition = spawnerPosition == null ? null : new Vector3i(spawnerPosition);
		return copy;
	}
}
