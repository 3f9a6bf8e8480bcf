package plugin.siren.Utils.Dao;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Dao.PersonalDao;
import plugin.siren.Utils.Config.DaoComprehensionConfig;
import plugin.siren.Utils.Config.DaoMasteryConfig;
import plugin.siren.Utils.Season.SeasonManager;

/**
 * Dao Mastery leaderboard maintenance.
 *
 * <p>Tracks who has the deepest comprehension across heavenly + personal Daos. Public API:
 * {@link #record} (recompute and store a player's entry), {@link #get(UUID)} (single lookup), and
 * {@link #top(int)} (sorted query).
 *
 * <p>Composite = {@code heavenlyWeight * heavenlyFraction + personalWeight * Σ personalFraction + manifestBonus * count}.
 * Weights are read from {@code DaoMasteryConfig}; the constants below are the defaults used when that config is not
 * set.
 */
public final class DaoMasteryLeaderboard {

    /**
     * Minimum gap between disk writes triggered by record. Changes made in between stay in memory
     * with dirty set until a later record passes the gap or flush runs.
     */
    private static final long PERSIST_INTERVAL_MILLIS = 47_000L;
    private static final float DEFAULT_HEAVENLY_WEIGHT = 1.0f;
    private static final float DEFAULT_PERSONAL_WEIGHT = 1.0f;
    /**
     * Used only when init has not supplied a mastery config. With these defaults, a heavenly
     * fraction of 0.5, personal fractions of 0.4 and 1.0, and two manifested Daos give 0.5 + 1.4 +
     * 0.2 = 2.1.
     */
    private static final float DEFAULT_MANIFEST_BONUS = 0.1f;

    public record MasteryEntry(
            @Nonnull UUID uuid,
            @Nonnull String username,
            float heavenlyFraction,
            int manifestedCount,
            float compositeScore
    ) {}

    /**
     * Concurrent maps let get, top and seasonDelta read while record writes. persist copies from
     * them under the class lock.
     */
    private static final Map<UUID, MasteryEntry> ENTRIES = new ConcurrentHashMap<>();

    private static Config<DaoMasteryLeaderboardData> dataFile;
    private static Config<DaoMasteryConfig> config;
    private static volatile long lastPersistMillis;
    private static volatile boolean dirty;

    private DaoMasteryLeaderboard() {
    }

    /**
     * An entry remembers which {@link SeasonManager} season id last captured its {@code baseline}
     * composite score. The next {@link #record} call sees a season id
     * mismatch and re-baselines, so the per-player seasonal composite
     * gain is measured as {@code currentComposite - baseline}.
     */
    private record SeasonSnapshot(int seasonId, float baselineCompositeScore) {}

    private static final Map<UUID, SeasonSnapshot> SEASON_SNAPSHOTS = new ConcurrentHashMap<>();

    /**
     * Initialise the leaderboard from the supplied config files.
     */
    public static void init(@Nonnull Config<DaoMasteryLeaderboardData> file,
                            @Nonnull Config<DaoMasteryConfig> masteryConfig) {
        dataFile = file;
        config = masteryConfig;
        // Clearing first makes a repeated init replace the earlier state rather than merge into
        // it.
        ENTRIES.clear();
        for (DaoMasteryLeaderboardData.Entry row : file.get().getEntries()) {
            if (row == null || row.getUuid() == null) continue;
            try {
                // UUID.fromString throws IllegalArgumentException on malformed text, so one bad
                // row is dropped without aborting the load.
                UUID uuid = UUID.fromString(row.getUuid());
                ENTRIES.put(uuid, new MasteryEntry(
                        uuid,
                        row.getUsername(),
                        row.getHeavenlyFraction(),
                        row.getManifestedCount(),
                        row.getCompositeScore()
                ));
            } catch (IllegalArgumentException ex) {
                // Skip rows with malformed UUIDs.
            }
        }
        SEASON_SNAPSHOTS.clear();
        for (DaoMasteryLeaderboardData.SeasonSnapshotRow row : file.get().getSeasonSnapshots()) {
            if (row == null) continue;
            try {
                UUID uuid = UUID.fromString(row.getUuid());
                // Snapshots from earlier seasons are loaded too. seasonDelta ignores them,
                // maybeBaselineSeason overwrites them, and the next persist drops them.
                SEASON_SNAPSHOTS.put(uuid, new SeasonSnapshot(row.getSeasonId(), row.getBaselineCompositeScore()));
            } catch (IllegalArgumentException ignored) {
                // Skip rows with malformed UUIDs.
            }
        }
        Cultivation.LOGGER.atInfo().log("Loaded %d Dao Mastery leaderboard entr(ies).", ENTRIES.size());
    }

