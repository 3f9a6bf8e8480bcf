/*
 * Runs a timed season cycle whose state lives in static fields that are restored from a persisted
 * data file and written back to it. init must run first: it copies the stored season id, start
 * time, watermark and champion lists into memory, then calls tick once. Each tick compares the
 * elapsed time with the configured length; once it is reached, closeSeason records Hall of Fame
 * entries and champion UUIDs from the Path War, cultivation, Dao mastery and sect ladders, and
 * startNewSeason then bumps the id. Every change is saved through persist, and the champion checks
 * and historySnapshot read the resulting state.
 */
package plugin.siren.Utils.Season;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Dao.DaoMasteryLeaderboard;
import plugin.siren.Utils.PathWar.PathWarEntry;
import plugin.siren.Utils.PathWar.PathWarManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Facade for the season cycle.
 *
 * <p>The manager is fully passive: it advances only when {@link #tick(boolean)}
 * is called, so season transitions happen without a heartbeat of its own.</p>
 *
 * <p>Concurrency: {@link #seasonId} and {@link #seasonStartMillis} may be read from
 * other threads while {@link #tick(boolean)} mutates them, so both fields are
 * {@code volatile}. {@link #tick(boolean)} is also serialised under the
 * {@code SeasonManager} monitor so two callers can't roll the season twice in
 * quick succession.</p>
 */
public final class SeasonManager {

    /**
     * Ladder keys written into each HallOfFameEntry, so history records can be told apart by the
     * ladder that produced them.
     */
    public static final String LADDER_PATHWAR = "pathwar";
    public static final String LADDER_CULTIVATION = "cultivation";
    public static final String LADDER_DAOMASTERY = "daomastery";
    public static final String LADDER_SECT = "sect";
    public static final String LADDER_TOURNAMENT = "tournament";

    /**
     * Set only by init and null until then, which makes isEnabled return false and turns persist
     * and historySnapshot into no-ops.
     */
    private static Config<SeasonConfig> configFile;
    private static Config<SeasonHallOfFameData> dataFile;

    private static volatile int seasonId;
    private static volatile long seasonStartMillis;
    /** Watermark used to avoid double-recording the same season. */
    private static volatile int lastRecordedSeasonId;

    /**
     * Champion UUID strings for each ladder, filled by closeSeason and stored comma-joined by
     * persist. closeSeason only adds to these sets, so a UUID stays a champion through later
     * seasons; it is removed only when init reloads a stored list without it.
     */
    private static final Set<String> PATHWAR_CHAMPIONS = ConcurrentHashMap.newKeySet();
    private static final Set<String> CULTIVATION_CHAMPIONS = ConcurrentHashMap.newKeySet();
    private static final Set<String> DAOMASTERY_CHAMPIONS = ConcurrentHashMap.newKeySet();
    private static final Set<String> SECT_CHAMPIONS = ConcurrentHashMap.newKeySet();

    private SeasonManager() {
    }

    public static synchronized void init(
            @Nonnull Config<SeasonConfig> configFileIn,
            @Nonnull Config<SeasonHallOfFameData> dataFileIn
    ) {
        configFile = configFileIn;
        dataFile = dataFileIn;
        // State must be restored before tick runs: with seasonStartMillis still zero, tick would
        // open a fresh season instead of checking the stored one.
        SeasonHallOfFameData d = dataFileIn.get();

        seasonId = d.getSeasonId();
        seasonStartMillis = d.getSeasonStartMillis();
        lastRecordedSeasonId = d.getLastRecordedSeasonId();
        loadChampions(PATHWAR_CHAMPIONS, d.getPathWarChampionUuids());
        loadChampions(CULTIVATION_CHAMPIONS, d.getCultivationChampionUuids());
        loadChampions(DAOMASTERY_CHAMPIONS, d.getDaoMasteryChampionUuids());
        loadChampions(SECT_CHAMPIONS, d.getSectChampionUuids());

        // Handles a season that ran out while the server was down. Because broadcastMessages is
        // false, that close is recorded and logged but not announced.
        tick(false);
        Cultivation.LOGGER.atInfo().log("Season manager initialized - season %d running.", seasonId);
    }

    /**
     * Inverse of the String.join in persist: each piece is trimmed and blank pieces are skipped,
     * so "a, ,b" loads as {a, b}.
     */
    private static void loadChampions(@Nonnull Set<String> target, @Nonnull String commaJoined) {
        target.clear();
        for (String s : commaJoined.split(",")) {
            if (!s.isBlank()) {
                target.add(s.trim());
            }
        }
    }

    public static boolean isEnabled() {
        return configFile != null && configFile.get().isSeasonEnabled();
    }

    public static int currentSeasonId() {
        return seasonId;
    }

    /**
     * Opens the first season if none exists yet and closes/starts new seasons once the configured length elapses.
     */
    public static synchronized void tick(boolean broadcastMessages) {
        if (!isEnabled()) {
            return;
        }
        // A zero start time means no season exists yet, so the first enabled tick opens the next
        // season id without closing anything.
        if (seasonStartMillis == 0L) {
            startNewSeason();
            return;
        }
        // Non-finite lengths fall back to 28 days, and any length is floored at 0.01 days (864,000
        // ms, 14.4 minutes). For example, 28 days gives about 2.42 billion ms.
        float lengthDays = configFile.get().getSeasonLengthDays();
        if (!Float.isFinite(lengthDays)) {
            lengthDays = 28f;
        }
        long lengthMillis = (long) (Math.max(0.01f, lengthDays) * 86_400_000f);
        // At most one close and one start happen per tick, even if several lengths have passed.
        // The new season starts at the current time, so skipped periods are not recorded
        // separately.
        if (System.currentTimeMillis() - seasonStartMillis >= lengthMillis) {
            closeSeason(broadcastMessages);
            startNewSeason();
        }
    }

    /**
     * Called only from tick, under the class monitor. The new start time is saved immediately, so
     * a restart continues this season rather than opening another.
     */
    private static void startNewSeason() {
        seasonId++;
        seasonStartMillis = System.currentTimeMillis();
        persist();
    }

    /**
     * Closes the current season: records the top-N winners on each ladder into the
     * persistent Hall of Fame and grants the season-champion titles. Idempotent —
     * {@link #lastRecordedSeasonId} prevents double-recording the same season.
     */
    private static synchronized void closeSeason(boolean broadcastMessages) {
        SeasonConfig cfg = configFile.get();
        // Both limits are floored at 1, so a zero or negative config value still allows one winner
        // per ladder and passes a history limit of at least 1 to addHistory.
        int topN = Math.max(1, cfg.getSeasonHallOfFameTopNPerLadder());
        int maxEntries = Math.max(1, cfg.getSeasonHistoryMaxEntries());
        int closingSeason = seasonId;
        // True when this id was already recorded, for example when the watermark is 5 and the
        // closing season is 5. The ladders are still queried for the announcement and log, but no
        // history or champions are added.
        boolean alreadyRecorded = lastRecordedSeasonId >= closingSeason;

        long now = System.currentTimeMillis();

        // Path War: only the winning side and its top contributors are recorded + titled.
        PathWarManager.SideTotals sides = PathWarManager.sideTotals();
        // A tie, including both sides at zero, leaves winningSide empty, so no Path War history or
        // champions are recorded and the announcement skips that line.
        String winningSide = "";
        float winningScore = 0f;
        if (sides.righteous() > sides.devil()) {
            winningSide = CultivationPath.RIGHTEOUS.name();
            winningScore = sides.righteous();
        } else if (sides.devil() > sides.righteous()) {
            winningSide = CultivationPath.DEVIL.name();
            winningScore = sides.devil();
        }
        if (!alreadyRecorded && !winningSide.isEmpty()) {
            dataFile.get().addHistory(new HallOfFameEntry(LADDER_PATHWAR, "", winningSide, now, winningScore, closingSeason), maxEntries);
            // Only contributors from the winning side receive the Path War title, capped at topN.
            for (PathWarEntry entry : PathWarManager.topContributorsOfSide(winningSide, topN)) {
                PATHWAR_CHAMPIONS.add(entry.getUuid());
            }
        }

        // Cultivation: top-N by season delta.
        List<CultivationLeaderboard.Entry> topCult = CultivationLeaderboard.topSeasonDelta(topN);
        if (!alreadyRecorded) {
            for (CultivationLeaderboard.Entry e : topCult) {
                // The delta is re-read for each entry; a zero or negative delta is skipped, so a
                // quiet season can record fewer than topN winners or none at all.
                int delta = CultivationLeaderboard.seasonDelta(e.uuid());
                if (delta <= 0) {
                    continue;
                }
                dataFile.get().addHistory(new HallOfFameEntry(LADDER_CULTIVATION, e.uuid().toString(), e.username(), now, delta, closingSeason), maxEntries);
                CULTIVATION_CHAMPIONS.add(e.uuid().toString());
            }
        }

        // Dao Mastery: top-N by season delta. Note this ladder is a player ladder, not a sect ladder.
        List<DaoMasteryLeaderboard.MasteryEntry> topDao = DaoMasteryLeaderboard.topSeasonDelta(topN);
        if (!alreadyRecorded) {
            for (DaoMasteryLeaderboard.MasteryEntry e : topDao) {
                float delta = DaoMasteryLeaderboard.seasonDelta(e.uuid());
                if (delta <= 0f) {
                    continue;
                }
                dataFile.get().addHistory(new HallOfFameEntry(LADDER_DAOMASTERY, e.uuid().toString(), e.username(), now, delta, closingSeason), maxEntries);
                DAOMASTERY_CHAMPIONS.add(e.uuid().toString());
            }
        }

        // Sect: only the winning sect + all of its current members get the Sect Season Champion title.
        List<Sect> topSectList = SectManager.topSeasonDelta(topN);
        // The first sect in list order with a positive season score becomes winningSect. Every
        // listed sect with a positive score gets a history entry, but only the winner's members at
        // close time receive the title.
        Sect winningSect = null;
        if (!alreadyRecorded) {
            for (Sect sect : topSectList) {
                int delta = SectManager.seasonScore(sect);
                if (delta <= 0) {
                    continue;
                }
                dataFile.get().addHistory(new HallOfFameEntry(LADDER_SECT, "", sect.getName(), now, delta, closingSeason), maxEntries);
                if (winningSect == null) {
                    winningSect = sect;
                }
            }
            if (winningSect != null) {
                // Members who join the sect after this point are not added.
                for (String memberUuid : winningSect.getMemberUuids()) {
                    SECT_CHAMPIONS.add(memberUuid);
                }
            }
        }

        if (!alreadyRecorded) {
            // Advancing the watermark before persist means the saved data marks this season as
            // done, so a repeated close for the same id adds nothing twice.
            lastRecordedSeasonId = closingSeason;
        }
        persist();

        // Path War side totals start fresh for the next season.
        PathWarManager.resetSeasonTotals();

        if (broadcastMessages) {
            announceSeasonClosed(closingSeason, winningSide, winningScore, topCult, topDao, winningSect);
        }

        Cultivation.LOGGER.atInfo().log(
                "Season %d closed (Path War winner=%s, top Cultivation=%s, top Dao Mastery=%s, top Sect=%s).",
                closingSeason,
                winningSide.isEmpty() ? "none" : winningSide,
                topCult.isEmpty() ? "none" : topCult.get(0).username(),
                topDao.isEmpty() ? "none" : topDao.get(0).username(),
                winningSect == null ? "none" : winningSect.getName());
    }

    private static void announceSeasonClosed(
            int closedSeasonId,
            @Nonnull String winningSide,
            float winningScore,
            @Nonnull List<CultivationLeaderboard.Entry> topCult,
            @Nonnull List<DaoMasteryLeaderboard.MasteryEntry> topDao,
            @Nullable Sect winningSect
    ) {
        Universe universe = Universe.get();
        // When no universe is available nothing is sent, but the close has already been saved.
        if (universe == null) {
            return;
        }
        // The lines are built once and then sent in the same order to every valid player.
        List<Message> lines = new ArrayList<>();
        lines.add(Text.of("server.cultivation.season.playerMsg.seasonClosed")
                .param("season", String.valueOf(closedSeasonId)));
        if (!winningSide.isEmpty()) {
            Message sideLabel = pathWarSideMessage(winningSide);
            lines.add(Text.of("server.cultivation.season.playerMsg.pathWarWinner")
                    .param("side", sideLabel)
                    .param("score", String.valueOf(Math.round(winningScore))));
        }
        CultivationLeaderboard.Entry topEntry = topCult.isEmpty() ? null : topCult.get(0);
        // The top cultivation entry is announced only if its season delta is still positive, the
        // same check that is used when recording.
        if (topEntry != null && CultivationLeaderboard.seasonDelta(topEntry.uuid()) > 0) {
            lines.add(Text.of("server.cultivation.season.playerMsg.cultivationChampion")
                    .param("player", topEntry.username())
                    .param("delta", String.valueOf(CultivationLeaderboard.seasonDelta(topEntry.uuid()))));
        }
        DaoMasteryLeaderboard.MasteryEntry topDaoEntry = topDao.isEmpty() ? null : topDao.get(0);
        if (topDaoEntry != null && DaoMasteryLeaderboard.seasonDelta(topDaoEntry.uuid()) > 0f) {
            lines.add(Text.of("server.cultivation.season.playerMsg.daoMasteryChampion")
                    .param("player", topDaoEntry.username()));
        }
        if (winningSect != null) {
            lines.add(Text.of("server.cultivation.season.playerMsg.sectChampion")
                    .param("sect", winningSect.getName()));
        }
        // Announces closing id plus one, which matches the id startNewSeason sets right after this
        // close.
        lines.add(Text.of("server.cultivation.season.playerMsg.seasonOpened")
                .param("season", String.valueOf(closedSeasonId + 1)));

        for (PlayerRef player : universe.getPlayers()) {
            if (player == null || !player.isValid()) {
                continue;
            }
            for (Message line : lines) {
                player.sendMessage(line);
            }
        }
    }

    /** Translated label for a Path War side; unknown sides fall back to the raw text. */
    @Nonnull
    public static Message pathWarSideMessage(@Nonnull String rawSide) {
        try {
            // valueOf throws IllegalArgumentException for any name not in CultivationPath; the
            // catch turns that into raw, untranslated text.
            CultivationPath path = CultivationPath.valueOf(rawSide);
            return Text.of(path.getTranslationKey());
        } catch (IllegalArgumentException ex) {
            return Message.raw(rawSide);
        }
    }

    /**
     * Copies all in-memory state into the data object and saves it; before init, dataFile is null
     * and nothing is written.
     */
    private static void persist() {
        if (dataFile == null) {
            return;
        }
        SeasonHallOfFameData d = dataFile.get();
        d.setSeasonId(seasonId);
        d.setSeasonStartMillis(seasonStartMillis);
        d.setLastRecordedSeasonId(lastRecordedSeasonId);
        d.setPathWarChampionUuids(String.join(",", PATHWAR_CHAMPIONS));
        d.setCultivationChampionUuids(String.join(",", CULTIVATION_CHAMPIONS));
        d.setDaoMasteryChampionUuids(String.join(",", DAOMASTERY_CHAMPIONS));
        d.setSectChampionUuids(String.join(",", SECT_CHAMPIONS));
        dataFile.save();
    }

    /**
     * Each check compares the UUID's string form, which is the same form that closeSeason and
     * loadChampions store.
     */
    public static boolean isPathWarSeasonChampion(@Nonnull UUID uuid) {
        return PATHWAR_CHAMPIONS.contains(uuid.toString());
    }

    public static boolean isCultivationSeasonChampion(@Nonnull UUID uuid) {
        return CULTIVATION_CHAMPIONS.contains(uuid.toString());
    }

    public static boolean isDaoMasterySeasonChampion(@Nonnull UUID uuid) {
        return DAOMASTERY_CHAMPIONS.contains(uuid.toString());
    }

    public static boolean isSectSeasonChampion(@Nonnull UUID uuid) {
        return SECT_CHAMPIONS.contains(uuid.toString());
    }

    /**
     * Snapshot of the persisted Hall-of-Fame history.
     * Null entries are filtered out so callers can iterate without null checks.
     */
    @Nonnull
    public static List<HallOfFameEntry> historySnapshot() {
        if (dataFile == null) {
            return List.of();
        }
        // A new list is built on every call, so callers can modify it without affecting the stored
        // array.
        HallOfFameEntry[] arr = dataFile.get().getHistory();
        if (arr == null) {
            return List.of();
        }
        List<HallOfFameEntry> out = new ArrayList<>(arr.length);
        for (HallOfFameEntry entry : arr) {
            if (entry != null) {
                out.add(entry);
            }
        }
        return out;
    }

}
