package plugin.siren.Utils.PathWar;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.Utils.Config.PathWarConfig;
import plugin.siren.Utils.Text;

/**
 * Plugin-wide manager for the Path War scoreboard.
 *
 * <p>A cached map of contributor identity plus three kinds of running totals,
 * mirrored to the Path War data file:
 * <ul>
 *   <li><b>Season totals</b> - lifetime, per path.</li>
 *   <li><b>Per-side top contributors</b> - derived from season per-player deltas
 *       at query time.</li>
 *   <li><b>Schism-window bucket</b> - accumulates ONLY while a Heavenly
 *       Schism window is open. At window end the higher bucket wins and that
 *       side's top contributors get the champion flag. The bucket is cleared
 *       when a window opens and when it closes.</li>
 * </ul>
 *
 * <p>Mutation paths are {@code synchronized}.
 */
public final class PathWarManager {

    /** Celestial event type id for the Heavenly Schism window. */
    public static final String HEAVENLY_SCHISM_ID = "heavenly_schism";

    /**
     * Minimum gap between saves triggered by kill credit. Window open and close and season resets
     * save immediately regardless of this gap.
     */
    private static final long PERSIST_INTERVAL_MILLIS = 60_000L;

    /**
     * Null until init(). While null, persist() and appendHistory() do nothing and
     * historySnapshot() returns an empty list.
     */
    private static Config<PathWarData> dataFile;

    /**
     * Keyed by player UUID. Values are replaced whole, so every score or flag change builds a new
     * PathWarEntry.
     */
    private static final Map<UUID, PathWarEntry> ENTRIES = new ConcurrentHashMap<>();

    /** Per-player score earned during the CURRENT open window only. Cleared on open and close. */
    private static final Map<UUID, Float> RIGHTEOUS_WINDOW_DELTAS = new ConcurrentHashMap<>();
    private static final Map<UUID, Float> DEVIL_WINDOW_DELTAS = new ConcurrentHashMap<>();

    /** Per-player season score. Cleared on season reset. */
    private static final Map<UUID, Float> RIGHTEOUS_SEASON_DELTAS = new ConcurrentHashMap<>();
    private static final Map<UUID, Float> DEVIL_SEASON_DELTAS = new ConcurrentHashMap<>();

    /** Mirror of the persisted righteous season total for lock-light reads. */
    private static volatile float righteousSeasonTotal;
    /** Mirror of the persisted devil season total for lock-light reads. */
    private static volatile float devilSeasonTotal;
    /** Winning side of the last resolved window; empty until one declares it, or after a tie. */
    private static volatile String victorSide = "";

    /** Mirror of the persisted window-open flag for lock-light reads. */
    private static volatile boolean windowOpen;
    /** Mirror of the persisted righteous window score. */
    private static volatile float righteousWindowScore;
    /** Mirror of the persisted devil window score. */
    private static volatile float devilWindowScore;

    /**
     * Starts at 0, so the first credited kill after boot always triggers a save.
     */
    private static volatile long lastPersistMillis;
    /**
     * True while memory holds changes not yet written to the file. flush() uses it to skip
     * needless writes.
     */
    private static volatile boolean dirty;

    /** Set once the celestial event-bus listeners have been registered. */
    private static volatile boolean listenersRegistered;

    private PathWarManager() {
    }

    /**
     * Both sides' lifetime season totals.
     *
     * @param righteous Lifetime Righteous scoreboard total.
     * @param devil     Lifetime Devil scoreboard total.
     */
    public record SideTotals(float righteous, float devil) {
    }

