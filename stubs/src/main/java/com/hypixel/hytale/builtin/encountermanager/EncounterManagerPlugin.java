package com.hypixel.hytale.builtin.encountermanager;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

// Stand-in for the game server class of this name (see stubs/README.md).
/** The encounter module: boss bars, forced music and encounter membership as entity components. */
public class EncounterManagerPlugin {
	private static final EncounterManagerPlugin INSTANCE = new EncounterManagerPlugin();

	private static final class Types {
		static final ComponentType<EntityStore, EncounterMembers> MEMBERS =
				EntityStore.REGISTRY.registerComponent(EncounterMembers.class, EncounterMembers::new);
		static final ComponentType<EntityStore, EncounterAudioState> AUDIO =
				EntityStore.REGISTRY.registerComponent(EncounterAudioState.class, EncounterAudioState::new);
		static final ComponentType<EntityStore, EncounterBossBarState> BOSS_BAR =
				EntityStore.REGISTRY.registerComponent(EncounterBossBarState.class, EncounterBossBarState::new);
	}

	@Nonnull
	public static EncounterManagerPlugin get() {
		return INSTANCE;
	}

	@Nonnull
	public ComponentType<EntityStore, EncounterMembers> getEncounterMembersComponentType() {
		return Types.MEMBERS;
	}

	@Nonnull
	public ComponentType<EntityStore, EncounterAudioState> getEncounterAudioStateComponentType() {
		return Types.AUDIO;
	}

	@Nonnull
	public ComponentType<EntityStore, EncounterBossBarState> getEncounterBossBarStateComponentType() {
		return Types.BOSS_BAR;
	}
}
