/*
 * Holds every hearth in memory, loads them from the data file in init, and writes the whole list
 * back after each place. place keeps at most one hearth per owner by moving an existing one
 * instead of adding another. init has to run first for changes to be saved, because persist does
 * nothing while no file is set.
 */
package plugin.siren.Utils.Cooking;

import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Persistent Spirit Hearth registry.
 */
public final class SpiritHearthManager {

    public enum Result {
        DISABLED,
        PLACED,
        MOVED
    }

    private static Config<SpiritHearthsData> dataFile;
    /**
     * Copy-on-write so all() and getPersonal can iterate while place adds entries.
     */
    private static final List<SpiritHearth> HEARTHS = new CopyOnWriteArrayList<>();

    private SpiritHearthManager() {
    }

    public static void init(@Nonnull Config<SpiritHearthsData> file) {
        dataFile = file;
        // Clears first, so a second init replaces the list instead of appending to it.
        HEARTHS.clear();
        HEARTHS.addAll(Arrays.asList(file.get().getHearths()));
        Cultivation.LOGGER.atInfo().log("Loaded %d Spirit Hearth(s).", HEARTHS.size());
    }

    public static boolean isEnabled() {
        return Cultivation.getHearthConfig().get().isSpiritHearthEnabled();
    }

    /**
     * synchronized so two calls for the same owner cannot both find no hearth and both add one.
     */
    public static synchronized Result place(@Nonnull UUID owner,
                                            @Nonnull String world,
                                            double x, double y, double z) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }

        long now = System.currentTimeMillis();
        // getPersonal compares owner strings ignoring case.
        SpiritHearth existing = getPersonal(owner);
        if (existing != null) {
            existing.moveTo(world, x, y, z);
            persist();
            return Result.MOVED;
        }

        HEARTHS.add(new SpiritHearth(owner.toString(), world, x, y, z, now));
        persist();
        return Result.PLACED;
    }

    @Nullable
    public static SpiritHearth getPersonal(@Nonnull UUID owner) {
        String uuid = owner.toString();
        for (SpiritHearth hearth : HEARTHS) {
            if (hearth.getOwnerUuid().equalsIgnoreCase(uuid)) {
                return hearth;
            }
        }

        return null;
    }

    public static List<SpiritHearth> all() {
        // Returns a snapshot copy: changing the list does not affect the registry, but the
        // SpiritHearth objects in it are shared.
        return new ArrayList<>(HEARTHS);
    }

    private static void persist() {
        if (dataFile == null) {
            return;
        }

        // Replaces the stored array with the full current list before saving, so the saved file
        // matches memory at that moment.
        dataFile.get().setHearths(HEARTHS.toArray(SpiritHearth[]::new));
        dataFile.save();
    }
}
