package com.hypixel.hytale.event;

// Stand-in for the game server class of this name (see stubs/README.md).

import java.util.function.Consumer;

/**
 * One listener on the {@link EventBus}. It stays registered until {@link #unregister()} (or its
 * plugin's registry shuts down, or the host clears the bus).
 */
public class EventRegistration<KeyType, EventType extends IBaseEvent<KeyType>> {

	private final Class<EventType> eventClass;
	private final Consumer<? super EventType> listener;
	private final boolean global;
	private volatile boolean registered = true;

	EventRegistration(Class<EventType> eventClass, Consumer<? super EventType> listener, boolean global) {
		this.eventClass = eventClass;
		this.listener = listener;
		this.global = global;
	}

	public Class<EventType> getEventClass() {
		return eventClass;
	}

	/** Registered with registerGlobal (all keys) rather than register. */
	public boolean isGlobal() {
		return global;
	}

	public boolean isRegistered() {
		return registered;
	}

	public void unregister() {
		if (registered) {
			registered = false;
			EventBus.remove(this);
		}
	}

	void markUnregistered() {
		registered = false;
	}

	/** Hands {@code event} to the listener when it is of this registration's class. */
	boolean accept(Object event) {
		if (!registered || !eventClass.isInstance(event)) {
			return false;
		}
		listener.accept(eventClass.cast(event));
		return true;
	}
}
