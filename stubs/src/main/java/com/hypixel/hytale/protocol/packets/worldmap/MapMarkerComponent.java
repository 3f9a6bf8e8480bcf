package com.hypixel.hytale.protocol.packets.worldmap;

// Part of the game server stand-in (see stubs/README.md).
/** Extra data attached to a map marker (e.g. {@link TintComponent}). */
public interface MapMarkerComponent {
}
