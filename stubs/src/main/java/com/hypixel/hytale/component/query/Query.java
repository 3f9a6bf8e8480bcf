package com.hypixel.hytale.component.query;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.Archetype;

/** Selects entities by the component types they hold. */
@FunctionalInterface
public interface Query<ECS_TYPE> {

	boolean test(Archetype<ECS_TYPE> archetype);

	/** Matches when every query matches. */
	@SafeVarargs
	static <ECS_TYPE> Query<ECS_TYPE> and(Query<ECS_TYPE>... queries) {
		return archetype -> {
			for (Query<ECS_TYPE> query : queries) {
				if (!query.test(archetype)) return false;
			}
			return true;
		};
	}

	static <ECS_TYPE> Query<ECS_TYPE> not(Query<ECS_TYPE> query) {
		return archetype -> !query.test(archetype);
	}
}
