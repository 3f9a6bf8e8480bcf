package com.hypixel.hytale.server.core.modules.entitystats.asset;

import java.util.List;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * The stat types every entity's stat map holds, by index: id, minimum, maximum and starting
 * value (health starts full, mana empty).
 */
public final class DefaultEntityStatTypes {
	/** One stat type. */
	public record StatType(String id, float min, float max, float initial) {
	}

	private static final List<StatType> TYPES = List.of(
			new StatType("Health", 0.0f, 100.0f, 100.0f),
			new StatType("Oxygen", 0.0f, 100.0f, 100.0f),
			new StatType("Stamina", 0.0f, 10.0f, 10.0f),
			new StatType("Mana", 0.0f, 100.0f, 0.0f));

	private DefaultEntityStatTypes() {
	}

	public static int getStatCount() {
		return TYPES.size();
	}

	public static StatType getType(int index) {
		return TYPES.get(index);
	}

	/** Index of the stat type {@code id}, or -1. */
	public static int getIndex(String id) {
		for (int i = 0; i < TYPES.size(); i++) {
			if (TYPES.get(i).id().equals(id)) return i;
		}
		return -1;
	}

	public static int getHealth() {
		return getIndex("Health");
	}

	public static int getOxygen() {
		return getIndex("Oxygen");
	}

	public static int getStamina() {
		return getIndex("Stamina");
	}

	public static int getMana() {
		return getIndex("Mana");
	}
}
