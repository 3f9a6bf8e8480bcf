package plugin.siren.API;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Oath.OathType;

import javax.annotation.Nonnull;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of oaths sworn between two players.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class OathEvents {

    private static final List<Consumer<PreOathSwearEvent>> PRE_OATH_SWEAR = new CopyOnWriteArrayList<>();

    private OathEvents() {
    }

    /** Base of the cancellable {@code Pre…} events. */
    public abstract static class Cancellable {
        private boolean cancelled;

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }

    /** {@code accepter} is about to swear an oath of {@code type} offered by {@code offerer}. */
    public static final class PreOathSwearEvent extends Cancellable {
        private final UUID offerer;
        private final UUID accepter;
        private final OathType type;

        public PreOathSwearEvent(@Nonnull UUID offerer, @Nonnull UUID accepter, @Nonnull OathType type) {
            this.offerer = offerer;
            this.accepter = accepter;
            this.type = type;
        }

        @Nonnull
        public UUID offerer() {
            return offerer;
        }

        @Nonnull
        public UUID accepter() {
            return accepter;
        }

        @Nonnull
        public OathType type() {
            return type;
        }
    }

    public static void onPreOathSwear(@Nonnull Consumer<PreOathSwearEvent> listener) {
        PRE_OATH_SWEAR.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreOathSwear(@Nonnull PreOathSwearEvent event) {
        dispatch(PRE_OATH_SWEAR, event);
        return !event.isCancelled();
    }

    private static <E> void dispatch(@Nonnull List<Consumer<E>> listeners, @Nonnull E event) {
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
