package plugin.siren.Utils.Reincarnation;

import com.hypixel.hytale.server.core.util.Config;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Cross-life record of who reincarnated and how many bloodline points they
 * carry, keyed by stable player UUID. Backed by {@link ReincarnationLedgerData},
 * written to disk through {@link Config#save()} on a throttle.
 */
public final class ReincarnationLedger {

    /** Minimum interval between disk writes (~41 seconds). */
    private static final long PERSIST_INTERVAL_MILLIS = 41000L;

    /** A point-in-time view of one ledger entry. */
    public record LedgerEntry(UUID uuid, String username, int bloodlinePoints,
                              int reincarnationCount) {}

    /**
     * One immutable entry per player UUID; every update replaces the whole record instead of
     * mutating it.
     */
    private static final Map<UUID, LedgerEntry> ENTRIES = new ConcurrentHashMap<>();

    private static Config<ReincarnationLedgerData> dataFile;
    private static volatile long lastPersistMillis;
    private static volatile boolean dirty;

    private ReincarnationLedger() {}

    /**
     * Binds the ledger to its persistence file and loads the saved entries.
     */
    public static void init(@Nonnull Config<ReincarnationLedgerData> file) {
        dataFile = file;
        // Any in-memory entries are discarded first, so calling init again reloads exactly what
        // the file holds.
        ENTRIES.clear();
        for (ReincarnationLedgerData.Entry saved : file.get().getEntries()) {
            try {
                UUID uuid = UUID.fromString(saved.getUuid());
                ENTRIES.put(uuid, new LedgerEntry(uuid, saved.getUsername(),
                        saved.getBloodlinePoints(), saved.getReincarnationCount()));
            } catch (IllegalArgumentException ignored) {
                // Skip rows with a corrupt UUID rather than failing the whole load.
            }
        }
    }

    /**
     * Records a reincarnation for the given player, adding {@code pointsGranted}
     * bloodline points to their running total.
     * Persistence is throttled via {@link #PERSIST_INTERVAL_MILLIS}.
     */
    public static synchronized void record(@Nonnull UUID uuid, @Nonnull String username, int pointsGranted) {
        LedgerEntry existing = ENTRIES.get(uuid);
        // Negative grants count as zero, so the point total never drops here. For example, 5
        // existing points plus a grant of -3 stays at 5, while the reincarnation count still rises
        // by one.
        int totalPoints = (existing == null ? 0 : existing.bloodlinePoints())
                + Math.max(0, pointsGranted);
        int totalReincarnations = (existing == null ? 0 : existing.reincarnationCount()) + 1;

        // The stored username is replaced by the latest one passed in.
        ENTRIES.put(uuid, new LedgerEntry(uuid, username, totalPoints, totalReincarnations));
        dirty = true;

        long now = System.currentTimeMillis();
        // lastPersistMillis starts at 0, so the first record always writes. Later changes within
        // 41 seconds of a write stay dirty until a later record or flush.
        if (now - lastPersistMillis >= PERSIST_INTERVAL_MILLIS) {
            lastPersistMillis = now;
            persist();
        }
    }

    /** Returns the ledger entry for {@code uuid}, or {@code null} when unknown. */
    @Nullable
    public static LedgerEntry get(@Nonnull UUID uuid) {
        return ENTRIES.get(uuid);
    }

    /** Returns the stored bloodline points for {@code uuid}, or {@code 0}. */
    public static int getBloodlinePoints(@Nonnull UUID uuid) {
        LedgerEntry entry = ENTRIES.get(uuid);
        return entry == null ? 0 : entry.bloodlinePoints();
    }

    /** Flushes any dirty entries to disk, bypassing the throttle. */
    public static synchronized void flush() {
        if (dirty) {
            persist();
        }
    }

    private static synchronized void persist() {
        // Before init nothing is written and dirty stays set, so a flush after init still saves.
        if (dataFile == null) {
            return;
        }
        // The array is sized from the map at this moment, while the map may keep changing during
        // the loop.
        ReincarnationLedgerData.Entry[] snapshot = new ReincarnationLedgerData.Entry[ENTRIES.size()];
        int i = 0;
        for (LedgerEntry entry : ENTRIES.values()) {
            // Entries added after sizing do not fit and are left out of this write.
            if (i >= snapshot.length) {
                break;
            }
            snapshot[i++] = new ReincarnationLedgerData.Entry(entry.uuid().toString(),
                    entry.username(), entry.bloodlinePoints(), entry.reincarnationCount());
        }
        // If the map shrank during iteration, the array is trimmed so no null rows are saved.
        dataFile.get().setEntries(i == snapshot.length ? snapshot : Arrays.copyOf(snapshot, i));
        dataFile.save();
        dirty = false;
    }
}
