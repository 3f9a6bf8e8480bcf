/*
 * Fixed parsers that turn one typed word into a value, throwing IllegalArgumentException with a
 * readable reason on bad input.
 */
package com.hypixel.hytale.server.core.command.system.arguments.types;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

/** The argument types commands declare. */
public final class ArgTypes {

	public static final ArgumentType<String> STRING = new ArgumentType<>(input -> input);

	public static final ArgumentType<Integer> INTEGER = new ArgumentType<>(input -> {
		try {
			return Integer.parseInt(input);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("'" + input + "' is not a whole number");
		}
	});

	public static final ArgumentType<Float> FLOAT = new ArgumentType<>(input -> {
		try {
			float value = Float.parseFloat(input);
			if (!Float.isFinite(value)) throw new NumberFormatException();
			return value;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("'" + input + "' is not a number");
		}
	});

	/** An online player, by name (any case). */
	public static final ArgumentType<PlayerRef> PLAYER_REF = new ArgumentType<>(input -> {
		for (PlayerRef player : Universe.get().getPlayers()) {
			if (player.getUsername().equalsIgnoreCase(input)) return player;
		}
		throw new IllegalArgumentException("no player named '" + input + "' is online");
	});

	private ArgTypes() {
	}
}
