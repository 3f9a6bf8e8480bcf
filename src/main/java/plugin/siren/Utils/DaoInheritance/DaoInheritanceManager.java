package plugin.siren.Utils.DaoInheritance;

import com.hypixel.hytale.server.core.util.Config;

import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.DaoInheritanceConfig;
import plugin.siren.Utils.Dao.DaoMasteryLeaderboard;
import plugin.siren.Utils.Legacy.LegacyManager;

/**
 * Lifecycle and runtime math for Dao Inheritance.
 *
 * <p>This manager owns the live in-memory state (the multiplier cache and the per-player confirm-action
 * cooldown) and the heir-confirmation ledger. Persistence goes through
 * {@link DaoInheritanceRivalryManager}; kinship traversal lives in {@link DaoInheritanceGraph}.
 *
 * <p>Multiplier semantics: a player's {@link #getComprehensionMultiplier(UUID)} is
 * {@code 1 + min(cap%, perPoint% * combinedCompositeScoreOfTree) / 100}, or neutral 1.0 when the
 * guarded kinship tree holds only the player.
 */
public final class DaoInheritanceManager {
    private DaoInheritanceManager() {
    }

    public enum Result {
        SUCCESS,
        DISABLED,
        NOT_NAMED_HEIR,
        ALREADY_CONFIRMED,
        NOT_CONFIRMED,
        ON_COOLDOWN
    }

    /**
     * The timestamp is compared against the refresh interval to decide staleness.
     */
    private record CachedMultiplier(float multiplier, long computedAtMillis) {
    }

    /**
     * One ledger entry per confirmed (benefactor → heir) edge. When confirmation is required, a
     * benefactor's heir edge only counts for guarded kinship while an entry exists here AND still
     * points at the current heir ({@link #isHeirEdgeConfirmed(UUID, UUID)}).
     */
    private static final Map<UUID, HeirConfirmation> CONFIRMATIONS_BY_BENEFACTOR =
            new ConcurrentHashMap<>();

    /** Wall-clock time (ms) of a player's last confirm/unconfirm ledger action. */
    private static final Map<UUID, Long> CONFIRM_ACTION_LAST_MILLIS = new ConcurrentHashMap<>();

    /**
     * Cleared by init. Otherwise entries are overwritten in place.
     */
    private static final Map<UUID, CachedMultiplier> MULTIPLIER_CACHE = new ConcurrentHashMap<>();
    /**
     * The set mirrors the queue so that each uuid sits in the queue at most once.
     */
    private static final Deque<UUID> RECOMPUTE_QUEUE = new ConcurrentLinkedDeque<>();
    private static final Set<UUID> QUEUED_FOR_RECOMPUTE = ConcurrentHashMap.newKeySet();

    /**
     * Per-call recompute budget. A cache miss never recomputes inline; it enqueues once
     * and returns the last known multiplier (or neutral 1.0 if no sample exists).
     */
    private static final int RECOMPUTES_PER_CALL = 2;

    /**
     * Initializes runtime state from the already-loaded Dao Inheritance data document.
     * Clears stale state from a previous init before re-reading.
     */
    public static void init(@Nonnull Config<DaoInheritanceData> file) {
        // Cleared first, so a reload drops confirmations no longer in the file and resets
        // cooldowns and cached multipliers.
        CONFIRMATIONS_BY_BENEFACTOR.clear();
        CONFIRM_ACTION_LAST_MILLIS.clear();
        MULTIPLIER_CACHE.clear();
        RECOMPUTE_QUEUE.clear();
        QUEUED_FOR_RECOMPUTE.clear();

        for (HeirConfirmation confirmation : file.get().getHeirConfirmations()) {
            // Entries missing either uuid are skipped. Because the map is keyed by benefactor, a
            // later entry for the same benefactor replaces an earlier one.
            if (confirmation.getBenefactorUuid() != null && confirmation.getHeirUuid() != null) {
                CONFIRMATIONS_BY_BENEFACTOR.put(confirmation.getBenefactorUuid(), confirmation);
            }
        }

        Cultivation.LOGGER.atInfo().log("Loaded %d Dao Inheritance heir confirmation(s).",
                CONFIRMATIONS_BY_BENEFACTOR.size());
    }

    public static boolean isEnabled() {
        return Cultivation.getDaoInheritanceConfig().get().isDaoInheritanceEnabled();
    }

    private static boolean isHeirConfirmationRequired() {
        return Cultivation.getDaoInheritanceConfig().get().isDaoInheritanceHeirConfirmationRequired();
    }

