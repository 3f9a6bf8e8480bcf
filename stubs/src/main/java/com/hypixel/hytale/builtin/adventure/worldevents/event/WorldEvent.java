package com.hypixel.hytale.builtin.adventure.worldevents.event;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * A running world event in one world. The stand-in has no event presentation: it records the
 * signals the event received.
 */
public class WorldEvent {
	public final UUID uuid;
	private final String eventId;
	private final String worldName;
	private final List<String> signals = new ArrayList<>();
	private boolean running = true;

	public WorldEvent(@Nonnull UUID uuid, @Nonnull String eventId, @Nonnull String worldName) {
		this.uuid = uuid;
		this.eventId = eventId;
		this.worldName = worldName;
	}

	@Nonnull
	public String getEventId() {
		return eventId;
	}

	@Nonnull
	public String getWorldName() {
		return worldName;
	}

	public boolean isRunning() {
		return running;
	}

	public void stop() {
		running = false;
	}

	public void signal(@Nonnull String signalId) {
		signals.add(signalId);
	}

	/** The signals received, oldest first. */
	@Nonnull
	public List<String> getSignals() {
		return List.copyOf(signals);
	}
}
