package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of forging at a forge anchor: a timed forging ritual coming to its end.
 * <p>
 * Listeners run in the order they registered; one that throws is logged and the rest still run.
 */
public final class ForgingEvents {

    private static final List<Consumer<ForgeCompleteEvent>> FORGE_COMPLETE = new CopyOnWriteArrayList<>();

    private ForgingEvents() {
    }

    /** How a forging ritual ended. */
    public enum ForgeOutcome {
        SUCCESS,
        FAILED
    }

    /** A forging ritual aimed at tier {@code targetTier} ended with {@code outcome}. */
    public record ForgeCompleteEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                     int targetTier, @Nonnull ForgeOutcome outcome) {
    }

    public static void onForgeComplete(@Nonnull Consumer<ForgeCompleteEvent> listener) {
        FORGE_COMPLETE.add(listener);
    }

    public static void fireForgeComplete(@Nonnull ForgeCompleteEvent event) {
        dispatch(FORGE_COMPLETE, event);
    }
}
