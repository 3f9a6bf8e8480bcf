package com.hypixel.hytale.server.core.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Plays animations on entities: the stand-in only records which animation runs in which slot. */
public final class AnimationUtils {

	private static final Map<Ref<EntityStore>, Map<AnimationSlot, String>> PLAYING = new ConcurrentHashMap<>();

	private AnimationUtils() {
	}

	public static void playAnimation(Ref<EntityStore> ref, AnimationSlot slot, String animationId, boolean sendToSelf,
			ComponentAccessor<EntityStore> accessor) {
		PLAYING.computeIfAbsent(ref, r -> new EnumMap<>(AnimationSlot.class)).put(slot, animationId);
	}

	public static void stopAnimation(Ref<EntityStore> ref, AnimationSlot slot, boolean sendToSelf,
			ComponentAccessor<EntityStore> accessor) {
		Map<AnimationSlot, String> slots = PLAYING.get(ref);
		if (slots != null) slots.remove(slot);
	}

	/** The animation recorded as running in a slot, or null. */
	@Nullable
	public static String getPlaying(Ref<EntityStore> ref, AnimationSlot slot) {
		Map<AnimationSlot, String> slots = PLAYING.get(ref);
		return slots == null ? null : slots.get(slot);
	}

	public static void clear() {
		PLAYING.clear();
	}
}
