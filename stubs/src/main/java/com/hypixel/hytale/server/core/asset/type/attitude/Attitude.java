package com.hypixel.hytale.server.core.asset.type.attitude;

// Stand-in for the game server class of this name (see stubs/README.md).
/** How an NPC regards another entity. */
public enum Attitude {
	HOSTILE, NEUTRAL, FRIENDLY, IGNORE
}
