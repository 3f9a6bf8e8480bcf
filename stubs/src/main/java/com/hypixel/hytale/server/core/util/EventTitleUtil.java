/*
 * Prints the player name, the plain title text and, in the long overload, the duration to standard
 * output; the icon and fade times are ignored.
 */
package com.hypixel.hytale.server.core.util;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/** Big on-screen titles; the stand-in prints what the player would see. */
public final class EventTitleUtil {

	private EventTitleUtil() {
	}

	public static void showEventTitleToPlayer(PlayerRef playerRef, Message primary, Message secondary, boolean major) {
		print(playerRef, primary, secondary, major, "");
	}

	public static void showEventTitleToPlayer(PlayerRef playerRef, Message primary, Message secondary, boolean major,
			String icon, float durationSeconds, float fadeInSeconds, float fadeOutSeconds) {
		print(playerRef, primary, secondary, major, " (" + durationSeconds + " s)");
	}

	private static void print(PlayerRef playerRef, Message primary, Message secondary, boolean major, String suffix) {
		System.out.println("[" + playerRef.getUsername() + "] title" + (major ? " (major)" : "") + ": "
				+ text(primary) + (secondary == null ? "" : " / " + text(secondary)) + suffix);
	}

	private static String text(Message message) {
		return message == null ? "" : message.toPlainText();
	}
}
