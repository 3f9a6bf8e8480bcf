package plugin.siren.Utils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The latest spirit-sense sweep of each online cultivator: the veins of every chunk within their
 * sense radius, taken by the spirit sense system and read by the Spirit Sense page and the
 * world-map markers. Held in memory only and dropped when the player leaves or their sense goes
 * quiet.
 */
public final class SpiritSenseSnapshot {

    private static final Map<UUID, Sweep> SWEEPS = new ConcurrentHashMap<>();

    private SpiritSenseSnapshot() {
    }

    /** One sensed chunk. */
    public record Cell(int chunkX, int chunkZ, int tier, float qi, float maxQi, boolean evilAligned) {

        /** Fill ratio 0..1; 0 for a vein without capacity. */
        public float ratio() {
            return maxQi <= 0f ? 0f : Math.max(0f, Math.min(1f, qi / maxQi));
        }
    }

    /**
     * A whole sweep: the world and centre chunk it was taken around, its radius, whether it was
     * precise, when it was taken, and its cells row by row (north to south, west to east).
     */
    public record Sweep(@Nonnull String worldName, int centerChunkX, int centerChunkZ, int radius,
                        boolean precise, long takenAtMillis, @Nonnull List<Cell> cells) {

        public Sweep {
            cells = List.copyOf(cells);
        }

        /** The cell of this chunk, or null when the chunk lies outside the sweep. */
        @Nullable
        public Cell cellAt(int chunkX, int chunkZ) {
            if (Math.abs(chunkX - centerChunkX) > radius || Math.abs(chunkZ - centerChunkZ) > radius) {
                return null;
            }
            int side = radius * 2 + 1;
            int index = (chunkZ - centerChunkZ + radius) * side + (chunkX - centerChunkX + radius);
            return index < cells.size() ? cells.get(index) : null;
        }
    }

    /** Replaces the player's sweep. */
    public static void record(@Nonnull UUID playerUuid, @Nonnull Sweep sweep) {
        SWEEPS.put(playerUuid, sweep);
    }

    /** The player's latest sweep, or null when they have none. */
    @Nullable
    public static Sweep get(@Nonnull UUID playerUuid) {
        return SWEEPS.get(playerUuid);
    }

    /** Drops the player's sweep, e.g. when they disconnect. */
    public static void forget(@Nonnull UUID playerUuid) {
        SWEEPS.remove(playerUuid);
    }
}
