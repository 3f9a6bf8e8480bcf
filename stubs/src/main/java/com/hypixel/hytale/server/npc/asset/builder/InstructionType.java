package com.hypixel.hytale.server.npc.asset.builder;

// Stand-in for the game server class of this name (see stubs/README.md).
/** The kind of instruction an NPC action runs in. */
public enum InstructionType {
	/** The NPC's regular per-tick instructions. */
	Default,
	/** Instructions run when a player interacts with the NPC; an interaction target exists. */
	Interaction
}