    /**
     * Loads persisted entries + season/window state and registers the event type.
     *
     * <p>A persisted {@code windowOpen} means shutdown landed inside an open
     * Heavenly Schism window; that window is resolved now without a broadcast
     * and logged as a warning.
     */
    public static synchronized void init(@Nonnull final Config<PathWarData> file) {
        dataFile = file;
        final PathWarData data = file.get();

        // Cleared before loading so a repeated init() replaces the previous state instead of
        // merging with it.
        ENTRIES.clear();
        final PathWarEntry[] entries = data.getEntries();
        if (entries != null) {
            for (final PathWarEntry entry : entries) {
                if (entry == null) continue;
                try {
                    ENTRIES.put(UUID.fromString(entry.getUuid()), entry);
                } catch (final IllegalArgumentException ignored) {
                    // Skip a row with a corrupted UUID rather than abort load.
                }
            }
        }

        // Each map is cleared before refilling, for the same reason as ENTRIES.
        RIGHTEOUS_WINDOW_DELTAS.clear();
        loadDeltas(RIGHTEOUS_WINDOW_DELTAS, data.getRighteousWindowDeltas());
        DEVIL_WINDOW_DELTAS.clear();
        loadDeltas(DEVIL_WINDOW_DELTAS, data.getDevilWindowDeltas());
        RIGHTEOUS_SEASON_DELTAS.clear();
        loadDeltas(RIGHTEOUS_SEASON_DELTAS, data.getRighteousSeasonDeltas());
        DEVIL_SEASON_DELTAS.clear();
        loadDeltas(DEVIL_SEASON_DELTAS, data.getDevilSeasonDeltas());

        righteousSeasonTotal = data.getRighteousSeasonTotal();
        devilSeasonTotal = data.getDevilSeasonTotal();
        victorSide = data.getVictorSide() == null ? "" : data.getVictorSide();
        windowOpen = data.isWindowOpen();
        righteousWindowScore = data.getRighteousWindowScore();
        devilWindowScore = data.getDevilWindowScore();
        // Memory now matches the file, so nothing is pending.
        dirty = false;

        // Runs on every init so config edits reach the event type on reload.
        refreshType();

        // Guarded so a repeated init() does not attach a second pair of listeners, which would
        // deliver every event twice.
        if (!listenersRegistered) {
            listenersRegistered = true;
            plugin.siren.API.CelestialEvents
                    .onCelestialEventStart(PathWarManager::onCelestialEventStart);
            plugin.siren.API.CelestialEvents
                    .onCelestialEventEnd(PathWarManager::onCelestialEventEnd);
        }

        // Must follow the state load: resolveWindow reads the loaded window scores and deltas to
        // pick the winner and champions.
        if (windowOpen) {
            // Shutdown landed mid-window - resolve the verdict now so it isn't lost
            // (a quiet window with 0-0 leaves the victor untouched and just closes).
            Cultivation.LOGGER.atWarning().log(
                    "Path War: a Heavenly Schism window was still open at last shutdown - boot-healing a quiet verdict from persisted counters.");
            resolveWindow(false);
        }

        Cultivation.LOGGER.atInfo().log("Loaded %d Path War entr(ies).", ENTRIES.size());
    }

    private static void loadDeltas(@Nonnull final Map<UUID, Float> target,
                                   @Nullable final PathWarData.WindowDelta[] rows) {
        // A missing array leaves the target map empty.
        if (rows == null) return;
        for (final PathWarData.WindowDelta row : rows) {
            if (row == null) continue;
            try {
                target.put(UUID.fromString(row.getUuid()), row.getScore());
            } catch (final IllegalArgumentException ignored) {
                // Drop a row with a corrupted UUID, matching init()'s ENTRIES handling.
            }
        }
    }

    /**
     * Re-derives the "heavenly_schism" celestial event-type registration from the
     * live config. The id stays registered even when windows are disabled; the
     * weight drops to 0 so it never rolls organically while disabled.
     */
    public static void refreshType() {
        // Read fresh on every call, which happens on init and on every celestial start or end, so
        // config changes apply there.
        final PathWarConfig config = Cultivation.getPathWarConfig().get();
        // Both toggles must be on. With either off, the type stays registered with weight 0 and
        // enabled false.
        final boolean enabled = config.isPathWarEnabled() && config.isPathWarWindowEnabled();

        final String weather = config.getPathWarWindowWeather();
        // The name is a lang key and the weather a sky-asset id; neither is resolved here.
        plugin.siren.Utils.Celestial.CelestialManager.registerEventType(
                new plugin.siren.Utils.Celestial.CelestialEventType(
                        HEAVENLY_SCHISM_ID,
                        "server.cultivation.celestial.name.heavenlySchism",
                        weather == null || weather.isBlank()
                                ? "Cultivation_Celestial_HeavenlySchism" : weather,
                        config.getPathWarWindowDurationMinutes(),
                        enabled ? config.getPathWarWindowWeight() : 0.0f,
                        enabled));
    }

    // ==================== WAR-WINDOW LIFECYCLE ====================

