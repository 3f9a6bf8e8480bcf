package plugin.siren.Utils.Alchemy;

import com.hypixel.hytale.server.core.util.Config;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * The pill cauldron registry: every placed cauldron, at most one per player.
 *
 * <p>State is persisted via a {@link Config}&lt;{@link CauldronsData}&gt; handed in at startup.
 * Every mutation re-snapshots the live list into the data bean and flushes to disk.
 */
public final class CauldronManager {

    private CauldronManager() {}

    /** Copy-on-write lets getPersonal iterate without the class lock while place() mutates. */
    private static final List<Cauldron> CAULDRONS = new CopyOnWriteArrayList<>();
    private static Config<CauldronsData> dataFile;

    /** Loads the cauldron store and hands over the file handle for future flushes. */
    public static void init(@Nonnull Config<CauldronsData> file) {
        dataFile = file;
        // Clearing first makes a repeated init replace the loaded cauldrons rather than append.
        CAULDRONS.clear();
        CAULDRONS.addAll(Arrays.asList(file.get().getCauldrons()));
        Cultivation.LOGGER.atInfo().log("Loaded %d pill cauldron(s).", CAULDRONS.size());
    }

    /** Outcome of a {@link #place} call, so the interaction can message the player precisely. */
    public enum Result {
        DISABLED,
        PLACED,
        MOVED
    }

    /**
     * Places {@code owner}'s cauldron at the given world spot, or relocates their existing one. A
     * player owns at most one cauldron; re-placing just moves it. Refused while alchemy is off.
     */
    @Nonnull
    public static synchronized Result place(@Nonnull UUID owner, @Nonnull String world, double x, double y, double z) {
        if (!AlchemyManager.isEnabled()) return Result.DISABLED;
        final Cauldron existing = getPersonal(owner);
        if (existing != null) {
            existing.moveTo(world, x, y, z);
            persist();
            return Result.MOVED;
        }
        // Stored as UUID.toString(), the form getPersonal compares against.
        CAULDRONS.add(new Cauldron(owner.toString(), world, x, y, z, System.currentTimeMillis()));
        persist();
        return Result.PLACED;
    }

    /** The player's personal cauldron, or null if they haven't placed one. */
    @Nullable
    public static Cauldron getPersonal(@Nonnull UUID owner) {
        final String uuid = owner.toString();
        for (Cauldron cauldron : CAULDRONS) {
            // Case-insensitive, so an owner string stored in upper case still matches.
            if (cauldron.getOwnerUuid().equalsIgnoreCase(uuid)) return cauldron;
        }
        return null;
    }

    /** Rewrites the data file from the live list. Called after every mutation. */
    private static void persist() {
        // Before init there is no file, so mutations stay in memory only.
        if (dataFile == null) return;
        dataFile.get().setCauldrons(CAULDRONS.toArray(Cauldron[]::new));
        dataFile.save();
    }
}
