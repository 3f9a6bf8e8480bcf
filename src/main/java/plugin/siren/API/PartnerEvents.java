package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of partnered (dual) cultivation: a player starting or ceasing to meditate beside their
 * partner, and the Qi bonus that brings.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class PartnerEvents {

    private static final List<Consumer<PartnerPairedEvent>> PARTNER_PAIRED = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PartnerUnpairedEvent>> PARTNER_UNPAIRED = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PrePartnerQiBonusEvent>> PRE_PARTNER_QI_BONUS = new CopyOnWriteArrayList<>();

    private PartnerEvents() {
    }

    /** A player began cultivating beside {@code partner}. */
    public record PartnerPairedEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                     @Nonnull UUID partner) {
    }

    /** A player stopped cultivating beside {@code partner}. */
    public record PartnerUnpairedEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                       @Nonnull UUID partner) {
    }

    /**
     * A partnered player's Qi gain is about to be multiplied by {@code multiplier}; a listener may
     * change it, and a cancel means no bonus. {@code player} and {@code partner} may be
     * {@code null}.
     */
    public static final class PrePartnerQiBonusEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final UUID partner;
        private float multiplier;

        public PrePartnerQiBonusEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                      @Nullable UUID partner, float multiplier) {
            this.ref = ref;
            this.player = player;
            this.partner = partner;
            this.multiplier = multiplier;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nullable
        public PlayerRef player() {
            return player;
        }

        @Nullable
        public UUID partner() {
            return partner;
        }

        public float multiplier() {
            return multiplier;
        }

        public void setMultiplier(float multiplier) {
            this.multiplier = multiplier;
        }
    }

    public static void onPartnerPaired(@Nonnull Consumer<PartnerPairedEvent> listener) {
        PARTNER_PAIRED.add(listener);
    }

    public static void firePartnerPaired(@Nonnull PartnerPairedEvent event) {
        dispatch(PARTNER_PAIRED, event);
    }

    public static void onPartnerUnpaired(@Nonnull Consumer<PartnerUnpairedEvent> listener) {
        PARTNER_UNPAIRED.add(listener);
    }

    public static void firePartnerUnpaired(@Nonnull PartnerUnpairedEvent event) {
        dispatch(PARTNER_UNPAIRED, event);
    }

    public static void onPrePartnerQiBonus(@Nonnull Consumer<PrePartnerQiBonusEvent> listener) {
        PRE_PARTNER_QI_BONUS.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePrePartnerQiBonus(@Nonnull PrePartnerQiBonusEvent event) {
        dispatch(PRE_PARTNER_QI_BONUS, event);
        return !event.isCancelled();
    }
}
