package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.ProgressionProvider;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Season.SeasonManager;

/**
 * The server-wide cultivation leaderboard: one row per observed player, kept in a
 * plugin config file so it survives restarts. Rows are updated in place in memory and
 * written to the file at most once a minute, or on {@link #flush()}.
 *
 * <p>Also keeps a per-season level baseline for each player so the board can be ranked
 * by growth during the current season.
 */
public final class CultivationLeaderboard {
    private CultivationLeaderboard() {
    }

    /** Flush cadence — stats ride memory, this bounds how stale the file can be. */
    private static final long PERSIST_INTERVAL_MILLIS = 60_000L;

    /**
     * One snapshot row: the player's identity, realm and stage ordinals, qi, level,
     * equipped title id and ascension count.
     */
    public record Entry(UUID uuid, String username, int realmOrdinal, int stageOrdinal,
                        float qi, int level, String titleId, int ascensionCount) {
    }

    /**
     * Concurrent map because record may run on several world threads while top and seasonDelta
     * read it.
     */
    private static final Map<UUID, Entry> ENTRIES = new ConcurrentHashMap<>();

    /** The config handle, set by {@link #init}; {@code null} = no persistence, in which
     *  case the board simply lives in memory. */
    private static Config<LeaderboardData> dataFile;

    /** Last write instant; {@link #record} persists when this is a minute old. */
    private static volatile long lastPersistMillis;

    /** Whether the in-memory state differs from the file since the last {@link #persist} —
     *  keeps {@link #flush()} from re-writing an unchanged board. */
    private static volatile boolean dirty;

    /** One player's season-delta baseline: which season it was taken in and the level
     *  observed then. The season delta is {@code max(0, currentLevel - baselineLevel)}. */
    private record SeasonSnapshot(int seasonId, int baselineLevel) {
    }

    private static final Map<UUID, SeasonSnapshot> SEASON_SNAPSHOTS = new ConcurrentHashMap<>();

    /** Loads the persisted board and season baselines. */
    public static void init(@Nonnull Config<LeaderboardData> file) {
        dataFile = file;
        // Cleared first, so calling init again replaces the board instead of merging it with the
        // old one.
        ENTRIES.clear();
        for (LeaderboardEntry row : file.get().getEntries()) {
            if (row == null || row.getUuid() == null) continue;
            try {
                // UUID.fromString throws IllegalArgumentException on a malformed id, which the
                // catch below turns into a skipped row.
                UUID uuid = UUID.fromString(row.getUuid());
                ENTRIES.put(uuid, new Entry(uuid, row.getUsername(), row.getRealmOrdinal(),
                        row.getStageOrdinal(), row.getQi(), row.getLevel(), row.getTitleId(),
                        row.getAscensionCount()));
            } catch (IllegalArgumentException ignored) {
                // A hand-edited / corrupt uuid is skipped rather than sinking the boot.
            }
        }
        // Reload the season-delta baselines so a restart doesn't reset the current season.
        SEASON_SNAPSHOTS.clear();
        // Null rows are skipped here. A corrupt uuid is caught below.
        for (LeaderboardData.SeasonSnapshotRow row : file.get().getSeasonSnapshots()) {
            if (row == null) continue;
            try {
                SEASON_SNAPSHOTS.put(UUID.fromString(row.getUuid()),
                        new SeasonSnapshot(row.getSeasonId(), row.getBaselineLevel()));
            } catch (IllegalArgumentException ignored) {
                // Corrupt uuid → drop the baseline; that player ranks 0 this season, harmless.
            }
        }
        // Counts only the rows that parsed, not the rows in the file.
        Cultivation.LOGGER.atInfo().log("Loaded %d leaderboard entr(ies).", ENTRIES.size());
    }

