package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Races.PlayerRace;

/**
 * The player's race and how many times they may still choose a different one. The race is saved
 * by id, so a race added by an addon survives a restart as long as the addon registers it again.
 */
public class RaceComponent implements Component<EntityStore> {
	/**
	 * Race is the race id ("human", "demon", "deity" or an addon id), looked up again on every
	 * getRace, so an id whose race is no longer registered reads as no race.
	 */
	public static final BuilderCodec<RaceComponent> CODEC = BuilderCodec.builder(RaceComponent.class, RaceComponent::new)
		.append(new KeyedCodec<>("Race", Codec.STRING), (c, v) -> c.raceId = v, c -> c.raceId).add()
		.append(new KeyedCodec<>("RaceChangesAvailable", Codec.INTEGER), (c, v) -> c.raceChangesAvailable = v, c -> c.raceChangesAvailable).add()
		.build();

	/**
	 * A new cultivator starts as a Human with one free choice, so they can move to another race
	 * once its unlock realm is reached.
	 */
	private static final int STARTING_RACE_CHANGES = 1;

	private String raceId;
	private int raceChangesAvailable;

	public static ComponentType<EntityStore, RaceComponent> getComponentType() {
		return Cultivation.get().getRaceComponentType();
	}

	public RaceComponent() {
		this.raceId = PlayerRace.HUMAN.getId();
		this.raceChangesAvailable = STARTING_RACE_CHANGES;
	}

	public RaceComponent(@Nonnull RaceComponent other) {
		this.raceId = other.raceId;
		this.raceChangesAvailable = other.raceChangesAvailable;
	}

	@Nullable
	@Override
	public Component<EntityStore> clone() {
		return new RaceComponent(this);
	}

	/** The current race, or null when the stored id names no registered race. */
	@Nullable
	public PlayerRace getRace() {
		return PlayerRace.get(this.raceId);
	}

	/** A null race clears the stored id, which reads back as no race. */
	public void setRace(@Nullable PlayerRace race) {
		this.raceId = race == null ? null : race.getId();
	}

	public int getRaceChangesAvailable() {
		return this.raceChangesAvailable;
	}

	/** Negative counts are stored as 0. */
	public void setRaceChangesAvailable(int raceChangesAvailable) {
		this.raceChangesAvailable = Math.max(0, raceChangesAvailable);
	}

	/**
	 * Uses up one race change. Returns false, changing nothing, when none is left.
	 */
	public boolean consumeRaceChange() {
		if (this.raceChangesAvailable <= 0) {
			return false;
		}
		this.raceChangesAvailable--;
		return true;
	}
}
