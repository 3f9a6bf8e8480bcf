package com.hypixel.hytale.common.plugin;

// Stand-in for the game server class of this name (see stubs/README.md).

import java.util.Objects;

/**
 * A plugin's identity, {@code Group:Name} (as in manifest.json).
 */
public final class PluginIdentifier {

	private final String group;
	private final String name;

	public PluginIdentifier(String group, String name) {
		this.group = Objects.requireNonNull(group, "group");
		this.name = Objects.requireNonNull(name, "name");
	}

	/** Parses {@code Group:Name}. */
	public static PluginIdentifier fromString(String text) {
		int colon = text == null ? -1 : text.indexOf(':');
		if (colon <= 0 || colon == text.length() - 1) {
			throw new IllegalArgumentException("plugin identifier must be Group:Name, got " + text);
		}
		return new PluginIdentifier(text.substring(0, colon), text.substring(colon + 1));
	}

	public String getGroup() {
		return group;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PluginIdentifier other && group.equals(other.group) && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(group, name);
	}

	@Override
	public String toString() {
		return group + ":" + name;
	}
}
