package com.hypixel.hytale.server.core.ui.builder;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Records the event bindings of a page: which element sends which data on which event. */
public class UIEventBuilder {

	/** One binding; {@code locksInterface} keeps the page locked until the server answers. */
	public record Binding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
	}

	private final List<Binding> bindings = new ArrayList<>();

	public UIEventBuilder addEventBinding(CustomUIEventBindingType type, String selector, EventData data) {
		return addEventBinding(type, selector, data, true);
	}

	public UIEventBuilder addEventBinding(CustomUIEventBindingType type, String selector, EventData data,
			boolean locksInterface) {
		bindings.add(new Binding(type, selector, data == null ? new EventData() : data, locksInterface));
		return this;
	}

	public List<Binding> getBindings() {
		return Collections.unmodifiableList(bindings);
	}
}
