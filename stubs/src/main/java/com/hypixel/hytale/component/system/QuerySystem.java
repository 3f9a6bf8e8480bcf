package com.hypixel.hytale.component.system;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.query.Query;

/** A system that only sees the entities its query matches. */
public interface QuerySystem<ECS_TYPE> extends ISystem<ECS_TYPE> {

	Query<ECS_TYPE> getQuery();
}
