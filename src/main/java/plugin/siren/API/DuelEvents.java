package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import javax.annotation.Nonnull;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of duels between two players over a wager of Qi: challenges, declines, the start and end
 * of a duel, and the payout to the winner.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class DuelEvents {

    private static final List<Consumer<PreDuelChallengeEvent>> PRE_DUEL_CHALLENGE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<DuelChallengeEvent>> DUEL_CHALLENGE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<DuelDeclineEvent>> DUEL_DECLINE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreDuelStartEvent>> PRE_DUEL_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<DuelStartEvent>> DUEL_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<DuelEndEvent>> DUEL_END = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreDuelPayoutEvent>> PRE_DUEL_PAYOUT = new CopyOnWriteArrayList<>();
    private static final List<Consumer<DuelPayoutEvent>> DUEL_PAYOUT = new CopyOnWriteArrayList<>();

    private DuelEvents() {
    }

    /** How a duel ended; {@link #VOIDED} means neither side won. */
    public enum DuelEndReason {
        DEATH,
        YIELD,
        VOIDED
    }

    /**
     * {@code challenger} is about to challenge {@code challenged} for {@code wager} Qi; a listener
     * may change the wager (the maximum wager still applies).
     */
    public static final class PreDuelChallengeEvent extends CancellableEvent {
        private final UUID challenger;
        private final UUID challenged;
        private int wager;

        public PreDuelChallengeEvent(@Nonnull UUID challenger, @Nonnull UUID challenged, int wager) {
            this.challenger = challenger;
            this.challenged = challenged;
            this.wager = wager;
        }

        @Nonnull
        public UUID challenger() {
            return challenger;
        }

        @Nonnull
        public UUID challenged() {
            return challenged;
        }

        public int wager() {
            return wager;
        }

        public void setWager(int wager) {
            this.wager = wager;
        }
    }

    /** {@code challenger} challenged {@code challenged} for {@code wager} Qi. */
    public record DuelChallengeEvent(@Nonnull UUID challenger, @Nonnull UUID challenged, int wager) {
    }

    /** {@code challenged} declined the challenge of {@code challenger}. */
    public record DuelDeclineEvent(@Nonnull UUID challenger, @Nonnull UUID challenged) {
    }

    /**
     * {@code challenged} accepted and the duel for {@code wager} Qi is about to start; a listener
     * may change the wager. A cancel drops the challenge.
     */
    public static final class PreDuelStartEvent extends CancellableEvent {
        private final UUID challenger;
        private final UUID challenged;
        private int wager;

        public PreDuelStartEvent(@Nonnull UUID challenger, @Nonnull UUID challenged, int wager) {
            this.challenger = challenger;
            this.challenged = challenged;
            this.wager = wager;
        }

        @Nonnull
        public UUID challenger() {
            return challenger;
        }

        @Nonnull
        public UUID challenged() {
            return challenged;
        }

        public int wager() {
            return wager;
        }

        public void setWager(int wager) {
            this.wager = wager;
        }
    }

    /** A duel between {@code challenger} and {@code challenged} for {@code wager} Qi started. */
    public record DuelStartEvent(@Nonnull UUID challenger, @Nonnull UUID challenged, int wager) {
    }

    /**
     * A duel for {@code wager} Qi ended; for {@link DuelEndReason#VOIDED} {@code winner} and
     * {@code loser} are only the two sides.
     */
    public record DuelEndEvent(@Nonnull UUID winner, @Nonnull UUID loser, int wager,
                               @Nonnull DuelEndReason reason) {
    }

    /**
     * {@code amount} Qi is about to be taken from {@code loser} and given to {@code winner}; a
     * listener may change the amount, and a non-positive amount transfers nothing.
     */
    public static final class PreDuelPayoutEvent extends CancellableEvent {
        private final UUID winner;
        private final UUID loser;
        private int amount;

        public PreDuelPayoutEvent(@Nonnull UUID winner, @Nonnull UUID loser, int amount) {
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

        public int amount() {
            return amount;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }
    }

    /**
     * {@code winner} received {@code amount} Qi taken from {@code loser} (capped at what the loser
     * held).
     */
    public record DuelPayoutEvent(@Nonnull UUID winner, @Nonnull UUID loser, int amount) {
    }

    public static void onPreDuelChallenge(@Nonnull Consumer<PreDuelChallengeEvent> listener) {
        PRE_DUEL_CHALLENGE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreDuelChallenge(@Nonnull PreDuelChallengeEvent event) {
        dispatch(PRE_DUEL_CHALLENGE, event);
        return !event.isCancelled();
    }

    public static void onDuelChallenge(@Nonnull Consumer<DuelChallengeEvent> listener) {
        DUEL_CHALLENGE.add(listener);
    }

    public static void fireDuelChallenge(@Nonnull DuelChallengeEvent event) {
        dispatch(DUEL_CHALLENGE, event);
    }

    public static void onDuelDecline(@Nonnull Consumer<DuelDeclineEvent> listener) {
        DUEL_DECLINE.add(listener);
    }

    public static void fireDuelDecline(@Nonnull DuelDeclineEvent event) {
        dispatch(DUEL_DECLINE, event);
    }

    public static void onPreDuelStart(@Nonnull Consumer<PreDuelStartEvent> listener) {
        PRE_DUEL_START.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreDuelStart(@Nonnull PreDuelStartEvent event) {
        dispatch(PRE_DUEL_START, event);
        return !event.isCancelled();
    }

    public static void onDuelStart(@Nonnull Consumer<DuelStartEvent> listener) {
        DUEL_START.add(listener);
    }

    public static void fireDuelStart(@Nonnull DuelStartEvent event) {
        dispatch(DUEL_START, event);
    }

    public static void onDuelEnd(@Nonnull Consumer<DuelEndEvent> listener) {
        DUEL_END.add(listener);
    }

    public static void fireDuelEnd(@Nonnull DuelEndEvent event) {
        dispatch(DUEL_END, event);
    }

    public static void onPreDuelPayout(@Nonnull Consumer<PreDuelPayoutEvent> listener) {
        PRE_DUEL_PAYOUT.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreDuelPayout(@Nonnull PreDuelPayoutEvent event) {
        dispatch(PRE_DUEL_PAYOUT, event);
        return !event.isCancelled();
    }

    public static void onDuelPayout(@Nonnull Consumer<DuelPayoutEvent> listener) {
        DUEL_PAYOUT.add(listener);
    }

    public static void fireDuelPayout(@Nonnull DuelPayoutEvent event) {
        dispatch(DUEL_PAYOUT, event);
    }
}
