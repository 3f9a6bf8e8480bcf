package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import javax.annotation.Nonnull;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of legacies: when a player retires a profile, the heir they named receives a temporary
 * buff scaled by the retiring profile's realm.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class LegacyEvents {

    private static final List<Consumer<PreLegacyPayoutEvent>> PRE_LEGACY_PAYOUT = new CopyOnWriteArrayList<>();
    private static final List<Consumer<LegacyPayoutEvent>> LEGACY_PAYOUT = new CopyOnWriteArrayList<>();

    private LegacyEvents() {
    }

    /**
     * A legacy buff of {@code reductionPercent} lasting until {@code expiresAtMillis} is about to
     * be paid from {@code benefactorUuid}'s retired profile {@code sourceProfileName} (realm
     * ordinal {@code retiringRealmOrdinal}) to {@code heirUuid}; a listener may change the percent
     * and the expiry.
     */
    public static final class PreLegacyPayoutEvent extends CancellableEvent {
        private final UUID benefactorUuid;
        private final String benefactorName;
        private final UUID heirUuid;
        private final int retiringRealmOrdinal;
        private final String sourceProfileName;
        private float reductionPercent;
        private long expiresAtMillis;

        public PreLegacyPayoutEvent(@Nonnull UUID benefactorUuid, @Nonnull String benefactorName,
                                    @Nonnull UUID heirUuid, int retiringRealmOrdinal,
                                    @Nonnull String sourceProfileName, float reductionPercent,
                                    long expiresAtMillis) {
            this.benefactorUuid = benefactorUuid;
            this.benefactorName = benefactorName;
            this.heirUuid = heirUuid;
            this.retiringRealmOrdinal = retiringRealmOrdinal;
            this.sourceProfileName = sourceProfileName;
            this.reductionPercent = reductionPercent;
            this.expiresAtMillis = expiresAtMillis;
        }

        @Nonnull
        public UUID benefactorUuid() {
            return benefactorUuid;
        }

        @Nonnull
        public String benefactorName() {
            return benefactorName;
        }

        @Nonnull
        public UUID heirUuid() {
            return heirUuid;
        }

        public int retiringRealmOrdinal() {
            return retiringRealmOrdinal;
        }

        @Nonnull
        public String sourceProfileName() {
            return sourceProfileName;
        }

        public float reductionPercent() {
            return reductionPercent;
        }

        public void setReductionPercent(float reductionPercent) {
            this.reductionPercent = reductionPercent;
        }

        public long expiresAtMillis() {
            return expiresAtMillis;
        }

        public void setExpiresAtMillis(long expiresAtMillis) {
            this.expiresAtMillis = expiresAtMillis;
        }
    }

    /**
     * A legacy buff of {@code reductionPercent} until {@code expiresAtMillis} went to
     * {@code heirUuid}; {@code queued} when the heir was offline and the grant waits for them.
     */
    public record LegacyPayoutEvent(@Nonnull UUID benefactorUuid, @Nonnull String benefactorName,
                                    @Nonnull UUID heirUuid, float reductionPercent, long expiresAtMillis,
                                    @Nonnull String sourceProfileName, boolean queued) {
    }

    public static void onPreLegacyPayout(@Nonnull Consumer<PreLegacyPayoutEvent> listener) {
        PRE_LEGACY_PAYOUT.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreLegacyPayout(@Nonnull PreLegacyPayoutEvent event) {
        dispatch(PRE_LEGACY_PAYOUT, event);
        return !event.isCancelled();
    }

    public static void onLegacyPayout(@Nonnull Consumer<LegacyPayoutEvent> listener) {
        LEGACY_PAYOUT.add(listener);
    }

    public static void fireLegacyPayout(@Nonnull LegacyPayoutEvent event) {
        dispatch(LEGACY_PAYOUT, event);
    }
}
