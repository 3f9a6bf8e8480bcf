package com.hypixel.hytale.server.core.event.events.player;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.event.IBaseEvent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Fired by the host once a joining player's entity is in its world and ready to play.
 */
public class PlayerReadyEvent implements IBaseEvent<String> {

	private final Ref<EntityStore> playerRef;
	private final Player player;

	public PlayerReadyEvent(Ref<EntityStore> playerRef, Player player) {
		this.playerRef = playerRef;
		this.player = player;
	}

	/** The player's entity. */
	public Ref<EntityStore> getPlayerRef() {
		return playerRef;
	}

	public Player getPlayer() {
		return player;
	}
}
