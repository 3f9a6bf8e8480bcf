package com.hypixel.hytale.server.core.universe.world.npc;

// Stand-in for the game server class of this name (see stubs/README.md).
/** A spawned non-player character, as NPC spawning hands it back next to its entity ref. */
public interface INonPlayerCharacter {
}
