package com.hypixel.hytale.server.core.event.events.player;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.event.IBaseEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/**
 * Fired by the host when a player leaves, before the player's entity is removed.
 */
public class PlayerDisconnectEvent implements IBaseEvent<Void> {

	private final PlayerRef playerRef;

	public PlayerDisconnectEvent(PlayerRef playerRef) {
		this.playerRef = playerRef;
	}

	public PlayerRef getPlayerRef() {
		return playerRef;
	}
}
