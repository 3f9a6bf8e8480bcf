package com.hypixel.hytale.server.core.ui;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.server.core.Message;

/** A UI label given either as a translation key or as literal text. */
public final class LocalizableString {

	private final Message message;

	private LocalizableString(Message message) {
		this.message = message;
	}

	public static LocalizableString fromMessageId(String messageId) {
		return new LocalizableString(Message.translation(messageId));
	}

	public static LocalizableString fromString(String text) {
		return new LocalizableString(Message.raw(text));
	}

	/** The label as the player reads it. */
	@Override
	public String toString() {
		return message.toPlainText();
	}
}
