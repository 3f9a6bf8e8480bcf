package com.hypixel.hytale.server.core.universe.world.events;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.event.IBaseEvent;
import com.hypixel.hytale.server.core.universe.world.World;

/**
 * Fired by the host when a world is added to the universe.
 */
public class AddWorldEvent implements IBaseEvent<String> {

	private final World world;

	public AddWorldEvent(World world) {
		this.world = world;
	}

	public World getWorld() {
		return world;
	}
}
