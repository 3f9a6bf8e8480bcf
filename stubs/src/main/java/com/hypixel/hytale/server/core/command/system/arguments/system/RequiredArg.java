package com.hypixel.hytale.server.core.command.system.arguments.system;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

/** A positional argument a command must be given; its value is read from the context it ran with. */
public final class RequiredArg<T> {

	private final String name;
	private final ArgumentType<T> type;

	public RequiredArg(String name, String description, ArgumentType<T> type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public ArgumentType<T> getType() {
		return type;
	}

	public T get(CommandContext context) {
		return context.get(this);
	}
}
