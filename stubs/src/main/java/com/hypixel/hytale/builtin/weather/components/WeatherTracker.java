package com.hypixel.hytale.builtin.weather.components;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * A player's weather: the environment they stand in, the weather index their sky shows and an
 * override that holds it. No sky is drawn; each weather sent to the player is printed.
 */
public class WeatherTracker implements Component<EntityStore> {
	private static final class TypeHolder {
		static final ComponentType<EntityStore, WeatherTracker> TYPE =
				EntityStore.REGISTRY.registerComponent(WeatherTracker.class, WeatherTracker::new);
	}

	/** Weather index meaning "no weather". */
	public static final int NO_WEATHER = 0;

	private int environmentId;
	private int weatherIndex = NO_WEATHER;
	private int overrideWeatherIndex = NO_WEATHER;

	public static ComponentType<EntityStore, WeatherTracker> getComponentType() {
		return TypeHolder.TYPE;
	}

	/** Registers the system giving every player a tracker (the host calls this on every boot). */
	public static void registerSystems(@Nonnull ComponentRegistry<EntityStore> registry) {
		registry.registerSystem(new AttachToPlayers());
	}

	public int getEnvironmentId() {
		return environmentId;
	}

	public void setEnvironmentId(int environmentId) {
		this.environmentId = environmentId;
	}

	/** The weather the player's sky shows (0 = none). */
	public int getWeatherIndex() {
		return weatherIndex;
	}

	/** Shows {@code index} to the player at once. */
	public void setWeatherIndex(@Nonnull PlayerRef playerRef, int index) {
		weatherIndex = index;
		System.out.println("[" + playerRef.getUsername() + "] weather " + index);
	}

	/** Shows {@code index} to the player, fading over {@code transitionSeconds}. */
	public void sendWeatherIndex(@Nonnull PlayerRef playerRef, int index, float transitionSeconds) {
		weatherIndex = index;
		System.out.println("[" + playerRef.getUsername() + "] weather " + index + " (over " + transitionSeconds + "s)");
	}

	public int getOverrideWeatherIndex() {
		return overrideWeatherIndex;
	}

	public void setOverrideWeatherIndex(int index) {
		overrideWeatherIndex = index;
	}

	public void clearOverrideWeatherIndex() {
		overrideWeatherIndex = NO_WEATHER;
	}

	@Nonnull
	@Override
	public WeatherTracker clone() {
		WeatherTracker copy = new WeatherTracker();
		copy.environmentId = environmentId;
		copy.weatherIndex = weatherIndex;
		copy.overrideWeatherIndex = overrideWeatherIndex;
		return copy;
	}

	/** Gives each player entity a tracker as it is added. */
	static final class AttachToPlayers extends RefSystem<EntityStore> {
		@Override
		public Query<EntityStore> getQuery() {
			return PlayerRef.getComponentType();
		}

		@Override
		public void onEntityAdded(Ref<EntityStore> ref, AddReason reason, Store<EntityStore> store,
				CommandBuffer<EntityStore> commandBuffer) {
			commandBuffer.ensureComponent(ref, getComponentType());
		}

		@Override
		public void onEntityRemove(Ref<EntityStore> ref, RemoveReason reason, Store<EntityStore> store,
				CommandBuffer<EntityStore> commandBuffer) {
			// The tracker leaves with the player entity.
		}
	}
}
