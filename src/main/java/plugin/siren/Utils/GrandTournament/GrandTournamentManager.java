package plugin.siren.Utils.GrandTournament;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nonnull;

import plugin.siren.API.DuelEvents;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.GrandTournamentConfig;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.GameFlagsManager;
import plugin.siren.Utils.Text;

/**
 * Central state authority for the global Grand Tournament - a single-elimination
 * knockout. Winners advance, losers are eliminated, and the last remaining
 * fighter is the champion. When the entrant count is not a power of two, the
 * earliest signups receive first-round byes.
 *
 * <p><b>Persistence:</b> the bracket + champion board live in the
 * {@link GrandTournamentData} document behind {@link #init}; state changes are
 * flushed via {@link Config#save()}.
 *
 * <p><b>Restart semantics:</b> {@link DuelManager}'s duel state is never
 * persisted, so a bracket cannot be resumed across a restart. On {@link #init}
 * any in-flight tournament (registration / in-progress / finals) is cancelled,
 * entry fees are refunded, and a warning is logged.
 *
 * <p><b>Entry fee:</b> {@link DuelManager} exposes no public Qi charge, so a
 * configured fee is currently a no-op that logs a warning when non-zero.
 *
 * <p><b>Public flag keys</b> mirrored into {@link GameFlagsManager}:
 * <ul>
 *   <li>{@value #FLAG_PHASE} - int ordinal of the current {@link GrandTournamentPhase}
 *       (0 = {@code IDLE} ... 4 = {@code COMPLETE}).</li>
 *   <li>{@value #FLAG_ROUND} - int, the current round.</li>
 *   <li>{@value #FLAG_ENTRANT_COUNT} - int, registrants this tournament.</li>
 * </ul>
 *
 * <p><b>Tick:</b> {@link #pump()} is driven by {@link GrandTournamentPumpSystem}.
 * Duel-end events from {@link DuelEvents#onDuelEnd} are queued and drained at the
 * start of each pump. All mutable state is guarded by the class lock.
 */
public final class GrandTournamentManager {

    // ── Public flag keys (mirrored to GameFlagsManager). See class doc. ─────────
    private static final String FLAG_PHASE = "cultivation:grand_tournament:phase";
    private static final String FLAG_ROUND = "cultivation:grand_tournament:round";
    private static final String FLAG_ENTRANT_COUNT = "cultivation:grand_tournament:entrant_count";

    /** Outcome of a manager operation. */
    public enum Result {
        SUCCESS,
        DISABLED,
        ALREADY_RUNNING,
        NOT_OPEN,
        ALREADY_REGISTERED,
        NOT_REGISTERED,
        FULL,
        NOT_ENOUGH_ENTRANTS
    }

    /** One bracket match: two players and the wall-clock deadline to start by. */
    private static final class PendingMatch {
        final UUID a;
        final UUID b;
        final long deadlineMillis;
        /** True once a duel for this match has been successfully started. */
        boolean started;

        PendingMatch(UUID a, UUID b, long deadlineMillis) {
            this.a = a;
            this.b = b;
            this.deadlineMillis = deadlineMillis;
        }
    }

    /**
     * Null until init runs; persistData treats a null file as nothing to write.
     */
    private static Config<GrandTournamentData> dataFile;
    private static GrandTournamentPhase phase = GrandTournamentPhase.IDLE;
    /**
     * Rounds are numbered from 1. advanceRoundIfComplete adds one each time it opens a new round,
     * and every bracket reset sets it back to 1.
     */
    private static int round = 1;
    /**
     * Absolute wall-clock deadline in epoch millis. pump compares it with
     * System.currentTimeMillis, and it is read only during REGISTRATION.
     */
    private static long registrationClosesAtMillis;

    /** Registrants, keyed by uuid. */
    private static final Map<UUID, GrandTournamentEntrant> ENTRANTS = new ConcurrentHashMap<>();
    /** Registrant signup order - seeding + bye priority. Guarded by the lock. */
    private static final List<UUID> signupOrder = new ArrayList<>();

    // Current round's roster, its unresolved matches, the players advancing into
    // the next round, and a player->match index - all guarded by the manager lock.
    private static final List<UUID> alive = new ArrayList<>();
    private static final List<PendingMatch> pendingMatches = new ArrayList<>();
    private static final List<UUID> advanced = new ArrayList<>();
    private static final Map<UUID, PendingMatch> playerMatch = new ConcurrentHashMap<>();

