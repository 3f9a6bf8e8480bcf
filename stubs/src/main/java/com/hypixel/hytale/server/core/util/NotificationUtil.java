package com.hypixel.hytale.server.core.util;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PacketHandler;

/** Toast notifications; the stand-in prints what the player would see. */
public final class NotificationUtil {

	private NotificationUtil() {
	}

	public static void sendNotification(PacketHandler handler, Message primary, Message secondary, String icon,
			ItemStack item, NotificationStyle style) {
		System.out.println("[" + handler.getPlayerName() + "] notification" + (style == null ? "" : " (" + style + ")")
				+ ": " + primary.toPlainText() + (secondary == null ? "" : " / " + secondary.toPlainText()));
	}
}
