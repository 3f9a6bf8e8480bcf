package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import plugin.siren.Utils.Treasure.TreasureTier;

import javax.annotation.Nonnull;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of treasure sites: a player claiming a treasure cache or a vault.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class TreasureEvents {

    private static final List<Consumer<PreTreasureClaimEvent>> PRE_TREASURE_CLAIM = new CopyOnWriteArrayList<>();
    private static final List<Consumer<TreasureClaimedEvent>> TREASURE_CLAIMED = new CopyOnWriteArrayList<>();

    private TreasureEvents() {
    }

    /**
     * {@code player} is about to claim the treasure site {@code siteId} of {@code tier}; a cancel
     * leaves the site for others.
     */
    public static final class PreTreasureClaimEvent extends CancellableEvent {
        private final String siteId;
        private final TreasureTier tier;
        private final UUID player;

        public PreTreasureClaimEvent(@Nonnull String siteId, @Nonnull TreasureTier tier, @Nonnull UUID player) {
            this.siteId = siteId;
            this.tier = tier;
            this.player = player;
        }

        @Nonnull
        public String siteId() {
            return siteId;
        }

        @Nonnull
        public TreasureTier tier() {
            return tier;
        }

        @Nonnull
        public UUID player() {
            return player;
        }
    }

    /**
     * {@code player} claimed the treasure site {@code siteId} in {@code world}, receiving
     * {@code qiAwarded} Qi and, when the rolls came up, a manual and a material.
     */
    public record TreasureClaimedEvent(@Nonnull String siteId, @Nonnull TreasureTier tier,
                                       @Nonnull UUID player, @Nonnull String world, float qiAwarded,
                                       boolean manualAwarded, boolean materialAwarded) {
    }

    public static void onPreTreasureClaim(@Nonnull Consumer<PreTreasureClaimEvent> listener) {
        PRE_TREASURE_CLAIM.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreTreasureClaim(@Nonnull PreTreasureClaimEvent event) {
        dispatch(PRE_TREASURE_CLAIM, event);
        return !event.isCancelled();
    }

    public static void onTreasureClaimed(@Nonnull Consumer<TreasureClaimedEvent> listener) {
        TREASURE_CLAIMED.add(listener);
    }

    public static void fireTreasureClaimed(@Nonnull TreasureClaimedEvent event) {
        dispatch(TREASURE_CLAIMED, event);
    }
}
