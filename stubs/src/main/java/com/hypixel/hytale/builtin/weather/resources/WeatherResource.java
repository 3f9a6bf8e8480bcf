package com.hypixel.hytale.builtin.weather.resources;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

// Stand-in for the game server class of this name (see stubs/README.md).
/** A world's weather: the forced weather (0 = none) and the current weather of each environment. */
public class WeatherResource {
	private static final class TypeHolder {
		static final ResourceType<EntityStore, WeatherResource> TYPE =
				EntityStore.REGISTRY.registerResource(WeatherResource.class, WeatherResource::new);
	}

	/** Index returned for an environment without weather. */
	public static final int UNKNOWN = Integer.MIN_VALUE;

	private int forcedWeatherIndex;
	private final Map<Integer, Integer> weatherByEnvironment = new HashMap<>();

	@Nonnull
	public static ResourceType<EntityStore, WeatherResource> getResourceType() {
		return TypeHolder.TYPE;
	}

	public int getForcedWeatherIndex() {
		return forcedWeatherIndex;
	}

	public void setForcedWeatherIndex(int forcedWeatherIndex) {
		this.forcedWeatherIndex = forcedWeatherIndex;
	}

	/** The environment's current weather index, or {@link #UNKNOWN}. */
	public int getWeatherIndexForEnvironment(int environmentId) {
		return weatherByEnvironment.getOrDefault(environmentId, UNKNOWN);
	}

	public void setWeatherIndexForEnvironment(int environmentId, int weatherIndex) {
		weatherByEnvironment.put(environmentId, weatherIndex);
	}
}