    /** Duel-end events queued by the {@link DuelEvents} listener and drained in {@link #pump()}. */
    private static final ConcurrentLinkedQueue<DuelEvents.DuelEndEvent> PENDING_DUEL_EVENTS = new ConcurrentLinkedQueue<>();
    /** True when {@link #init} has requested a flag mirror that the next {@link #pump()} performs. */
    private static boolean pendingFlagsResync = false;

    private GrandTournamentManager() {
    }

    /**
     * Attaches the persisted {@link GrandTournamentData} document, cancels any
     * tournament that was in flight at shutdown (refunding entry fees - see class
     * doc), resets to {@code IDLE}, and starts listening for duel results.
     */
    public static synchronized void init(@Nonnull Config<GrandTournamentData> file) {
        dataFile = file;
        GrandTournamentData data = file.get();

        GrandTournamentPhase savedPhase;
        try {
            // The phase is saved by name. A name no longer in GrandTournamentPhase falls back to
            // IDLE, so no refund pass runs for it.
            savedPhase = GrandTournamentPhase.valueOf(data.getPhase());
        } catch (IllegalArgumentException ignored) {
            savedPhase = GrandTournamentPhase.IDLE;
        }

        if (savedPhase == GrandTournamentPhase.REGISTRATION
                || savedPhase == GrandTournamentPhase.IN_PROGRESS
                || savedPhase == GrandTournamentPhase.FINALS) {
            // Orphaned mid-tournament state: refund + discard, never resume.
            int fee = Cultivation.getGrandTournamentConfig().get()
                    .getGrandTournamentEntryFee();
            int refunded = 0;
            for (GrandTournamentEntrant entrant : data.getEntrants()) {
                // Entries without a uuid cannot be refunded, and eliminated players are skipped.
                // Only the rest count toward the logged total.
                if (entrant.getUuid() == null || entrant.isEliminated()) {
                    continue;
                }
                if (fee > 0) {
                    refundEntryFee(entrant.getUuid(), fee);
                }
                refunded++;
            }
            Cultivation.LOGGER.atWarning().log(
                    "Grand Tournament was %s at last shutdown - cancelling and refunding %d entrant(s) "
                            + "rather than resuming (DuelManager state is never persisted, so no bracket can actually be resumed across a restart).",
                    savedPhase, refunded);
        }

        // Memory is wiped before persistData, so the saved entrants, pairs and advanced list are
        // overwritten with empty values rather than kept for a later start.
        ENTRANTS.clear();
        signupOrder.clear();
        alive.clear();
        advanced.clear();
        pendingMatches.clear();
        playerMatch.clear();
        PENDING_DUEL_EVENTS.clear();
        round = 1;
        phase = GrandTournamentPhase.IDLE;
        // This is persistData, not persist: the flag write waits for the next pump through
        // pendingFlagsResync.
        persistData();

        // Flag mirroring is deferred to the next pump() tick.
        pendingFlagsResync = true;

        // The listener only enqueues. The bracket is therefore mutated under the class lock inside
        // pump, not on whatever thread fires the duel-end event.
        DuelEvents.onDuelEnd(PENDING_DUEL_EVENTS::add);
        Cultivation.LOGGER.atInfo().log("Grand Tournament manager initialized.");
    }

    // ── Read-only accessors ─────────────────────────────────────────────

    /** True when the tournament is enabled in config. */
    public static boolean isEnabled() {
        return config().isGrandTournamentEnabled();
    }

    /** Current lifecycle phase. */
    public static GrandTournamentPhase getPhase() {
        return phase;
    }

    /** Number of registrants this tournament ({@code ENTRANTS.size()}). */
    public static int getEntrantCount() {
        return ENTRANTS.size();
    }

    // ── Registration ────────────────────────────────────────────────────

