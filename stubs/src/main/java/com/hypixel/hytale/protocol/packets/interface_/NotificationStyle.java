package com.hypixel.hytale.protocol.packets.interface_;

// Stand-in for the game server class of this name (see stubs/README.md).

/** How a toast notification is styled. */
public enum NotificationStyle {
	Warning
}
