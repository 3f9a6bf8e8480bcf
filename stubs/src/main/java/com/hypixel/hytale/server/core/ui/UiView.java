package com.hypixel.hytale.server.core.ui;

// Stand-in helper of the game server stand-in (see stubs/README.md): what the client would show.

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The client side of one page or HUD: the documents appended to it, the element ids they declare,
 * the values set and the event bindings. Applying builders checks each document exists under
 * {@code Common/UI/Custom/} on the classpath and each selector names an element of the appended
 * documents, and prints what was set; problems are printed, not thrown.
 */
public final class UiView {

	/** Classpath folder the document paths are relative to. */
	public static final String DOCUMENT_ROOT = "Common/UI/Custom/";
	private static final Pattern ID = Pattern.compile("#([A-Za-z_][A-Za-z0-9_]*)");
	private static final Pattern SEGMENT = Pattern.compile("#([A-Za-z_][A-Za-z0-9_]*)(?:\\[(\\d+)])?");
	/** Element ids per document path; an empty optional-like null marks a missing document. */
	private static final Map<String, Set<String>> DOCUMENT_IDS = new ConcurrentHashMap<>();
	private static final Set<String> MISSING = Set.of();

	private final PlayerRef owner;
	private final String label;
	private final Set<String> ids = new HashSet<>();
	private final Map<String, Integer> children = new HashMap<>();
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, UIEventBuilder.Binding> bindings = new LinkedHashMap<>();

	/** @param label how the output names this view, e.g. {@code "page CompassUIPage"} */
	public UiView(PlayerRef owner, String label) {
		this.owner = owner;
		this.label = label;
	}

	/** Forgets everything shown, as when a page is rebuilt from scratch. */
	public void reset() {
		ids.clear();
		children.clear();
		values.clear();
		bindings.clear();
	}

	/**
	 * Applies recorded commands and bindings. With {@code full} every value set is printed
	 * (opening); otherwise only values that changed and new bindings (an update).
	 */
	public void apply(String headline, UICommandBuilder commands, UIEventBuilder events, boolean full) {
		List<String> lines = new ArrayList<>();
		if (commands != null) {
			for (UICommandBuilder.Command command : commands.getCommands()) {
				switch (command.kind()) {
					case APPEND -> append(command.selector(), (String) command.value(), lines);
					case CLEAR -> clear(command.selector(), lines);
					case SET -> {
						String selector = normalize(command.selector());
						checkSelector(selector, lines);
						boolean changed = !values.containsKey(selector)
								|| !Objects.equals(render(values.get(selector)), render(command.value()));
						values.put(selector, command.value());
						if (full || changed) lines.add("  " + selector + " = " + render(command.value()));
					}
				}
			}
		}
		if (events != null) {
			for (UIEventBuilder.Binding binding : events.getBindings()) {
				String selector = normalize(binding.selector());
				checkSelector(selector, lines);
				UIEventBuilder.Binding previous = bindings.put(selector + "|" + binding.type(), binding);
				if (full || previous == null || !previous.data().getValues().equals(binding.data().getValues())) {
					lines.add("  on " + binding.type() + " " + selector + " -> " + binding.data());
				}
			}
		}
		if (full || !lines.isEmpty()) {
			print(headline);
			lines.forEach(this::print);
		}
	}

	/** The value last set on {@code selector} (e.g. {@code "#Title.TextSpans"}), or null. */
	public Object getValue(String selector) {
		return values.get(normalize(selector));
	}

	/** The binding on an element, any event type; null when nothing is bound there. */
	public UIEventBuilder.Binding findBinding(String selector) {
		String wanted = normalize(selector);
		UIEventBuilder.Binding found = null;
		for (UIEventBuilder.Binding binding : bindings.values()) {
			if (normalize(binding.selector()).equals(wanted)) found = binding;
		}
		return found;
	}

	/**
	 * The data an event on {@code binding} sends: its event data, with property references
	 * ({@code "#Input.Value"}) replaced by the value last set there, then {@code overrides}.
	 */
	public Map<String, String> eventData(UIEventBuilder.Binding binding, Map<String, String> overrides) {
		Map<String, String> data = new LinkedHashMap<>();
		EventData eventData = binding.data();
		for (Map.Entry<String, String> entry : eventData.getValues().entrySet()) {
			String value = entry.getValue();
			if (value != null && value.startsWith("#") && values.containsKey(normalize(value))) {
				Object current = values.get(normalize(value));
				value = current instanceof Message message ? message.toPlainText() : String.valueOf(current);
			}
			data.put(entry.getKey(), value);
		}
		data.putAll(overrides);
		return data;
	}

	/** Prints one line for the owning player. */
	public void print(String line) {
		System.out.println("[" + (owner == null ? "?" : owner.getUsername()) + "] " + label + ": " + line.strip());
	}

	private void append(String container, String document, List<String> lines) {
		if (container != null) {
			String selector = normalize(container);
			checkSelector(selector, lines);
			children.merge(selector, 1, Integer::sum);
		}
		Set<String> declared = DOCUMENT_IDS.computeIfAbsent(document, UiView::readIds);
		if (declared == MISSING) {
			lines.add("  missing UI document " + document);
			return;
		}
		ids.addAll(declared);
		lines.add("  append " + document + (container == null ? "" : " into " + normalize(container)));
	}

	private void clear(String container, List<String> lines) {
		String selector = normalize(container);
		checkSelector(selector, lines);
		children.remove(selector);
		values.keySet().removeIf(key -> key.startsWith(selector + "["));
		bindings.keySet().removeIf(key -> key.startsWith(selector + "["));
		lines.add("  clear " + selector);
	}

	/** Each id must come from an appended document; each child index must have been appended. */
	private void checkSelector(String selector, List<String> lines) {
		Matcher m = SEGMENT.matcher(selector);
		boolean found = false;
		while (m.find()) {
			found = true;
			boolean ok = ids.contains(m.group(1));
			if (ok && m.group(2) != null) {
				String parent = selector.substring(0, m.start()) + "#" + m.group(1);
				ok = children.getOrDefault(parent, 0) > Integer.parseInt(m.group(2));
			}
			if (!ok) {
				lines.add("  missing selector " + selector);
				return;
			}
		}
		if (!found) lines.add("  missing selector " + selector);
	}

	private static Set<String> readIds(String document) {
		try (InputStream in = UiView.class.getClassLoader().getResourceAsStream(DOCUMENT_ROOT + document)) {
			if (in == null) return MISSING;
			Set<String> declared = new HashSet<>();
			Matcher m = ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			while (m.find()) declared.add(m.group(1));
			return declared;
		} catch (IOException e) {
			return MISSING;
		}
	}

	private static String normalize(String selector) {
		return selector.strip().replaceAll("\\s+", " ");
	}

	private static String render(Object value) {
		if (value instanceof Message message) return '"' + message.toPlainText() + '"';
		if (value instanceof String text) return '"' + text + '"';
		return String.valueOf(value);
	}
}
