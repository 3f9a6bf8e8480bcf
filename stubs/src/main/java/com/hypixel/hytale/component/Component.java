package com.hypixel.hytale.component;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Data held by an entity of a store; stores copy entities through {@link #clone()}. */
public interface Component<ECS_TYPE> extends Cloneable {

	Component<ECS_TYPE> clone();
}
