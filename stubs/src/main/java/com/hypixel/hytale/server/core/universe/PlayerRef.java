package com.hypixel.hytale.server.core.universe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * A connected player: name, uuid, connection, and the entity and world the player is in. It is
 * also a component of that entity. Valid from {@link Universe#joinPlayer} until
 * {@link Universe#leave}. Messages are printed as {@code [Name] text} and kept for reading back.
 */
public class PlayerRef implements Component<EntityStore> {

	private final UUID uuid;
	private final String username;
	private final PacketHandler packetHandler;
	@Nullable
	private Ref<EntityStore> reference;
	@Nullable
	private World world;
	private boolean connected;
	private boolean operator;
	private final Set<String> permissions = new LinkedHashSet<>();
	private final List<String> receivedMessages = new ArrayList<>();

	public PlayerRef(UUID uuid, String username) {
		this.uuid = uuid;
		this.username = username;
		this.packetHandler = new PacketHandler(username);
	}

	public static ComponentType<EntityStore, PlayerRef> getComponentType() {
		return ServerComponentTypes.entity(PlayerRef.class, () -> {
			throw new IllegalStateException("A PlayerRef is made by Universe.joinPlayer");
		});
	}

	public UUID getUuid() {
		return uuid;
	}

	public String getUsername() {
		return username;
	}

	/** Connected and in a world with a live entity. */
	public boolean isValid() {
		return connected && reference != null && reference.isValid();
	}

	public boolean isConnected() {
		return connected;
	}

	/** The player's entity, or null once the player left. */
	@Nullable
	public Ref<EntityStore> getReference() {
		return connected ? reference : null;
	}

	@Nullable
	public World getWorld() {
		return world;
	}

	/** Config uuid of the player's world, or null when in none. */
	@Nullable
	public UUID getWorldUuid() {
		return world == null ? null : world.getWorldConfig().getUuid();
	}

	/** The entity's live transform, or an origin transform when the entity is gone. */
	public Transform getTransform() {
		if (world != null && reference != null && reference.isValid()) {
			TransformComponent transform = world.getEntityStore().getStore()
					.getComponent(reference, TransformComponent.getComponentType());
			if (transform != null) return transform.getTransform();
		}
		return new Transform();
	}

	public PacketHandler getPacketHandler() {
		return packetHandler;
	}

	/** Prints {@code [Name] text} and keeps the text. */
	public void sendMessage(Message message) {
		String text = message.toPlainText();
		synchronized (receivedMessages) {
			receivedMessages.add(text);
		}
		System.out.println("[" + username + "] " + text);
	}

	/** The plain text of every message sent to this player, oldest first. */
	public List<String> getReceivedMessages() {
		synchronized (receivedMessages) {
			return Collections.unmodifiableList(new ArrayList<>(receivedMessages));
		}
	}

	public void clearReceivedMessages() {
		synchronized (receivedMessages) {
			receivedMessages.clear();
		}
	}

	/**
	 * Operators have every permission. Others have the nodes granted to them, where a granted
	 * {@code a.b.*} covers {@code a.b} and everything under it and {@code *} covers all.
	 */
	public boolean hasPermission(String node) {
		if (operator) return true;
		synchronized (permissions) {
			if (permissions.contains(node) || permissions.contains("*")) return true;
			for (String granted : permissions) {
				if (granted.endsWith(".*")) {
					String prefix = granted.substring(0, granted.length() - 2);
					if (node.equals(prefix) || node.startsWith(prefix + ".")) return true;
				}
			}
		}
		return false;
	}

	public void grantPermission(String node) {
		synchronized (permissions) {
			permissions.add(node);
		}
	}

	public void revokePermission(String node) {
		synchronized (permissions) {
			permissions.remove(node);
		}
	}

	public boolean isOperator() {
		return operator;
	}

	public void setOperator(boolean operator) {
		this.operator = operator;
	}

	/** Puts the player in a world under an entity (joining or changing worlds). */
	void attach(World world, Ref<EntityStore> reference) {
		this.world = world;
		this.reference = reference;
		this.connected = true;
	}

	/** Called when the player's entity moved to another world. */
	public void moveTo(World world, Ref<EntityStore> reference) {
		this.world = world;
		this.reference = reference;
	}

	void disconnect() {
		this.connected = false;
	}

	/** The handle itself: a player has one PlayerRef, wherever its entity is copied. */
	@Override
	public PlayerRef clone() {
		return this;
	}

	@Override
	public String toString() {
		return "PlayerRef[" + username + " " + uuid + "]";
	}
}