    /**
     * @return True when {@code benefactorUuid}'s heir edge currently counts: confirmation is not
     *     required, or an active entry exists whose recorded heir still matches the current heir.
     */
    public static boolean isHeirEdgeConfirmed(@Nonnull UUID benefactorUuid) {
        // With no current heir, this is false whenever confirmation is required.
        return isHeirEdgeConfirmed(benefactorUuid, LegacyManager.getHeir(benefactorUuid));
    }

    /**
     * @param currentHeir The heir to evaluate the edge against.
     */
    public static boolean isHeirEdgeConfirmed(@Nonnull UUID benefactorUuid, @Nullable UUID currentHeir) {
        // When confirmation is not required, every heir edge counts and the ledger is ignored.
        if (!isHeirConfirmationRequired()) {
            return true;
        }
        HeirConfirmation confirmation = CONFIRMATIONS_BY_BENEFACTOR.get(benefactorUuid);
        if (confirmation == null) {
            return false;
        }
        // An entry recorded for an earlier heir stops counting as soon as the heir changes, even
        // before onHeirDesignationChanged removes it.
        return currentHeir != null && currentHeir.equals(confirmation.getHeirUuid());
    }

    /**
     * Records {@code heirUuid} (who must be the benefactor's CURRENT designated heir) as this
     * benefactor's confirmed heir. Subject to the confirm-action cooldown.
     */
    public static synchronized Result confirmHeir(@Nonnull UUID heirUuid, @Nonnull UUID benefactorUuid) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        // The cooldown is keyed by the heir, not the pair, so a success for one benefactor blocks
        // that heir's actions toward any benefactor.
        if (isOnConfirmActionCooldown(heirUuid)) {
            return Result.ON_COOLDOWN;
        }
        UUID currentHeir = LegacyManager.getHeir(benefactorUuid);
        if (currentHeir == null || !currentHeir.equals(heirUuid)) {
            return Result.NOT_NAMED_HEIR;
        }
        HeirConfirmation existing = CONFIRMATIONS_BY_BENEFACTOR.get(benefactorUuid);
        // Re-confirming the same heir is a no-op and stamps no cooldown. An entry for a different
        // heir is replaced below.
        if (existing != null && heirUuid.equals(existing.getHeirUuid())) {
            return Result.ALREADY_CONFIRMED;
        }
        CONFIRMATIONS_BY_BENEFACTOR.put(benefactorUuid, HeirConfirmation.of(benefactorUuid, heirUuid));
        // The cooldown is stamped only on success, so rejected attempts do not start it.
        markConfirmActionNow(heirUuid);
        // Cached multipliers are not invalidated, so the change shows up only after each cache
        // entry's refresh interval passes.
        persistConfirmations();
        return Result.SUCCESS;
    }

    /**
     * Drops the confirmation. The heir designation itself is untouched; only the guarded
     * kinship falls away. Subject to the confirm-action cooldown.
     */
    public static synchronized Result unconfirmHeir(@Nonnull UUID heirUuid, @Nonnull UUID benefactorUuid) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        if (isOnConfirmActionCooldown(heirUuid)) {
            return Result.ON_COOLDOWN;
        }
        HeirConfirmation existing = CONFIRMATIONS_BY_BENEFACTOR.get(benefactorUuid);
        // The caller must match the recorded heir. An entry held by a different heir is left
        // alone.
        if (existing == null || !heirUuid.equals(existing.getHeirUuid())) {
            return Result.NOT_CONFIRMED;
        }
        CONFIRMATIONS_BY_BENEFACTOR.remove(benefactorUuid);
        markConfirmActionNow(heirUuid);
        persistConfirmations();
        return Result.SUCCESS;
    }

    /** Reconcile hook: retargeting or releasing the heir drops a stale ledger entry (no cooldown). */
    public static synchronized void onHeirDesignationChanged(@Nonnull UUID benefactorUuid) {
        // No isEnabled gate and no cooldown, so stale entries are dropped even while the feature
        // is disabled.
        HeirConfirmation existing = CONFIRMATIONS_BY_BENEFACTOR.get(benefactorUuid);
        if (existing == null) {
            return;
        }
        UUID currentHeir = LegacyManager.getHeir(benefactorUuid);
        if (currentHeir != null && currentHeir.equals(existing.getHeirUuid())) {
            return;
        }
        CONFIRMATIONS_BY_BENEFACTOR.remove(benefactorUuid);
        persistConfirmations();
    }

    private static boolean isOnConfirmActionCooldown(@Nonnull UUID heirUuid) {
        float cooldownSeconds = Cultivation.getDaoInheritanceConfig().get()
                .getDaoInheritanceConfirmCooldownSeconds();
        // Example: 2.5 s gives 2500 ms. A cooldown of 0 never blocks.
        long cooldownMillis = (long) (cooldownSeconds * 1000f);
        Long last = CONFIRM_ACTION_LAST_MILLIS.get(heirUuid);
        // A player with no recorded action is never on cooldown.
        return last != null && System.currentTimeMillis() - last < cooldownMillis;
    }

    private static void markConfirmActionNow(@Nonnull UUID heirUuid) {
        CONFIRM_ACTION_LAST_MILLIS.put(heirUuid, System.currentTimeMillis());
    }

    /** Rewrites the persisted ledger from the in-memory map (snapshot copy). */
    private static void persistConfirmations() {
        DaoInheritanceRivalryManager.mutateAndPersist(data -> {
            // Snapshots the map's values into a new array that replaces the persisted one
            // wholesale.
            data.setHeirConfirmations(CONFIRMATIONS_BY_BENEFACTOR.values().toArray(new HeirConfirmation[0]));
            return true;
        });
    }

    /**
     * Returns the player's current comprehension-time multiplier. Misses are non-blocking: return
     * the last known multiplier (or neutral 1.0) and enqueue one bounded recompute sample.
     */
    public static float getComprehensionMultiplier(@Nonnull UUID uuid) {
        if (!isEnabled()) {
            return 1.0f;
        }

        DaoInheritanceConfig config = Cultivation.getDaoInheritanceConfig().get();
        long now = System.currentTimeMillis();
        // Example: a 30 s interval gives 30000 ms.
        long refreshMillis = (long) (config.getDaoInheritanceBonusRefreshIntervalSeconds() * 1000f);

        // Draining happens before the lookup, so callers pay for up to two queued recomputes for
        // any players. This call may also pick up the value just computed for its own uuid.
        drainRecomputeQueue(config, RECOMPUTES_PER_CALL);

        CachedMultiplier cached = MULTIPLIER_CACHE.get(uuid);
        if (cached != null && now - cached.computedAtMillis() < refreshMillis) {
            return cached.multiplier();
        }

        // When the entry is stale or missing, the uuid is queued and a later call computes it. A
        // first-ever call returns 1.0.
        enqueueRecompute(uuid);
        return cached == null ? 1.0f : cached.multiplier();
    }

    private static void enqueueRecompute(@Nonnull UUID uuid) {
        if (QUEUED_FOR_RECOMPUTE.add(uuid)) {
            RECOMPUTE_QUEUE.add(uuid);
        }
    }

    private static void drainRecomputeQueue(@Nonnull DaoInheritanceConfig config, int budget) {
        for (int i = 0; i < budget; i++) {
            UUID next = RECOMPUTE_QUEUE.poll();
            if (next == null) {
                return;
            }
            // Removed from the set before computing, so the uuid can be queued again afterward.
            QUEUED_FOR_RECOMPUTE.remove(next);

            float multiplier = computeMultiplier(next, config);
            MULTIPLIER_CACHE.put(next, new CachedMultiplier(multiplier, System.currentTimeMillis()));
        }
    }

    /**
     * @return [0] summed current composite mastery scores across the player's guarded kinship tree,
     *     [1] kinship-tree member count (self included).
     */
    @Nonnull
    private static float[] combinedScoreAndSize(@Nonnull UUID uuid) {
        Set<UUID> connected = DaoInheritanceGraph.getConnectedMembers(uuid, true);

        float combined = 0f;
        for (UUID member : connected) {
            DaoMasteryLeaderboard.MasteryEntry entry = DaoMasteryLeaderboard.get(member);
            // Members with no leaderboard entry add 0. The player's own score is included.
            combined += (entry == null) ? 0f : entry.compositeScore();
        }
        return new float[]{combined, connected.size()};
    }

    private static float computeMultiplier(@Nonnull UUID uuid,
                                           @Nonnull DaoInheritanceConfig config) {
        float[] combinedAndSize = combinedScoreAndSize(uuid);
        // A tree of one returns the neutral multiplier regardless of the player's own score.
        if (combinedAndSize[1] <= 1f) {
            return 1.0f;
        }

        // Negative settings clamp to 0, which yields no bonus.
        float capPercent = Math.max(0f, config.getDaoInheritanceBonusCapPercent());
        float perPointPercent = Math.max(0f, config.getDaoInheritanceBonusPerPointPercent());
        // Example: 0.5% per point with a combined score of 40 gives 20%. With a cap of 15%, that
        // becomes 15%, for a multiplier of 1.15.
        float bonusPercent = Math.min(capPercent, perPointPercent * combinedAndSize[0]);
        return 1.0f + (bonusPercent / 100.0f);
    }

    /**
     * Returns a live preview of the summed composite scores across the player's guarded tree.
     */
    public static float computeTreeCombinedScoreLive(@Nonnull UUID uuid) {
        if (!isEnabled()) {
            return 0f;
        }
        // Bypasses the cache and the queue and runs a full guarded traversal on every call.
        return combinedScoreAndSize(uuid)[0];
    }
}
