package plugin.siren.Utils.Duel;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.DuelEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Mission.MissionManager;
import plugin.siren.Utils.Text;

/**
 * Live duel state — pending challenges and active duels. State is in-memory only; a
 * server restart drops all challenges and active duels.
 *
 * <p><b>State rules:</b>
 * <ul>
 *   <li>Challenges are keyed by challenged, then by challenger.</li>
 *   <li>Active duels are keyed by player-UUID → an entire duel occupies two entries pointing at
 *       each other. This makes "is this player in a duel?" O(1).</li>
 * </ul>
 *
 * <p>Lifecycle: {@link #challenge} → {@link #accept} (or {@link #decline}) → {@link #endDuel}
 * (or {@link #voidDuel}). The loser is determined by the caller.
 */
public final class DuelManager {

    /**
     * DISABLED covers two cases: duels switched off in config, or a pre-challenge listener vetoing
     * the challenge. Callers cannot tell the two apart.
     */
    public enum Result {
        SUCCESS,
        DISABLED,
        SELF,
        ALREADY_DUELING,
        TARGET_DUELING,
        WAGER_TOO_HIGH,
        NO_CHALLENGE,
        NOT_DUELING
    }

    /** An active duel from one party's view — the opponent, the wager and the start time. */
    public record Duel(UUID opponent, int wager, long startedMillis) {
    }

    /** challenged → (key-of-challenger → Challenge). Only one challenge per (challenged, challenger) pair. */
    private static final Map<UUID, Map<UUID, Challenge>> CHALLENGES = new ConcurrentHashMap<>();

