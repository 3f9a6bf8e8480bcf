package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import plugin.siren.ECS.Dao.DaoElement;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of Dao duels: duels fought over a stake of spirit stones held in escrow, where a winner
 * whose Dao element counters the loser's is noted.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class DaoDuelEvents {

    private static final List<Consumer<PreDaoDuelChallengeEvent>> PRE_DAO_DUEL_CHALLENGE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreDaoDuelPayoutEvent>> PRE_DAO_DUEL_PAYOUT = new CopyOnWriteArrayList<>();
    private static final List<Consumer<DaoDuelEndEvent>> DAO_DUEL_END = new CopyOnWriteArrayList<>();

    private DaoDuelEvents() {
    }

    /** How a Dao duel was decided. */
    public enum DaoDuelEndReason {
        DEATH,
        YIELD
    }

    /**
     * {@code challenger} is about to challenge {@code challenged} to a Dao duel for
     * {@code spiritStoneAmount}; a listener may change the stake (the maximum wager still applies).
     */
    public static final class PreDaoDuelChallengeEvent extends CancellableEvent {
        private final UUID challenger;
        private final UUID challenged;
        private long spiritStoneAmount;

        public PreDaoDuelChallengeEvent(@Nonnull UUID challenger, @Nonnull UUID challenged,
                                        long spiritStoneAmount) {
            this.challenger = challenger;
            this.challenged = challenged;
            this.spiritStoneAmount = spiritStoneAmount;
        }

        @Nonnull
        public UUID challenger() {
            return challenger;
        }

        @Nonnull
        public UUID challenged() {
            return challenged;
        }

        public long spiritStoneAmount() {
            return spiritStoneAmount;
        }

        public void setSpiritStoneAmount(long spiritStoneAmount) {
            this.spiritStoneAmount = spiritStoneAmount;
        }
    }

    /**
     * The loser's stake of {@code amount} is about to go to the winner; a listener may lower the
     * amount (the rest returns to the loser). A cancel returns the whole stake.
     */
    public static final class PreDaoDuelPayoutEvent extends CancellableEvent {
        private final UUID winner;
        private final UUID loser;
        private long amount;

        public PreDaoDuelPayoutEvent(@Nonnull UUID winner, @Nonnull UUID loser, long amount) {
            this.winner = winner;
            this.loser = loser;
            this.amount = amount;
        }

        @Nonnull
        public UUID winner() {
            return winner;
        }

        @Nonnull
        public UUID loser() {
            return loser;
        }

        public long amount() {
            return amount;
        }

        public void setAmount(long amount) {
            this.amount = amount;
        }
    }

    /**
     * A Dao duel was decided and {@code spiritStoneAmountPaid} of the loser's stake went to the
     * winner. {@code countered} when the winner's element counters the loser's.
     */
    public record DaoDuelEndEvent(@Nonnull UUID winner, @Nonnull UUID loser, long spiritStoneAmountPaid,
                                  @Nullable DaoElement winnerElement, @Nullable DaoElement loserElement,
                                  boolean countered, @Nonnull DaoDuelEndReason reason) {
    }

    public static void onPreDaoDuelChallenge(@Nonnull Consumer<PreDaoDuelChallengeEvent> listener) {
        PRE_DAO_DUEL_CHALLENGE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreDaoDuelChallenge(@Nonnull PreDaoDuelChallengeEvent event) {
        dispatch(PRE_DAO_DUEL_CHALLENGE, event);
        return !event.isCancelled();
    }

    public static void onPreDaoDuelPayout(@Nonnull Consumer<PreDaoDuelPayoutEvent> listener) {
        PRE_DAO_DUEL_PAYOUT.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreDaoDuelPayout(@Nonnull PreDaoDuelPayoutEvent event) {
        dispatch(PRE_DAO_DUEL_PAYOUT, event);
        return !event.isCancelled();
    }

    public static void onDaoDuelEnd(@Nonnull Consumer<DaoDuelEndEvent> listener) {
        DAO_DUEL_END.add(listener);
    }

    public static void fireDaoDuelEnd(@Nonnull DaoDuelEndEvent event) {
        dispatch(DAO_DUEL_END, event);
    }
}