    /** Opens a fresh registration window. Requires {@code IDLE}/{@code COMPLETE}. */
    public static synchronized Result openRegistration() {
        if (!isEnabled()) return Result.DISABLED;
        if (phase != GrandTournamentPhase.IDLE && phase != GrandTournamentPhase.COMPLETE) {
            return Result.ALREADY_RUNNING;
        }

        // The previous tournament is cleared here rather than when it completes, so a finished
        // bracket stays in memory until the next window opens.
        ENTRANTS.clear();
        signupOrder.clear();
        alive.clear();
        advanced.clear();
        pendingMatches.clear();
        playerMatch.clear();
        round = 1;

        phase = GrandTournamentPhase.REGISTRATION;
        // Multiplying by 60_000L uses long arithmetic, so large minute values cannot overflow int.
        // For example, 10 minutes closes registration 600,000 ms from now.
        registrationClosesAtMillis = System.currentTimeMillis()
                + config().getGrandTournamentRegistrationWindowMinutes() * 60_000L;
        persist();

        broadcast(Text.of("server.cultivation.grandTournament.broadcast.registrationOpened")
                .param("minutes", String.valueOf(config().getGrandTournamentRegistrationWindowMinutes()))
                .param("min", String.valueOf(config().getGrandTournamentMinEntrants()))
                .param("max", String.valueOf(config().getGrandTournamentMaxEntrants())));
        return Result.SUCCESS;
    }

    /** Registers {@code uuid}. Charges the Qi entry fee (currently a no-op - see class doc). */
    public static synchronized Result register(@Nonnull UUID uuid, @Nonnull String displayName) {
        if (!isEnabled()) return Result.DISABLED;
        if (phase != GrandTournamentPhase.REGISTRATION) return Result.NOT_OPEN;
        if (ENTRANTS.containsKey(uuid)) return Result.ALREADY_REGISTERED;
        // The capacity check counts current entrants, so a withdrawal frees a slot.
        if (ENTRANTS.size() >= config().getGrandTournamentMaxEntrants()) return Result.FULL;

        int fee = config().getGrandTournamentEntryFee();
        if (fee > 0) {
            chargeEntryFee(uuid, fee);
        }

        signupOrder.add(uuid);
        // The seed is the 1-based signup position at the moment of joining. It is not renumbered
        // when an earlier entrant withdraws.
        ENTRANTS.put(uuid, new GrandTournamentEntrant(uuid, displayName, false, signupOrder.size()));
        persist();
        return Result.SUCCESS;
    }

    /** Withdraws {@code uuid} during registration and refunds the entry fee. */
    public static synchronized Result unregister(@Nonnull UUID uuid) {
        // There is no enabled check here, so entrants can still withdraw after the tournament is
        // disabled mid-registration.
        if (phase != GrandTournamentPhase.REGISTRATION) return Result.NOT_OPEN;
        if (ENTRANTS.remove(uuid) == null) return Result.NOT_REGISTERED;

        // A UUID argument selects List.remove(Object), which removes by value, not by index.
        signupOrder.remove(uuid);
        int fee = config().getGrandTournamentEntryFee();
        if (fee > 0) {
            refundEntryFee(uuid, fee);
        }
        persist();
        return Result.SUCCESS;
    }

    /**
     * Closes registration and seeds the first round. With too few entrants the
     * tournament is reset to {@code IDLE}. Otherwise the bracket is padded to the
     * next power of two: the earliest signups get byes and the rest are paired in
     * signup order.
     */
    public static synchronized Result closeRegistrationAndSeed() {
        if (phase != GrandTournamentPhase.REGISTRATION) return Result.NOT_OPEN;

        int n = ENTRANTS.size();
        if (n < config().getGrandTournamentMinEntrants()) {
            broadcast(Text.of("server.cultivation.grandTournament.broadcast.notEnoughEntrants")
                    .param("count", String.valueOf(n))
                    .param("min", String.valueOf(config().getGrandTournamentMinEntrants())));
            resetToIdle();
            return Result.NOT_ENOUGH_ENTRANTS;
        }

        List<UUID> roster = new ArrayList<>(signupOrder);
        // This yields the smallest power of two at or above n, for n of 2 or more. For n=5,
        // highestOneBit(4)=4, doubled to 8, so 3 byes. For n=8, highestOneBit(7)=4, doubled to 8,
        // so no byes.
        int nextPow2 = Integer.highestOneBit(n - 1) << 1;
        int byeCount = nextPow2 - n;
        // These are views over the roster copy, not over signupOrder. playing always has an even
        // size, 2n - nextPow2, so each playing entrant gets an opponent; n=5 leaves 2 playing and
        // 1 match.
        List<UUID> byes = roster.subList(0, byeCount);
        List<UUID> playing = roster.subList(byeCount, n);

        advanced.clear();
        advanced.addAll(byes);
        alive.clear();
        // alive holds the whole round-1 roster, byes included.
        alive.addAll(roster);
        pendingMatches.clear();
        playerMatch.clear();
        // Every match in a round shares this one start deadline.
        long deadline = System.currentTimeMillis() + config().getGrandTournamentMatchDeadlineMinutes() * 60_000L;
        for (int i = 0; i + 1 < playing.size(); i += 2) {
            pair(playing.get(i), playing.get(i + 1), deadline);
        }
        round = 1;
        // Exactly two entrants means round 1 is already the final. With n=3, one match is played
        // first and FINALS is reached in round 2.
        phase = roster.size() == 2 ? GrandTournamentPhase.FINALS : GrandTournamentPhase.IN_PROGRESS;
        persist();

        broadcast(Text.of("server.cultivation.grandTournament.broadcast.registrationClosed")
                .param("count", String.valueOf(n))
                .param("byes", String.valueOf(byeCount)));
        return Result.SUCCESS;
    }

