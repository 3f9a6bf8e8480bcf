package com.hypixel.hytale.server.core;

// Stand-in for the game server class of this name (see stubs/README.md).

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A chat/UI text: raw text or a translation key with named parameters, optional colour and bold and
 * children appended after it. The modifiers change this message and return it.
 * {@link #toPlainText()} renders it through the language file
 * {@code Server/Languages/en-US/server.lang} on the classpath.
 */
public class Message {

	/** Classpath resource holding the {@code key = text} lines. */
	public static final String LANGUAGE_FILE = "Server/Languages/en-US/server.lang";
	private static final Pattern PARAM = Pattern.compile("\\{([A-Za-z0-9_]+)}");
	private static volatile Map<String, String> language;

	private final String rawText;
	private final String messageId;
	private final Map<String, Object> params = new LinkedHashMap<>();
	private final List<Message> children = new ArrayList<>();
	private String color;
	private boolean bold;

	private Message(String rawText, String messageId) {
		this.rawText = rawText;
		this.messageId = messageId;
	}

	public static Message raw(String text) {
		return new Message(text == null ? "" : text, null);
	}

	public static Message translation(String messageId) {
		return new Message(null, messageId);
	}

	public static Message empty() {
		return new Message("", null);
	}

	public static Message join(Message... messages) {
		Message joined = empty();
		for (Message message : messages) {
			if (message != null) joined.children.add(message);
		}
		return joined;
	}

	public Message param(String name, String value) {
		params.put(name, value);
		return this;
	}

	public Message param(String name, Message value) {
		params.put(name, value);
		return this;
	}

	public Message param(String name, int value) {
		params.put(name, value);
		return this;
	}

	public Message param(String name, long value) {
		params.put(name, value);
		return this;
	}

	public Message param(String name, float value) {
		params.put(name, value);
		return this;
	}

	public Message param(String name, double value) {
		params.put(name, value);
		return this;
	}

	public Message param(String name, boolean value) {
		params.put(name, value);
		return this;
	}

	/** Colour as {@code #RRGGBB}. */
	public Message color(String hexColor) {
		this.color = hexColor;
		return this;
	}

	public Message bold(boolean bold) {
		this.bold = bold;
		return this;
	}

	public String getRawText() {
		return rawText;
	}

	public String getMessageId() {
		return messageId;
	}

	/** The text without styling: translation resolved, parameters filled, children appended. */
	public String toPlainText() {
		StringBuilder out = new StringBuilder(ownText());
		for (Message child : children) out.append(child.toPlainText());
		return out.toString();
	}

	/** The text with ANSI escapes for colour and bold, for a terminal. */
	public String getAnsiMessage() {
		StringBuilder style = new StringBuilder();
		if (bold) style.append("\u001b[1m");
		if (color != null && color.matches("#?[0-9A-Fa-f]{6}")) {
			int rgb = Integer.parseInt(color.replace("#", ""), 16);
			style.append("\u001b[38;2;").append(rgb >> 16 & 0xFF).append(';')
					.append(rgb >> 8 & 0xFF).append(';').append(rgb & 0xFF).append('m');
		}
		StringBuilder out = new StringBuilder(style).append(ownText());
		if (style.length() > 0) out.append("\u001b[0m");
		for (Message child : children) out.append(child.getAnsiMessage());
		return out.toString();
	}

	@Override
	public String toString() {
		return toPlainText();
	}

	private String ownText() {
		if (messageId == null) return rawText;
		String template = lookup(messageId);
		if (template == null) return messageId;
		Matcher m = PARAM.matcher(template);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			Object value = params.get(m.group(1));
			String text = value == null && !params.containsKey(m.group(1)) ? m.group()
					: value instanceof Message msg ? msg.toPlainText() : String.valueOf(value);
			m.appendReplacement(out, Matcher.quoteReplacement(text));
		}
		m.appendTail(out);
		return out.toString();
	}

	/** Looks a key up as written, then without its {@code server.} namespace. */
	private static String lookup(String key) {
		Map<String, String> lang = language();
		String text = lang.get(key);
		if (text == null && key.startsWith("server.")) text = lang.get(key.substring("server.".length()));
		return text;
	}

	private static Map<String, String> language() {
		Map<String, String> lang = language;
		if (lang == null) {
			lang = loadLanguage();
			language = lang;
		}
		return lang;
	}

	private static Map<String, String> loadLanguage() {
		Map<String, String> lang = new HashMap<>();
		ClassLoader loader = Message.class.getClassLoader();
		try (InputStream in = loader.getResourceAsStream(LANGUAGE_FILE)) {
			if (in == null) return lang;
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.strip();
				int eq = trimmed.indexOf('=');
				if (trimmed.isEmpty() || trimmed.startsWith("#") || eq < 0) continue;
				lang.put(trimmed.substring(0, eq).strip(), trimmed.substring(eq + 1).strip().replace("\\n", "\n"));
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + LANGUAGE_FILE, e);
		}
		return lang;
	}
}
