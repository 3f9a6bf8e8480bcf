package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

// Stand-in for the game server class of this name (see stubs/README.md).
/** What adding an effect the entity already has does to the running one. */
public enum OverlapBehavior {
	EXTEND, OVERWRITE, IGNORE
}