    // ── Tick ────────────────────────────────────────────────────────────

    /**
     * Periodic heartbeat ({@link GrandTournamentPumpSystem}, ~1x/sec): drain the
     * queued {@link DuelEvents.DuelEndEvent}s, close registration at its deadline,
     * start pending match duels, and resolve matches whose duel vanished or whose
     * start deadline passed.
     */
    public static synchronized void pump() {
        // Drain queued duel-end events first so results are applied before the
        // start / deadline checks below.
        DuelEvents.DuelEndEvent event;
        // A drained event may resolve matches or even advance the round. Because of that, the
        // self-heal below does not resolve those matches a second time.
        while ((event = PENDING_DUEL_EVENTS.poll()) != null) {
            handleDuelEndEvent(event);
        }

        // Apply the flag mirror requested by init(). This runs before the enabled
        // check, so a disabled tournament still mirrors its IDLE state.
        if (pendingFlagsResync) {
            mirrorGameFlags();
            pendingFlagsResync = false;
        }

        // When disabled, the phase never advances: registration does not close, and matches are
        // neither started nor timed out. Queued results above are still applied.
        if (!isEnabled()) return;

        if (phase == GrandTournamentPhase.REGISTRATION
                && System.currentTimeMillis() > registrationClosesAtMillis) {
            // This may reset to IDLE for too few entrants, or move to IN_PROGRESS or FINALS, which
            // is why the phase is tested again below.
            closeRegistrationAndSeed();
        }
        if (phase != GrandTournamentPhase.IN_PROGRESS && phase != GrandTournamentPhase.FINALS) {
            return;
        }

        long now = System.currentTimeMillis();
        // The loop iterates a snapshot. Resolving a match removes it from pendingMatches, and
        // finishing a round clears the list and pairs the next round. Those new matches wait for
        // the next pump.
        for (PendingMatch match : new ArrayList<>(pendingMatches)) {
            if (!pendingMatches.contains(match)) {
                continue; // resolved earlier in this pass
            }
            if (!match.started) {
                attemptStart(match);
            }
            // A match that attemptStart just marked started is checked against DuelManager in the
            // same pass.
            if (match.started) {
                // Self-heal: if this match's duel is gone from DuelManager and no
                // end-event resolved it, still resolve so the bracket never wedges.
                if (DuelManager.getDuel(match.a) == null && DuelManager.getDuel(match.b) == null) {
                    resolveAmbiguous(match);
                }
                continue;
            }
            // Only unstarted matches are timed out. Once a duel starts, the deadline no longer
            // applies, and the match ends by event or by self-heal.
            if (now > match.deadlineMillis) {
                resolveAmbiguous(match);
            }
        }
    }

    // ── Duel-end event routing ──────────────────────────────────────────

    /**
     * Routes a {@link DuelEvents.DuelEndEvent} to its bracket match, or drops it
     * when the two fighters are not a bracket pair. {@code DEATH}/{@code YIELD}
     * decide the match ({@link #resolveDecided}); any other reason voids it
     * ({@link #resolveVoided}).
     */
    private static void handleDuelEndEvent(@Nonnull DuelEvents.DuelEndEvent event) {
        UUID x = event.winner();
        UUID y = event.loser();
        // Either fighter may index the match. isPair then rejects a duel between a bracket player
        // and anyone other than their assigned opponent.
        PendingMatch match = playerMatch.get(x);
        if (match == null) {
            match = playerMatch.get(y);
        }
        if (match == null || !isPair(match, x, y)) {
            return; // not a tournament match
        }
        if (event.reason() == DuelEvents.DuelEndReason.DEATH
                || event.reason() == DuelEvents.DuelEndReason.YIELD) {
            resolveDecided(match, x, y);
        } else {
            // Every other DuelEndReason voids the match, with the event's winner and loser treated
            // only as the two sides.
            resolveVoided(match, x, y);
        }
    }

