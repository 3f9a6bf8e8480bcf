package com.hypixel.hytale.server.core;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.common.util.ManualClockScheduledExecutor;
import com.hypixel.hytale.server.core.plugin.PluginManager;

/**
 * The running server: its plugin manager and the shared scheduler. The scheduler runs on the
 * host's simulated clock ({@link ManualClockScheduledExecutor#advance}).
 */
public final class HytaleServer {

	public static final ManualClockScheduledExecutor SCHEDULED_EXECUTOR = new ManualClockScheduledExecutor();

	private static final HytaleServer INSTANCE = new HytaleServer();

	private final PluginManager pluginManager = new PluginManager();

	private HytaleServer() {
	}

	public static HytaleServer get() {
		return INSTANCE;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}
}
