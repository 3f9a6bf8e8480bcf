package com.hypixel.hytale.server.npc.asset.builder;

// Stand-in for the game server class of this name (see stubs/README.md).
/** How settled a builder's asset format is; shown when the builders are listed. */
public enum BuilderDescriptorState {
	Stable
}
