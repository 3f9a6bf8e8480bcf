package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import plugin.siren.Utils.Celestial.CelestialEventType;

import javax.annotation.Nonnull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of world-wide celestial events (omens, schisms and the like) starting and ending. Times
 * are epoch milliseconds; {@code forcedByAdmin} tells an admin command from the natural schedule.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class CelestialEvents {

    private static final List<Consumer<PreCelestialEventStartEvent>> PRE_CELESTIAL_EVENT_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<CelestialEventStartEvent>> CELESTIAL_EVENT_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<CelestialEventEndEvent>> CELESTIAL_EVENT_END = new CopyOnWriteArrayList<>();

    private CelestialEvents() {
    }

    /**
     * A celestial event of {@code type} is about to start for {@code durationMinutes}; a cancel
     * re-arms the schedule instead.
     */
    public static final class PreCelestialEventStartEvent extends CancellableEvent {
        private final CelestialEventType type;
        private final float durationMinutes;
        private final boolean forcedByAdmin;

        public PreCelestialEventStartEvent(@Nonnull CelestialEventType type, float durationMinutes,
                                           boolean forcedByAdmin) {
            this.type = type;
            this.durationMinutes = durationMinutes;
            this.forcedByAdmin = forcedByAdmin;
        }

        @Nonnull
        public CelestialEventType type() {
            return type;
        }

        public float durationMinutes() {
            return durationMinutes;
        }

        public boolean forcedByAdmin() {
            return forcedByAdmin;
        }
    }

    /**
     * A celestial event of {@code type} started at {@code startedAtMillis} and runs until
     * {@code endsAtMillis}.
     */
    public record CelestialEventStartEvent(@Nonnull CelestialEventType type, long startedAtMillis,
                                           long endsAtMillis, boolean forcedByAdmin) {
    }

    /**
     * A celestial event of {@code type} that started at {@code startedAtMillis} ended at
     * {@code endedAtMillis}.
     */
    public record CelestialEventEndEvent(@Nonnull CelestialEventType type, long startedAtMillis,
                                         long endedAtMillis, boolean forcedByAdmin) {
    }

    public static void onPreCelestialEventStart(@Nonnull Consumer<PreCelestialEventStartEvent> listener) {
        PRE_CELESTIAL_EVENT_START.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreCelestialEventStart(@Nonnull PreCelestialEventStartEvent event) {
        dispatch(PRE_CELESTIAL_EVENT_START, event);
        return !event.isCancelled();
    }

    public static void onCelestialEventStart(@Nonnull Consumer<CelestialEventStartEvent> listener) {
        CELESTIAL_EVENT_START.add(listener);
    }

    public static void fireCelestialEventStart(@Nonnull CelestialEventStartEvent event) {
        dispatch(CELESTIAL_EVENT_START, event);
    }

    public static void onCelestialEventEnd(@Nonnull Consumer<CelestialEventEndEvent> listener) {
        CELESTIAL_EVENT_END.add(listener);
    }

    public static void fireCelestialEventEnd(@Nonnull CelestialEventEndEvent event) {
        dispatch(CELESTIAL_EVENT_END, event);
    }
}
