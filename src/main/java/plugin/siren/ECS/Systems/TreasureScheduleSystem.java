package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.TreasureConfig;
import plugin.siren.Utils.Depths.DepthsManager;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Treasure.TreasureCacheManager;
import plugin.siren.Utils.Treasure.TreasureTier;

/**
 * Buries new ruin caches and vaults. Each world keeps its own jittered cadence in
 * {@link TreasureCacheManager}; when a world's roll is due, one site is placed on a ring around a
 * random player in that world, as a vault or a cache depending on the vault chance and the per-world
 * caps.
 *
 * <p>The ground height is read once the chosen chunk is loaded, so a spot far from every player is
 * placed a moment later, on the world's own thread.
 */
public class TreasureScheduleSystem extends DelayedSystem<EntityStore> {

    /** Blocks per chunk, matching the other spawners' chunk-to-block conversion. */
    private static final int BLOCKS_PER_CHUNK = 32;

    public TreasureScheduleSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        if (!TreasureCacheManager.isEnabled()) {
            return;
        }
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }
        String worldName = world.getName();
        // Instance and personal worlds never hold buried treasure.
        if (TreasureCacheManager.isVaultWorld(worldName) || SeaOfConsciousnessManager.isSeaWorld(worldName)
                || HeavenlyRealmManager.isHeavenlyWorld(worldName) || DepthsManager.isDepthsWorld(worldName)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (!TreasureCacheManager.isScheduleDue(worldName, now)) {
            return;
        }
        // An empty world keeps its roll due, so the first player to arrive gets it.
        List<PlayerRef> players = new ArrayList<>();
        for (PlayerRef player : world.getPlayerRefs()) {
            if (player != null && player.isValid()) {
                players.add(player);
            }
        }
        if (players.isEmpty()) {
            return;
        }
        // Re-armed before the placement, so a roll that finds no room still waits a full interval.
        TreasureCacheManager.scheduleNextRoll(worldName, now);

        TreasureConfig config = Cultivation.getTreasureConfig().get();
        TreasureTier tier = pickTier(worldName, config);
        if (tier == null) {
            return;
        }
        PlayerRef anchor = players.get(ThreadLocalRandom.current().nextInt(players.size()));
        Vector3d anchorPos = anchor.getTransform().getPosition();

        // The two radius settings may arrive swapped; a negative one counts as 0.
        int minChunks = Math.max(0, Math.min(config.getScheduleAnchorMinRadiusChunks(), config.getScheduleAnchorMaxRadiusChunks()));
        int maxChunks = Math.max(minChunks, Math.max(config.getScheduleAnchorMinRadiusChunks(), config.getScheduleAnchorMaxRadiusChunks()));
        int chunks = minChunks + ThreadLocalRandom.current().nextInt(maxChunks - minChunks + 1);
        double angle = ThreadLocalRandom.current().nextDouble(0.0, Math.PI * 2.0);
        int blockX = (int) Math.floor(anchorPos.x + Math.cos(angle) * chunks * BLOCKS_PER_CHUNK);
        int blockZ = (int) Math.floor(anchorPos.z + Math.sin(angle) * chunks * BLOCKS_PER_CHUNK);
        if (!TreasureCacheManager.canPlaceAt(worldName, ChunkUtil.chunkCoordinate(blockX), ChunkUtil.chunkCoordinate(blockZ))) {
            return;
        }

        Integer groundY = ChunkGeometry.groundHeightAt(world, blockX, blockZ);
        if (groundY != null) {
            bury(world, blockX, groundY, blockZ, tier);
            return;
        }
        // The chunk is not in memory: load it, then read the ground on the world's thread.
        world.getChunkAsync(ChunkUtil.indexChunkFromBlock(blockX, blockZ))
                .thenAccept(chunk -> world.execute(() -> {
                    Integer loadedY = ChunkGeometry.groundHeightAt(world, blockX, blockZ);
                    if (loadedY != null) {
                        bury(world, blockX, loadedY, blockZ, tier);
                    }
                }))
                .exceptionally(error -> {
                    Cultivation.LOGGER.atWarning().withCause(error).log(
                            "Treasure: could not load the chunk at %d, %d in world '%s' - this roll is skipped.",
                            blockX, blockZ, worldName);
                    return null;
                });
    }

    /**
     * The tier for this roll: a vault with the vault chance while the world is under its vault cap,
     * otherwise a cache while it is under its cache cap; null when the world is full of both.
     */
    @Nullable
    private static TreasureTier pickTier(@Nonnull String worldName, @Nonnull TreasureConfig config) {
        boolean vaultRoom = TreasureCacheManager.countUnclaimedInWorld(worldName, TreasureTier.VAULT)
                < Math.max(0, config.getVaultMaxConcurrentPerWorld());
        boolean cacheRoom = TreasureCacheManager.countUnclaimedInWorld(worldName, TreasureTier.CACHE)
                < Math.max(0, config.getCacheMaxConcurrentPerWorld());
        // nextFloat is below 1, so a chance of 1 or more always picks a vault when there is room.
        if (vaultRoom && (!cacheRoom || ThreadLocalRandom.current().nextFloat() < config.getVaultSpawnChance())) {
            return TreasureTier.VAULT;
        }
        return cacheRoom ? TreasureTier.CACHE : null;
    }

    /**
     * Places the site one block into the ground (the top block itself), re-checking the placement
     * rules since the chunk load may have taken a while.
     */
    private static void bury(@Nonnull World world, int blockX, int groundY, int blockZ, @Nonnull TreasureTier tier) {
        String worldName = world.getName();
        if (!TreasureCacheManager.canPlaceAt(worldName, ChunkUtil.chunkCoordinate(blockX), ChunkUtil.chunkCoordinate(blockZ))) {
            return;
        }
        TreasureCacheManager.place(worldName, blockX, groundY, blockZ, tier);
        Cultivation.LOGGER.atInfo().log("Treasure: buried a %s at %d, %d, %d in world '%s'.",
                tier.name().toLowerCase(Locale.ROOT), blockX, groundY, blockZ, worldName);
    }
}
