package com.hypixel.hytale.event;

// Stand-in for the game server's event dispatch (see stubs/README.md).

import com.hypixel.hytale.logger.HytaleLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The global event bus the host fires events on. {@link #dispatch} calls, in registration
 * order, every registered listener whose event class the event is an instance of. A listener
 * that throws is logged and the others still run.
 */
public final class EventBus {

	private static final HytaleLogger LOGGER = HytaleLogger.get("EventBus");
	private static final List<EventRegistration<?, ?>> REGISTRATIONS = new CopyOnWriteArrayList<>();

	private EventBus() {
	}

	static void add(EventRegistration<?, ?> registration) {
		REGISTRATIONS.add(registration);
	}

	static void remove(EventRegistration<?, ?> registration) {
		REGISTRATIONS.remove(registration);
	}

	/**
	 * Fires {@code event} and returns it, so the host can read what listeners changed
	 * (e.g. {@link ICancellable#isCancelled()}).
	 */
	public static <E> E dispatch(E event) {
		for (EventRegistration<?, ?> registration : REGISTRATIONS) {
			try {
				registration.accept(event);
			} catch (RuntimeException e) {
				LOGGER.atSevere().withCause(e).log("Listener for %s failed", event.getClass().getSimpleName());
			}
		}
		return event;
	}

	/** How many listeners are registered for {@code eventClass} or a supertype of it. */
	public static int countListeners(Class<?> eventClass) {
		int count = 0;
		for (EventRegistration<?, ?> registration : REGISTRATIONS) {
			if (registration.getEventClass().isAssignableFrom(eventClass)) {
				count++;
			}
		}
		return count;
	}

	/** Drops every listener (host reset between boots). */
	public static void clear() {
		for (EventRegistration<?, ?> registration : REGISTRATIONS) {
			registration.markUnregistered();
		}
		REGISTRATIONS.clear();
	}
}
