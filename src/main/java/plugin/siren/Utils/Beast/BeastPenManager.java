package plugin.siren.Utils.Beast;

import com.hypixel.hytale.server.core.util.Config;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * The beast-pen registry: every placed breeding pen, one per keeper, persisted through the
 * {@link Config} passed to {@link #init(Config)}. Breeding happens around the offerer's pen.
 */
public final class BeastPenManager {

    private BeastPenManager() {}

    /** Outcome of a {@link #place} call, so the caller can message the player precisely. */
    public enum Result {
        DISABLED,
        PLACED,
        MOVED
    }

    /**
     * Copy-on-write, so lookups walk a snapshot without the class lock while place() mutates
     * under it.
     */
    private static final List<BeastPensData.Pen> PENS = new CopyOnWriteArrayList<>();
    /**
     * Stays null until init runs; until then persist does nothing.
     */
    private static Config<BeastPensData> dataFile;

    /** Loads the persisted pens and keeps the file handle for later saves. */
    public static void init(@Nonnull Config<BeastPensData> file) {
        dataFile = file;
        // Cleared first, so calling init again replaces the registry instead of appending.
        PENS.clear();
        PENS.addAll(Arrays.asList(file.get().getPens()));
        Cultivation.LOGGER.atInfo().log("Loaded %d beast pen(s).", PENS.size());
    }

    /** True when spirit beasts and breeding are both switched on. */
    public static boolean isEnabled() {
        return BeastManager.isEnabled() && Cultivation.getBreedingConfig().get().isBreedingEnabled();
    }

    /**
     * Places {@code owner}'s pen at the exact spot, or moves the pen they already have there.
     * Persists on success.
     */
    @Nonnull
    public static synchronized Result place(@Nonnull UUID owner, @Nonnull String world, double x, double y, double z) {
        if (!isEnabled()) return Result.DISABLED;
        long now = System.currentTimeMillis();
        BeastPensData.Pen existing = getPen(owner);
        if (existing != null) {
            existing.moveTo(world, x, y, z, now);
            persist();
            return Result.MOVED;
        }
        PENS.add(new BeastPensData.Pen(owner.toString(), world, x, y, z, now));
        persist();
        return Result.PLACED;
    }

    /** The keeper's pen, or null if they have not placed one. Owners compare ignoring case. */
    @Nullable
    public static BeastPensData.Pen getPen(@Nonnull UUID owner) {
        String uuid = owner.toString();
        for (BeastPensData.Pen pen : PENS) {
            if (pen.getOwnerUuid().equalsIgnoreCase(uuid)) return pen;
        }
        return null;
    }

    /** Rewrites the whole data file from the live list. */
    private static void persist() {
        if (dataFile == null) return;
        dataFile.get().setPens(PENS.toArray(BeastPensData.Pen[]::new));
        dataFile.save();
    }
}