    /**
     * Upserts one player's row from their cultivation component. Players with an active
     * test profile are skipped. Persists when the last write is at least a minute old.
     */
    public static void record(@Nonnull ComponentAccessor<EntityStore> accessor,
                              @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                              @Nonnull CultivationComponent component) {
        if (!playerRef.isValid()) return;
        CultivationProfilesComponent profiles = accessor.getComponent(ref,
                CultivationProfilesComponent.getComponentType());
        // While a test profile is active, the player's existing row is left as it was, not
        // updated.
        if (profiles != null && profiles.isTestActive()) return;
        CultivationSettingsComponent settings = accessor.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        // A missing settings component or a null title is stored as an empty string, so rows never
        // carry a null title id.
        String titleId = settings != null && settings.getTitleId() != null ? settings.getTitleId() : "";
        AscensionComponent ascension = accessor.getComponent(ref, AscensionComponent.getComponentType());
        int level = CultivationManager.getGlobalLevel(accessor, ref, component);
        // Rows are immutable records, so each observation replaces the whole row under the
        // player's UUID.
        ENTRIES.put(playerRef.getUuid(), new Entry(playerRef.getUuid(), playerRef.getUsername(),
                CultivationManager.getEffectiveRealm(accessor, ref, component).ordinal(),
                component.getStage().ordinal(), CultivationManager.getQi(accessor, ref, component),
                level, titleId, ascension == null ? 0 : ascension.getAscensionCount()));
        // The baseline uses the same level as the row just written, so a player's first record in
        // a season has a delta of 0.
        maybeBaselineSeason(playerRef.getUuid(), level);
        dirty = true;
        // lastPersistMillis starts at 0, so the first record after boot persists immediately.
        // After that, at most one write per minute comes from here.
        long now = System.currentTimeMillis();
        if (now - lastPersistMillis >= PERSIST_INTERVAL_MILLIS) {
            lastPersistMillis = now;
            persist();
        }
    }

    /** Writes the board to the plugin config if anything changed since the last write.
     *  No-op without a backing file and when nothing is dirty. */
    public static synchronized void flush() {
        // Without a backing file, persist returns early and dirty stays set. Flush then remains a
        // cheap no-op.
        if (dirty) persist();
    }

    private static synchronized void persist() {
        if (dataFile == null) return; // no backing file: memory only
        // Cleared before the snapshot, so a record landing mid-write marks the board dirty again.
        dirty = false;
        // Sized from a snapshot of the map's size. The weakly consistent iterator below may see a
        // different number of entries.
        LeaderboardEntry[] rows = new LeaderboardEntry[ENTRIES.size()];
        int i = 0;
        for (Entry e : ENTRIES.values()) {
            if (i >= rows.length) break; // a player added mid-write: picked up next flush
            rows[i++] = new LeaderboardEntry(e.uuid().toString(), e.username(), e.realmOrdinal(),
                    e.stageOrdinal(), e.qi(), e.level(), e.titleId(), e.ascensionCount());
        }
        // Trims unused slots. For example, 5 slots with 4 filled are saved as 4 rows.
        dataFile.get().setEntries(i == rows.length ? rows : Arrays.copyOf(rows, i));
        // Prune the season-delta baselines to THIS season (rows for an ended season are
        // dead weight — they can never match again), then persist them alongside the board.
        int currentSeason = SeasonManager.currentSeasonId();
        // Outside a season (id 0), every stored baseline is dropped on the next write. In season
        // 3, all season-2 rows go.
        SEASON_SNAPSHOTS.entrySet().removeIf(e -> e.getValue().seasonId() != currentSeason);
        LeaderboardData.SeasonSnapshotRow[] snaps =
                new LeaderboardData.SeasonSnapshotRow[SEASON_SNAPSHOTS.size()];
        int s = 0;
        for (Map.Entry<UUID, SeasonSnapshot> e : SEASON_SNAPSHOTS.entrySet()) {
            if (s >= snaps.length) break;
            snaps[s++] = new LeaderboardData.SeasonSnapshotRow(e.getKey().toString(),
                    e.getValue().seasonId(), e.getValue().baselineLevel());
        }
        dataFile.get().setSeasonSnapshots(s == snaps.length ? snaps : Arrays.copyOf(snaps, s));
        try {
            dataFile.save();
        } catch (RuntimeException ex) {
            // If save throws, the board is marked dirty again and the next flush retries.
            dirty = true;
            throw ex;
        }
    }

    /** Stamps the player's season baseline if this season hasn't seen them yet —
     *  once per player per season, so the season ranking measures growth, not absolute
     *  standing. No-op outside a season. */
    private static void maybeBaselineSeason(@Nonnull UUID uuid, int currentLevel) {
        int seasonId = SeasonManager.currentSeasonId();
        // Season ids of 0 or below mean no season is running, so no baseline is taken.
        if (seasonId <= 0) return;
        SeasonSnapshot existing = SEASON_SNAPSHOTS.get(uuid);
        // A baseline from an earlier season is overwritten, which resets that player's growth to
        // 0.
        if (existing == null || existing.seasonId() != seasonId) {
            SEASON_SNAPSHOTS.put(uuid, new SeasonSnapshot(seasonId, currentLevel));
            dirty = true;
        }
    }