    /** player → Duel. Always two entries per duel (one for each party). */
    private static final Map<UUID, Duel> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Bracket-relevant duel outcomes awaiting drain. {@link #voidDuel} posts
     * `voided=true`; {@link #endDuel} posts `voided=false` with winner first, loser second.
     */
    private static final ConcurrentLinkedQueue<DuelOutcome> PENDING_TOURNAMENT_OUTCOMES =
        new ConcurrentLinkedQueue<>();

    /**
     * @param voided when {@code true}, the duel was dropped without a winner. Otherwise
     * {@code playerA} won against {@code playerB}.
     */
    public record DuelOutcome(UUID playerA, UUID playerB, boolean voided) {
    }

    private DuelManager() {
    }

    /**
     * Read from config on every call, so a toggle takes effect on the next challenge or accept.
     * decline, endDuel and voidDuel do not check it, so open duels can still be closed while
     * disabled.
     */
    public static boolean isEnabled() {
        return Cultivation.getDuelConfig().get().isDuelsEnabled();
    }

    /** Post a pending duel challenge. */
    public static synchronized Result challenge(UUID challenger, UUID challenged, int wager) {
        if (!isEnabled()) return Result.DISABLED;
        if (challenger.equals(challenged)) return Result.SELF;
        // Reap stale entries before testing state — runs under the same monitor as the rest of the
        // manager, so callers never see a half-rebuilt map.
        sweepStale();
        // The challenger is tested first, so when both players are dueling the caller gets
        // ALREADY_DUELING.
        if (ACTIVE.containsKey(challenger)) return Result.ALREADY_DUELING;
        if (ACTIVE.containsKey(challenged)) return Result.TARGET_DUELING;
        DuelEvents.PreDuelChallengeEvent preEvent =
            new DuelEvents.PreDuelChallengeEvent(challenger, challenged, Math.max(0, wager));
        if (!DuelEvents.firePreDuelChallenge(preEvent)) return Result.DISABLED; // reuse "blocked" meaning
        // Clamped again on read, so a negative value from the event never becomes the stored
        // wager.
        int wagerClamped = Math.max(0, preEvent.wager());
        int max = Cultivation.getDuelConfig().get().getDuelMaxWager();
        // A max of zero or less means no cap. With max 500, a wager of 600 is refused; with max 0,
        // any wager passes.
        if (max > 0 && wagerClamped > max) return Result.WAGER_TOO_HIGH;
        // Expiry is stored as absolute wall-clock time. A 30.5 s setting gives now + 30500 ms.
        long expiry = System.currentTimeMillis()
            + (long) (Cultivation.getDuelConfig().get().getDuelChallengeExpirySeconds() * 1000f);
        // A repeat challenge from the same challenger replaces the earlier one, refreshing both
        // its wager and its expiry.
        CHALLENGES.computeIfAbsent(challenged, k -> new ConcurrentHashMap<>())
            .put(challenger, new Challenge(wagerClamped, expiry));
        DuelEvents.fireDuelChallenge(new DuelEvents.DuelChallengeEvent(challenger, challenged, wagerClamped));
        return Result.SUCCESS;
    }

    /** Accept a pending challenge from {@code challenger}. */
    public static synchronized Result accept(UUID challenged, UUID challenger) {
        if (!isEnabled()) return Result.DISABLED;
        sweepStale();
        // Roles are reversed from challenge(): the caller here is the challenged player, so its
        // own duel yields ALREADY_DUELING.
        if (ACTIVE.containsKey(challenged)) return Result.ALREADY_DUELING;
        if (ACTIVE.containsKey(challenger)) return Result.TARGET_DUELING;
        Map<UUID, Challenge> mine = CHALLENGES.get(challenged);
        Challenge challenge = mine == null ? null : mine.get(challenger);
        // Strict less-than, so a challenge expiring exactly now is still accepted. An expired
        // entry is removed here rather than waiting for the next sweep.
        if (challenge == null || challenge.expiryMillis < System.currentTimeMillis()) {
            if (mine != null) mine.remove(challenger);
            return Result.NO_CHALLENGE;
        }
        // The challenge is consumed before the pre-start hook runs. If a listener vetoes, it is
        // gone and NO_CHALLENGE is returned.
        mine.remove(challenger);
        DuelEvents.PreDuelStartEvent preEvent =
            new DuelEvents.PreDuelStartEvent(challenger, challenged, challenge.wager);
        if (!DuelEvents.firePreDuelStart(preEvent)) return Result.NO_CHALLENGE;
        int wager = Math.max(0, preEvent.wager());
        long now = System.currentTimeMillis();
        // Two mirrored entries share one wager and start time, and each names the other as
        // opponent.
        ACTIVE.put(challenged, new Duel(challenger, wager, now));
        ACTIVE.put(challenger, new Duel(challenged, wager, now));
        DuelEvents.fireDuelStart(new DuelEvents.DuelStartEvent(challenger, challenged, wager));
        return Result.SUCCESS;
    }

    /**
     * Start a duel between two players who have already agreed to wager {@code wager}. Runs the
     * challenge and the accept back to back.
     */
    public static synchronized Result startAgreedDuel(UUID a, UUID b, int wager) {
        // The monitor is reentrant, so challenge and accept run back to back with no other duel
        // call in between. accept takes (challenged, challenger), hence the swapped order.
        Result challengeResult = challenge(a, b, wager);
        if (challengeResult != Result.SUCCESS) return challengeResult;
        return accept(b, a);
    }

    /**
     * Decline a pending challenge. Returns NO_CHALLENGE if no pending challenge exists.
     */
    public static synchronized Result decline(UUID challenged, UUID challenger) {
        // No enabled or expiry check here. An expired challenge that has not been swept can still
        // be declined and fires the decline event.
        Map<UUID, Challenge> mine = CHALLENGES.get(challenged);
        if (mine == null || mine.remove(challenger) == null) return Result.NO_CHALLENGE;
        DuelEvents.fireDuelDecline(new DuelEvents.DuelDeclineEvent(challenger, challenged));
        return Result.SUCCESS;
    }

    /** Active duel for {@code uuid}, or null when they're not in a duel. */
    @Nullable
    public static Duel getDuel(UUID uuid) {
        // Unsynchronized read. Between the two removals in endDuel or voidDuel it can see one
        // party still in a duel.
        return ACTIVE.get(uuid);
    }

    /**
     * Sweep stale entries: active duels that ran past the configured max duration or where either
     * party is no longer online, and pending challenges whose expiry has passed.
     */
    public static synchronized void sweepStale() {
        long now = System.currentTimeMillis();
        // A max duration of zero or less disables the time limit. 600 s becomes 600000 ms.
        long maxDuration = (long) (Cultivation.getDuelConfig().get().getDuelMaxDurationSeconds() * 1000f);
        // Active duels: void any that timed out or lost a player.
        for (Map.Entry<UUID, Duel> entry : Map.copyOf(ACTIVE).entrySet()) {
            UUID uuid = entry.getKey();
            Duel duel = entry.getValue();
            boolean tooLong = maxDuration > 0L && (now - duel.startedMillis()) > maxDuration;
            boolean deadPlayer = !isOnline(uuid) || !isOnline(duel.opponent());
            if (!tooLong && !deadPlayer) continue;
            voidDuel(uuid);
        }
        // Pending challenges past their expiry.
        for (Map<UUID, Challenge> byChallenger : CHALLENGES.values()) {
            byChallenger.values().removeIf(c -> c.expiryMillis < now);
        }
        // Inner maps emptied by accept, decline or expiry are dropped only here.
        CHALLENGES.values().removeIf(Map::isEmpty);
    }

    /**
     * Drop an active duel without crediting either party. Notifies both players and posts a
     * voided outcome for the tournament bracket.
     */
    public static synchronized void voidDuel(UUID uuid) {
        // Removing this side first is the guard: a second call for either party of the same pair
        // returns here.
        Duel duel = ACTIVE.remove(uuid);
        if (duel == null) return;
        ACTIVE.remove(duel.opponent());
        notifyVoided(uuid);
        notifyVoided(duel.opponent());
        // Arguments are in the same order as endDuel (opponent, then uuid). The VOIDED reason
        // marks that neither party won.
        DuelEvents.fireDuelEnd(new DuelEvents.DuelEndEvent(duel.opponent(), uuid, duel.wager(),
            DuelEvents.DuelEndReason.VOIDED));
        // For a voided outcome, the order of the two players carries no meaning.
        PENDING_TOURNAMENT_OUTCOMES.add(new DuelOutcome(uuid, duel.opponent(), true));
    }

    /**
     * Drains the next queued bracket-relevant duel outcome. Returns null when the queue is empty.
     */
    @Nullable
    public static DuelOutcome pollOutcome() {
        // Non-blocking; each outcome from endDuel or voidDuel is handed out once.
        return PENDING_TOURNAMENT_OUTCOMES.poll();
    }

    /**
     * Offline or invalid players silently get no message.
     */
    private static void notifyVoided(UUID uuid) {
        PlayerRef target = Universe.get().getPlayer(uuid);
        if (target != null && target.isValid()) {
            target.sendMessage(Text.of("server.cultivation.duel.playerMsg.voided"));
        }
    }

    /** True when {@code uuid} resolves to a valid, currently-connected player. */
    private static boolean isOnline(UUID uuid) {
        PlayerRef target = Universe.get().getPlayer(uuid);
        return target != null && target.isValid();
    }

    /**
     * Resolve a duel with the given loser. No-op if no active duel. Returns the Duel record or
     * null if there was none.
     */
    @Nullable
    public static synchronized Duel endDuel(UUID uuid, @Nonnull DuelEvents.DuelEndReason reason) {
        // uuid is the loser and the opponent is credited the win. reason reaches only the event.
        Duel duel = ACTIVE.remove(uuid);
        if (duel != null) {
            ACTIVE.remove(duel.opponent());
            // Credit the win mission for the opponent.
            MissionManager.creditProgress(duel.opponent(), "win_duel", 1);
            // Flag this outcome for the tournament bracket.
            PENDING_TOURNAMENT_OUTCOMES.add(new DuelOutcome(duel.opponent(), uuid, false));
            DuelEvents.fireDuelEnd(new DuelEvents.DuelEndEvent(duel.opponent(), uuid, duel.wager(), reason));
        }
        return duel;
    }

    /**
     * Not tied to endDuel; the caller supplies winner, loser and wager. The winner receives what
     * was actually taken from the loser. Example: with a wager of 100 and a loser holding 40 QI,
     * the winner gets 40.
     */
    public static void payout(UUID winner, UUID loser, int wager) {
        DuelEvents.PreDuelPayoutEvent preEvent =
            new DuelEvents.PreDuelPayoutEvent(winner, loser, wager);
        // A listener can veto the payout or change its amount. An amount of zero or less transfers
        // nothing.
        if (!DuelEvents.firePreDuelPayout(preEvent)) return;
        int amount = preEvent.amount();
        if (amount <= 0) return;
        // Debit the loser's QI — runs on the loser's world thread; if loser logged out, skip.
        if (!canCredit(winner)) return;
        debitQi(loser, amount).thenAccept(actualLost -> {
            if (actualLost > 0 && !canCredit(winner)) {
                creditQi(loser, actualLost);
            } else if (actualLost > 0) {
                creditQi(winner, actualLost);
                // Post-hook only fires when the transfer actually happened.
                DuelEvents.fireDuelPayout(
                    new DuelEvents.DuelPayoutEvent(winner, loser, actualLost));
            }
        });
    }

    /** Debit QI from a player, capped at their balance. Runs on their world thread. */
    private static CompletableFuture<Integer> debitQi(UUID uuid, int wager) {
        PlayerRef pr = Universe.get().getPlayer(uuid);
        // Offline or invalid loser completes with 0, so no credit and no payout event follow.
        if (pr == null || !pr.isValid()) return CompletableFuture.completedFuture(0);
        Ref<EntityStore> ref = pr.getReference();
        if (ref == null || !ref.isValid()) return CompletableFuture.completedFuture(0);
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        // Using the world as executor keeps the component read and write on the loser's world
        // thread.
        return CompletableFuture.supplyAsync(() -> {
            CultivationComponent cc = store.getComponent(ref, CultivationComponent.getComponentType());
            if (cc == null) return 0;
            // Capped at the balance. With a wager of 100 and 40 QI, lost is 40 and the balance
            // becomes 0.
            int lost = (int) Math.min(wager, cc.getQi());
            cc.setQi(cc.getQi() - lost);
            CultivationManager.refreshHud(store, ref, cc);
            if (pr.isValid()) {
                pr.sendMessage(Text.of("server.cultivation.duel.playerMsg.lostQi")
                        .param("qi", String.valueOf(lost)));
            }
            return lost;
        }, world);
    }

    /** True when {@code uuid} is online with a valid entity reference to credit. */
    private static boolean canCredit(UUID uuid) {
        PlayerRef pr = Universe.get().getPlayer(uuid);
        if (pr == null || !pr.isValid()) return false;
        Ref<EntityStore> ref = pr.getReference();
        return ref != null && ref.isValid();
    }

    private static void creditQi(UUID uuid, int amount) {
        PlayerRef pr = Universe.get().getPlayer(uuid);
        if (pr == null || !pr.isValid()) return;
        Ref<EntityStore> ref = pr.getReference();
        if (ref == null || !ref.isValid()) return;
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        // Runs on the winner's world thread, which may not be the loser's.
        CompletableFuture.runAsync(() -> {
            CultivationComponent cc = store.getComponent(ref, CultivationComponent.getComponentType());
            if (cc == null) return;
            cc.setQi(cc.getQi() + amount);
            CultivationManager.refreshHud(store, ref, cc);
            if (pr.isValid()) {
                pr.sendMessage(Text.of("server.cultivation.duel.playerMsg.wonQi")
                        .param("qi", String.valueOf(amount)));
            }
        }, world);
    }

    /** A pending duel challenge. Only the wager and expiry are tracked. */
    private record Challenge(int wager, long expiryMillis) {
    }
}
