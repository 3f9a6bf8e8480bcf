package com.hypixel.hytale.protocol.packets.interface_;

// Stand-in for the game server class of this name (see stubs/README.md).

/** The element event a UI binding listens to: a click/press, or an input's value changing. */
public enum CustomUIEventBindingType {
	Activating, ValueChanged
}