    private static synchronized void onCelestialEventStart(
            @Nonnull final plugin.siren.API.CelestialEvents.CelestialEventStartEvent event) {
        // Refreshed before the id check, so any celestial start picks up config changes, not only
        // the schism.
        refreshType();
        if (!HEAVENLY_SCHISM_ID.equals(event.type().id())) return;
        // The window never opens while Path War is off.
        if (!Cultivation.getPathWarConfig().get().isPathWarEnabled()) return;

        // Counters and buckets reset on open so scores from an earlier window never leak into this
        // one.
        windowOpen = true;
        righteousWindowScore = 0.0f;
        devilWindowScore = 0.0f;
        RIGHTEOUS_WINDOW_DELTAS.clear();
        DEVIL_WINDOW_DELTAS.clear();
        // Saved immediately so a crash mid-window leaves windowOpen true on disk for init() to
        // boot-heal.
        persist();
        Cultivation.LOGGER.atInfo().log("Path War: a Heavenly Schism window has opened.");
    }

    private static synchronized void onCelestialEventEnd(
            @Nonnull final plugin.siren.API.CelestialEvents.CelestialEventEndEvent event) {
        refreshType();
        if (!HEAVENLY_SCHISM_ID.equals(event.type().id())) return;
        // A real end, so the verdict is broadcast.
        resolveWindow(true);
    }

    /**
     * Closes the open window: compares the two buckets, declares the
     * higher-scoring side the {@link #getVictorSide() victor}, flags that
     * side's top contributors, appends a {@link PathWarWindowRecord} to the rolling
     * history, clears the buckets, and persists.
     *
     * <p>A 0-0 window leaves the existing victor untouched and records no history;
     * a non-zero tie clears the victor. Idempotent on {@code windowOpen} so a
     * boot-heal followed by a stray end notification cannot double-resolve.
     *
     * @param broadcast {@code true} for a real event end (announce the verdict to
     *                  players); {@code false} for the silent boot-heal path.
     */
    private static synchronized void resolveWindow(final boolean broadcast) {
        if (!windowOpen) return;
        windowOpen = false;

        final float righteous = righteousWindowScore;
        final float devil = devilWindowScore;
        // Exact float comparison holds because buckets only receive whole-number points or are
        // reset to 0.
        final boolean drawn = righteous == 0.0f && devil == 0.0f;

        final CultivationPath winnerPath;
        if (drawn) {
            winnerPath = null;
            righteousWindowScore = 0.0f;
            devilWindowScore = 0.0f;
            RIGHTEOUS_WINDOW_DELTAS.clear();
            DEVIL_WINDOW_DELTAS.clear();
            persist();
            if (broadcast) announceNoContest();
            Cultivation.LOGGER.atInfo().log(
                    "Path War: Heavenly Schism window resolved with no contest (0-0) - victor standing untouched.");
            return;
        }

        if (righteous > devil) {
            winnerPath = CultivationPath.RIGHTEOUS;
        } else if (devil > righteous) {
            winnerPath = CultivationPath.DEVIL;
        } else {
            winnerPath = null; // Non-zero tie.
        }
        final String winner = winnerPath == null ? "" : winnerPath.name();

        // A non-zero tie writes "" here, which ends any earlier victor's Qi bonus.
        victorSide = winner;
        if (winnerPath != null) {
            // Must run before the window deltas are cleared below, since champion ranking reads
            // them.
            flagChampions(winnerPath);
        }
        // appendHistory only changes the in-memory data object. The persist() below writes it to
        // disk.
        appendHistory(new PathWarWindowRecord(winner, righteous, devil, System.currentTimeMillis()));

        righteousWindowScore = 0.0f;
        devilWindowScore = 0.0f;
        RIGHTEOUS_WINDOW_DELTAS.clear();
        DEVIL_WINDOW_DELTAS.clear();
        persist();

        // Announced after saving, so players never hear a verdict that was not stored.
        if (broadcast) announceVerdict(winner, righteous, devil);
        Cultivation.LOGGER.atInfo().log(
                "Path War: Heavenly Schism window resolved (winner=%s, righteous=%.1f, devil=%.1f).",
                winner.isEmpty() ? "draw" : winner, righteous, devil);
    }

