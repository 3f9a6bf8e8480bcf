package com.hypixel.hytale.server.core.command.system.arguments.types;

// Stand-in for the game server class of this name (see stubs/README.md).

import java.util.function.Function;

/**
 * How one typed word becomes an argument value. The parser throws
 * {@link IllegalArgumentException} with a reason the sender is shown.
 */
public final class ArgumentType<T> {

	private final Function<String, T> parser;

	public ArgumentType(Function<String, T> parser) {
		this.parser = parser;
	}

	public T parse(String input) {
		return parser.apply(input);
	}
}