    /** The player's season growth — levels gained since their season baseline (0 if they
     *  have no baseline this season, or aren't on the board). */
    public static int seasonDelta(@Nonnull UUID uuid) {
        Entry e = ENTRIES.get(uuid);
        if (e == null) return 0;
        int seasonId = SeasonManager.currentSeasonId();
        SeasonSnapshot snap = SEASON_SNAPSHOTS.get(uuid);
        if (snap == null || snap.seasonId() != seasonId) return 0;
        // Clamped so a level drop never ranks negative. Baseline 40 and level 55 gives 15; level
        // 30 gives 0.
        return Math.max(0, e.level() - snap.baselineLevel());
    }

    /** The board ranked by this season's growth, highest first, capped at {@code limit}. */
    @Nonnull
    public static List<Entry> topSeasonDelta(int limit) {
        List<Entry> rows = new ArrayList<>(ENTRIES.values());
        // The delta is computed once per row before sorting. Ties keep the map's iteration order,
        // because List.sort is stable.
        Map<UUID, Integer> deltas = new HashMap<>();
        for (Entry e : rows) deltas.put(e.uuid(), CultivationLeaderboard.seasonDelta(e.uuid()));
        rows.sort(java.util.Comparator.comparingInt(
                (Entry e) -> deltas.get(e.uuid())).reversed());
        // The returned sublist is a view of a fresh list, so it does not alias ENTRIES. limit must
        // not be negative.
        return rows.size() > limit ? rows.subList(0, limit) : rows;
    }

    /** One player's row, or {@code null} if they have never been observed. */
    @Nullable
    public static Entry get(@Nonnull UUID uuid) {
        return ENTRIES.get(uuid);
    }

    /** The board ranked by ascension count, then level, then qi, highest first, capped at
     *  {@code limit}. */
    public static List<Entry> top(int limit) {
        List<Entry> rows = new ArrayList<>(ENTRIES.values());
        // reversed() flips the whole chain, so ascensions, level and qi all sort descending.
        rows.sort(Comparator.comparingInt(Entry::ascensionCount)
                .thenComparingInt(Entry::level)
                .thenComparingDouble(Entry::qi)
                .reversed());
        // Same cap rule as topSeasonDelta: the list is returned whole when it has no more rows
        // than limit.
        return rows.size() > limit ? rows.subList(0, limit) : rows;
    }

    /** The entry's rank label: the progression provider's label for its level when present,
     *  the realm name otherwise. Out-of-range ordinals are clamped rather than throwing. */
    @Nonnull
    public static Message rankLabelOf(@Nonnull Entry entry) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) {
            // A provider that returns null for this level falls back to the realm name below.
            Message epochLabel = provider.getRankLabelForLevel(entry.level());
            if (epochLabel != null) {
                return epochLabel;
            }
        }
        CultivationRealm[] realms = CultivationRealm.values();
        return Text.of(realms[clamp(entry.realmOrdinal(), realms.length)].getTranslationKey());
    }

    /**
     * The entry's sub-rank label: the provider's sub-rank for its level when the provider
     * names the rank (empty if it has no sub-rank), otherwise the stage name.
     */
    @Nonnull
    public static Message subRankLabelOf(@Nonnull Entry entry) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        // Must mirror rankLabelOf's choice, so the stage name is paired only with the realm name.
        if (provider == null || provider.getRankLabelForLevel(entry.level()) == null) {
            CultivationStage[] stages = CultivationStage.values();
            return Text.of(stages[clamp(entry.stageOrdinal(), stages.length)].getTranslationKey());
        }
        Message subRank = provider.getSubRankLabelForLevel(entry.level());
        return subRank != null ? subRank : Message.empty();
    }

    private static int clamp(int ordinal, int length) {
        // Clamps into the array's range. With length 5, -1 becomes 0 and 9 becomes 4.
        return Math.min(Math.max(ordinal, 0), length - 1);
    }
}
