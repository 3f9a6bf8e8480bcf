package com.hypixel.hytale.server.core.universe.world;

import java.util.function.Predicate;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Plays sound events; the stand-in records them in {@link EffectRecord}. */
public final class SoundUtil {

	private SoundUtil() {
	}

	public static void playSoundEvent3d(int soundEventIndex, SoundCategory category, double x, double y, double z,
			float volume, float pitch, ComponentAccessor<EntityStore> accessor) {
		playSoundEvent3d(soundEventIndex, category, x, y, z, volume, pitch, listener -> true, accessor);
	}

	/** @param listenerFilter which listeners (entity refs) hear it */
	public static void playSoundEvent3d(int soundEventIndex, SoundCategory category, double x, double y, double z,
			float volume, float pitch, Predicate<Ref<EntityStore>> listenerFilter, ComponentAccessor<EntityStore> accessor) {
		World world = accessor.getExternalData().getWorld();
		// Unlike the game server, which plays the sound, this only logs a line; listenerFilter is
		// never called, so every listener is treated alike.
		EffectRecord.record(String.format("sound #%d (%s) at %.1f %.1f %.1f volume %.2f pitch %.2f in %s", soundEventIndex,
				category, x, y, z, volume, pitch, world == null ? "?" : world.getName()));
	}

	public static void playSoundEvent2dToPlayer(PlayerRef playerRef, int soundEventIndex, SoundCategory category) {
		EffectRecord.record(String.format("sound #%d (%s) to %s", soundEventIndex, category, playerRef.getUsername()));
	}
}
