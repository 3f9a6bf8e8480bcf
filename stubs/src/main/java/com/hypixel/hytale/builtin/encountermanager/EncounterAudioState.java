package com.hypixel.hytale.builtin.encountermanager;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

// Stand-in for the game server class of this name (see stubs/README.md).
/** The music an encounter asks its members to hear (music index, 0 = neutral). No audio is played. */
public class EncounterAudioState implements Component<EntityStore> {
	private int desiredMusicIndex;

	public int getDesiredMusicIndex() {
		return desiredMusicIndex;
	}

	public void setDesiredMusicIndex(int desiredMusicIndex) {
		if (this.desiredMusicIndex != desiredMusicIndex) {
			System.out.println("[encounter] music -> " + desiredMusicIndex);
		}
		this.desiredMusicIndex = desiredMusicIndex;
	}

	public void resetDesiredToNeutral() {
		setDesiredMusicIndex(0);
	}

	@Nonnull
	@Override
	public EncounterAudioState clone() {
		EncounterAudioState copy = new EncounterAudioState();
		copy.desiredMusicIndex = desiredMusicIndex;
		return copy;
	}
}
