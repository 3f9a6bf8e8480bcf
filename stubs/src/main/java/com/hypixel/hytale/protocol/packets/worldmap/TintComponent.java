package com.hypixel.hytale.protocol.packets.worldmap;

import com.hypixel.hytale.protocol.Color;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Map marker component tinting the marker image. */
public record TintComponent(Color color) implements MapMarkerComponent {
}
