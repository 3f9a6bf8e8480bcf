/*
 * Scatters wild spirit-herb bushes near online players on a random per-world schedule, and
 * supplies harvest-side helpers for those bushes. tick follows a due-time, cap and reschedule
 * flow. trySpawn picks one variety with an element-weighted roll, then samples up to six ring
 * points, skipping claimed land. wildBlockIdFor and varietyForWildBlockId map between varieties
 * and block ids in both directions. For harvesting, isHarvestOnCooldown reads the per-player time
 * stored by recordHarvest, and rollHarvestQuality computes a clamped quality from config and the
 * current solar term; clearAll empties all three maps.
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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3dc;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.HerbScatterConfig;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Fields.HerbVariety;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Land.LandProtectionManager;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.SolarTerm.SolarTerm;
import plugin.siren.Utils.SolarTerm.SolarTermManager;

/**
 * Scatters wild spirit-herb bushes around online players at random intervals.
 *
 * The bush variety is picked with weights biased toward varieties whose element
 * matches the current 节气 element and/or the weather element at the anchor
 * player. Herbs never scatter into the Sea of Consciousness, the Heavenly realm,
 * or claimed land. Harvest quality is rolled from config, with a bonus when the
 * variety's element matches the current 节气, and harvests share a per-player
 * cooldown.
 */
public final class SpiritHerbScatterManager {
    private SpiritHerbScatterManager() {}

    /** Mirrors SpiritForageManager -- enough to find a free surface block, not an exhaustive retry loop. */
    private static final int MAX_PLACEMENT_ATTEMPTS = 6;

    /** Next scheduled spawn attempt per world, keyed by world name. */
    private static final Map<String, Long> NEXT_SPAWN_DUE_MILLIS = new ConcurrentHashMap<>();

    /** Planted-herb count per world (best-effort, never decremented). */
    private static final Map<String, Integer> PLANTED_COUNT_PER_WORLD = new ConcurrentHashMap<>();

    /** Last harvest time per player, for the wild-herb harvest cooldown (see {@link #isHarvestOnCooldown}). */
    private static final Map<UUID, Long> LAST_HARVEST_MILLIS = new ConcurrentHashMap<>();

    public static boolean isEnabled() {
        return Cultivation.getHerbScatterConfig().get().isHerbScatterEnabled();
    }

    /** Wild (random-scatter) block id for a herb variety. */
    @Nonnull
    public static String wildBlockIdFor(@Nonnull HerbVariety variety) {
        // varietyForWildBlockId searches these same strings, so changing an id here changes both
        // directions. The switch has no default, so every HerbVariety constant needs its own case.
        return switch (variety) {
            case BASE -> "Cultivation_WildSpiritHerbBush";
            case SUNPETAL -> "Cultivation_WildSunpetalBush";
            case MISTCAP -> "Cultivation_WildMistcapBush";
            case BRAMBLEWORT -> "Cultivation_WildBramblewortBush";
            case IRONLEAF -> "Cultivation_WildIronleafBush";
            case LOAMROOT -> "Cultivation_WildLoamrootBush";
        };
    }

    public static @Nullable HerbVariety varietyForWildBlockId(@Nullable String blockId) {
        if (blockId == null) {
            return null;
        }
        // A linear, case-insensitive scan over every variety; a null or unrecognised id yields
        // null rather than BASE.
        for (HerbVariety variety : HerbVariety.all()) {
            if (wildBlockIdFor(variety).equalsIgnoreCase(blockId)) {
                return variety;
            }
        }
        return null;
    }

    /** Evaluated per world per tick; a no-op until that world's next scheduled spawn is due. */
    public static void tick(@Nonnull Store<EntityStore> store, @Nonnull World world, long nowMillis) {
        if (!isEnabled()) {
            return;
        }
        HerbScatterConfig config = Cultivation.getHerbScatterConfig().get();
        String worldName = world.getName();

        // Excluded worlds return before any due time is stored, so they get no entry in either
        // per-world map.
        if (HeavenlyRealmManager.isHeavenlyWorld(worldName)) {
            return;
        }
        if (SeaOfConsciousnessManager.isSeaWorld(worldName)) {
            return;
        }

        // The first due time is a random point between now and one interval ahead, so worlds first
        // seen together are staggered.
        long dueAt = NEXT_SPAWN_DUE_MILLIS.computeIfAbsent(worldName,
            key -> nowMillis + ThreadLocalRandom.current().nextLong(0, intervalMillis(config) + 1));
        if (nowMillis < dueAt) {
            return;
        }

        int planted = PLANTED_COUNT_PER_WORLD.getOrDefault(worldName, 0);
        // There is no Math.max here, but a zero or negative cap has the same effect: a tally of 0
        // already meets it, so every due tick only reschedules. The tally only grows, so a world
        // at the cap stays there until clearAll.
        if (planted >= config.getHerbScatterPerWorldCap()) {
            scheduleNextSpawn(worldName, nowMillis, config);
            return;
        }

        Collection<PlayerRef> online = world.getPlayerRefs();
        // Nothing is rescheduled when the world is empty, so the past due time makes the attempt
        // run on the first tick with a player present.
        if (online.isEmpty()) {
            return;
        }

        trySpawn(store, world, worldName, online, config);
        // Rescheduled whether or not trySpawn placed a bush, so a failed attempt waits a full
        // interval.
        scheduleNextSpawn(worldName, nowMillis, config);
    }

