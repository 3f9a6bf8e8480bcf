package com.hypixel.hytale.server.core.modules.entitystats.modifier;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Changes a bound (minimum or maximum) of a stat. */
public abstract class Modifier {
	private final ModifierTarget target;

	protected Modifier(ModifierTarget target) {
		this.target = target;
	}

	public ModifierTarget getTarget() {
		return this.target;
	}

	/** Which bound a modifier changes. */
	public enum ModifierTarget {
		MIN, MAX
	}
}
