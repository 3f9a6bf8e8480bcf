package com.hypixel.hytale.event;

// Stand-in for the game server class of this name (see stubs/README.md).

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A plugin's view of the {@link EventBus}: it registers listeners there and remembers them,
 * so {@link #shutdown()} removes everything the plugin registered.
 */
public class EventRegistry {

	private final List<EventRegistration<?, ?>> registrations = new ArrayList<>();

	/** Listens to {@code eventClass} (and its subclasses) fired without a key. */
	public <KeyType, EventType extends IBaseEvent<KeyType>> EventRegistration<KeyType, EventType> register(
			Class<EventType> eventClass, Consumer<EventType> listener) {
		return add(new EventRegistration<>(eventClass, listener, false));
	}

	/** Listens to {@code eventClass} (and its subclasses) whatever key it is fired with. */
	public <KeyType, EventType extends IBaseEvent<KeyType>> EventRegistration<KeyType, EventType> registerGlobal(
			Class<EventType> eventClass, Consumer<EventType> listener) {
		return add(new EventRegistration<>(eventClass, listener, true));
	}

	private synchronized <K, E extends IBaseEvent<K>> EventRegistration<K, E> add(EventRegistration<K, E> registration) {
		registrations.add(registration);
		EventBus.add(registration);
		return registration;
	}

	public synchronized List<EventRegistration<?, ?>> getRegistrations() {
		return List.copyOf(registrations);
	}

	/** Unregisters every listener this registry added. */
	public synchronized void shutdown() {
		for (EventRegistration<?, ?> registration : registrations) {
			registration.unregister();
		}
		registrations.clear();
	}
}
