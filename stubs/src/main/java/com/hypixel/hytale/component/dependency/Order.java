package com.hypixel.hytale.component.dependency;

// Stand-in for the game server class of this name (see stubs/README.md).
public enum Order {

	AFTER, BEFORE;
}
