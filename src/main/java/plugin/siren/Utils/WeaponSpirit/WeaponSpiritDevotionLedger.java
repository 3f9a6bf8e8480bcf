package plugin.siren.Utils.WeaponSpirit;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

/**
 * Pending-devotion ledger that gives the Weapon Spirit engine a single
 * entry point for every devotion-grant source (breakthroughs, duel wins,
 * near-death, boss kills, nurture at cap). Sources add to the spirit's
 * pending total keyed by spirit id; {@link #drainPending(String)} takes
 * the whole pending total at once.
 *
 * <p>Some sources carry a per-source throttle timestamp:</p>
 * <ul>
 *   <li><b>Duel win</b>: a new grant for a spirit whose last duel-win
 *       was within the given cooldown is silently no-op'd.</li>
 *   <li><b>Near death</b>: gated the same way in its own slot.</li>
 * </ul>
 */
public final class WeaponSpiritDevotionLedger {

    private WeaponSpiritDevotionLedger() {
    }

    /**
     * All fields are read and written under the entry's own monitor.
     */
    private static final class Entry {
        /** Sum of undrained grants. */
        float pending;
        /** Last-grant timestamp per gated devotion-source kind. Other
         *  source kinds (breakthrough, boss kill, nurture at cap) are
         *  not throttled here. */
        final Map<String, Long> lastGrantMillis = new ConcurrentHashMap<>();
        /** Wall-clock of the last mutation (grant or drain) on this
         *  entry. Used to prune entries that have had no pending
         *  devotion AND no recent activity. */
        volatile long lastActivityMillis = System.currentTimeMillis();
    }

    /**
     * One entry per spirit id, shared by every source.
     */
    private static final Map<String, Entry> LEDGER = new ConcurrentHashMap<>();

    /** Minimum time between two throttled prune scans. */
    private static final long PRUNE_MIN_INTERVAL_MILLIS = 5L * 60_000L;

    // ---------------------------------------------------------------
    // Public credit entry points (one per devotion source)
    // ---------------------------------------------------------------

    /**
     * Credit one breakthrough. Subject to no throttle. Non-positive
     * amounts are no-ops.
     */
    public static void creditBreakthrough(@Nonnull String spiritId, float amount) {
        credit(spiritId, amount);
    }

    /**
     * Credit one duel-win. Gated by the spirit's last duel-win
     * timestamp: a grant attempted within {@code cooldownMillis} of
     * the previous is silently no-op'd.
     *
     * @return {@code true} when the grant was accepted; {@code false}
     *         when the throttle blocked it or the input was invalid.
     */
    public static boolean creditDuelWin(@Nonnull String spiritId, float amount, long cooldownMillis) {
        return creditGated(spiritId, "duelWin", amount, cooldownMillis);
    }

    /**
     * Credit one near-death. Gated by its own last-grant timestamp:
     * a grant attempted within {@code cooldownMillis} of the previous
     * is silently no-op'd.
     */
    public static boolean creditNearDeath(@Nonnull String spiritId, float amount, long cooldownMillis) {
        return creditGated(spiritId, "nearDeath", amount, cooldownMillis);
    }

    /**
     * Credit one boss kill. Subject to no throttle.
     */
    public static void creditBossKill(@Nonnull String spiritId, float amount) {
        credit(spiritId, amount);
    }

    /**
     * Credit one nurture-at-cap. Subject to no throttle.
     */
    public static void creditNurtureAtMax(@Nonnull String spiritId, float amount) {
        credit(spiritId, amount);
    }

    // ---------------------------------------------------------------
    // Internal credit primitives
    // ---------------------------------------------------------------

    private static void credit(@Nonnull String spiritId, float amount) {
        if (spiritId.isBlank() || !Float.isFinite(amount) || amount <= 0.0f) {
            return;
        }
        // computeIfAbsent gives concurrent callers the same Entry, so their grants sum into one
        // total.
        while (true) {
            Entry entry = LEDGER.computeIfAbsent(spiritId, k -> new Entry());
            synchronized (entry) {
                // A prune may have dropped this entry before the lock was taken; retry on the
                // live one.
                if (LEDGER.get(spiritId) != entry) {
                    continue;
                }
                entry.pending += amount;
                entry.lastActivityMillis = System.currentTimeMillis();
                return;
            }
        }
    }