    /**
     * Flags up to three members of the winning side as Champions: the
     * top-3 by window delta who cleared the minimum-participation
     * threshold of 3 kills' worth of score. The caller owns the {@link #persist()}.
     */
    private static void flagChampions(@Nonnull final CultivationPath winnerPath) {
        final Map<UUID, Float> deltas = winnerPath == CultivationPath.RIGHTEOUS
                ? RIGHTEOUS_WINDOW_DELTAS : DEVIL_WINDOW_DELTAS;
        final PathWarConfig config = Cultivation.getPathWarConfig().get();
        // Three kills at the base rate, ignoring the window multiplier. For example, 10 points per
        // kill gives 30, so two kills at 1.5x (15 each) qualify.
        final float threshold = Math.max(0, config.getPathWarPointsPerKill()) * 3.0f;

        final List<Map.Entry<UUID, Float>> ranked = new ArrayList<>(deltas.entrySet());
        ranked.sort(Map.Entry.<UUID, Float>comparingByValue().reversed());

        int flagged = 0;
        for (final Map.Entry<UUID, Float> row : ranked) {
            if (flagged >= 3) break;
            if (row.getValue() < threshold) break; // Ranked desc - nobody later qualifies.
            final PathWarEntry existing = ENTRIES.get(row.getKey());
            // A player with no entry is skipped without using up one of the three slots.
            if (existing == null) continue;
            // Only the champion flag changes. UUID, name, side and score are copied unchanged.
            ENTRIES.put(row.getKey(), new PathWarEntry(existing.getUuid(), existing.getUsername(),
                    existing.getSide(), existing.getScore(), true));
            flagged++;
        }
    }

    /** Broadcasts the window verdict to every online player. */
    private static void announceVerdict(@Nonnull final String winner, final float righteous,
                                        final float devil) {
        final String key;
        // Matched case-insensitively. "" or any other value falls through to the draw message.
        if (CultivationPath.RIGHTEOUS.name().equalsIgnoreCase(winner)) {
            key = "server.cultivation.pathwar.playerMsg.windowVerdictRighteous";
        } else if (CultivationPath.DEVIL.name().equalsIgnoreCase(winner)) {
            key = "server.cultivation.pathwar.playerMsg.windowVerdictDevil";
        } else {
            key = "server.cultivation.pathwar.playerMsg.windowVerdictDraw";
        }
        // Window scores are whole numbers, so rounding only drops the decimal part for display.
        final Message msg = Text.of(key)
                .param("righteous", String.valueOf(Math.round(righteous)))
                .param("devil", String.valueOf(Math.round(devil)));
        for (final PlayerRef player : Universe.get().getPlayers()) {
            // Null or no longer valid player refs are skipped.
            if (player != null && player.isValid()) {
                player.sendMessage(msg);
            }
        }
    }

    /** Broadcasts a contest-less window close to every online player. */
    private static void announceNoContest() {
        final Message msg = Text.of("server.cultivation.pathwar.playerMsg.windowVerdictNoContest");
        for (final PlayerRef player : Universe.get().getPlayers()) {
            if (player != null && player.isValid()) {
                player.sendMessage(msg);
            }
        }
    }

    // ==================== KILL CREDIT ====================

    /**
     * Credits a side's kill score. The score is flat per kill, multiplied by the
     * window score multiplier while a window is {@link #isWindowOpen() open}.
     * The season total always accrues; the window bucket only while open.
     */
    public static synchronized void creditKill(@Nonnull final UUID killerUuid,
                                               @Nonnull final String killerUsername,
                                               @Nonnull final CultivationPath killerPath) {
        // Any path other than the two sides earns nothing and creates no entry.
        if (killerPath != CultivationPath.RIGHTEOUS && killerPath != CultivationPath.DEVIL) {
            return;
        }
        final PathWarConfig config = Cultivation.getPathWarConfig().get();
        // A negative configured value is clamped to 0.
        float rawPoints = Math.max(0, config.getPathWarPointsPerKill());
        if (windowOpen) {
            rawPoints *= config.getPathWarWindowScoreMultiplier();
        }
        // Rounded once, so every total receives the same whole number. For example, 10 points at
        // 1.25x is 12.5, which rounds to 13, and 1 point at 1.4x rounds to 1.
        final int points = Math.round(rawPoints);
        // A result of 0 credits nothing and leaves the dirty flag unchanged.
        if (points <= 0) return;

        final boolean righteous = killerPath == CultivationPath.RIGHTEOUS;
        if (righteous) {
            righteousSeasonTotal += points;
            RIGHTEOUS_SEASON_DELTAS.merge(killerUuid, (float) points, Float::sum);
        } else {
            devilSeasonTotal += points;
            DEVIL_SEASON_DELTAS.merge(killerUuid, (float) points, Float::sum);
        }

        final PathWarEntry existing = ENTRIES.get(killerUuid);
        // The entry score is never lowered; resetSeasonTotals() does not touch ENTRIES.
        final int newScore = (existing == null ? 0 : existing.getScore()) + points;
        // Preserve an earned Champion flag across further kills.
        final boolean champion = existing != null && existing.isChampion();
        // Username and side are overwritten with the killer's current values on every kill.
        ENTRIES.put(killerUuid, new PathWarEntry(killerUuid.toString(), killerUsername,
                killerPath.name(), newScore, champion));

        // Reads the same windowOpen value used for the multiplier, since open and close take the
        // same class lock.
        if (windowOpen) {
            if (righteous) {
                righteousWindowScore += points;
                RIGHTEOUS_WINDOW_DELTAS.merge(killerUuid, (float) points, Float::sum);
            } else {
                devilWindowScore += points;
                DEVIL_WINDOW_DELTAS.merge(killerUuid, (float) points, Float::sum);
            }
        }

        // At most one save per interval from kills; flush() writes whatever is left pending.
        markDirtyAndMaybePersist();
    }

