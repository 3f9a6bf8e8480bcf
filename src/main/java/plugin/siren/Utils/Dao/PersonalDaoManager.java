package plugin.siren.Utils.Dao;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * The in-memory side of the Personal Daos: the Way of Slaughter's bloodlust stacks. Stacks are
 * short-lived on purpose, so they are never saved and a cultivator who leaves loses them.
 */
public final class PersonalDaoManager {

    /** Expiry times of each player's live stacks, oldest first. */
    private static final Map<UUID, Deque<Long>> SLAUGHTER_STACKS = new ConcurrentHashMap<>();

    private PersonalDaoManager() {
    }

    /**
     * Adds one stack lasting {@code seconds}. At the cap the oldest stack makes way, so a fresh
     * kill always refreshes the streak.
     */
    public static void addSlaughterStack(@Nonnull UUID uuid, int maxStacks, float seconds) {
        if (maxStacks <= 0 || seconds <= 0f) {
            return;
        }
        long now = System.currentTimeMillis();
        Deque<Long> stacks = SLAUGHTER_STACKS.computeIfAbsent(uuid, k -> new ArrayDeque<>());
        synchronized (stacks) {
            prune(stacks, now);
            while (stacks.size() >= maxStacks) {
                stacks.pollFirst();
            }
            stacks.addLast(now + (long) (seconds * 1000f));
        }
    }

    /** Live stacks right now, never more than {@code maxStacks}. */
    public static int getSlaughterStacks(@Nonnull UUID uuid, int maxStacks) {
        Deque<Long> stacks = SLAUGHTER_STACKS.get(uuid);
        if (stacks == null) {
            return 0;
        }
        synchronized (stacks) {
            prune(stacks, System.currentTimeMillis());
            return Math.min(Math.max(0, maxStacks), stacks.size());
        }
    }

    /** Drops everything held for a player who left. */
    public static void forget(@Nonnull UUID uuid) {
        SLAUGHTER_STACKS.remove(uuid);
    }

    private static void prune(@Nonnull Deque<Long> stacks, long now) {
        while (!stacks.isEmpty() && stacks.peekFirst() <= now) {
            stacks.pollFirst();
        }
    }
}