    // ── Resolution ──────────────────────────────────────────────────────

    /** Decided match ({@code DEATH} / {@code YIELD}): the winner advances, the loser is eliminated. */
    private static void resolveDecided(@Nonnull PendingMatch match, @Nonnull UUID winner, @Nonnull UUID loser) {
        removeMatch(match);
        advanced.add(winner);
        eliminate(loser);

        broadcast(Text.of("server.cultivation.grandTournament.broadcast.matchResult")
                .param("round", String.valueOf(round))
                .param("winner", nameOf(winner))
                .param("loser", nameOf(loser)));
        persist();
        // Runs after persist, and persists again itself whenever it moves the bracket on.
        advanceRoundIfComplete();
    }

    /**
     * Match ended without a decision: a fighter still online against an offline
     * opponent advances by forfeit; otherwise both are eliminated.
     */
    private static void resolveVoided(@Nonnull PendingMatch match, @Nonnull UUID a, @Nonnull UUID b) {
        removeMatch(match);
        boolean aOnline = isOnline(a);
        boolean bOnline = isOnline(b);
        // Both online or both offline are treated alike: neither advances.
        if (aOnline && !bOnline) {
            forfeit(a, b);
        } else if (bOnline && !aOnline) {
            forfeit(b, a);
        } else {
            doubleEliminate(a, b);
        }
        persist();
        advanceRoundIfComplete();
    }

    /**
     * Resolves a still-pending match whose duel vanished or whose start deadline
     * passed: if exactly one fighter is eligible (online and not in a duel) they
     * advance by forfeit; otherwise both are eliminated.
     */
    private static void resolveAmbiguous(@Nonnull PendingMatch match) {
        // Guards against resolving a match twice, e.g. when an earlier resolution in the same pump
        // has already removed it.
        if (!pendingMatches.contains(match)) {
            return;
        }
        removeMatch(match);
        boolean aEligible = isEligible(match.a);
        boolean bEligible = isEligible(match.b);
        // Exactly one eligible fighter wins. Two eligible or two ineligible fighters both go out.
        if (aEligible != bEligible) {
            if (aEligible) {
                forfeit(match.a, match.b);
            } else {
                forfeit(match.b, match.a);
            }
        } else {
            doubleEliminate(match.a, match.b);
        }
        persist();
        advanceRoundIfComplete();
    }

    // ── Helpers ─────────────────────────────────────────────────────────

    private static void forfeit(@Nonnull UUID winner, @Nonnull UUID loser) {
        advanced.add(winner);
        eliminate(loser);
        broadcast(Text.of("server.cultivation.grandTournament.broadcast.forfeit")
                .param("round", String.valueOf(round))
                .param("winner", nameOf(winner))
                .param("loser", nameOf(loser)));
    }

    private static void doubleEliminate(@Nonnull UUID a, @Nonnull UUID b) {
        eliminate(a);
        eliminate(b);
        broadcast(Text.of("server.cultivation.grandTournament.broadcast.doubleElimination")
                .param("round", String.valueOf(round))
                .param("playerA", nameOf(a))
                .param("playerB", nameOf(b)));
    }

    private static void eliminate(@Nonnull UUID uuid) {
        GrandTournamentEntrant entrant = ENTRANTS.get(uuid);
        // A uuid with no entrant record is ignored.
        if (entrant != null) {
            entrant.setEliminated(true);
        }
    }

    private static void removeMatch(@Nonnull PendingMatch match) {
        pendingMatches.remove(match);
        playerMatch.remove(match.a);
        playerMatch.remove(match.b);
    }

    /** Unordered pair equality as a stored {@code (a,b)} entry. */
    private static boolean isPair(@Nonnull PendingMatch match, @Nonnull UUID x, @Nonnull UUID y) {
        return (match.a.equals(x) && match.b.equals(y)) || (match.a.equals(y) && match.b.equals(x));
    }

