package plugin.siren.API;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;

/**
 * Runs the listeners the {@code *Events} classes hold.
 */
final class EventListeners {
    private EventListeners() {
    }

    /** Runs each listener in registration order; one that throws is logged and the rest still run. */
    static <E> void dispatch(@Nonnull List<Consumer<E>> listeners, @Nonnull E event) {
        for (Consumer<E> listener : listeners) {
            try {
                listener.accept(event);
            } catch (Throwable t) {
                Cultivation.LOGGER.atWarning().withCause(t).log(
                        "A " + event.getClass().getSimpleName() + " listener threw; the remaining listeners still run.");
            }
        }
    }
}
