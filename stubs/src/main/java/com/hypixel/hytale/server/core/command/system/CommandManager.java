package com.hypixel.hytale.server.core.command.system;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * The command registry: plugins register top-level commands; a typed line is dispatched to the
 * (sub)command it names, with usage errors reported to the sender.
 */
public final class CommandManager {

	private static final CommandManager INSTANCE = new CommandManager();

	private final Map<String, AbstractCommand> commands = new LinkedHashMap<>();
	private final List<CommandRegistration> registrations = new ArrayList<>();

	private CommandManager() {
	}

	public static CommandManager get() {
		return INSTANCE;
	}

	/** Registers a top-level command under its name and aliases; a name already taken fails. */
	public synchronized CommandRegistration registerCommand(AbstractCommand command) {
		List<String> names = new ArrayList<>();
		names.add(command.getName());
		names.addAll(command.getAliases());
		boolean free = command.getName() != null && names.stream().noneMatch(commands::containsKey);
		if (free) names.forEach(n -> commands.put(n, command));
		CommandRegistration registration = new CommandRegistration(free);
		registrations.add(registration);
		return registration;
	}

	/** The top-level command called {@code name} (name or alias), or null. */
	public synchronized AbstractCommand getCommand(String name) {
		return commands.get(name.toLowerCase(Locale.ROOT));
	}

	/** Forgets every command (the host does this between boots). */
	public synchronized void clear() {
		commands.clear();
		registrations.forEach(CommandRegistration::unregistered);
		registrations.clear();
	}

	/**
	 * Runs {@code line} ({@code "/name sub args"}, the slash optional) for {@code sender} (null for
	 * the console). Returns whether a command ran; otherwise the sender was told why not. A command
	 * may finish later (player commands run on their world's next tick): its failure is printed.
	 */
	public boolean handle(PlayerRef sender, String line) {
		CommandContext context = parse(sender, line);
		if (context == null) return false;
		CompletableFuture<Void> future;
		try {
			future = context.getCalledCommand().execute(context);
		} catch (RuntimeException e) {
			report(context, e);
			return true;
		}
		if (future != null) future.whenComplete((ignored, error) -> {
			if (error != null) report(context, error);
		});
		return true;
	}

	/** Splits a line into words; double quotes group words with spaces. */
	public static List<String> tokenize(String line) {
		List<String> words = new ArrayList<>();
		StringBuilder word = new StringBuilder();
		boolean quoted = false;
		boolean any = false;
		for (char c : line.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				any = true;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (any) words.add(word.toString());
				word.setLength(0);
				any = false;
			} else {
				word.append(c);
				any = true;
			}
		}
		if (any) words.add(word.toString());
		return words;
	}

	/** Finds the command and parses its arguments; null after telling the sender what is wrong. */
	private CommandContext parse(PlayerRef sender, String line) {
		String trimmed = line.strip();
		if (trimmed.startsWith("/")) trimmed = trimmed.substring(1);
		List<String> words = tokenize(trimmed);
		if (words.isEmpty()) return null;
		AbstractCommand command = getCommand(words.get(0));
		if (command == null) {
			tell(sender, "Unknown command: /" + words.get(0));
			return null;
		}
		int next = 1;
		while (next < words.size()) {
			AbstractCommand sub = command.getSubCommand(words.get(next));
			if (sub == null) break;
			command = sub;
			next++;
		}
		List<String> args = words.subList(next, words.size());

		List<AbstractCommand> forms = new ArrayList<>();
		forms.add(command);
		forms.addAll(command.getUsageVariants());
		AbstractCommand chosen = forms.stream().filter(f -> f.getRequiredArgs().size() == args.size()).findFirst().orElse(null);
		if (chosen == null) {
			if (!args.isEmpty() && !command.getSubCommands().isEmpty() && command.getRequiredArgs().isEmpty()) {
				tell(sender, "Unknown subcommand '" + args.get(0) + "' of " + command.getFullName() + ". Subcommands: "
						+ command.getSubCommands().stream().map(AbstractCommand::getName).collect(Collectors.joining(", ")));
			} else {
				tell(sender, "Wrong number of arguments for " + command.getFullName() + ". Usage: "
						+ forms.stream().map(AbstractCommand::getUsage).collect(Collectors.joining(" | ")));
			}
			return null;
		}
		if (!chosen.hasPermission(sender)) {
			tell(sender, "You do not have permission to use " + chosen.getFullName() + ".");
			return null;
		}
		Map<RequiredArg<?>, Object> values = new HashMap<>();
		for (int i = 0; i < args.size(); i++) {
			RequiredArg<?> arg = chosen.getRequiredArgs().get(i);
			try {
				values.put(arg, arg.getType().parse(args.get(i)));
			} catch (IllegalArgumentException e) {
				tell(sender, "Invalid " + arg.getName() + ": " + e.getMessage() + ". Usage: " + chosen.getUsage());
				return null;
			}
		}
		return new CommandContext(chosen, sender, values);
	}

	private static void report(CommandContext context, Throwable error) {
		Throwable cause = error instanceof java.util.concurrent.CompletionException && error.getCause() != null
				? error.getCause() : error;
		System.out.println("[Server] " + context.getCalledCommand().getFullName() + " failed: " + cause);
		cause.printStackTrace(System.out);
		context.sendMessage(Message.raw("An error occurred while running the command."));
	}

	private static void tell(PlayerRef sender, String text) {
		Message message = Message.raw(text);
		if (sender != null) sender.sendMessage(message);
		else System.out.println("[Console] " + text);
	}
}
