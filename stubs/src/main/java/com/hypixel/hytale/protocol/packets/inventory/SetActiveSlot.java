package com.hypixel.hytale.protocol.packets.inventory;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Server packet selecting a hotbar slot on the client. */
public record SetActiveSlot(int inventorySectionId, int activeSlot) {
}