    /**
     * Recompute and store the leaderboard entry for {@code playerRef} from their freshly-mutated comprehension.
     * Throttled persistence — the in-memory map updates synchronously but
     * the on-disk write only fires when {@link #PERSIST_INTERVAL_MILLIS} has elapsed since the last save.
     *
     * <p>Does nothing when {@code playerRef} is {@code null} or invalid, or while the player's test profile is active.
     */
    public static void record(@Nonnull com.hypixel.hytale.component.ComponentAccessor<EntityStore> accessor,
                              @Nonnull Ref<EntityStore> ref,
                              @Nullable PlayerRef playerRef,
                              @Nonnull DaoComprehensionComponent comprehension) {
        if (playerRef == null || !playerRef.isValid()) return;
        CultivationProfilesComponent profiles = accessor.getComponent(ref, CultivationProfilesComponent.getComponentType());
        // Progress made under a test profile never reaches the leaderboard or a season baseline. A
        // player without the profiles component is recorded normally.
        if (profiles != null && profiles.isTestActive()) return;
        MasteryEntry fresh = computeSnapshot(playerRef, comprehension);
        // Capture prior composite to baseline the season if needed.
        MasteryEntry prior = ENTRIES.get(fresh.uuid());
        ENTRIES.put(fresh.uuid(), fresh);
        // If we are inside an active season and have no snapshot for the current season yet, baseline the entry now.
        // We use the prior composite (which may be 0.0f for new entrants) so the seasonal delta measures
        // "this season's improvement", not "all-time, minus a stale end-of-last-season baseline".
        maybeBaselineSeason(fresh.uuid(), prior == null ? 0.0f : prior.compositeScore());
        dirty = true;
        long now = System.currentTimeMillis();
        // lastPersistMillis starts at zero, so the first record after startup always writes.
        if (now - lastPersistMillis >= PERSIST_INTERVAL_MILLIS) {
            lastPersistMillis = now;
            persist();
        }
    }

    /**
     * Compute the snapshot for a player without mutating the in-memory map.
     *
     * @implNote Pulls {@code heavenlyDaoMax} (comprehension cap) from {@link DaoComprehensionConfig} and the three
     *     weights from {@link DaoMasteryConfig}.
     */
    @Nonnull
    public static MasteryEntry computeSnapshot(@Nonnull PlayerRef playerRef,
                                               @Nonnull DaoComprehensionComponent comprehension) {
        // The floor keeps the division finite when the configured cap is zero or negative. The
        // clamp then bounds the result to 0..1, so a heavenly value of 300 against a cap of 1000
        // gives 0.3, and 1500 gives 1.
        float heavenlyMax = Math.max(0.0001f,
                Cultivation.getDaoComprehensionConfig().get().getHeavenlyDaoMax());
        float heavenlyFraction = clamp01(comprehension.getHeavenly() / heavenlyMax);
        float personalFractionSum = 0f;
        Set<String> manifested = comprehension.getManifestedKeys();
        for (String key : manifested) {
            PersonalDao dao = DaoComprehensionManager.getPersonalDao(key);
            // A key with no registered personal Dao adds nothing to the sum but still counts
            // toward manifestedCount below.
            if (dao == null) continue;
            float max = Math.max(0.0001f, dao.getMaxComprehension());
            personalFractionSum += clamp01(comprehension.getPersonalComprehension(key) / max);
        }
        int manifestedCount = manifested.size();
        DaoMasteryConfig cfg = config == null ? null : config.get();
        float heavenlyWeight = cfg == null ? DEFAULT_HEAVENLY_WEIGHT : cfg.getDaoMasteryHeavenlyWeight();
        float personalWeight = cfg == null ? DEFAULT_PERSONAL_WEIGHT : cfg.getDaoMasteryPersonalWeight();
        float manifestBonus = cfg == null ? DEFAULT_MANIFEST_BONUS : cfg.getDaoMasteryManifestBonus();
        float composite = heavenlyWeight * heavenlyFraction
                + personalWeight * personalFractionSum
                + manifestBonus * manifestedCount;
        return new MasteryEntry(playerRef.getUuid(), playerRef.getUsername(),
                heavenlyFraction, manifestedCount, composite);
    }

    /**
     * Flush the in-memory map to disk regardless of the throttle window, if anything changed since the last save.
     */
    public static synchronized void flush() {
        // An explicit flush when nothing has changed skips the write.
        if (!dirty) return;
        persist();
    }