    private static void markDirtyAndMaybePersist() {
        dirty = true;
        final long now = System.currentTimeMillis();
        if (now - lastPersistMillis >= PERSIST_INTERVAL_MILLIS) {
            lastPersistMillis = now;
            persist();
        }
    }

    /** Forces an immediate persist if anything changed since the last one. */
    public static synchronized void flush() {
        if (dirty) {
            persist();
        }
    }

    private static synchronized void persist() {
        // Before init() nothing is written and dirty stays set, so a later flush() still saves.
        if (dataFile == null) return;
        final PathWarData data = dataFile.get();
        // Copies every live map and counter into the shared data object, then writes the file in
        // one save.
        data.setEntries(ENTRIES.values().toArray(new PathWarEntry[0]));
        data.setRighteousSeasonTotal(righteousSeasonTotal);
        data.setDevilSeasonTotal(devilSeasonTotal);
        data.setVictorSide(victorSide);
        data.setWindowOpen(windowOpen);
        data.setRighteousWindowScore(righteousWindowScore);
        data.setDevilWindowScore(devilWindowScore);
        data.setRighteousWindowDeltas(toDeltaArray(RIGHTEOUS_WINDOW_DELTAS));
        data.setDevilWindowDeltas(toDeltaArray(DEVIL_WINDOW_DELTAS));
        data.setRighteousSeasonDeltas(toDeltaArray(RIGHTEOUS_SEASON_DELTAS));
        data.setDevilSeasonDeltas(toDeltaArray(DEVIL_SEASON_DELTAS));
        dataFile.save();
        dirty = false;
    }

    @Nonnull
    private static PathWarData.WindowDelta[] toDeltaArray(@Nonnull final Map<UUID, Float> deltas) {
        // Sized from size() but filled by iteration. The guard and the final trim keep the array
        // in bounds and free of null slots if the two counts differ.
        final PathWarData.WindowDelta[] rows = new PathWarData.WindowDelta[deltas.size()];
        int index = 0;
        for (final Map.Entry<UUID, Float> entry : deltas.entrySet()) {
            if (index >= rows.length) break;
            rows[index++] = new PathWarData.WindowDelta(entry.getKey().toString(), entry.getValue());
        }
        return index == rows.length ? rows : java.util.Arrays.copyOf(rows, index);
    }

    /**
     * Appends a closed window's record to the persisted rolling history,
     * trimming the OLDEST beyond the configurable cap. Minimum cap is 1.
     */
    private static void appendHistory(@Nonnull final PathWarWindowRecord record) {
        if (dataFile == null) return;
        final PathWarConfig config = Cultivation.getPathWarConfig().get();
        // A configured cap of 0 or less becomes 1, so the newest record is always kept.
        final int max = Math.max(1, config.getPathWarHistoryMaxWindows());
        final PathWarWindowRecord[] existingHistory = dataFile.get().getHistory();
        final List<PathWarWindowRecord> history = existingHistory == null
                ? new ArrayList<>() : new ArrayList<>(List.of(existingHistory));
        history.add(record);
        while (history.size() > max) {
            // Oldest entries sit at index 0. For example, a cap of 5 with 6 records drops the
            // first one.
            history.remove(0);
        }
        dataFile.get().setHistory(history.toArray(new PathWarWindowRecord[0]));
    }

    // ==================== QUERIES ====================

