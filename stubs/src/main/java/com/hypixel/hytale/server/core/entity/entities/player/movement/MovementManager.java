package com.hypixel.hytale.server.core.entity.entities.player.movement;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.universe.PacketHandler;
import com.hypixel.hytale.server.core.universe.ServerComponentTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/** A player's movement settings; {@link #update} sends the current ones to the client. */
public class MovementManager implements Component<EntityStore> {

	private final MovementSettings defaultSettings;
	private final MovementSettings settings;
	/** The movement state the client last reported; never saved or copied. */
	private boolean walking;
	private boolean crouching;
	private boolean sprinting;

	public MovementManager() {
		this(new MovementSettings());
	}

	public MovementManager(MovementSettings defaults) {
		this.defaultSettings = new MovementSettings(defaults);
		this.settings = new MovementSettings(defaults);
	}

	private MovementManager(MovementSettings defaults, MovementSettings current) {
		this.defaultSettings = new MovementSettings(defaults);
		this.settings = new MovementSettings(current);
	}

	public static ComponentType<EntityStore, MovementManager> getComponentType() {
		return ServerComponentTypes.entity(MovementManager.class, MovementManager::new);
	}

	/** The live settings the plugin edits. */
	public MovementSettings getSettings() {
		return settings;
	}

	/** The settings the player started with. */
	public MovementSettings getDefaultSettings() {
		return defaultSettings;
	}

	/** Whether the client reports the player walking (moving slowly on purpose). */
	public boolean isWalking() {
		return walking;
	}

	public boolean isCrouching() {
		return crouching;
	}

	public boolean isSprinting() {
		return sprinting;
	}

	/** Records the movement state the client reported. */
	public void setMovementState(boolean walking, boolean crouching, boolean sprinting) {
		this.walking = walking;
		this.crouching = crouching;
		this.sprinting = sprinting;
	}

	/** Sends a copy of the current settings. */
	public void update(PacketHandler packetHandler) {
		packetHandler.write(new MovementSettings(settings));
	}

	@Override
	public MovementManager clone() {
		return new MovementManager(defaultSettings, settings);
	}
}
