package com.hypixel.hytale.builtin.adventure.worldevents.action;

import com.hypixel.hytale.builtin.adventure.worldevents.WorldEvents;
import com.hypixel.hytale.builtin.adventure.worldevents.event.WorldEvent;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.function.BiPredicate;

import javax.annotation.Nonnull;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Stops world events. */
public final class EventStopAction {
	private EventStopAction() {
	}

	/** Stops every running event of the accessor's world that {@code matcher} accepts for {@code id}; returns how many. */
	public static int stopEvent(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull UUID id,
			@Nonnull BiPredicate<WorldEvent, UUID> matcher) {
		World world = accessor.getExternalData().getWorld();
		if (world == null) return 0;
		int stopped = 0;
		for (WorldEvent event : WorldEvents.running(world.getName())) {
			if (matcher.test(event, id)) {
				WorldEvents.stop(event);
				stopped++;
			}
		}
		return stopped;
	}
}