    /**
     * Tries to start a match duel: both fighters free of other duels, online, and
     * in the SAME world. Silent no-op when not ready yet - the deadline pass
     * resolves the match if the window elapses.
     */
    private static void attemptStart(@Nonnull PendingMatch match) {
        // A fighter busy in another duel postpones the start, and the match keeps its original
        // deadline meanwhile.
        if (DuelManager.getDuel(match.a) != null || DuelManager.getDuel(match.b) != null) {
            return;
        }
        PlayerRef refA = Universe.get().getPlayer(match.a);
        PlayerRef refB = Universe.get().getPlayer(match.b);
        if (refA == null || !refA.isValid() || refB == null || !refB.isValid()) {
            return;
        }
        UUID worldA = refA.getWorldUuid();
        UUID worldB = refB.getWorldUuid();
        if (worldA == null || !worldA.equals(worldB)) {
            return;
        }
        // Only SUCCESS marks the match started. Any other result leaves it to be retried on each
        // pump until its deadline passes.
        if (DuelManager.startAgreedDuel(match.a, match.b, 0) == DuelManager.Result.SUCCESS) {
            match.started = true;
            broadcast(Text.of("server.cultivation.grandTournament.broadcast.matchStarted")
                    .param("round", String.valueOf(round))
                    .param("playerA", nameOf(match.a))
                    .param("playerB", nameOf(match.b)));
        }
    }

    private static boolean isEligible(@Nonnull UUID uuid) {
        return isOnline(uuid) && DuelManager.getDuel(uuid) == null;
    }

    private static boolean isOnline(@Nonnull UUID uuid) {
        PlayerRef ref = Universe.get().getPlayer(uuid);
        return ref != null && ref.isValid();
    }

    /**
     * Closes the current round when every match has resolved: pair the advanced
     * players as the next round, or crown the final survivor.
     */
    private static void advanceRoundIfComplete() {
        // A round closes only after every one of its matches has resolved.
        if (!pendingMatches.isEmpty()) {
            return;
        }
        // The order of advanced sets next-round pairing: round-1 byes first, then winners in the
        // order their matches resolved.
        List<UUID> nextRoster = new ArrayList<>(advanced);
        // An empty list means every match ended in double elimination.
        if (nextRoster.size() <= 1) {
            if (nextRoster.size() == 1) {
                crownChampion(nextRoster.get(0));
            } else {
                // Everyone eliminated - no champion.
                phase = GrandTournamentPhase.COMPLETE;
                broadcast(Text.of("server.cultivation.grandTournament.broadcast.noChampion"));
                persist();
            }
            return;
        }

        round++;
        alive.clear();
        alive.addAll(nextRoster);
        advanced.clear();
        pendingMatches.clear();
        playerMatch.clear();
        long deadline = System.currentTimeMillis() + config().getGrandTournamentMatchDeadlineMinutes() * 60_000L;
        // Consecutive entries are paired: index 0 vs 1, 2 vs 3, and so on.
        for (int i = 0; i + 1 < nextRoster.size(); i += 2) {
            pair(nextRoster.get(i), nextRoster.get(i + 1), deadline);
        }
        // Two players left means this new round is the final.
        phase = nextRoster.size() == 2 ? GrandTournamentPhase.FINALS : GrandTournamentPhase.IN_PROGRESS;
        broadcast(Text.of("server.cultivation.grandTournament.broadcast.roundStarted")
                .param("round", String.valueOf(round))
                .param("count", String.valueOf(nextRoster.size())));
        persist();
    }

    private static void pair(@Nonnull UUID a, @Nonnull UUID b, long deadlineMillis) {
        PendingMatch match = new PendingMatch(a, b, deadlineMillis);
        pendingMatches.add(match);
        playerMatch.put(a, match);
        playerMatch.put(b, match);
    }

    private static void crownChampion(@Nonnull UUID championUuid) {
        String name = nameOf(championUuid);
        // The record is added to the loaded document before persist, so one save writes both it
        // and COMPLETE.
        dataFile.get().addChampion(
                new GrandTournamentData.ChampionRecord(championUuid.toString(), name, System.currentTimeMillis()));
        phase = GrandTournamentPhase.COMPLETE;
        persist();
        broadcast(Text.of("server.cultivation.grandTournament.broadcast.championCrowned")
                .param("player", name));
    }

