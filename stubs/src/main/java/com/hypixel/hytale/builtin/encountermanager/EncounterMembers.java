package com.hypixel.hytale.builtin.encountermanager;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

// Stand-in for the game server class of this name (see stubs/README.md).
/** The entities taking part in an encounter, each until its stamp expires. */
public class EncounterMembers implements Component<EntityStore> {
	private final Map<Ref<EntityStore>, Long> expiresAtMillis = new HashMap<>();

	/** Makes {@code ref} a member for the next {@code ttlSeconds}. */
	public void stampMember(@Nonnull Ref<EntityStore> ref, float ttlSeconds) {
		expiresAtMillis.put(ref, System.currentTimeMillis() + (long) (ttlSeconds * 1000.0f));
	}

	/** The members whose stamp has not expired and whose entity still exists. */
	@Nonnull
	public List<Ref<EntityStore>> getMembers() {
		long now = System.currentTimeMillis();
		expiresAtMillis.entrySet().removeIf(e -> e.getValue() < now || !e.getKey().isValid());
		return new ArrayList<>(expiresAtMillis.keySet());
	}

	@Nonnull
	@Override
	public EncounterMembers clone() {
		EncounterMembers copy = new EncounterMembers();
		copy.expiresAtMillis.putAll(expiresAtMillis);
		return copy;
	}
}
