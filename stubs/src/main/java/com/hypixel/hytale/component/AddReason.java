package com.hypixel.hytale.component;

// Stand-in for the game server class of this name (see stubs/README.md).
public enum AddReason {

	LOAD, SPAWN;
}
