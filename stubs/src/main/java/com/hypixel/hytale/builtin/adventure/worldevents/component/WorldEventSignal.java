package com.hypixel.hytale.builtin.adventure.worldevents.component;

import com.hypixel.hytale.component.system.EcsEvent;

import java.util.UUID;

import javax.annotation.Nonnull;

// Stand-in for the game server class of this name (see stubs/README.md).
/** An ECS event sent through an entity to the running world event {@code eventUuid}. */
public class WorldEventSignal extends EcsEvent {
	private final UUID eventUuid;
	private final String signalId;

	public WorldEventSignal(@Nonnull UUID eventUuid, @Nonnull String signalId) {
		this.eventUuid = eventUuid;
		this.signalId = signalId;
	}

	@Nonnull
	public UUID getEventUuid() {
		return eventUuid;
	}

	@Nonnull
	public String getSignalId() {
		return signalId;
	}
}
