package com.hypixel.hytale.server.core.modules.entitystats;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Which way a stat value moves. */
public enum StatChangeDirection {
	INCREASE, DECREASE;

	public static StatChangeDirection of(float from, float to) {
		return to >= from ? INCREASE : DECREASE;
	}
}
