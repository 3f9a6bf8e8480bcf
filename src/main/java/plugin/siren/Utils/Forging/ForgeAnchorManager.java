package plugin.siren.Utils.Forging;

import com.hypixel.hytale.server.core.util.Config;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * The forge anchor registry: every placed anchor, at most one per player.
 *
 * <p>State is persisted via a {@link Config}&lt;{@link ForgeAnchorsData}&gt; handed in at startup.
 * Every mutation re-snapshots the live list into the data bean and flushes to disk.
 */
public final class ForgeAnchorManager {

    private ForgeAnchorManager() {}

    /** Copy-on-write lets getPersonal iterate without the class lock while place() mutates. */
    private static final List<ForgeAnchor> ANCHORS = new CopyOnWriteArrayList<>();
    private static Config<ForgeAnchorsData> dataFile;

    /** Loads the anchor store and hands over the file handle for future flushes. */
    public static void init(@Nonnull Config<ForgeAnchorsData> file) {
        dataFile = file;
        // Clearing first makes a repeated init replace the loaded anchors rather than append.
        ANCHORS.clear();
        ANCHORS.addAll(Arrays.asList(file.get().getAnchors()));
        Cultivation.LOGGER.atInfo().log("Loaded %d forge anchor(s).", ANCHORS.size());
    }

    /** Outcome of a {@link #place} call, so the interaction can message the player precisely. */
    public enum Result {
        DISABLED,
        PLACED,
        MOVED
    }

    /**
     * Places {@code owner}'s anchor at the given world spot, or relocates their existing one. A
     * player owns at most one anchor; re-placing just moves it. Refused while forging is off.
     */
    @Nonnull
    public static synchronized Result place(@Nonnull UUID owner, @Nonnull String world, double x, double y, double z) {
        if (!ForgingManager.isEnabled()) return Result.DISABLED;
        final ForgeAnchor existing = getPersonal(owner);
        if (existing != null) {
            existing.moveTo(world, x, y, z);
            persist();
            return Result.MOVED;
        }
        // Stored as UUID.toString(), the form getPersonal compares against.
        ANCHORS.add(new ForgeAnchor(owner.toString(), world, x, y, z, System.currentTimeMillis()));
        persist();
        return Result.PLACED;
    }

    /** The player's personal anchor, or null if they haven't placed one. */
    @Nullable
    public static ForgeAnchor getPersonal(@Nonnull UUID owner) {
        final String uuid = owner.toString();
        for (ForgeAnchor anchor : ANCHORS) {
            // Case-insensitive, so an owner string stored in upper case still matches.
            if (anchor.getOwnerUuid().equalsIgnoreCase(uuid)) return anchor;
        }
        return null;
    }

    /** Rewrites the data file from the live list. Called after every mutation. */
    private static void persist() {
        // Before init there is no file, so mutations stay in memory only.
        if (dataFile == null) return;
        dataFile.get().setAnchors(ANCHORS.toArray(ForgeAnchor[]::new));
        dataFile.save();
    }
}
