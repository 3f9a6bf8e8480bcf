/*
 * Periodically places one randomly chosen forage block on the surface near a random online player,
 * driven by tick calls made per world. tick keeps a due time per world in NEXT_SPAWN_DUE_MILLIS.
 * Once that time has passed, it checks the per-world tally against the configured cap, calls
 * trySpawn and reschedules. trySpawn samples up to six points on a ring around the player and
 * plants on the first one whose ground, free block above and in-memory chunk all check out. Both
 * static maps are shared across worlds and calls, and clearAll resets them.
 */
package plugin.siren.Utils.Forage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

import org.joml.Vector3dc;

import plugin.siren.Cultivation;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.ForageConfig;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;

/**
 * At random intervals, places a forage block on a free surface spot some chunks
 * away from a randomly chosen online player. Skips the Heavenly realm and the
 * Sea of Consciousness worlds, and stops once the per-world cap is reached.
 */
public final class SpiritForageManager {

    private SpiritForageManager() {}

    /** Forage block ids, one picked at random per placement. */
    private static final String[] FORAGE_BLOCK_IDS = new String[]{
        "Cultivation_DewrootBerryBush",
        "Cultivation_EmberCapGrowth",
        "Cultivation_MoonpetalGreensPatch",
        "Cultivation_WildYamVine"
    };

    /** Next scheduled spawn attempt per world, keyed by world name. */
    private static final Map<String, Long> NEXT_SPAWN_DUE_MILLIS = new ConcurrentHashMap<>();
    /** Planted-block count per world (best-effort, never decremented). */
    private static final Map<String, Integer> PLANTED_COUNT_PER_WORLD = new ConcurrentHashMap<>();

    /** Candidate spots per spawn; each still needs a free surface block in a loaded chunk. */
    private static final int MAX_PLACEMENT_ATTEMPTS = 6;

    /**
     * Reads the config on every call, so a change to the enabled flag takes effect on the next
     * tick.
     */
    public static boolean isEnabled() {
        return Cultivation.getForageConfig().get().isSpiritForageEnabled();
    }

    /** Evaluated per world per tick; a no-op until that world's next scheduled spawn is due. */
    public static void tick(@Nonnull Store<EntityStore> store, @Nonnull World world, long nowMillis) {
        if (!isEnabled()) {
            return;
        }
        ForageConfig config = Cultivation.getForageConfig().get();
        String worldName = world.getName();

        // Excluded worlds return before any due time is stored, so they never get an entry in
        // either map.
        if (HeavenlyRealmManager.isHeavenlyWorld(worldName)) {
            return;
        }
        if (SeaOfConsciousnessManager.isSeaWorld(worldName)) {
            return;
        }

        // A world's first due time is a random point between now and one full interval ahead, so
        // worlds first seen on the same tick do not all spawn together; for an interval that comes
        // out at 10 minutes, the first attempt lands anywhere in 0..600000 ms.
        long dueAt = NEXT_SPAWN_DUE_MILLIS.computeIfAbsent(worldName,
            key -> nowMillis + ThreadLocalRandom.current().nextLong(0, intervalMillis(config) + 1));
        if (nowMillis < dueAt) {
            return;
        }

        int planted = PLANTED_COUNT_PER_WORLD.getOrDefault(worldName, 0);
        // Math.max stops a negative cap from acting below zero, and a cap of 0 or less means every
        // due tick only reschedules. Since the tally only grows, a world that reaches the cap gets
        // no more forage until clearAll.
        if (planted >= Math.max(0, config.getSpiritForageMaxConcurrentPerWorld())) {
            scheduleNextSpawn(worldName, nowMillis, config);
            return;
        }

        Collection<PlayerRef> online = world.getPlayerRefs();
        // Nothing is rescheduled here, so the due time stays in the past and the attempt runs on
        // the first tick after a player is present.
        if (online.isEmpty()) {
            return;
        }

        trySpawn(store, world, worldName, online, config);
        // The next spawn is scheduled whether or not trySpawn placed anything, so a failed attempt
        // waits a full interval.
        scheduleNextSpawn(worldName, nowMillis, config);
    }

    private static void scheduleNextSpawn(@Nonnull String worldName, long nowMillis, @Nonnull ForageConfig config) {
        NEXT_SPAWN_DUE_MILLIS.put(worldName, nowMillis + intervalMillis(config));
    }

