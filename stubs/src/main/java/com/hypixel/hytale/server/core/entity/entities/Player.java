package com.hypixel.hytale.server.core.entity.entities;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.ServerComponentTypes;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * The player component of a player's entity: game mode, spawn protection, the page and HUD
 * managers, and the map markers the player has revealed.
 */
public class Player implements Component<EntityStore> {

	private final PlayerRef playerRef;
	private final PageManager pageManager;
	private final HudManager hudManager;
	private GameMode gameMode = GameMode.Adventure;
	private float spawnProtectionSeconds;
	private final Set<String> revealedMarkers = new LinkedHashSet<>();

	public Player(PlayerRef playerRef) {
		this.playerRef = playerRef;
		this.pageManager = new PageManager(playerRef);
		this.hudManager = new HudManager(playerRef);
	}

	private Player(Player other) {
		this.playerRef = other.playerRef;
		this.pageManager = other.pageManager;
		this.hudManager = other.hudManager;
		this.gameMode = other.gameMode;
		this.spawnProtectionSeconds = other.spawnProtectionSeconds;
		this.revealedMarkers.addAll(other.revealedMarkers);
	}

	public static ComponentType<EntityStore, Player> getComponentType() {
		return ServerComponentTypes.entity(Player.class, () -> {
			throw new IllegalStateException("A Player is made by Universe.joinPlayer");
		});
	}

	public PlayerRef getPlayerRef() {
		return playerRef;
	}

	public UUID getUuid() {
		return playerRef.getUuid();
	}

	public String getDisplayName() {
		return playerRef.getUsername();
	}

	/** The world the player is in. */
	@Nullable
	public World getWorld() {
		return playerRef.getWorld();
	}

	public PageManager getPageManager() {
		return pageManager;
	}

	public HudManager getHudManager() {
		return hudManager;
	}

	public void sendMessage(Message message) {
		playerRef.sendMessage(message);
	}

	public boolean hasPermission(String node) {
		return playerRef.hasPermission(node);
	}

	public GameMode getGameMode() {
		return gameMode;
	}

	public void setGameMode(GameMode gameMode) {
		this.gameMode = gameMode;
	}

	/** True while the protection given on (re)spawn lasts. */
	public boolean hasSpawnProtection() {
		return spawnProtectionSeconds > 0f;
	}

	/** Protects the player for the given seconds of world time. */
	public void setSpawnProtection(float seconds) {
		this.spawnProtectionSeconds = Math.max(0f, seconds);
	}

	/** Counts spawn protection down (the world does this each tick). */
	public void tick(float dtSeconds) {
		if (spawnProtectionSeconds > 0f) spawnProtectionSeconds = Math.max(0f, spawnProtectionSeconds - dtSeconds);
	}

	/** Marks a map marker revealed; true when it was not before. */
	public boolean revealMarker(String markerId) {
		return revealedMarkers.add(markerId);
	}

	public boolean hasRevealedMarker(String markerId) {
		return revealedMarkers.contains(markerId);
	}

	public Set<String> getRevealedMarkers() {
		return Collections.unmodifiableSet(revealedMarkers);
	}

	@Override
	public Player clone() {
		return new Player(this);
	}
}
