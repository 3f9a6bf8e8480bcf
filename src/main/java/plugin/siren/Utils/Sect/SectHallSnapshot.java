package plugin.siren.Utils.Sect;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Tide.BeastTideManager;
import plugin.siren.Utils.War.WarManager;

/**
 * A thread-safe set of each sect's current hall, keyed by sect, which the world-map
 * {@link HallMarkers} read.
 */
public final class SectHallSnapshot {

    /** A claimed hall: where it stands, its stored vein tier, and which banner it flies. */
    public record Reading(String sectName, String world, int chunkX, int chunkZ,
                          int veinTier, String bannerId) {
        /**
         * The stored vein tier after any {@link WarManager war} and then
         * {@link BeastTideManager beast-tide} suppression.
         */
        public int effectiveVeinTier() {
            // War suppression runs first, and beast-tide suppression works from its result. The
            // tier is recomputed on each call, so suppression changes show without a new publish.
            int warSuppressed = WarManager.getEffectiveHallVeinTier(sectName, veinTier);
            return BeastTideManager.getEffectiveHallVeinTier(sectName, warSuppressed);
        }
    }

    /**
     * Readings are keyed by the Sect object. sectName is copied at publish time, and
     * republishBanner keeps the old copy.
     */
    private static final Map<Sect, Reading> HALLS = new ConcurrentHashMap<>();

    private SectHallSnapshot() {}

    /** Record {@code sect}'s hall, replacing any previous reading. */
    public static void publish(@Nonnull Sect sect, @Nonnull String world, int chunkX, int chunkZ,
                               int veinTier) {
        HALLS.put(sect, new Reading(sect.getName(), world, chunkX, chunkZ, veinTier,
                sect.getBannerId()));
    }

    /** Re-read {@code sect}'s banner into its existing reading. No reading, no-op. */
    public static void republishBanner(@Nonnull Sect sect) {
        // Nothing is created when the sect has no reading. Only the banner id changes; location
        // and stored tier are carried over.
        HALLS.computeIfPresent(sect, (s, reading) -> new Reading(reading.sectName(),
                reading.world(), reading.chunkX(), reading.chunkZ(), reading.veinTier(),
                sect.getBannerId()));
    }

    /** Drop {@code sect}'s hall reading. */
    public static void forget(@Nonnull Sect sect) {
        HALLS.remove(sect);
    }

    @Nonnull
    public static Collection<Reading> all() {
        // This is a live, weakly consistent view of the map. A publish during iteration neither
        // throws nor is sure to appear.
        return HALLS.values();
    }
}
