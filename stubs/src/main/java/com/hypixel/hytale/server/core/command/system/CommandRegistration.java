package com.hypixel.hytale.server.core.command.system;

// Stand-in for the game server class of this name (see stubs/README.md).

/** The result of registering a command; a name already taken leaves it unregistered. */
public final class CommandRegistration {

	private boolean registered;

	CommandRegistration(boolean registered) {
		this.registered = registered;
	}

	public boolean isRegistered() {
		return registered;
	}

	void unregistered() {
		registered = false;
	}
}
