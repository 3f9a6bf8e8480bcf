package com.hypixel.hytale.builtin.gameflags;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * The server-wide game flags (name -> level). {@link #flush()} saves the current flags; the
 * stand-in keeps the saved copy in memory.
 */
public class GameFlagsResource {
	private static final GameFlagsResource INSTANCE = new GameFlagsResource();

	private final Map<String, Integer> flags = new HashMap<>();
	private final Map<String, Integer> saved = new HashMap<>();

	@Nonnull
	public static GameFlagsResource get() {
		return INSTANCE;
	}

	/** Saves the current flags. */
	public static void flush() {
		synchronized (INSTANCE) {
			INSTANCE.saved.clear();
			INSTANCE.saved.putAll(INSTANCE.flags);
		}
	}

	/** The flag's level; 0 for a flag never set. */
	public synchronized int getLevel(@Nonnull String key) {
		return flags.getOrDefault(key, 0);
	}

	public synchronized void set(@Nonnull String key, int level) {
		flags.put(key, level);
	}

	/** Raises the flag to {@code level}; a flag already at or above it is left alone. */
	public synchronized void raise(@Nonnull String key, int level) {
		flags.merge(key, level, Math::max);
	}

	/** The flags as of the last flush. */
	@Nonnull
	public synchronized Map<String, Integer> getSaved() {
		return Map.copyOf(saved);
	}

	/** A server restart (host reset between boots): the flags go back to the last flush. */
	public synchronized void reload() {
		flags.clear();
		flags.putAll(saved);
	}
}
