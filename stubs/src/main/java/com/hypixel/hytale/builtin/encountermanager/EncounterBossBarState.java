package com.hypixel.hytale.builtin.encountermanager;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// Stand-in for the game server class of this name (see stubs/README.md).
/** The boss bar an encounter shows its members: which entity it tracks and its title key. */
public class EncounterBossBarState implements Component<EntityStore> {
	@Nullable
	private Ref<EntityStore> tracked;
	@Nullable
	private UUID trackedUuid;
	@Nullable
	private String titleKey;

	public void setTracked(@Nonnull Ref<EntityStore> ref, @Nonnull UUID uuid, @Nonnull String titleKey) {
		if (!uuid.equals(trackedUuid) || !Objects.equals(titleKey, this.titleKey)) {
			System.out.println("[encounter] boss bar '" + titleKey + "' tracks entity #" + ref.getIndex());
		}
		this.tracked = ref;
		this.trackedUuid = uuid;
		this.titleKey = titleKey;
	}

	public void clear() {
		if (trackedUuid != null) {
			System.out.println("[encounter] boss bar '" + titleKey + "' cleared");
		}
		tracked = null;
		trackedUuid = null;
		titleKey = null;
	}

	@Nullable
	public Ref<EntityStore> getTracked() {
		return tracked;
	}

	@Nullable
	public UUID getTrackedUuid() {
		return trackedUuid;
	}

	@Nullable
	public String getTitleKey() {
		return titleKey;
	}

	@Nonnull
	@Override
	public EncounterBossBarState clone() {
		EncounterBossBarState copy = new EncounterBossBarState();
		copy.tracked = tracked;
		copy.trackedUuid = trackedUuid;
		copy.titleKey = titleKey;
		return copy;
	}
}