    private static void scheduleNextSpawn(@Nonnull String worldName, long nowMillis, @Nonnull HerbScatterConfig config) {
        NEXT_SPAWN_DUE_MILLIS.put(worldName, nowMillis + intervalMillis(config));
    }

    private static long intervalMillis(@Nonnull HerbScatterConfig config) {
        float a = Math.min(config.getHerbScatterIntervalMinutesMin(), config.getHerbScatterIntervalMinutesMax());
        float b = Math.max(config.getHerbScatterIntervalMinutesMin(), config.getHerbScatterIntervalMinutesMax());
        // Backwards bounds are swapped and equal bounds are used as is. Example: 2 and 6 minutes
        // with nextFloat 0.25 give 3 minutes, 180000 ms; anything below 0.5 minutes is raised to
        // 30000 ms.
        float minutes = a >= b ? b : a + ThreadLocalRandom.current().nextFloat() * (b - a);
        return (long) (Math.max(0.5f, minutes) * 60_000.0);
    }

    private static void trySpawn(@Nonnull Store<EntityStore> store, @Nonnull World world, @Nonnull String worldName,
                                  @Nonnull Collection<PlayerRef> online, @Nonnull HerbScatterConfig config) {
        PlayerRef anchor = pickRandom(online);
        Ref<EntityStore> anchorRef = anchor.getReference();
        // An invalid or missing reference ends the attempt instead of trying another player.
        if (anchorRef == null || !anchorRef.isValid()) {
            return;
        }
        TransformComponent transform = store.getComponent(anchorRef, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }
        Vector3dc anchorPos = transform.getPosition();

        // With solar terms disabled the solar element is null and adds no bias. The weather
        // element is looked up through the anchor player's entity reference.
        DaoElement solarElement = SolarTermManager.isEnabled() ? SolarTermManager.elementOf() : null;
        DaoElement weatherElement = DaoManager.elementForWeather(DaoManager.currentWeatherId(store, anchorRef));
        // The variety is rolled once per call, so every placement attempt below uses the same
        // block id.
        HerbVariety variety = pickWeightedVariety(solarElement, weatherElement, config);
        String blockId = wildBlockIdFor(variety);

        int minChunks = Math.min(config.getHerbScatterScanRadiusChunksMin(), config.getHerbScatterScanRadiusChunksMax());
        int maxChunks = Math.max(config.getHerbScatterScanRadiusChunksMin(), config.getHerbScatterScanRadiusChunksMax());

        for (int attempt = 0; attempt < MAX_PLACEMENT_ATTEMPTS; attempt++) {
            // The distance includes both bounds and is scaled by 32, then projected at a random
            // angle and floored, as in the forage spawner.
            int distanceChunks = minChunks >= maxChunks ? maxChunks : minChunks + ThreadLocalRandom.current().nextInt(maxChunks - minChunks + 1);
            int distanceBlocks = distanceChunks * 32;
            double angle = ThreadLocalRandom.current().nextDouble(0.0, Math.PI * 2.0);
            int x = (int) Math.floor(anchorPos.x() + Math.cos(angle) * distanceBlocks);
            int z = (int) Math.floor(anchorPos.z() + Math.sin(angle) * distanceBlocks);

            Integer groundY = ChunkGeometry.groundHeightAt(world, x, z);
            if (groundY == null) {
                continue;
            }
            int plantY = groundY + 1;
            if (ChunkGeometry.blockIdAt(world, x, plantY, z) != null) {
                continue;
            }
            // Claimed land is checked by column (x, z) before the chunk lookup, and a claimed spot
            // uses up one of the six attempts.
            if (LandProtectionManager.isClaimed(worldName, x, z)) {
                continue;
            }

            long chunkIndex = ChunkUtil.indexChunkFromBlock(x, z);
            WorldChunk chunk = world.getChunkIfInMemory(chunkIndex);
            if (chunk == null) {
                continue;
            }
            boolean placed = chunk.setBlock(x, plantY, z, blockId, 0);
            if (placed) {
                PLANTED_COUNT_PER_WORLD.merge(worldName, 1, Integer::sum);
            }
            // Returns after the first candidate that reaches setBlock, placed or not, so at most
            // one bush is set per call and the tally rises only on success.
            return;
        }
    }

