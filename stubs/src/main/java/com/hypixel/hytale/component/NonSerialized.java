package com.hypixel.hytale.component;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Marker component: an entity holding it is left out of {@link ComponentRegistry#serialize}. */
public final class NonSerialized<ECS_TYPE> implements Component<ECS_TYPE> {

	@Override
	public NonSerialized<ECS_TYPE> clone() {
		return new NonSerialized<>();
	}
}
