package com.hypixel.hytale.component;

// Stand-in for the game server class of this name (see stubs/README.md).

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A band of systems that run together: every system of an earlier-created group runs before every
 * system of a later-created one (dependencies order the systems inside a group).
 */
public final class SystemGroup<ECS_TYPE> {

	private static final AtomicInteger NEXT_RANK = new AtomicInteger();

	private final String name;
	private final int rank;

	public SystemGroup(String name) {
		this.name = name;
		this.rank = NEXT_RANK.getAndIncrement();
	}

	public String getName() {
		return name;
	}

	public int getRank() {
		return rank;
	}
}