    /** Weighted pick over all HerbVariety values by current 节气/weather element matching each bush's element. */
    private static @Nonnull HerbVariety pickWeightedVariety(@Nullable DaoElement solarElement, @Nullable DaoElement weatherElement,
                                                            @Nonnull HerbScatterConfig config) {
        HerbVariety[] all = HerbVariety.all();
        float[] weights = new float[all.length];
        float total = 0f;
        for (int i = 0; i < all.length; i++) {
            DaoElement element = all[i].getElement();
            // Each variety starts at weight 1 and is multiplied by each weight it matches. A null
            // element never matches, even when the solar or weather element is also null. Example:
            // solar weight 3 and weather weight 2 give 6 for a variety matching both, 3 or 2 for
            // one match, and 1 otherwise.
            float weight = 1f;
            if (element != null && element == solarElement) {
                weight *= config.getSolarTermMatchWeight();
            }
            if (element != null && element == weatherElement) {
                weight *= config.getWeatherMatchWeight();
            }
            weights[i] = weight;
            total += weight;
        }
        // Zero or negative configured weights can bring the total to 0 or below; BASE is then
        // returned without rolling.
        if (total <= 0f) {
            return HerbVariety.BASE;
        }
        // Cumulative walk: with weights 1, 3, 1, 1, 1, 1 the total is 8, and a roll of 2.5 passes
        // 1, then stops at 4, picking the second variety.
        float roll = ThreadLocalRandom.current().nextFloat() * total;
        float accumulated = 0f;
        for (int i = 0; i < all.length; i++) {
            accumulated += weights[i];
            if (roll < accumulated) {
                return all[i];
            }
        }
        // Fallback for a roll that float rounding leaves at or above the final running sum.
        return all[all.length - 1];
    }

    private static @Nonnull PlayerRef pickRandom(@Nonnull Collection<PlayerRef> players) {
        // Callers ensure the collection is non-empty, since nextInt(0) would throw; the last line
        // returns the first player if iteration ends before the chosen index.
        int index = ThreadLocalRandom.current().nextInt(players.size());
        int i = 0;
        for (PlayerRef player : players) {
            if (i++ == index) {
                return player;
            }
        }
        return players.iterator().next();
    }

    /** True if {@code owner}'s last scatter-herb harvest is still inside the configured cooldown window. */
    public static boolean isHarvestOnCooldown(@Nonnull UUID owner, long nowMillis) {
        Long last = LAST_HARVEST_MILLIS.get(owner);
        // A player with no recorded harvest is never on cooldown.
        if (last == null) {
            return false;
        }
        // Seconds become whole milliseconds: 30 seconds gives 30000, so a harvest at t keeps the
        // player on cooldown through t + 29999. The config is read on each check, so a changed
        // cooldown also applies to earlier harvests.
        long cooldownMillis = (long) (Cultivation.getHerbScatterConfig().get().getHerbScatterHarvestCooldownSeconds() * 1000.0f);
        return nowMillis - last < cooldownMillis;
    }

    public static void recordHarvest(@Nonnull UUID owner, long nowMillis) {
        // Overwrites any earlier time, so the window always runs from the most recent harvest.
        LAST_HARVEST_MILLIS.put(owner, nowMillis);
    }

    /** Randomizes a just-harvested scatter seed's quality within config min/max, with a flat bonus when the
     * variety's element matches the current 节气; the result is clamped to 0..1. */
    public static float rollHarvestQuality(@Nonnull HerbVariety variety) {
        HerbScatterConfig config = Cultivation.getHerbScatterConfig().get();
        float a = Math.min(config.getHerbScatterBaseQualityMin(), config.getHerbScatterBaseQualityMax());
        float b = Math.max(config.getHerbScatterBaseQualityMin(), config.getHerbScatterBaseQualityMax());
        // Example: bounds 0.3 and 0.6 with nextFloat 0.5 give 0.45, and a 0.2 bonus makes 0.65;
        // 0.55 plus a 0.5 bonus would be clamped to 1.
        float quality = a >= b ? b : a + ThreadLocalRandom.current().nextFloat() * (b - a);

        if (SolarTermManager.isEnabled()) {
            SolarTerm current = SolarTermManager.current();
            // Compares against the current term's element directly; a variety with a null element
            // never gets the bonus.
            if (variety.getElement() != null && variety.getElement() == current.getElement()) {
                quality += config.getHerbScatterSolarTermQualityBonus();
            }
        }

        return Math.max(0f, Math.min(1f, quality));
    }

    /** Drops all per-world scheduling/tallies and per-player harvest cooldowns. */
    public static void clearAll() {
        // After clearing, every world starts a fresh staggered schedule with a zero tally, and no
        // player is on cooldown.
        NEXT_SPAWN_DUE_MILLIS.clear();
        PLANTED_COUNT_PER_WORLD.clear();
        LAST_HARVEST_MILLIS.clear();
    }
}
