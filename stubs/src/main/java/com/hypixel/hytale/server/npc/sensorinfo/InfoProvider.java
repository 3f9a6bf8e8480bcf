package com.hypixel.hytale.server.npc.sensorinfo;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * What the sensor that triggered an instruction found. The stand-in has no NPC sensors, so actions
 * are run with a null provider.
 */
public interface InfoProvider {
}
