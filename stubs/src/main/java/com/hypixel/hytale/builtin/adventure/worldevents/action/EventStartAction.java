package com.hypixel.hytale.builtin.adventure.worldevents.action;

import com.hypixel.hytale.builtin.adventure.worldevents.WorldEventRecord;
import com.hypixel.hytale.builtin.adventure.worldevents.WorldEvents;
import com.hypixel.hytale.builtin.adventure.worldevents.event.WorldEvent;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Starts world events. */
public final class EventStartAction {
	private EventStartAction() {
	}

	/**
	 * Starts the record's event in the accessor's world. Null when the record is disabled, names no
	 * asset, the store has no world, or an event with the record's uuid is already running.
	 */
	@Nullable
	public static WorldEvent startEvent(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull WorldEventRecord record) {
		World world = accessor.getExternalData().getWorld();
		if (!record.isEnabled() || record.getEventId().isBlank() || world == null) return null;
		UUID uuid = record.getUuid() != null ? record.getUuid() : UUID.randomUUID();
		if (WorldEvents.get(uuid) != null) return null;
		WorldEvent event = new WorldEvent(uuid, record.getEventId(), world.getName());
		WorldEvents.start(event);
		return event;
	}
}