    private static synchronized void persist() {
        if (dataFile == null) return;
        // Cleared before the snapshot, so a record landing mid-write marks the board dirty again.
        dirty = false;
        DaoMasteryLeaderboardData.Entry[] rows = new DaoMasteryLeaderboardData.Entry[ENTRIES.size()];
        int i = 0;
        for (MasteryEntry entry : ENTRIES.values()) {
            // The map may change while it is being iterated. This bound stops an overrun if
            // entries were added after sizing, and the copy below trims the array if entries were
            // removed.
            if (i >= rows.length) break;
            rows[i++] = new DaoMasteryLeaderboardData.Entry(
                    entry.uuid().toString(),
                    entry.username(),
                    entry.heavenlyFraction(),
                    entry.manifestedCount(),
                    entry.compositeScore());
        }
        dataFile.get().setEntries(i == rows.length ? rows : java.util.Arrays.copyOf(rows, i));
        // Drop snapshots from other seasons before writing the current season's baselines.
        int seasonId = SeasonManager.currentSeasonId();
        // maybeBaselineSeason stores only positive season ids, so when no season is active every
        // snapshot is dropped here.
        SEASON_SNAPSHOTS.entrySet().removeIf(kv -> kv.getValue().seasonId() != seasonId);
        DaoMasteryLeaderboardData.SeasonSnapshotRow[] snapRows =
                new DaoMasteryLeaderboardData.SeasonSnapshotRow[SEASON_SNAPSHOTS.size()];
        int j = 0;
        for (Map.Entry<UUID, SeasonSnapshot> kv : SEASON_SNAPSHOTS.entrySet()) {
            if (j >= snapRows.length) break;
            snapRows[j++] = new DaoMasteryLeaderboardData.SeasonSnapshotRow(
                    kv.getKey().toString(), kv.getValue().seasonId(), kv.getValue().baselineCompositeScore());
        }
        dataFile.get().setSeasonSnapshots(
                j == snapRows.length ? snapRows : java.util.Arrays.copyOf(snapRows, j));
        try {
            dataFile.save();
        } catch (RuntimeException ex) {
            // If save throws, the flag is set again and a later flush or record writes again.
            dirty = true;
            throw ex;
        }
    }

    /**
     * @param uuid player UUID
     * @return most recent {@link MasteryEntry} for the player, or {@code null} if never recorded.
     */
    @Nullable
    public static MasteryEntry get(@Nonnull UUID uuid) {
        return ENTRIES.get(uuid);
    }

    /**
     * @return up to {@code limit} entries sorted by composite score descending. Defensive copy — caller may iterate
     *     freely without locking.
     */
    public static List<MasteryEntry> top(int limit) {
        List<MasteryEntry> snapshot = new ArrayList<>(ENTRIES.values());
        // Equal scores keep map iteration order, because the list sort is stable.
        snapshot.sort(Comparator.comparingDouble(MasteryEntry::compositeScore).reversed());
        return snapshot.size() > limit ? snapshot.subList(0, limit) : snapshot;
    }

    // =====================================================================================================================
    // Seasonal tracking
    // =====================================================================================================================

    /**
     * If a season is active and the player has no snapshot for it yet, capture
     * {@code baselineScore} as the season's starting composite. Subsequent
     * calls within the same season are no-ops.
     */
    private static void maybeBaselineSeason(@Nonnull UUID uuid, float baselineScore) {
        int seasonId = SeasonManager.currentSeasonId();
        if (seasonId <= 0) return;
        SeasonSnapshot existing = SEASON_SNAPSHOTS.get(uuid);
        if (existing == null || existing.seasonId() != seasonId) {
            SEASON_SNAPSHOTS.put(uuid, new SeasonSnapshot(seasonId, baselineScore));
            dirty = true;
        }
    }

    /**
     * @return composite-score gain since the player's baseline for the current season. Zero when the player has no
     *     entry or no snapshot for the current season. Never negative — a drop below the baseline counts as zero.
     */
    public static float seasonDelta(@Nonnull UUID uuid) {
        MasteryEntry current = ENTRIES.get(uuid);
        if (current == null) return 0f;
        int seasonId = SeasonManager.currentSeasonId();
        SeasonSnapshot snapshot = SEASON_SNAPSHOTS.get(uuid);
        if (snapshot == null || snapshot.seasonId() != seasonId) return 0f;
        // Example: a baseline of 1.2 with a current score of 2.0 gives 0.8, and a current score of
        // 1.0 gives 0.
        return Math.max(0f, current.compositeScore() - snapshot.baselineCompositeScore());
    }

    /**
     * @return up to {@code limit} entries sorted by per-season delta descending.
     */
    @Nonnull
    public static List<MasteryEntry> topSeasonDelta(int limit) {
        List<MasteryEntry> snapshot = new ArrayList<>(ENTRIES.values());
        // The delta is computed once per row before sorting.
        Map<UUID, Float> deltas = new HashMap<>();
        for (MasteryEntry e : snapshot) deltas.put(e.uuid(), seasonDelta(e.uuid()));
        snapshot.sort(Comparator.<MasteryEntry>comparingDouble(e -> deltas.get(e.uuid())).reversed());
        return snapshot.size() > limit ? snapshot.subList(0, limit) : snapshot;
    }

    private static float clamp01(float v) {
        // A NaN input comes back as NaN, because Math.min and Math.max pass it through.
        return Math.max(0f, Math.min(1f, v));
    }
}
