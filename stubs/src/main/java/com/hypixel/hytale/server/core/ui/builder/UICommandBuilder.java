package com.hypixel.hytale.server.core.ui.builder;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records the commands a page or HUD sends to the client, in order: documents to append (at the
 * root or into a container), property values to set, containers to clear. Selectors name elements
 * by id ({@code "#List[2] #Title.TextSpans"}: ids, an optional child index, then the property).
 */
public class UICommandBuilder {

	public enum Kind { APPEND, SET, CLEAR }

	/** One recorded command; {@code selector} is null for a root append. */
	public record Command(Kind kind, String selector, Object value) {
	}

	private final List<Command> commands = new ArrayList<>();

	/** Appends a document (path under {@code Common/UI/Custom/}) at the root. */
	public UICommandBuilder append(String documentPath) {
		commands.add(new Command(Kind.APPEND, null, documentPath));
		return this;
	}

	/** Appends a document as the next child of the container {@code selector}. */
	public UICommandBuilder append(String selector, String documentPath) {
		commands.add(new Command(Kind.APPEND, selector, documentPath));
		return this;
	}

	/** Removes every child of the container {@code selector}. */
	public UICommandBuilder clear(String selector) {
		commands.add(new Command(Kind.CLEAR, selector, null));
		return this;
	}

	public UICommandBuilder set(String selector, String value) {
		return record(selector, value);
	}

	public UICommandBuilder set(String selector, boolean value) {
		return record(selector, value);
	}

	public UICommandBuilder set(String selector, int value) {
		return record(selector, value);
	}

	public UICommandBuilder set(String selector, float value) {
		return record(selector, value);
	}

	public UICommandBuilder set(String selector, double value) {
		return record(selector, value);
	}

	public UICommandBuilder set(String selector, Message value) {
		return record(selector, value);
	}

	public UICommandBuilder set(String selector, List<DropdownEntryInfo> entries) {
		return record(selector, List.copyOf(entries));
	}

	/** Sets a structured value such as an {@link com.hypixel.hytale.server.core.ui.Anchor}. */
	public UICommandBuilder setObject(String selector, Object value) {
		return record(selector, value);
	}

	public List<Command> getCommands() {
		return Collections.unmodifiableList(commands);
	}

	private UICommandBuilder record(String selector, Object value) {
		commands.add(new Command(Kind.SET, selector, value));
		return this;
	}
}
