package com.hypixel.hytale.protocol.packets.interface_;

// Stand-in for the game server class of this name (see stubs/README.md).

/** How long a custom page stays open; CanDismiss lets the player close it. */
public enum CustomPageLifetime {
	CanDismiss
}
