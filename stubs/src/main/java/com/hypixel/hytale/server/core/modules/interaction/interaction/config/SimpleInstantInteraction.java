package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;

// Stand-in for the game server class of this name (see stubs/README.md).
/** An interaction that does all its work at once, in {@link #firstRun}. */
public abstract class SimpleInstantInteraction extends Interaction {
	/** Parent codec of the instant interactions; it has no settings of its own. */
	public static final BuilderCodec<SimpleInstantInteraction> CODEC =
			BuilderCodec.abstractBuilder(SimpleInstantInteraction.class).build();
}
