package com.hypixel.hytale.server.core.command.system;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

/** One run of a command: who sent it, the line typed and the parsed argument values. */
public final class CommandContext {

	private final AbstractCommand command;
	private final PlayerRef sender;
	private final Map<RequiredArg<?>, Object> values;

	CommandContext(AbstractCommand command, PlayerRef sender, Map<RequiredArg<?>, Object> values) {
		this.command = command;
		this.sender = sender;
		this.values = values;
	}

	/** False for the console. */
	public boolean isPlayer() {
		return sender != null;
	}

	/** The sender as {@code type}; a console sender is no {@link PlayerRef}. */
	public <T> T senderAs(Class<T> type) {
		if (!type.isInstance(sender)) throw new IllegalStateException("the command sender is not a " + type.getSimpleName());
		return type.cast(sender);
	}

	/** The sending player's entity, or null for the console. */
	public Ref<EntityStore> senderAsPlayerRef() {
		return sender == null ? null : sender.getReference();
	}

	public void sendMessage(Message message) {
		if (sender != null) sender.sendMessage(message);
		else System.out.println("[Console] " + message.toPlainText());
	}

	@SuppressWarnings("unchecked")
	public <T> T get(RequiredArg<T> arg) {
		if (!values.containsKey(arg)) throw new IllegalArgumentException("argument " + arg.getName() + " is not one of " + command.getFullName());
		return (T) values.get(arg);
	}

	public AbstractCommand getCalledCommand() {
		return command;
	}
}
