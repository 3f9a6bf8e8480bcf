package plugin.siren.Utils.Tribulation;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Tracks the live tribulation storm of each ritualist, each kept alive by
 * repeated {@link #pulse} calls until its TTL lapses or {@link #end} is called,
 * and the set of players marked as wearing.
 */
public final class TribulationStormManager {

    /**
     * A storm center, stored as a flat record so {@link #covers} reads plain
     * values. The horizontal radius is kept squared.
     */
    private record Storm(@Nonnull String world, double x, double z, double radiusSquared, long expiresAt,
                         @Nonnull TribulationTier tier, @Nonnull TribulationOmen omen) {
    }

    /** The tier and omen of the storm covering a point. */
    public record Coverage(@Nonnull TribulationTier tier, @Nonnull TribulationOmen omen) {
    }

    /** ritualist -> live storm. */
    private static final Map<UUID, Storm> STORMS = new ConcurrentHashMap<>();
    /** Players currently marked as wearing. */
    private static final Set<UUID> WEARING = ConcurrentHashMap.newKeySet();

    private TribulationStormManager() {
    }

    /** Publish or refresh a ritualist's storm with no omen. */
    public static void pulse(@Nonnull UUID ritualist, @Nonnull String world, @Nonnull Vector3d center,
                             float radius, long ttlMillis, @Nonnull TribulationTier tier) {
        // Same as the full overload, with TribulationOmen.NONE.
        pulse(ritualist, world, center, radius, ttlMillis, tier, TribulationOmen.NONE);
    }

    /** Publish or refresh a ritualist's storm with its omen. The radius is at least one block. */
    public static void pulse(@Nonnull UUID ritualist, @Nonnull String world, @Nonnull Vector3d center,
                             float radius, long ttlMillis, @Nonnull TribulationTier tier,
                             @Nonnull TribulationOmen omen) {
        // A radius below 1, including 0 or a negative value, becomes 1. The value is stored
        // squared, so a radius of 8 is kept as 64.0.
        double clamped = Math.max(1.0D, radius);
        // put replaces any earlier storm for this ritualist, so each ritualist has at most one
        // storm. Every pulse recomputes the expiry from the current time.
        STORMS.put(ritualist, new Storm(world, center.x, center.z, clamped * clamped,
                System.currentTimeMillis() + ttlMillis, tier, omen));
    }

    /** Tear a ritualist's storm down the moment their ritual ends, without waiting for the TTL. */
    public static void end(@Nonnull UUID ritualist) {
        STORMS.remove(ritualist);
    }

    /**
     * The tribulation storm covering {@code (x, z)} in {@code world}, if any,
     * evicting every lapsed storm it passes. {@code null} when no live storm
     * covers the point.
     */
    @Nullable
    public static Coverage covers(@Nonnull String world, double x, double z) {
        if (STORMS.isEmpty()) {
            return null;
        }
        long now = System.currentTimeMillis();
        Coverage covering = null;
        for (Map.Entry<UUID, Storm> entry : STORMS.entrySet()) {
            Storm storm = entry.getValue();
            if (now >= storm.expiresAt()) {
                // Lapsed: evict it, unless it was refreshed in the meantime.
                STORMS.remove(entry.getKey(), storm);
                continue;
            }
            // The first covering storm wins. The loop keeps going only to evict lapsed storms.
            // Where storms overlap, which one is returned depends on map iteration order.
            if (covering == null && storm.world().equals(world)) {
                double dx = x - storm.x();
                double dz = z - storm.z();
                // The edge is inclusive. With a stored 64.0, a point 8 blocks away on x is
                // covered.
                if (dx * dx + dz * dz <= storm.radiusSquared()) {
                    covering = new Coverage(storm.tier(), storm.omen());
                }
            }
        }
        return covering;
    }

    /** @return {@code true} when {@code player} is marked as wearing. */
    public static boolean isWearing(@Nonnull UUID player) {
        return WEARING.contains(player);
    }

    /** Mark {@code player} as wearing. */
    public static void markWearing(@Nonnull UUID player) {
        WEARING.add(player);
    }

    /** Clear {@code player}'s wear status. */
    public static void clearWearing(@Nonnull UUID player) {
        WEARING.remove(player);
    }

    /** Drop every storm and wear status on plugin shutdown. */
    public static void clearAll() {
        STORMS.clear();
        WEARING.clear();
    }
}