    private static boolean creditGated(@Nonnull String spiritId, @Nonnull String source,
                                       float amount, long cooldownMillis) {
        if (spiritId.isBlank() || !Float.isFinite(amount) || amount <= 0.0f) {
            return false;
        }
        long now = System.currentTimeMillis();
        while (true) {
            Entry entry = LEDGER.computeIfAbsent(spiritId, k -> new Entry());
            synchronized (entry) {
                // As in credit, an entry pruned before the lock was taken is retried on the live one.
                if (LEDGER.get(spiritId) != entry) {
                    continue;
                }
                Long last = entry.lastGrantMillis.get(source);
                // A first grant for a source is always accepted. For example, with a 300,000 ms
                // cooldown, last at 1,000,000 and now at 1,200,000, the gap of 200,000 is rejected.
                if (last != null && cooldownMillis > 0L && (now - last) < cooldownMillis) {
                    return false;
                }
                // The timestamp moves only on accepted grants, so blocked attempts do not extend
                // the window.
                entry.lastGrantMillis.put(source, now);
                entry.pending += amount;
                entry.lastActivityMillis = now;
                return true;
            }
        }
    }

    // ---------------------------------------------------------------
    // Drain entry point
    // ---------------------------------------------------------------

    /**
     * Drain the spirit's pending devotion in full. Returns 0 when the
     * id is blank or the spirit has no pending entry.
     */
    public static float drainPending(@Nonnull String spiritId) {
        if (spiritId.isBlank()) {
            return 0.0f;
        }
        Entry entry = LEDGER.get(spiritId);
        if (entry == null) {
            return 0.0f;
        }
        float amount;
        synchronized (entry) {
            // Reading and zeroing under one lock means a concurrent credit lands wholly in this
            // drain or the next.
            amount = entry.pending;
            entry.pending = 0.0f;
            // A drain counts as activity, so the idle horizon restarts from here.
            entry.lastActivityMillis = System.currentTimeMillis();
        }
        return amount;
    }

    // ---------------------------------------------------------------
    // Per-min-interval throttled prune
    // ---------------------------------------------------------------

    private static final AtomicLong lastPruneMillis = new AtomicLong(0L);

    /**
     * Prune expired ledger entries at most once per
     * {@link #PRUNE_MIN_INTERVAL_MILLIS}. Concurrent callers race on the
     * {@link AtomicLong} compare-and-set so only one prune scan runs
     * per interval.
     */
    public static void pruneExpiredThrottled(long idleHorizonMillis) {
        long now = System.currentTimeMillis();
        long last = lastPruneMillis.get();
        // lastPruneMillis starts at 0, so the first call always scans.
        if (now - last < PRUNE_MIN_INTERVAL_MILLIS) {
            return;
        }
        // If another caller already advanced the timestamp, this one skips; only the CAS winner
        // scans.
        if (!lastPruneMillis.compareAndSet(last, now)) {
            return;
        }
        pruneExpired(idleHorizonMillis);
    }

    /**
     * Sweep entries whose pending total is zero AND whose last mutation
     * is older than {@code idleHorizonMillis}.
     */
    public static void pruneExpired(long idleHorizonMillis) {
        long now = System.currentTimeMillis();
        // The ConcurrentHashMap iterator tolerates concurrent inserts, and its remove drops the
        // current key.
        Iterator<Map.Entry<String, Entry>> iterator = LEDGER.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Entry> mapEntry = iterator.next();
            Entry entry = mapEntry.getValue();
            synchronized (entry) {
                // Credits only add positive finite amounts and only a drain resets to zero, so
                // undrained devotion keeps an entry from being pruned.
                if (entry.pending == 0.0f && now - entry.lastActivityMillis > idleHorizonMillis) {
                    iterator.remove();
                }
            }
        }
    }
}
