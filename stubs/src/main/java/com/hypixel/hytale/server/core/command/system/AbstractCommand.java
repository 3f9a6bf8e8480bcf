package com.hypixel.hytale.server.core.command.system;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * A chat command: a name with aliases, subcommands, usage variants (the same command with another
 * set of arguments; they have no name), required positional arguments and a permission.
 * {@link CommandManager} picks the command a line names and calls {@link #execute}.
 */
public abstract class AbstractCommand {

	private final String name;
	private final String description;
	private final List<String> aliases = new ArrayList<>();
	private final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();
	private final List<AbstractCommand> usageVariants = new ArrayList<>();
	private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();
	private String permission;
	private List<String> permissionGroups = List.of();
	private AbstractCommand parent;

	protected AbstractCommand(String name, String description) {
		this.name = name == null ? null : name.toLowerCase(Locale.ROOT);
		this.description = description;
	}

	/** A usage variant: no name of its own, added to a command with {@link #addUsageVariant}. */
	protected AbstractCommand(String description) {
		this(null, description);
	}

	protected abstract CompletableFuture<Void> execute(CommandContext context);

	public void addSubCommand(AbstractCommand command) {
		command.parent = this;
		subCommands.put(command.getName(), command);
	}

	public void addUsageVariant(AbstractCommand variant) {
		variant.parent = this;
		usageVariants.add(variant);
	}

	public void addAliases(String... names) {
		for (String alias : names) aliases.add(alias.toLowerCase(Locale.ROOT));
	}

	public void requirePermission(String permission) {
		this.permission = permission;
	}

	/** The groups the permission is granted to by default; none means only holders of the permission. */
	public void setPermissionGroups(String... groups) {
		this.permissionGroups = List.of(groups);
	}

	protected <T> RequiredArg<T> withRequiredArg(String name, String description, ArgumentType<T> type) {
		RequiredArg<T> arg = new RequiredArg<>(name, description, type);
		requiredArgs.add(arg);
		return arg;
	}

	public String getName() {
		return name;
	}

	public List<String> getAliases() {
		return Collections.unmodifiableList(aliases);
	}

	public Collection<AbstractCommand> getSubCommands() {
		return Collections.unmodifiableCollection(subCommands.values());
	}

	public List<AbstractCommand> getUsageVariants() {
		return Collections.unmodifiableList(usageVariants);
	}

	public List<RequiredArg<?>> getRequiredArgs() {
		return Collections.unmodifiableList(requiredArgs);
	}

	/** The subcommand called {@code word} (name or alias, any case), or null. */
	public AbstractCommand getSubCommand(String word) {
		String key = word.toLowerCase(Locale.ROOT);
		AbstractCommand sub = subCommands.get(key);
		if (sub != null) return sub;
		for (AbstractCommand candidate : subCommands.values()) {
			if (candidate.aliases.contains(key)) return candidate;
		}
		return null;
	}

	/** The words that call this command, e.g. {@code "/tide trigger sect"}. */
	public String getFullName() {
		if (name == null) return parent == null ? "/?" : parent.getFullName();
		return parent == null ? "/" + name : parent.getFullName() + " " + name;
	}

	/** One usage line: the command's words, its arguments, then its description. */
	public String getUsage() {
		StringBuilder out = new StringBuilder(getFullName());
		for (RequiredArg<?> arg : requiredArgs) out.append(" <").append(arg.getName()).append('>');
		if (description != null) out.append(" (").append(Message.translation(description).toPlainText()).append(')');
		return out.toString();
	}

	/**
	 * Whether {@code sender} may run this command: the console always; a player when the command
	 * needs no permission, when it is granted to a default group (every player is in those), or
	 * when the player holds the permission.
	 */
	public boolean hasPermission(PlayerRef sender) {
		return sender == null || permission == null || !permissionGroups.isEmpty() || sender.hasPermission(permission);
	}
}