    /**
     * Entry-fee charge - currently a no-op. {@link DuelManager} has no public Qi
     * charge outside an active duel, so when the fee is non-zero a warning is
     * logged on each registration so an operator knows the fee is not collected.
     */
    private static void chargeEntryFee(@Nonnull UUID uuid, int fee) {
        Cultivation.LOGGER.atWarning().log(
                "Grand-Tournament-Entry-Fee is %d but DuelManager exposes no public Qi charge outside an active duel - %s registered for free. See GrandTournamentManager's class doc.",
                fee, uuid);
    }

    /** Entry-fee refund - the symmetric no-op of {@link #chargeEntryFee}. */
    private static void refundEntryFee(@Nonnull UUID uuid, int fee) {
        // Same reason as chargeEntryFee: nothing was collected, so nothing is returned.
    }

    private static GrandTournamentConfig config() {
        return Cultivation.getGrandTournamentConfig().get();
    }

    /** Player's current username, falling back to their stored display name or uuid. */
    @Nonnull
    private static String nameOf(@Nonnull UUID uuid) {
        PlayerRef ref = Universe.get().getPlayer(uuid);
        if (ref != null && ref.isValid()) {
            return ref.getUsername();
        }
        GrandTournamentEntrant entrant = ENTRANTS.get(uuid);
        // The stored name is used only when non-empty; otherwise the uuid string is used.
        if (entrant != null && !entrant.getDisplayName().isEmpty()) {
            return entrant.getDisplayName();
        }
        return uuid.toString();
    }

    /** Wipes the in-memory tournament + returns to {@code IDLE}, persisting the clean slate. */
    private static void resetToIdle() {
        ENTRANTS.clear();
        signupOrder.clear();
        alive.clear();
        advanced.clear();
        pendingMatches.clear();
        playerMatch.clear();
        round = 1;
        phase = GrandTournamentPhase.IDLE;
        // Unlike init, this mirrors the flags at once through persist.
        persist();
    }

    private static void broadcast(@Nonnull Message message) {
        Universe universe = Universe.get();
        // Without a Universe, the message is dropped.
        if (universe == null) return;
        for (PlayerRef player : universe.getPlayers()) {
            if (player != null && player.isValid()) {
                player.sendMessage(message);
            }
        }
    }

    /** Persists the bracket AND re-mirrors the public flag values. */
    private static void persist() {
        persistData();
        mirrorGameFlags();
    }

    /**
     * Flushes the bracket to the JSON document. Does NOT touch
     * {@code GameFlagsManager}. A null {@code dataFile} (manager not yet
     * {@link #init}ed) is a silent no-op.
     */
    private static void persistData() {
        if (dataFile == null) return;
        GrandTournamentData data = dataFile.get();
        data.setPhase(phase);
        data.setRound(round);
        // Uses map order, not signup order. Each entrant still carries its signup position as its
        // seed.
        data.setEntrants(ENTRANTS.values().toArray(GrandTournamentEntrant[]::new));
        // Each match is encoded as "a:b" and the matches are comma-joined, e.g. "u1:u2,u3:u4". The
        // result is an empty string when no match is pending.
        data.setPendingPairs(encodePairs());
        data.setAdvanced(encodeUuids(advanced));
        dataFile.save();
    }

    /** Mirrors phase, round and entrant count into the {@link GameFlagsManager} registry. */
    private static void mirrorGameFlags() {
        // The ordinal follows declaration order in GrandTournamentPhase, so reordering or
        // inserting values changes the published numbers.
        GameFlagsManager.setFlag(FLAG_PHASE, phase.ordinal());
        GameFlagsManager.setFlag(FLAG_ROUND, round);
        GameFlagsManager.setFlag(FLAG_ENTRANT_COUNT, ENTRANTS.size());
    }

    @Nonnull
    private static String encodePairs() {
        StringBuilder out = new StringBuilder();
        for (PendingMatch match : pendingMatches) {
            if (out.length() > 0) out.append(',');
            out.append(match.a).append(':').append(match.b);
        }
        return out.toString();
    }

    @Nonnull
    private static String encodeUuids(@Nonnull List<UUID> uuids) {
        StringBuilder out = new StringBuilder();
        for (UUID uuid : uuids) {
            if (out.length() > 0) out.append(',');
            out.append(uuid);
        }
        return out.toString();
    }
}