    /** {@code true} while a Heavenly Schism window is open and window buckets accrue. */
    public static boolean isWindowOpen() {
        return windowOpen;
    }

    /** Current winning side (a {@code CultivationPath} name), or "" while undefined. */
    @Nonnull
    public static String getVictorSide() {
        return victorSide;
    }

    /**
     * The victor-buff multiplier applied to {@code ref}'s Qi gains:
     * {@code 1 + percent/100} while a victor side exists and Path War is
     * enabled, for members of that side. Otherwise exactly {@code 1.0f}.
     */
    public static float getVictorQiMultiplier(@Nonnull final ComponentAccessor<EntityStore> accessor,
                                              @Nonnull final Ref<EntityStore> ref) {
        // Read once into a local so the empty check and the side comparison see the same value.
        final String side = victorSide;
        if (side.isEmpty()) return 1.0f;
        final PathWarConfig config = Cultivation.getPathWarConfig().get();
        if (!config.isPathWarEnabled()) return 1.0f;
        final CultivationPath path = CultivationAPI.getPath(accessor, ref);
        if (path == null || !side.equalsIgnoreCase(path.name())) return 1.0f;
        // For example, a 15 percent bonus gives 1.15. A negative percent is clamped, giving 1.0.
        return 1.0f + Math.max(0.0f, config.getPathWarVictorQiBonusPercent()) / 100.0f;
    }

    /** Current season totals of both sides. */
    @Nonnull
    public static SideTotals sideTotals() {
        return new SideTotals(righteousSeasonTotal, devilSeasonTotal);
    }

    @Nullable
    public static PathWarEntry getEntry(@Nonnull final UUID uuid) {
        return ENTRIES.get(uuid);
    }

    /** Top {@code limit} entries across both sides by score, highest first. */
    @Nonnull
    public static List<PathWarEntry> topContributors(final int limit) {
        // Ranks by entry score, not season deltas. The result is built from a private copy, never
        // linked to ENTRIES.
        final List<PathWarEntry> sorted = new ArrayList<>(ENTRIES.values());
        sorted.sort(Comparator.comparingInt(PathWarEntry::getScore).reversed());
        return sorted.size() > limit ? sorted.subList(0, limit) : sorted;
    }

    /**
     * Snapshot of the persisted rolling window history, oldest first.
     * Empty until init.
     */
    @Nonnull
    public static List<PathWarWindowRecord> historySnapshot() {
        if (dataFile == null) return List.of();
        final PathWarWindowRecord[] history = dataFile.get().getHistory();
        return history == null ? List.of() : List.of(history);
    }

    /**
     * Resets the lifetime seasons: both side totals and all season
     * per-player deltas go to zero. The open window and the victor are untouched.
     */
    public static synchronized void resetSeasonTotals() {
        // Entry scores and champion flags are kept, so both Path War titles survive a season
        // reset.
        righteousSeasonTotal = 0.0f;
        devilSeasonTotal = 0.0f;
        RIGHTEOUS_SEASON_DELTAS.clear();
        DEVIL_SEASON_DELTAS.clear();
        persist();
    }

    /**
     * Up to {@code limit} top contributors of {@code side} by season delta,
     * skipping non-positive deltas. Empty when {@code side} is "".
     */
    @Nonnull
    public static List<PathWarEntry> topContributorsOfSide(@Nonnull final String side, final int limit) {
        if (side.isEmpty()) return List.of();
        // Any non-empty side other than RIGHTEOUS (case-insensitive) reads the devil map.
        final Map<UUID, Float> deltas = CultivationPath.RIGHTEOUS.name().equalsIgnoreCase(side)
                ? RIGHTEOUS_SEASON_DELTAS : DEVIL_SEASON_DELTAS;
        final List<Map.Entry<UUID, Float>> ranked = new ArrayList<>(deltas.entrySet());
        ranked.sort(Map.Entry.<UUID, Float>comparingByValue().reversed());

        final List<PathWarEntry> result = new ArrayList<>();
        for (final Map.Entry<UUID, Float> row : ranked) {
            if (result.size() >= limit) break;
            // Ranked highest first, so the first non-positive delta ends the search.
            if (row.getValue() <= 0) break;
            final PathWarEntry entry = ENTRIES.get(row.getKey());
            // UUIDs without an entry are skipped and do not count toward limit.
            if (entry != null) {
                result.add(entry);
            }
        }
        return result;
    }
}
