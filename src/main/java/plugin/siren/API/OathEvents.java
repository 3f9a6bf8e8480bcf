package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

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

    /** {@code accepter} is about to swear an oath of {@code type} offered by {@code offerer}. */
    public static final class PreOathSwearEvent extends CancellableEvent {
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
}
