package com.hypixel.hytale.builtin.adventure.worldevents;

import com.hypixel.hytale.builtin.adventure.worldevents.component.WorldEventSignal;
import com.hypixel.hytale.builtin.adventure.worldevents.event.WorldEvent;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// Part of the game server stand-in (see stubs/README.md): not a class of the game server.
/** The world-events module: the running events by uuid and the system delivering signals to them. */
public final class WorldEvents {
	private static final Map<UUID, WorldEvent> RUNNING = new ConcurrentHashMap<>();

	private WorldEvents() {
	}

	/** Registers the signal system (the host calls this on every boot). */
	public static void registerSystems(@Nonnull ComponentRegistry<EntityStore> registry) {
		registry.registerSystem(new SignalSystem());
	}

	public static void start(@Nonnull WorldEvent event) {
		RUNNING.put(event.uuid, event);
		System.out.println("[worldevents] started " + event.getEventId() + " in " + event.getWorldName() + " (" + event.uuid + ")");
	}

	public static void stop(@Nonnull WorldEvent event) {
		event.stop();
		RUNNING.remove(event.uuid);
		System.out.println("[worldevents] stopped " + event.getEventId() + " in " + event.getWorldName()
				+ " after signals " + event.getSignals());
	}

	@Nullable
	public static WorldEvent get(@Nonnull UUID uuid) {
		return RUNNING.get(uuid);
	}

	/** The running events of a world. */
	@Nonnull
	public static List<WorldEvent> running(@Nonnull String worldName) {
		return RUNNING.values().stream().filter(e -> e.getWorldName().equals(worldName)).toList();
	}

	/** Forgets every event (host reset between boots). */
	public static void reset() {
		RUNNING.clear();
	}

	/** Hands a signal invoked on any entity to the running event it names; unknown events drop it. */
	static final class SignalSystem extends EntityEventSystem<EntityStore, WorldEventSignal> {
		SignalSystem() {
			super(WorldEventSignal.class);
		}

		@Override
		public Query<EntityStore> getQuery() {
			// No query terms: every entity matches.
			return Query.and();
		}

		@Override
		public void handle(int index, ArchetypeChunk<EntityStore> archetypeChunk, Store<EntityStore> store,
				CommandBuffer<EntityStore> commandBuffer, WorldEventSignal signal) {
			WorldEvent event = RUNNING.get(signal.getEventUuid());
			if (event == null) return;
			event.signal(signal.getSignalId());
			System.out.println("[worldevents] " + event.getEventId() + " <- signal " + signal.getSignalId());
		}
	}
}
