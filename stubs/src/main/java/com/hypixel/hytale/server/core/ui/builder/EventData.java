package com.hypixel.hytale.server.core.ui.builder;

// Stand-in for the game server class of this name (see stubs/README.md).

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The key/value pairs an event binding sends back to the page. A value starting with {@code #}
 * names an element property (such as {@code "#Input.Value"}) whose current value is sent instead.
 */
public class EventData {

	private final Map<String, String> values = new LinkedHashMap<>();

	public static EventData of(String key, String value) {
		return new EventData().append(key, value);
	}

	public EventData append(String key, String value) {
		values.put(key, value);
		return this;
	}

	public Map<String, String> getValues() {
		return Collections.unmodifiableMap(values);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
