package com.hypixel.hytale.server.npc.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Links a spawned NPC to the spawn-marker entity it was spawned from. */
public class SpawnMarkerReference implements Component<EntityStore> {
	private static final class TypeHolder {
		static final ComponentType<EntityStore, SpawnMarkerReference> TYPE =
				EntityStore.REGISTRY.registerComponent(SpawnMarkerReference.class, SpawnMarkerReference::new);
	}

	/** A reference to the marker entity that resolves to null once the marker is gone. */
	public static final class MarkerRef {
		@Nullable
		private final Ref<EntityStore> marker;

		public MarkerRef(@Nullable Ref<EntityStore> marker) {
			this.marker = marker;
		}

		/** The marker entity, or null when it was removed. */
		@Nullable
		public Ref<EntityStore> getEntity(@Nonnull ComponentAccessor<EntityStore> accessor) {
			return marker != null && marker.isValid() ? marker : null;
		}
	}

	private final MarkerRef reference;

	public SpawnMarkerReference() {
		this(null);
	}

	public SpawnMarkerReference(@Nullable Ref<EntityStore> marker) {
		this.reference = new MarkerRef(marker);
	}

	public static ComponentType<EntityStore, SpawnMarkerReference> getComponentType() {
		return TypeHolder.TYPE;
	}

	@Nonnull
	public MarkerRef getReference() {
		return reference;
	}

	@Nonnull
	@Override
	public SpawnMarkerReference clone() {
		return new SpawnMarkerReference(reference.marker);
	}
}
