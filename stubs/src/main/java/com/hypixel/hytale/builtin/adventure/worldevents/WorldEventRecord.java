package com.hypixel.hytale.builtin.adventure.worldevents;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * What to start: the world-event asset id, the instance uuid (a fresh one when null) and whether
 * the record is enabled. A disabled record, or a blank asset id, starts nothing.
 */
public class WorldEventRecord {
	@Nullable
	private final UUID uuid;
	private final String eventId;
	private final boolean enabled;

	public WorldEventRecord(@Nullable UUID uuid, @Nullable String eventId, boolean enabled) {
		this.uuid = uuid;
		this.eventId = eventId == null ? "" : eventId;
		this.enabled = enabled;
	}

	@Nullable
	public UUID getUuid() {
		return uuid;
	}

	@Nonnull
	public String getEventId() {
		return eventId;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