    private static long intervalMillis(@Nonnull ForageConfig config) {
        // Bounds configured backwards are swapped, and equal bounds give exactly that value.
        // Example: 4 and 10 minutes with nextFloat 0.5 give 7 minutes, 420000 ms; 0.2 and 0.2 give
        // 0.2, raised to the 0.5-minute floor, 30000 ms.
        float a = Math.min(config.getSpiritForageSpawnIntervalMinMinutes(), config.getSpiritForageSpawnIntervalMaxMinutes());
        float b = Math.max(config.getSpiritForageSpawnIntervalMinMinutes(), config.getSpiritForageSpawnIntervalMaxMinutes());
        float minutes = a >= b ? b : a + ThreadLocalRandom.current().nextFloat() * (b - a);
        return (long) (Math.max(0.5f, minutes) * 60_000.0);
    }

    private static void trySpawn(@Nonnull Store<EntityStore> store, @Nonnull World world, @Nonnull String worldName,
                                  @Nonnull Collection<PlayerRef> online, @Nonnull ForageConfig config) {
        PlayerRef anchor = pickRandom(online);
        Ref<EntityStore> anchorRef = anchor.getReference();
        // A missing or invalid entity reference ends the whole attempt rather than picking another
        // player.
        if (anchorRef == null || !anchorRef.isValid()) {
            return;
        }
        TransformComponent transform = store.getComponent(anchorRef, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }
        Vector3dc anchorPos = transform.getPosition();

        int minChunks = Math.min(config.getSpiritForageSpawnRadiusMinChunks(), config.getSpiritForageSpawnRadiusMaxChunks());
        int maxChunks = Math.max(config.getSpiritForageSpawnRadiusMinChunks(), config.getSpiritForageSpawnRadiusMaxChunks());

        for (int attempt = 0; attempt < MAX_PLACEMENT_ATTEMPTS; attempt++) {
            // The ring distance includes both bounds: min 2 and max 4 pick 2, 3 or 4 chunks.
            int distanceChunks = minChunks >= maxChunks ? maxChunks : minChunks + ThreadLocalRandom.current().nextInt(maxChunks - minChunks + 1);
            int distanceBlocks = distanceChunks * 32;
            double angle = ThreadLocalRandom.current().nextDouble(0.0, Math.PI * 2.0);
            // The chunk distance is scaled by 32 and projected at a random angle, then floored;
            // for anchor x 100.5, 3 chunks and angle 0, x = floor(100.5 + 96) = 196 and z =
            // floor(anchor z).
            int x = (int) Math.floor(anchorPos.x() + Math.cos(angle) * distanceBlocks);
            int z = (int) Math.floor(anchorPos.z() + Math.sin(angle) * distanceBlocks);

            Integer groundY = ChunkGeometry.groundHeightAt(world, x, z);
            if (groundY == null) {
                continue;
            }
            // The plant goes one above the ground height, and only when ChunkGeometry reports no
            // block id at that spot.
            int plantY = groundY + 1;
            if (ChunkGeometry.blockIdAt(world, x, plantY, z) != null) {
                continue;
            }

            long chunkIndex = ChunkUtil.indexChunkFromBlock(x, z);
            // Only a chunk already in memory is written to; a null result moves on to the next
            // candidate.
            WorldChunk chunk = world.getChunkIfInMemory(chunkIndex);
            if (chunk == null) {
                continue;
            }
            // The block id is drawn anew on each placement from the four forage ids.
            String blockId = FORAGE_BLOCK_IDS[ThreadLocalRandom.current().nextInt(FORAGE_BLOCK_IDS.length)];
            boolean placed = chunk.setBlock(x, plantY, z, blockId, 0);
            if (placed) {
                PLANTED_COUNT_PER_WORLD.merge(worldName, 1, Integer::sum);
            }
            // Returns after the first candidate that reaches setBlock, placed or not, so at most
            // one block is set per call and the tally rises only on success.
            return;
        }
    }

    private static @Nonnull PlayerRef pickRandom(@Nonnull Collection<PlayerRef> players) {
        // Callers check for an empty collection first, since nextInt(0) would throw. The loop
        // walks to the chosen index, and the final line returns the first player if iteration ends
        // before reaching it.
        int index = ThreadLocalRandom.current().nextInt(players.size());
        int i = 0;
        for (PlayerRef player : players) {
            if (i++ == index) {
                return player;
            }
        }
        return players.iterator().next();
    }

    /** Drops all per-world scheduling and tallies. */
    public static void clearAll() {
        // After clearing, each world gets a fresh staggered first due time and a zero tally on its
        // next tick.
        NEXT_SPAWN_DUE_MILLIS.clear();
        PLANTED_COUNT_PER_WORLD.clear();
    }
}
