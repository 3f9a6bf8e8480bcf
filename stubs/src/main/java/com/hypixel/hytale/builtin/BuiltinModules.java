package com.hypixel.hytale.builtin;

import com.hypixel.hytale.builtin.adventure.worldevents.WorldEvents;
import com.hypixel.hytale.builtin.gameflags.GameFlagsResource;
import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.builtin.weather.components.WeatherTracker;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.spawning.SpawningPlugin;

// Part of the game server stand-in (see stubs/README.md): not a class of the game server.
/**
 * Boots the NPC, spawning and builtin modules. The host calls {@link #boot()} after clearing the
 * registries (with {@code Universe.reset()}) and before the plugin's setup(); component types
 * need no boot, they register on first use.
 */
public final class BuiltinModules {
	private BuiltinModules() {
	}

	/** Registers the modules' systems in {@link EntityStore#REGISTRY} and resets their per-run state. */
	public static void boot() {
		WorldEvents.reset();
		InstancesPlugin.get().reset();
		GameFlagsResource.get().reload();
		SpawningPlugin.registerSystems(EntityStore.REGISTRY);
		WorldEvents.registerSystems(EntityStore.REGISTRY);
		WeatherTracker.registerSystems(EntityStore.REGISTRY);
	}
}
