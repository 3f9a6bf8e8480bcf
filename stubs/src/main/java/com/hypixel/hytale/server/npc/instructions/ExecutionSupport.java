package com.hypixel.hytale.server.npc.instructions;

import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import com.hypixel.hytale.server.npc.role.support.StateSupport;

import javax.annotation.Nonnull;

// Stand-in for the game server class of this name (see stubs/README.md).
/** The NPC-side services an action may use while it runs (implemented by the NPC's role). */
public interface ExecutionSupport {
	@Nonnull
	StateSupport getStateSupport();

	@Nonnull
	MarkedEntitySupport getMarkedEntitySupport();
}
