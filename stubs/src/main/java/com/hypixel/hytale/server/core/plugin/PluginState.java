package com.hypixel.hytale.server.core.plugin;

// Stand-in for the game server's plugin lifecycle states (see stubs/README.md).

public enum PluginState {
	NONE,
	SETUP,
	ENABLED,
	DISABLED
}
