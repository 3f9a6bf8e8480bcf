package plugin.siren.Utils.War;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.SectRelationKind;
import plugin.siren.API.WarEvents;
import plugin.siren.Cultivation;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.WarConfig;
import plugin.siren.Utils.Sect.Alliance;
import plugin.siren.Utils.Sect.AllianceManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Orchestrator for sect hall sieges.
 *
 * <p>A siege is a small phase machine — {@code DECLARED → MUSTER → CONTEST → RESOLUTION/ABORTED}:
 * <ul>
 *   <li><b>DECLARED</b> — notice window before the muster.</li>
 *   <li><b>MUSTER</b> — runs until both sides have their minimum head count online; fails
 *       if the window lapses first.</li>
 *   <li><b>CONTEST</b> — main window counts down; the attacker accrues hold-seconds while
 *       the siege is uncontested (accrual uses an elapsed-since-last-tick clock, capped
 *       per step).</li>
 *   <li><b>RESOLUTION</b> — the attacker reached the required hold (suppress or conquest
 *       win), or the siege failed; cooldowns are stamped.</li>
 * </ul>
 *
 * <p>Siege state is snapshotted into {@link WarsData} on every declare, resolve, and abort
 * via a direct write-through of the loaded {@link Config} file. {@link #init} rebuilds
 * in-memory state on plugin load.
 */
public final class WarManager {

    // =====================================================================
    // Result of a declare attempt
    // =====================================================================

    /**
     * Outcome of an attempt to declare a siege. {@link #SUCCESS} means the siege was
     * recorded and players were notified; every other value describes why nothing was
     * declared.
     */
    public enum Result {
        /** The siege was recorded and both sects were notified. */
        SUCCESS,
        /** Wars (or the conquest lane) are disabled, or a listener vetoed the declare. */
        DISABLED,
        /** The attacking and defending sect are the same sect. */
        SELF,
        /** The defending sect has no hall to besiege. */
        NO_HALL,
        /** A siege is already active against this defending sect. */
        ALREADY_BESIEGED,
        /** The attacking sect is already leading a siege elsewhere. */
        ALREADY_ATTACKING,
        /** The defending sect is under the global siege cooldown, or the pair is under its own cooldown. */
        ON_COOLDOWN,
        /** The defending sect is offline. */
        DEFENDER_OFFLINE,
        /** Declaring would exceed the configured max number of concurrent sieges. */
        TOO_MANY_ACTIVE,
        /** A non-bypassed declare failed an eligibility gate (members/level/hall maturity/score). */
        INELIGIBLE,
        /** The declarer cannot afford the configured declaration cost. */
        INSUFFICIENT_CONTRIBUTION,
        /** The alliance system blocks war between the two sects, or they are on a relation cooldown. */
        BLOCKED_BY_TREATY,
        /** The declarer is not the attacking sect's leader and has no admin bypass. */
        NOT_LEADER
    }

    // =====================================================================
    // State
    // =====================================================================

    private static Config<WarsData> dataFile;

    /** defenderSect.toLowerCase() → live siege. */
    private static final Map<String, Siege> ACTIVE = new ConcurrentHashMap<>();

    /** defenderSect.toLowerCase() → global siege cooldown expiry millis. */
    private static final Map<String, Long> COOLDOWNS = new ConcurrentHashMap<>();

    /**
     * "attackerKey|defenderKey" (both {@link String#toLowerCase}) → attacker-specific
     * cooldown. Applied on top of the defender's global cooldown in {@link #declare}.
     */
    private static final Map<String, PairCooldown> PAIR_COOLDOWNS = new ConcurrentHashMap<>();

    /** defenderSect.toLowerCase() → hall suppression (suppress-win consequence). */
    private static final Map<String, HallSuppression> SUPPRESSIONS = new ConcurrentHashMap<>();

    /** Upper bound on a single hold-seconds accrual step. */
    private static final long MAX_ACCRUAL_STEP_MILLIS = 5_000L;

    /**
     * Last wall-clock millis at which a CONTEST siege's hold-seconds were persisted to disk.
     * {@link #onAttackerPresent} persists opportunistically so a crash mid-siege doesn't
     * lose too much progress.
     */
    private static final long HOLD_PERSIST_INTERVAL_MILLIS = 15_000L;
    /**
     * Written only inside the synchronized accrual path. It is volatile so every thread reads the
     * latest flush time.
     */
    private static volatile long lastHoldPersistMillis;

    /**
     * A pending sect rename, applied at the start of {@link #evaluatePhases()} via
     * {@link #migrateSectPairState}. Packing previous/new into one record means each
     * queue entry is taken as a whole.
     */
    private record PendingRename(String previousName, String newName) {}
    /**
     * A lock-free queue lets renames be queued from any thread without taking the class lock.
     * Entries are applied only inside evaluatePhases.
     */
    private static final ConcurrentLinkedQueue<PendingRename> PENDING_RENAMES = new ConcurrentLinkedQueue<>();

    private WarManager() {}

    // =====================================================================
    // Lifecycle
    // =====================================================================

    public static void init(@Nonnull Config<WarsData> file) {
        // All maps are cleared first, so a reload rebuilds state only from the file.
        dataFile = file;
        ACTIVE.clear();
        COOLDOWNS.clear();
        PAIR_COOLDOWNS.clear();
        SUPPRESSIONS.clear();
        long now = System.currentTimeMillis();

        // Active sieges. A restored siege whose window still has time left is re-indexed;
        // one whose window ran out while the server was down is set aside for a cooldown below.
        List<Siege> lapsedDuringDowntime = new ArrayList<>();
        for (Siege s : dataFile.get().getSieges()) {
            s.restoreAfterLoad();
            // The window is read after restoreAfterLoad, so downtime has already been applied to
            // it. Sieges with no time left are left out of the active map and vanish from the file
            // at the closing persist.
            if (s.getWindowRemainingMillis() > 0L) {
                ACTIVE.put(s.getDefenderSect().toLowerCase(Locale.ROOT), s);
            } else {
                lapsedDuringDowntime.add(s);
            }
        }

        // Global cooldowns (skip expired).
        for (WarCooldown c : dataFile.get().getCooldowns()) {
            if (c.getExpiryMillis() > now) {
                COOLDOWNS.put(c.getSectName().toLowerCase(Locale.ROOT), c.getExpiryMillis());
            }
        }

        // Attacker-specific cooldowns (skip expired).
        for (PairCooldown pc : dataFile.get().getPairCooldowns()) {
            if (pc.getExpiryMillis() > now) {
                PAIR_COOLDOWNS.put(pairKey(pc.getAttackerSect(), pc.getDefenderSect()), pc);
            }
        }

        // Suppressions (skip expired).
        for (HallSuppression s : dataFile.get().getSuppressions()) {
            if (s.isActive(now)) {
                SUPPRESSIONS.put(s.getSectName().toLowerCase(Locale.ROOT), s);
            }
        }

        // Treat a lapse during downtime as a real siege attempt: stamp the global
        // cooldown on the defender, keeping any later expiry already on record.
        Config<WarConfig> cfgHandle = Cultivation.getWarConfig();
        WarConfig lapsedConfig = cfgHandle.get();
        for (Siege lapsed : lapsedDuringDowntime) {
            float hours = lapsed.getType() == Siege.SiegeType.CONQUEST
                    ? lapsedConfig.getWarConquestCooldownHours()
                    : lapsedConfig.getWarCooldownHours();
            // For example, a 2.5-hour cooldown stamped at load expires 9,000,000 ms after now.
            long lapsedExpiry = now + (long) (hours * 3_600_000L);
            // Keeps whichever expiry is later: the one on record or the new one.
            COOLDOWNS.merge(lapsed.getDefenderSect().toLowerCase(Locale.ROOT),
                    lapsedExpiry, Math::max);
        }

        Cultivation.LOGGER.atInfo().log(
                "Loaded %d siege(s), %d war cooldown(s), %d pair cooldown(s), %d hall suppression(s).",
                ACTIVE.size(), COOLDOWNS.size(), PAIR_COOLDOWNS.size(), SUPPRESSIONS.size());

        // Rewrites the file immediately. This drops lapsed sieges and entries that expired while
        // the server was down.
        persist();
    }

    public static boolean isEnabled() {
        return Cultivation.getWarConfig().get().isWarsEnabled();
    }

    // =====================================================================
    // Phase machine
    // =====================================================================

    /**
     * The single entry point that advances every siege's phase. Runs from the scheduler
     * and on lookups.
     *
     * <p>Also the point where pending sect renames ({@link #PENDING_RENAMES}) are applied.
     */
    static synchronized void evaluatePhases() {
        // Drain the rename queue first — before any phase logic runs — so phase checks
        // below see the post-rename state.
        PendingRename pending;
        // Renames are drained before any phase logic runs. Otherwise a lookup by the new name
        // could miss the re-keyed siege.
        while ((pending = PENDING_RENAMES.poll()) != null) {
            migrateSectPairState(pending.previousName(), pending.newName());
        }

        long now = System.currentTimeMillis();
        WarConfig cfg = Cultivation.getWarConfig().get();
        if (!cfg.isWarsEnabled()) {
            // Kill-switch flipped off mid-campaign: abort everything, refunding declarations.
            // abort() is a no-op on an absent key.
            for (String defenderKey : List.copyOf(ACTIVE.keySet())) {
                abort(defenderKey);
            }
            return;
        }
        // The values are copied first because the resolvers remove sieges from the active map
        // during the loop.
        for (Siege s : List.copyOf(ACTIVE.values())) {
            switch (s.getPhase()) {
                case DECLARED -> {
                    if (s.hasLapsed()) {
                        enterMuster(s, cfg);
                    }
                }
                case MUSTER -> {
                    if (musterSatisfied(s, cfg)) {
                        enterContest(s, cfg);
                    } else if (s.hasLapsed()) {
                        resolveNoLoss(s, WarEvents.SiegeFailReason.MUSTER_FAILED);
                    }
                }
                case CONTEST -> evaluateContest(s, now, cfg);
                default -> {
                    // RESOLUTION / ABORTED sieges are removed from ACTIVE by their resolvers,
                    // so they should never linger; ignore defensively if they do.
                }
            }
        }
    }

    private static void enterMuster(@Nonnull Siege s, @Nonnull WarConfig cfg) {
        s.setPhase(Siege.Phase.MUSTER);
        // The muster window replaces the notice window. For example, 120 seconds gives 120,000 ms.
        s.resetWindow((long) (cfg.getWarMusterSeconds() * 1000L));
        persist();
    }

    private static void enterContest(@Nonnull Siege s, @Nonnull WarConfig cfg) {
        s.setPhase(Siege.Phase.CONTEST);
        long window = s.getContestWindowMillis();
        // A record with a zero or negative contest window falls back to the configured window.
        if (window <= 0L) {
            // No contest window on the record: fall back to the configured one.
            window = (long) (cfg.getWarWindowSeconds() * 1000L);
        }
        s.resetWindow(window);
        // Anchor accrual to this instant so the muster doesn't count as hold-time.
        long now = System.currentTimeMillis();
        s.setLastAccrualMillis(now);
        // Presence timestamps are cleared so nothing seen during the muster counts toward the
        // contest.
        s.setLastDefenderMillis(0L);
        s.setDefenderWorldAbsentSinceMillis(0L);
        persist();
    }

    /**
     * Whether each side has its quorum online to fight. Attacker counts cross-world;
     * defender counts only those standing in the hall's world, and only when the config
     * requires defenders online.
     */
    private static boolean musterSatisfied(@Nonnull Siege s, @Nonnull WarConfig cfg) {
        Sect attacker = SectManager.getByName(s.getAttackerSect());
        Sect defender = SectManager.getByName(s.getDefenderSect());
        // A missing sect never satisfies the quorum, so the siege runs out its muster and fails as
        // MUSTER_FAILED.
        if (attacker == null || defender == null) return false;
        if (countMembersOnline(attacker) < cfg.getWarMusterAttackerMinOnline()) return false;
        // The defender quorum applies only when defenders are required online, and it counts only
        // members in the hall's world.
        if (cfg.isWarRequiresDefenderOnline()
                && countMembersInHallWorld(defender) < cfg.getWarMusterDefenderMinOnline()) return false;
        return true;
    }

    private static void evaluateContest(@Nonnull Siege s, long now, @Nonnull WarConfig cfg) {
        Sect attacker = SectManager.getByName(s.getAttackerSect());
        Sect defender = SectManager.getByName(s.getDefenderSect());
        // A vanished side or a lost hall fails the siege as DEFENDER_GONE. That stamps both
        // cooldowns and pays no reinforcers.
        if (attacker == null || defender == null || !defender.hasHall()) {
            // A side vanished or the defender lost its hall mid-siege.
            failSiege(s, WarEvents.SiegeFailReason.DEFENDER_GONE);
            return;
        }

        if (cfg.isWarRequiresDefenderOnline()) {
            // The defender counts as absent only when no member is standing in the hall's world.
            // Members online elsewhere do not count.
            if (countMembersInHallWorld(defender) <= 0) {
                // Zero means the absence clock is not running. The first absent evaluation only
                // starts it; later evaluations compare against it.
                if (s.getDefenderWorldAbsentSinceMillis() == 0L) {
                    s.setDefenderWorldAbsentSinceMillis(now);
                } else if (now - s.getDefenderWorldAbsentSinceMillis()
                        >= (long) (cfg.getWarContestGraceOnAbsenceSeconds() * 1000L)) {
                    // Defenders stayed out of the hall world past the grace period.
                    resolveNoLoss(s, WarEvents.SiegeFailReason.DEFENDER_ABSENT);
                    return;
                }
            } else {
                // Any member back in the hall world clears the absence clock, so the full grace
                // period restarts on the next absence.
                s.setDefenderWorldAbsentSinceMillis(0L);
            }
        }

        // The lapse is checked before the hold target. A siege whose window ran out on the same
        // evaluation that the target was met is failed, not won.
        if (s.hasLapsed()) {
            failSiege(s, WarEvents.SiegeFailReason.LAPSED);
            return;
        }
        // Wins are normally resolved per-tick in onAttackerPresent; re-check here in case
        // accrual landed exactly now.
        if (s.getHoldSeconds() >= requiredHoldSeconds(s, cfg)) {
            resolveWin(s);
        }
    }

    /**
     * Hold-seconds the attacker must accrue to win THIS siege. A
     * {@link Siege.SiegeType#CONQUEST CONQUEST} uses
     * {@link WarConfig#getWarConquestRequiredHoldSeconds()}; a suppression uses
     * {@link WarConfig#getWarRequiredHoldSeconds()}.
     */
    private static float requiredHoldSeconds(@Nonnull Siege s, @Nonnull WarConfig cfg) {
        return s.getType() == Siege.SiegeType.CONQUEST
                ? cfg.getWarConquestRequiredHoldSeconds()
                : cfg.getWarRequiredHoldSeconds();
    }

    /**
     * Hold-timer reached the per-type target. Branches by {@link Siege#getType() type}:
     * {@link Siege.SiegeType#CONQUEST CONQUEST} transfers the hall to the attacker; any
     * other type suppresses the defender's hall.
     */
    private static void resolveWin(@Nonnull Siege s) {
        if (s.getType() == Siege.SiegeType.CONQUEST) {
            resolveCapture(s);
        } else {
            resolveSuppress(s);
        }
    }

    // =====================================================================
    // Declare
    // =====================================================================

    /**
     * SUPPRESS-typed entry point. Delegates to the type-aware overload.
     */
    public static synchronized Result declare(@Nonnull Sect attacker, @Nonnull Sect defender,
                                              @Nullable UUID leaderUuid) {
        return declare(attacker, defender, leaderUuid, Siege.SiegeType.SUPPRESS);
    }

    /**
     * Declares a siege of {@code type} from {@code attacker} against {@code defender}.
     * Runs every gate unless the actor has an {@link AdminBypass}.
     *
     * <p>The {@code type} controls which config lane applies:
     * <ul>
     *   <li>{@link Siege.SiegeType#SUPPRESS} reads the regular war settings.</li>
     *   <li>{@link Siege.SiegeType#CONQUEST} reads the conquest settings (minimum level,
     *       hall maturity, score-ratio window and declaration cost). With conquest
     *       disabled the lane is hard-blocked.</li>
     * </ul>
     *
     * @param attacker      the declaring sect (must not be the defender)
     * @param defender      the besieged sect (must have a hall)
     * @param actorForBypass the declaring actor — used for the {@code isLeader} gate, the
     *                      {@link AdminBypass} check and the declaration cost. May be
     *                      {@code null}, which skips the leader and cost checks.
     * @param type          which lane to declare under
     */
    public static synchronized Result declare(@Nonnull Sect attacker, @Nonnull Sect defender,
                                              @Nullable UUID actorForBypass,
                                              @Nonnull Siege.SiegeType type) {
        WarConfig cfg = Cultivation.getWarConfig().get();
        if (!cfg.isWarsEnabled()) return Result.DISABLED;
        if (type == Siege.SiegeType.CONQUEST && !cfg.isWarConquestEnabled()) return Result.DISABLED;
        if (attacker == defender) return Result.SELF;
        if (!defender.hasHall()) return Result.NO_HALL;
        // A null actor skips the leader check entirely.
        if (actorForBypass != null && !AdminBypass.isActive(actorForBypass)
                && !attacker.isLeader(actorForBypass)) {
            return Result.NOT_LEADER;
        }

        // Bypass skips the treaty, eligibility and cooldown gates and the declaration cost. It
        // does not skip the enable, self, hall, active-siege or concurrency checks.
        boolean bypassed = AdminBypass.isActive(actorForBypass);
        // Alliance gate: blocked war or a relation cooldown between the two sects.
        // Both sides are told why.
        if (!bypassed && (AllianceManager.blocksWar(attacker, defender)
                || AllianceManager.isOnRelationCooldown(attacker.getName(), defender.getName()))) {
            broadcastToSect(attacker, Text.of("server.cultivation.alliance.playerMsg.warBlockedAttacker")
                    .param("sect", defender.getName()));
            broadcastToSect(defender, Text.of("server.cultivation.alliance.playerMsg.warBlockedDefender")
                    .param("sect", attacker.getName()));
            return Result.BLOCKED_BY_TREATY;
        }

        // Reap any elapsed-but-unchecked sieges first so a finished siege doesn't read as a
        // live conflict and block a fresh declaration.
        evaluatePhases();

        // The active map is keyed by the defender's lower-cased name, so at most one siege can
        // target a sect.
        if (ACTIVE.containsKey(defender.getName().toLowerCase(Locale.ROOT))) return Result.ALREADY_BESIEGED;
        // One live war per attacker.
        for (Siege active : ACTIVE.values()) {
            // Attacker names are matched ignoring case, which agrees with the lower-cased keys.
            if (active.getAttackerSect().equalsIgnoreCase(attacker.getName())) {
                return Result.ALREADY_ATTACKING;
            }
        }
        // Counted after reaping, so sieges that just ended free a slot.
        if (ACTIVE.size() >= cfg.getWarMaxConcurrentSieges()) return Result.TOO_MANY_ACTIVE;

        // Bypassed callers skip every eligibility gate and all cooldowns.
        if (!bypassed) {
            // Any eligibility failure is reported as INELIGIBLE, whichever gate tripped.
            if (checkEligibility(cfg, attacker, defender, type) != Result.SUCCESS) {
                return Result.INELIGIBLE;
            }
            if (getCooldownRemainingMillis(defender.getName()) > 0L) return Result.ON_COOLDOWN;
            if (getPairCooldownRemainingMillis(attacker.getName(), defender.getName()) > 0L) {
                return Result.ON_COOLDOWN;
            }
        }

        int cost = type == Siege.SiegeType.CONQUEST
                ? cfg.getWarConquestDeclarationCostContribution()
                : cfg.getWarDeclarationCostContribution();
        // Contribution is checked only for a non-bypassed, known actor with a positive cost. A
        // null actor declares for free.
        if (!bypassed && actorForBypass != null && cost > 0
                && attacker.getContribution(actorForBypass) < cost) {
            return Result.INSUFFICIENT_CONTRIBUTION;
        }
        // Let other subsystems veto before contribution is spent or a Siege record exists.
        var preEvent = new WarEvents.PreWarDeclareEvent(attacker, defender,
                (long) (cfg.getWarWindowSeconds() * 1000L));
        // A listener veto is reported as DISABLED. Nothing has been spent and no siege exists yet.
        if (!WarEvents.firePreWarDeclare(preEvent)) return Result.DISABLED;

        // The new siege starts in the notice window. The contest window is stored separately for
        // enterContest.
        Siege s = new Siege(attacker.getName(), defender.getName(),
                defender.getHallWorld(), defender.getHallChunkX(), defender.getHallChunkZ(),
                (long) (cfg.getWarNoticeSeconds() * 1000L));
        s.setType(type);
        // The contest window is read back from the event after it fired, not straight from config.
        s.setContestWindowMillis(preEvent.windowMillis());
        // Cost is spent only after every gate and the veto have passed. The payer's UUID is
        // recorded so abort can refund it.
        if (!bypassed && actorForBypass != null && cost > 0) {
            attacker.spendContribution(actorForBypass, cost);
            s.setDeclarationCost(cost, actorForBypass.toString());
            SectManager.writeLibraryState(attacker);
        }
        // The siege is stored and persisted before the notices and the declare event go out.
        ACTIVE.put(defender.getName().toLowerCase(Locale.ROOT), s);
        persist();

        // Declaration notices differ by type.
        String declaredAttackerKey = type == Siege.SiegeType.CONQUEST
                ? "server.cultivation.war.playerMsg.conquestDeclaredAttacker"
                : "server.cultivation.war.playerMsg.declaredAttacker";
        String declaredDefenderKey = type == Siege.SiegeType.CONQUEST
                ? "server.cultivation.war.playerMsg.conquestDeclaredDefender"
                : "server.cultivation.war.playerMsg.declaredDefender";
        broadcastToSect(attacker,
                Text.of(declaredAttackerKey).param("sect", defender.getName()));
        broadcastToSect(defender,
                Text.of(declaredDefenderKey).param("sect", attacker.getName()));
        WarEvents.fireWarDeclare(new WarEvents.WarDeclareEvent(attacker, defender, s));
        return Result.SUCCESS;
    }

    /**
     * Type-aware eligibility gate. Four gates (members, level, hall maturity, score ratio);
     * the lane reads the conquest config under {@link Siege.SiegeType#CONQUEST} and the
     * regular config otherwise.
     */
    private static Result checkEligibility(@Nonnull WarConfig cfg, @Nonnull Sect attacker,
                                           @Nonnull Sect defender, @Nonnull Siege.SiegeType type) {
        boolean conquest = type == Siege.SiegeType.CONQUEST;

        // Minimum members on each side.
        int minMembers = cfg.getWarMinMemberCount();
        // Both sects must meet the same member floor. It has no conquest variant.
        if (attacker.getMemberUuids().size() < minMembers
                || defender.getMemberUuids().size() < minMembers) {
            return Result.INELIGIBLE;
        }

        // Minimum sect level — per-lane.
        int minLevel = conquest
                ? cfg.getWarConquestMinSectLevel()
                : cfg.getWarMinSectLevel();
        if (attacker.getLevel() < minLevel
                || defender.getLevel() < minLevel) {
            return Result.INELIGIBLE;
        }

        // Hall maturity — the defender's hall must have stood for the lane's settling days.
        // Skipped when no claim time is recorded.
        long claimedAt = defender.getHallClaimedAtMillis();
        // A zero claim time means no claim is recorded, and the maturity gate is skipped.
        if (claimedAt > 0L) {
            float settlingDays = conquest
                    ? cfg.getWarConquestHallMinSettlingDays()
                    : cfg.getWarHallMinSettlingDays();
            // For example, 3 settling days is 259,200,000 ms.
            long settlingMillis = (long) (settlingDays * 86_400_000L);
            if (System.currentTimeMillis() - claimedAt < settlingMillis) {
                return Result.INELIGIBLE;
            }
        }

        // Score ratio — bounded between the lane's min and max.
        int aScore = SectManager.score(attacker);
        int dScore = SectManager.score(defender);
        // A zero or negative score on either side is ineligible. This also keeps the ratio from
        // dividing by zero.
        if (aScore <= 0 || dScore <= 0) return Result.INELIGIBLE;
        // For example, attacker 1,200 against defender 800 gives 1.5.
        double ratio = (double) aScore / (double) dScore;
        double scoreRatioMin = conquest
                ? cfg.getWarConquestScoreRatioMin()
                : cfg.getWarScoreRatioMin();
        double scoreRatioMax = conquest
                ? cfg.getWarConquestScoreRatioMax()
                : cfg.getWarScoreRatioMax();
        // Both bounds are inclusive: a ratio exactly equal to the min or max passes.
        if (ratio < scoreRatioMin || ratio > scoreRatioMax) {
            return Result.INELIGIBLE;
        }

        return Result.SUCCESS;
    }

    // =====================================================================
    // Lookups
    // =====================================================================

    /**
     * The active siege at this hall chunk, in any phase, or {@code null}.
     * {@link #evaluatePhases()} runs first so a just-elapsed window is reaped before
     * callers see it.
     */
    @Nullable
    public static Siege getSiegeAtHall(@Nonnull String world, int cx, int cz) {
        evaluatePhases();
        for (Siege s : ACTIVE.values()) {
            if (s.isAtChunk(world, cx, cz)) return s;
        }
        return null;
    }

    /**
     * The first live siege a sect takes part in (as attacker or defender), or {@code null}.
     * {@link #evaluatePhases()} runs first so a just-elapsed siege is never reported.
     */
    @Nullable
    public static Siege getSiegeInvolving(@Nonnull Sect sect) {
        evaluatePhases();
        for (Siege s : ACTIVE.values()) {
            if (s.getAttackerSect().equalsIgnoreCase(sect.getName())
                    || s.getDefenderSect().equalsIgnoreCase(sect.getName())) {
                return s;
            }
        }
        return null;
    }

    /**
     * The live siege in which {@code sect} is the <b>defender</b>, or {@code null}.
     * {@link #evaluatePhases()} runs first so a just-elapsed siege is never reported.
     * O(1) — the active map is keyed by the defending sect's name.
     */
    @Nullable
    public static Siege getSiegeDefendedBy(@Nonnull Sect sect) {
        evaluatePhases();
        Siege s = ACTIVE.get(sect.getName().toLowerCase(Locale.ROOT));
        // Confirms the stored record still names this sect as the defender, not just that the key
        // matched.
        return (s != null && s.getDefenderSect().equalsIgnoreCase(sect.getName())) ? s : null;
    }

    /**
     * The live siege in which {@code sect} is the <b>attacker</b>, or {@code null}.
     * {@link #evaluatePhases()} runs first so a just-elapsed siege is never reported.
     */
    @Nullable
    public static Siege getSiegeAttackedBy(@Nonnull Sect sect) {
        evaluatePhases();
        for (Siege s : ACTIVE.values()) {
            if (s.getAttackerSect().equalsIgnoreCase(sect.getName())) return s;
        }
        return null;
    }

    /**
     * Whether {@code defenderSect} is under a siege in the CONTEST phase. Does not run
     * {@link #evaluatePhases()}.
     */
    public static boolean hasLiveContestSiege(@Nonnull String defenderSect) {
        // Does not reap, so it may report a siege whose window has lapsed but has not yet been
        // evaluated.
        Siege s = ACTIVE.get(defenderSect.toLowerCase(Locale.ROOT));
        return s != null && s.getPhase() == Siege.Phase.CONTEST;
    }

    /**
     * Remaining global cooldown for a sect, in millis. {@code 0} means the sect can
     * be sieged now. The per-pair layer ({@link #getPairCooldownRemainingMillis}) is
     * tracked independently and is enforced only at {@link #declare}.
     */
    public static long getCooldownRemainingMillis(@Nonnull String sectName) {
        Long exp = COOLDOWNS.get(sectName.toLowerCase(Locale.ROOT));
        // Clamped at 0, so an expiry already in the past reads as no cooldown.
        return exp == null ? 0L : Math.max(0L, exp - System.currentTimeMillis());
    }

    /**
     * Remaining pair-cooldown for attacker→defender, in millis. {@code 0} means the
     * attacker is allowed to re-declare on this defender (subject to the global
     * defender cooldown). The value escalates with repeated attempts — see
     * {@link #recordPairCooldown}.
     */
    public static long getPairCooldownRemainingMillis(@Nonnull String attackerSect,
                                                     @Nonnull String defenderSect) {
        PairCooldown pc = PAIR_COOLDOWNS.get(pairKey(attackerSect, defenderSect));
        // Clamped the same way. A pair entry outlives its expiry only until the next persist
        // prunes it.
        return pc == null ? 0L : Math.max(0L, pc.getExpiryMillis() - System.currentTimeMillis());
    }

    // =====================================================================
    // Siege ticking (called by sweeps/events)
    // =====================================================================

    /**
     * Accrue hold-time for a CONTEST siege while it is not contested by defenders. Uses the
     * elapsed time since the last tracked tick, capped at {@link #MAX_ACCRUAL_STEP_MILLIS}
     * so paused ticks cannot leap the hold forward in a single step. Resolves the win the
     * moment the requirement is met.
     */
    public static synchronized void onAttackerPresent(@Nonnull Siege s) {
        if (s.getPhase() != Siege.Phase.CONTEST) return; // Only the contest accrues.
        long now = System.currentTimeMillis();
        WarConfig cfg = Cultivation.getWarConfig().get();
        long grace = (long) (cfg.getWarDefenderGraceSeconds() * 1000L);
        if (!s.isContested(grace)) {
            // The elapsed time is capped per step. If the last accrual was 12 s ago, only 5,000 ms
            // is credited. A backward clock step gives a negative delta, which the next check
            // discards.
            long deltaMillis = Math.min(now - s.getLastAccrualMillis(), MAX_ACCRUAL_STEP_MILLIS);
            if (deltaMillis > 0L) {
                // Converts to seconds. For example, 5,000 ms becomes 5.0 hold-seconds before the
                // formation multiplier is applied.
                float delta = deltaMillis / 1000f;
                // Scaled by the formation bridge's attacker multiplier.
                delta *= SiegeFormationBridge.attackerAccrualMultiplier(s);
                s.addHoldSeconds(delta);
            }
        }
        // Always advance accrual anchor — a contested stretch must not be counted later.
        s.setLastAccrualMillis(now);
        if (s.getHoldSeconds() >= requiredHoldSeconds(s, cfg)) {
            resolveWin(s);
            return;
        }
        // Opportunistically flush so a crash bounds the loss to one interval.
        if (now - lastHoldPersistMillis >= HOLD_PERSIST_INTERVAL_MILLIS) {
            lastHoldPersistMillis = now;
            persist();
        }
    }

    /** Register defender presence during a live contest. */
    public static synchronized void onDefenderPresent(@Nonnull Siege s) {
        if (s.getPhase() != Siege.Phase.CONTEST) return;
        long now = System.currentTimeMillis();
        // Defender presence refreshes both the contest timestamp and the world-absence clock.
        s.setLastDefenderMillis(now);
        s.setDefenderWorldAbsentSinceMillis(0L);
    }

    /** Register a reinforcing ally's presence during a live contest. */
    public static synchronized void onReinforcerPresent(@Nonnull Siege s) {
        if (s.getPhase() != Siege.Phase.CONTEST) return;
        // A reinforcer refreshes only the contest timestamp. Allies alone do not stop the
        // DEFENDER_ABSENT resolution.
        s.setLastDefenderMillis(System.currentTimeMillis());
    }

    /**
     * Record an allied sect that joined the defence of a live contest siege, persisting
     * only when the sect was newly added. No-op outside CONTEST.
     */
    public static synchronized void recordReinforcement(@Nonnull Siege s, @Nonnull Sect ally) {
        if (s.getPhase() != Siege.Phase.CONTEST) return;
        // Persists only when the ally is newly added, so repeated presence reports do not rewrite
        // the file.
        if (s.addReinforcingSect(ally.getName())) {
            persist();
        }
    }

    // =====================================================================
    // Resolvers
    // =====================================================================

    /**
     * Resolves a SUPPRESS siege won by the attacker: suppresses the defender's hall,
     * rewards the attacker, and stamps the global and pair cooldowns.
     */
    private static synchronized void resolveSuppress(@Nonnull Siege s) {
        Sect attacker = SectManager.getByName(s.getAttackerSect());
        Sect defender = SectManager.getByName(s.getDefenderSect());
        if (attacker == null || defender == null || !defender.hasHall()) {
            // Nothing left to suppress.
            failSiege(s, WarEvents.SiegeFailReason.DEFENDER_GONE);
            return;
        }

        // A listener may veto the capture; the siege then stays active unchanged.
        var preEvent = new WarEvents.PreSiegeCaptureEvent(attacker, defender, s);
        // On a veto the siege stays in CONTEST with its hold still at or above target. The next
        // accrual or evaluation calls resolveWin again, so this event can fire repeatedly until a
        // listener lets it through or the window lapses.
        if (!WarEvents.firePreSiegeCapture(preEvent)) return;

        s.setPhase(Siege.Phase.RESOLUTION);
        // The siege leaves the active map before cooldowns are stamped and before persist runs.
        // The persisted snapshot therefore no longer contains it.
        ACTIVE.remove(s.getDefenderSect().toLowerCase(Locale.ROOT));
        onSiegeEnded(s.getDefenderSect());

        WarConfig cfg = Cultivation.getWarConfig().get();
        // The suppression and its flat penalty are applied before the attacker's reward.
        applySuppression(defender, cfg);
        // Award the attacker only.
        SectManager.addContributionToAllMembers(attacker,
                cfg.getWarCaptureContributionPerMember());

        // Global defender cooldown, type-aware.
        startCooldown(s.getDefenderSect(), s.getType());
        // Per-pair cooldown: escalates on repeated attempts by this same attacker.
        recordPairCooldown(s.getAttackerSect(), s.getDefenderSect(), cfg);

        broadcastToSect(attacker, Text.of("server.cultivation.war.playerMsg.wonAttacker").param("sect", defender.getName()));
        broadcastToSect(defender, Text.of("server.cultivation.war.playerMsg.lostDefender").param("sect", attacker.getName()));
        // The hours are truncated for display. For example, 1.5 hours shows as 1.
        broadcastToSect(defender, Text.of("server.cultivation.war.playerMsg.suppressed")
                .param("steps", String.valueOf(cfg.getWarSuppressionVeinTierSteps()))
                .param("hours", String.valueOf((int) cfg.getWarSuppressionDurationHours())));

        persist();
        WarEvents.fireSiegeCapture(new WarEvents.SiegeCaptureEvent(attacker, defender, s));
    }

    /**
     * Resolves a CONQUEST siege won by the attacker: transfers the hall to the victor
     * via {@link SectManager#captureHall}, stamps the global + pair cooldowns, and
     * rewards the victor's members with contribution.
     *
     * <p>The {@link WarEvents.PreSiegeCaptureEvent} hook fires here too, so listeners
     * see both SUPPRESS and CONQUEST wins.
     */
    private static synchronized void resolveCapture(@Nonnull Siege s) {
        Sect attacker = SectManager.getByName(s.getAttackerSect());
        Sect defender = SectManager.getByName(s.getDefenderSect());
        if (attacker == null || defender == null || !defender.hasHall()) {
            failSiege(s, WarEvents.SiegeFailReason.DEFENDER_GONE);
            return;
        }

        var preEvent = new WarEvents.PreSiegeCaptureEvent(attacker, defender, s);
        if (!WarEvents.firePreSiegeCapture(preEvent)) return;

        // The result of the transfer is judged by whether the defender still holds a hall
        // afterwards, not by any return value.
        SectManager.captureHall(attacker, defender);
        // If the defender still has a hall, the siege is failed instead. That path stamps the
        // cooldowns but gives no reward.
        if (defender.hasHall()) {
            // The transfer did not take place.
            failSiege(s, WarEvents.SiegeFailReason.DEFENDER_GONE);
            return;
        }

        s.setPhase(Siege.Phase.RESOLUTION);
        ACTIVE.remove(s.getDefenderSect().toLowerCase(Locale.ROOT));
        onSiegeEnded(s.getDefenderSect());

        WarConfig cfg = Cultivation.getWarConfig().get();
        // Reward the conquest victor only; the defender takes no contribution penalty.
        SectManager.addContributionToAllMembers(attacker, cfg.getWarCaptureContributionPerMember());
        startCooldown(s.getDefenderSect(), s.getType());
        recordPairCooldown(s.getAttackerSect(), s.getDefenderSect(), cfg);

        broadcastToSect(attacker, Text.of("server.cultivation.war.playerMsg.conquestWonAttacker")
                .param("sect", defender.getName()));
        broadcastToSect(defender, Text.of("server.cultivation.war.playerMsg.conquestLostDefender")
                .param("sect", attacker.getName()));

        persist();
        WarEvents.fireSiegeCapture(new WarEvents.SiegeCaptureEvent(attacker, defender, s));
    }

    private static void applySuppression(@Nonnull Sect defender, @Nonnull WarConfig cfg) {
        long now = System.currentTimeMillis();
        // For example, 12 suppression hours gives 43,200,000 ms from now. A later suppression of
        // the same sect replaces this one.
        long until = now + (long) (cfg.getWarSuppressionDurationHours() * 3_600_000L);
        SUPPRESSIONS.put(defender.getName().toLowerCase(Locale.ROOT),
                new HallSuppression(defender.getName(), until, cfg.getWarSuppressionVeinTierSteps()));
        // Flat contribution penalty for every defender member.
        SectManager.removeContributionFromAllMembers(
                defender, cfg.getWarSuppressionContributionPenaltyPerMember());
    }

    /**
     * A sect's hall vein tier with any active suppression applied: lowered by the
     * suppression steps and clamped at 0. The {@code raw} tier is the unsuppressed read.
     */
    public static int getEffectiveHallVeinTier(@Nonnull String sectName, int raw) {
        HallSuppression sup = SUPPRESSIONS.get(sectName.toLowerCase(Locale.ROOT));
        if (sup == null || !sup.isActive(System.currentTimeMillis())) return raw;
        // For example, raw tier 3 with 2 steps gives 1, and raw tier 1 with 2 steps gives 0.
        return Math.max(0, raw - sup.getSuppressionSteps());
    }

    /**
     * Whether the sect's hall techniques are dormant, i.e. the hall is under an active
     * suppression.
     */
    public static boolean isHallTechniqueDormant(@Nonnull String sectName) {
        HallSuppression sup = SUPPRESSIONS.get(sectName.toLowerCase(Locale.ROOT));
        // An entry past its end time reads as not dormant, even before persist prunes it.
        return sup != null && sup.isActive(System.currentTimeMillis());
    }

    /**
     * Every no-loss outcome goes through failSiege, so it stamps the same cooldowns as any other
     * failure.
     */
    private static void resolveNoLoss(@Nonnull Siege s, @Nonnull WarEvents.SiegeFailReason reason) {
        failSiege(s, reason);
    }

    private static synchronized void failSiege(@Nonnull Siege s,
                                               @Nonnull WarEvents.SiegeFailReason reason) {
        // The removal result guards against ending the same siege twice. A second call finds no
        // entry and does nothing: no cooldowns, messages or events.
        if (ACTIVE.remove(s.getDefenderSect().toLowerCase(Locale.ROOT)) == null) return; // already ended
        onSiegeEnded(s.getDefenderSect());
        // The phase is set after removal, so the record handed to the fail event already reads
        // RESOLUTION.
        s.setPhase(Siege.Phase.RESOLUTION);
        // A failed muster stamps no global defender cooldown.
        if (reason != WarEvents.SiegeFailReason.MUSTER_FAILED) {
            startCooldown(s.getDefenderSect(), s.getType());
        }
        // The pair cooldown is always stamped (and escalates on repeated attempts).
        recordPairCooldown(s.getAttackerSect(), s.getDefenderSect(),
                Cultivation.getWarConfig().get());

        Sect attacker = SectManager.getByName(s.getAttackerSect());
        Sect defender = SectManager.getByName(s.getDefenderSect());
        String attackerKey = messageKeyForFail(reason, true);
        String defenderKey = messageKeyForFail(reason, false);
        if (attacker != null) {
            broadcastToSect(attacker, Text.of(attackerKey).param("sect", s.getDefenderSect()));
        }
        if (defender != null) {
            broadcastToSect(defender, Text.of(defenderKey).param("sect", s.getAttackerSect()));
        }

        // Reinforcing allies are rewarded only when the defence held through the whole
        // window against an attacker who had accrued some hold time.
        if (reason == WarEvents.SiegeFailReason.LAPSED && defender != null
                && s.getHoldSeconds() > 0f) {
            rewardReinforcers(s, defender);
        }

        persist();
        WarEvents.fireSiegeFail(new WarEvents.SiegeFailEvent(s, reason));
    }

    /**
     * Walks every sect that reinforced this defence (recorded via
     * {@link #recordReinforcement}) and credits the
     * {@link WarConfig#getWarReinforcementContributionPerMember()} bonus to each member
     * — but only when the relation is a full {@link SectRelationKind#ALLIANCE ALLIANCE} at
     * least {@link WarConfig#getWarReinforcementMinAllianceAgeHours()} old, and only after
     * the cancellable {@link WarEvents.PreWarReinforcementRewardEvent} lets it through.
     */
    private static void rewardReinforcers(@Nonnull Siege s, @Nonnull Sect defender) {
        WarConfig cfg = Cultivation.getWarConfig().get();
        long now = System.currentTimeMillis();
        long minAgeMillis = (long) (cfg.getWarReinforcementMinAllianceAgeHours() * 3_600_000L);
        for (String reinforcerName : s.getReinforcingSects()) {
            Sect reinforcer = SectManager.getByName(reinforcerName);
            if (reinforcer == null) continue;
            // Eligibility: full ALLIANCE and older than the configured floor.
            Alliance a = AllianceManager.getAlliance(defender, reinforcer);
            if (a == null || a.getKind() != SectRelationKind.ALLIANCE) continue;
            // The alliance must be at least the configured age at the moment the siege ends.
            if (now - a.getFormedAtMillis() < minAgeMillis) continue;

            int contribPerMember = cfg.getWarReinforcementContributionPerMember();
            var preEvent = new WarEvents.PreWarReinforcementRewardEvent(
                    reinforcer, defender, s, contribPerMember);
            if (!WarEvents.firePreWarReinforcementReward(preEvent)) continue;

            // The amount is read back from the event after it fired, not from config.
            SectManager.addContributionToAllMembers(reinforcer, preEvent.contributionPerMember());
            broadcastToSect(reinforcer, Text.of("server.cultivation.war.playerMsg.reinforcementRewarded")
                    .param("sect", defender.getName()));
        }
    }

    @Nonnull
    private static String messageKeyForFail(@Nonnull WarEvents.SiegeFailReason reason,
                                            boolean isAttacker) {
        // A switch expression over an enum without a default must cover every constant. Adding a
        // fail reason will not compile until it is mapped here.
        return switch (reason) {
            // The muster quorum was not reached in time.
            case MUSTER_FAILED -> "server.cultivation.war.playerMsg.musterFailed";
            // Defenders stayed out of the hall world past the grace period.
            case DEFENDER_ABSENT -> "server.cultivation.war.playerMsg.defenderAbsentResolved";
            // The window lapsed or the defender vanished without the hall being taken.
            case LAPSED, DEFENDER_GONE -> isAttacker
                    ? "server.cultivation.war.playerMsg.failedAttacker"
                    : "server.cultivation.war.playerMsg.heldDefender";
            case ABORTED -> "server.cultivation.war.playerMsg.aborted";
        };
    }

    // =====================================================================
    // Abort / refund
    // =====================================================================

    /**
     * Aborts the siege against {@code defenderSectName} in any phase, refunding the
     * declaration cost to its payer. No cooldowns are stamped. Returns {@code false}
     * when no siege was active against that sect.
     */
    public static synchronized boolean abort(@Nonnull String defenderSectName) {
        // Removal comes first, so a repeated abort returns false and refunds nothing.
        Siege s = ACTIVE.remove(defenderSectName.toLowerCase(Locale.ROOT));
        if (s == null) return false;
        onSiegeEnded(s.getDefenderSect());
        s.setPhase(Siege.Phase.ABORTED);

        // Refund the declaration cost, if one was paid and the payer is recorded.
        if (s.getDeclarationCostPaid() > 0 && !s.getDeclarationCostPayerUuid().isEmpty()) {
            Sect attackerForRefund = SectManager.getByName(s.getAttackerSect());
            if (attackerForRefund != null) {
                // A payer string that is not a valid UUID is skipped, so the refund is not made.
                try {
                    attackerForRefund.addContribution(
                            UUID.fromString(s.getDeclarationCostPayerUuid()),
                            s.getDeclarationCostPaid());
                    SectManager.writeLibraryState(attackerForRefund);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        // Notify both sides.
        Sect attacker = SectManager.getByName(s.getAttackerSect());
        Sect defender = SectManager.getByName(s.getDefenderSect());
        if (attacker != null) {
            broadcastToSect(attacker, Text.of("server.cultivation.war.playerMsg.aborted")
                    .param("sect", s.getDefenderSect()));
        }
        if (defender != null) {
            broadcastToSect(defender, Text.of("server.cultivation.war.playerMsg.aborted")
                    .param("sect", s.getAttackerSect()));
        }

        persist();
        WarEvents.fireSiegeFail(new WarEvents.SiegeFailEvent(s, WarEvents.SiegeFailReason.ABORTED));
        return true;
    }

    /**
     * Stamps the global defender cooldown, length set by {@code type}: CONQUEST uses the
     * conquest cooldown, any other type the regular one.
     */
    private static void startCooldown(String defenderSect, Siege.SiegeType type) {
        WarConfig cfg = Cultivation.getWarConfig().get();
        float hours = type == Siege.SiegeType.CONQUEST
                ? cfg.getWarConquestCooldownHours()
                : cfg.getWarCooldownHours();
        // The hours are converted to millis here. For example, 24 hours gives 86,400,000 ms.
        long expiry = System.currentTimeMillis() + (long) (hours * 3_600_000f);
        COOLDOWNS.put(defenderSect.toLowerCase(Locale.ROOT), expiry);
        persist();
    }

    /**
     * Stamps (or escalates) the per-pair cooldown after a siege of {@code defenderSect} by
     * {@code attackerSect} ends. A prior attempt still inside
     * {@link WarConfig#getWarPairEscalationWindowDays()} carries its attempt count +1, and
     * the cooldown grows as
     * {@code min(warPairEscalationCapHours, warAttackerCooldownHours × warPairEscalationMultiplier^(attemptsInWindow-1))}.
     * An attempt outside the window resets the counter and the window start. A mutual
     * rivalry can disable the escalation.
     */
    private static void recordPairCooldown(@Nonnull String attackerSect, @Nonnull String defenderSect,
                                           @Nonnull WarConfig cfg) {
        String key = pairKey(attackerSect, defenderSect);
        long now = System.currentTimeMillis();
        // For example, 7 escalation days gives 604,800,000 ms.
        long windowMillis = (long) (cfg.getWarPairEscalationWindowDays() * 86_400_000f);

        PairCooldown prior = PAIR_COOLDOWNS.get(key);
        int attempts;
        long windowStart;
        // A prior attempt older than the window resets the count to 1 and restarts the window. An
        // attempt exactly at the window edge still counts inside it.
        if (prior == null || (now - prior.getWindowStartMillis()) > windowMillis) {
            attempts = 1;
            windowStart = now;
        } else {
            attempts = prior.getAttemptsInWindow() + 1;
            windowStart = prior.getWindowStartMillis();
        }

        // Clamp the multiplier so a misconfigured value below 1 never shrinks the cooldown.
        double base = cfg.getWarAttackerCooldownHours();
        double multiplier = Math.max(1.0, cfg.getWarPairEscalationMultiplier());
        // For example, base 6 hours, multiplier 2 and a third attempt give 6 × 2² = 24 hours.
        double hours = base * Math.pow(multiplier, attempts - 1);
        if (Cultivation.getAllianceConfig().get().isFeudDisablesPairEscalation()
                && AllianceManager.isMutualRivalry(attackerSect, defenderSect)) {
            // A mutual rivalry resets the cooldown to the base length, but the cap below still
            // applies.
            hours = base; // mutual rivals don't escalate
        }
        // The cap is applied last. With a 12-hour cap, the 24 hours above becomes 12.
        hours = Math.min(cfg.getWarPairEscalationCapHours(), hours);
        long expiry = now + (long) (hours * 3_600_000L);

        // Replaces any prior entry, carrying the attempt count and the window start forward.
        PAIR_COOLDOWNS.put(key, new PairCooldown(attackerSect, defenderSect,
                expiry, attempts, windowStart));
        persist();
    }

    @Nonnull
    private static String pairKey(@Nonnull String attackerSect, @Nonnull String defenderSect) {
        // For example, "Azure" attacking "Iron" gives the key "azure|iron".
        return attackerSect.toLowerCase(Locale.ROOT) + "|" + defenderSect.toLowerCase(Locale.ROOT);
    }

    /**
     * Queues a sect rename; the war state is migrated on the next {@link #evaluatePhases()}.
     */
    public static void queueRenameMigration(@Nonnull String previousName, @Nonnull String newName) {
        PENDING_RENAMES.add(new PendingRename(previousName, newName));
    }

    /**
     * Re-keys all war state referencing {@code previousName} to {@code newName}: active
     * sieges (as defender or attacker), the global cooldown, the hall suppression and the
     * pair cooldowns, keeping expiries and escalation state intact. Persists if anything
     * changed.
     */
    public static synchronized void migrateSectPairState(@Nonnull String previousName,
                                                         @Nonnull String newName) {
        String prevKeyLc = previousName.toLowerCase(Locale.ROOT);
        String newKeyLc = newName.toLowerCase(Locale.ROOT);
        // A rename that changes only letter case maps to the same keys, so nothing is re-keyed.
        if (prevKeyLc.equals(newKeyLc)) return;
        boolean touched = false;

        // Sieges are keyed by defender name and carry the attacker name in the record —
        // migrate both.
        Siege removed = ACTIVE.remove(prevKeyLc);
        if (removed != null) {
            // The defender name is rewritten only if the record still names the old sect.
            if (removed.getDefenderSect().equalsIgnoreCase(previousName)) {
                removed.setDefenderSect(newName);
            }
            ACTIVE.put(newKeyLc, removed);
            touched = true;
        }
        // This also rewrites sieges where the renamed sect is the attacker, including the siege
        // that was just re-keyed.
        for (Siege s : ACTIVE.values()) {
            if (s.getAttackerSect().equalsIgnoreCase(previousName)) {
                s.setAttackerSect(newName);
                touched = true;
            }
        }

        Long globalExpiry = COOLDOWNS.remove(prevKeyLc);
        if (globalExpiry != null) {
            // If an entry already sat at the new key, keep the later expiry.
            COOLDOWNS.merge(newKeyLc, globalExpiry, Math::max);
            touched = true;
        }

        HallSuppression suppressed = SUPPRESSIONS.remove(prevKeyLc);
        if (suppressed != null) {
            // The suppression is rebuilt under the new name with the same end time and steps.
            SUPPRESSIONS.put(newKeyLc, new HallSuppression(newName,
                    suppressed.getSuppressedUntilMillis(),
                    suppressed.getSuppressionSteps()));
            touched = true;
        }

        // Pair cooldowns key off the attacker|defender pair — any entry naming the old
        // sect, on either side, is rewritten. Iterate a snapshot of the keys so
        // remove/put doesn't race the iterator.
        for (String key : List.copyOf(PAIR_COOLDOWNS.keySet())) {
            PairCooldown existing = PAIR_COOLDOWNS.get(key);
            if (existing == null) continue;
            boolean hitAttacker = existing.getAttackerSect().equalsIgnoreCase(previousName);
            boolean hitDefender = existing.getDefenderSect().equalsIgnoreCase(previousName);
            if (!hitAttacker && !hitDefender) continue;
            PAIR_COOLDOWNS.remove(key);
            String newAttacker = hitAttacker ? newName : existing.getAttackerSect();
            String newDefender = hitDefender ? newName : existing.getDefenderSect();
            // The new key is derived from the updated names, so lookups by the new name find the
            // carried-over escalation state.
            PAIR_COOLDOWNS.put(pairKey(newAttacker, newDefender),
                    new PairCooldown(newAttacker, newDefender,
                            existing.getExpiryMillis(),
                            existing.getAttemptsInWindow(),
                            existing.getWindowStartMillis()));
            touched = true;
        }

        // Persists only when something was re-keyed.
        if (touched) persist();
    }

    // =====================================================================
    // Convenience: presence counting, broadcast, persist
    // =====================================================================

    /**
     * Counts {@code sect}'s members that are online anywhere. Skips invalid refs and
     * malformed UUIDs.
     */
    private static int countMembersOnline(@Nonnull Sect sect) {
        int count = 0;
        for (String raw : sect.getMemberUuids()) {
            try {
                // Malformed member UUIDs are skipped rather than failing the count.
                PlayerRef ref = Universe.get().getPlayer(UUID.fromString(raw));
                if (ref != null && ref.isValid()) count++;
            } catch (IllegalArgumentException ignored) {
            }
        }
        return count;
    }

    /**
     * Counts {@code sect}'s members inside the <b>hall's world</b> (matched by world UUID).
     * Used for the muster defender quorum and the contest absence check.
     */
    private static int countMembersInHallWorld(@Nonnull Sect sect) {
        if (!sect.hasHall()) return 0;
        World hallWorld = Universe.get().getWorld(sect.getHallWorld());
        // An unloaded hall world counts as nobody present. During a contest that starts the
        // absence clock.
        if (hallWorld == null) return 0; // world not loaded — nobody there
        UUID hallWorldUuid = hallWorld.getWorldConfig().getUuid();
        if (hallWorldUuid == null) return 0;
        int count = 0;
        for (String raw : sect.getMemberUuids()) {
            try {
                PlayerRef ref = Universe.get().getPlayer(UUID.fromString(raw));
                // Members are matched to the hall by world UUID, not by world name.
                if (ref != null && ref.isValid() && hallWorldUuid.equals(ref.getWorldUuid())) {
                    count++;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return count;
    }

    /**
     * Sends {@code message} to every online sect member.
     */
    private static void broadcastToSect(Sect sect, Message message) {
        for (String raw : sect.getMemberUuids()) {
            try {
                PlayerRef ref = Universe.get().getPlayer(UUID.fromString(raw));
                // Only valid online references receive the message. Offline members miss it.
                if (ref != null && ref.isValid()) ref.sendMessage(message);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Notifies {@link SiegeBannerManager} that the siege against {@code defenderSect} ended.
     */
    private static void onSiegeEnded(@Nonnull String defenderSect) {
        SiegeBannerManager.onSiegeResolved(defenderSect);
    }

    /**
     * Snapshots every in-memory map into the data file so a reload restores state,
     * dropping expired cooldowns and suppressions along the way.
     */
    private static void persist() {
        // Before init there is no file, so every persist call is a silent no-op. Callers can
        // persist unconditionally.
        if (dataFile == null) return;
        // This is a snapshot of the live sieges. A siege removed from the active map before this
        // point is dropped from the file, which is how resolved and aborted sieges stop being
        // persisted.
        Siege[] sieges = ACTIVE.values().toArray(Siege[]::new);
        // Capture live state into the persisted view before serialization.
        for (Siege s : sieges) {
            // Each siege copies its live fields into its persisted form before the array is handed
            // to the data file. Skipping this step would save stale phase, window or hold values.
            s.snapshotForSave();
        }

        long now = System.currentTimeMillis();
        List<WarCooldown> cds = new ArrayList<>();
        for (Map.Entry<String, Long> e : COOLDOWNS.entrySet()) {
            if (e.getValue() > now) {
                cds.add(new WarCooldown(e.getKey(), e.getValue()));
            } else {
                // Removing from a ConcurrentHashMap while walking its entry set is allowed because
                // the iterator is weakly consistent. Expired entries are pruned from memory here
                // as well as being left out of the file, so the maps never grow with dead
                // cooldowns.
                COOLDOWNS.remove(e.getKey());
            }
        }

        List<PairCooldown> pairs = new ArrayList<>();
        for (Map.Entry<String, PairCooldown> e : PAIR_COOLDOWNS.entrySet()) {
            if (e.getValue().getExpiryMillis() > now) {
                pairs.add(e.getValue());
            } else {
                PAIR_COOLDOWNS.remove(e.getKey());
            }
        }

        List<HallSuppression> sups = new ArrayList<>();
        for (Map.Entry<String, HallSuppression> e : SUPPRESSIONS.entrySet()) {
            if (e.getValue().isActive(now)) {
                sups.add(e.getValue());
            } else {
                SUPPRESSIONS.remove(e.getKey());
            }
        }

        // All four arrays are swapped in before the single save, so the file always holds one
        // consistent snapshot of every map.
        dataFile.get().setSieges(sieges);
        dataFile.get().setCooldowns(cds.toArray(WarCooldown[]::new));
        dataFile.get().setPairCooldowns(pairs.toArray(PairCooldown[]::new));
        dataFile.get().setSuppressions(sups.toArray(HallSuppression[]::new));
        dataFile.save();
    }

}
