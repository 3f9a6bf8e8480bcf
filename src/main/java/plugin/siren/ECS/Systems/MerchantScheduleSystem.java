package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.MarketConfig;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Market.AuctionManager;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Text;

/**
 * The market's schedule. Each check sweeps expired Auction House listings back to their sellers
 * (once, from the default world) and runs the Traveling Merchant's visits per world: when a visit
 * is due the merchant appears some chunks away from a random online player, stays for the visit
 * duration and then departs.
 */
public class MerchantScheduleSystem extends DelayedSystem<EntityStore> {

    /** NPC role of the merchant; its barter shop asset carries the same name. */
    private static final String MERCHANT_ROLE_ID = "Cultivation_TravelingMerchant";
    /** Blocks per chunk, matching the other spawners' chunk-to-block conversion. */
    private static final int BLOCKS_PER_CHUNK = 32;

    /** A merchant currently visiting a world. */
    private record Visit(@Nonnull Ref<EntityStore> merchant, long departsAtMillis) {
    }

    /** Next visit due per world name. */
    private static final Map<String, Long> NEXT_VISIT_DUE_MILLIS = new ConcurrentHashMap<>();
    /** The visit in progress per world name. */
    private static final Map<String, Visit> ACTIVE_VISITS = new ConcurrentHashMap<>();

    public MerchantScheduleSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float deltaSeconds, int systemIndex, @Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        if (world == null) return;
        long now = System.currentTimeMillis();

        // The Auction House is global, so only the default world's schedule sweeps it.
        World defaultWorld = Universe.get().getDefaultWorld();
        if (defaultWorld != null && defaultWorld.getName().equals(world.getName())) {
            AuctionManager.sweepExpiredListings(now / 1000L);
        }

        tickMerchant(store, world, now);
    }

    private static void tickMerchant(@Nonnull Store<EntityStore> store, @Nonnull World world, long now) {
        MarketConfig config = Cultivation.getMarketConfig().get();
        String worldName = world.getName();

        Visit visit = ACTIVE_VISITS.get(worldName);
        if (visit != null) {
            // A merchant killed or unloaded early ends the visit as well.
            boolean gone = !visit.merchant().isValid();
            if (gone || now >= visit.departsAtMillis() || !config.isMarketMerchantEnabled()) {
                depart(store, world, visit, !gone);
            }
            return;
        }
        if (!config.isMarketMerchantEnabled()) return;
        // The merchant never visits the personal or celestial worlds.
        if (SeaOfConsciousnessManager.isSeaWorld(worldName) || HeavenlyRealmManager.isHeavenlyWorld(worldName)) return;

        long intervalMillis = (long) (config.getMarketMerchantVisitIntervalHours() * 3_600_000.0);
        // A world seen for the first time gets its first visit somewhere within one interval.
        long dueAt = NEXT_VISIT_DUE_MILLIS.computeIfAbsent(worldName,
                key -> now + ThreadLocalRandom.current().nextLong(0, intervalMillis + 1));
        if (now < dueAt) return;

        Collection<PlayerRef> online = world.getPlayerRefs();
        // With nobody online the visit stays due and is tried on the next check.
        if (online.isEmpty()) return;

        arrive(store, world, online, config, now);
        if (ACTIVE_VISITS.containsKey(worldName)) {
            NEXT_VISIT_DUE_MILLIS.put(worldName, now + intervalMillis);
        }
    }

    private static void arrive(@Nonnull Store<EntityStore> store, @Nonnull World world,
                               @Nonnull Collection<PlayerRef> online, @Nonnull MarketConfig config, long now) {
        Vector3d position = pickSpot(store, world, online, config);
        if (position == null) return;
        int roleIndex = NPCPlugin.get().getIndex(MERCHANT_ROLE_ID);
        if (roleIndex < 0) {
            Cultivation.LOGGER.atWarning().log("Traveling Merchant: role '%s' is unknown - no visit.", MERCHANT_ROLE_ID);
            return;
        }
        var spawned = NPCPlugin.get().spawnEntity(store, roleIndex, position, Rotation3f.ZERO, null, null);
        if (spawned == null || spawned.first() == null) return;

        long stayMillis = (long) (config.getMarketMerchantVisitDurationMinutes() * 60_000.0);
        ACTIVE_VISITS.put(world.getName(), new Visit(spawned.first(), now + stayMillis));
        broadcast(world, Text.of("server.cultivation.market.playerMsg.merchantArrived")
                .param("x", String.valueOf(Math.round(position.x)))
                .param("z", String.valueOf(Math.round(position.z)))
                .param("minutes", String.valueOf(Math.round(config.getMarketMerchantVisitDurationMinutes()))));
    }

    private static void depart(@Nonnull Store<EntityStore> store, @Nonnull World world, @Nonnull Visit visit,
                               boolean removeMerchant) {
        ACTIVE_VISITS.remove(world.getName());
        if (removeMerchant && visit.merchant().isValid()) {
            store.removeEntity(visit.merchant(), RemoveReason.REMOVE);
        }
        broadcast(world, Text.of("server.cultivation.market.playerMsg.merchantDeparted"));
    }

    /**
     * A ground spot between the min and max radius (in chunks) from a random online player, or null
     * when the chosen player has no position. Unloaded ground falls back to the player's height.
     */
    @Nullable
    private static Vector3d pickSpot(@Nonnull Store<EntityStore> store, @Nonnull World world,
                                     @Nonnull Collection<PlayerRef> online, @Nonnull MarketConfig config) {
        List<PlayerRef> players = new ArrayList<>(online);
        PlayerRef anchor = players.get(ThreadLocalRandom.current().nextInt(players.size()));
        Ref<EntityStore> anchorRef = anchor.getReference();
        if (anchorRef == null || !anchorRef.isValid()) return null;
        TransformComponent transform = store.getComponent(anchorRef, TransformComponent.getComponentType());
        if (transform == null) return null;
        Vector3d anchorPos = transform.getPosition();

        // The two radius settings clamp independently, so they may arrive swapped.
        int minChunks = Math.min(config.getMarketMerchantAnchorMinRadiusChunks(), config.getMarketMerchantAnchorMaxRadiusChunks());
        int maxChunks = Math.max(config.getMarketMerchantAnchorMinRadiusChunks(), config.getMarketMerchantAnchorMaxRadiusChunks());
        int chunks = minChunks + ThreadLocalRandom.current().nextInt(maxChunks - minChunks + 1);
        double angle = ThreadLocalRandom.current().nextDouble(0.0, Math.PI * 2.0);
        int x = (int) Math.floor(anchorPos.x + Math.cos(angle) * chunks * BLOCKS_PER_CHUNK);
        int z = (int) Math.floor(anchorPos.z + Math.sin(angle) * chunks * BLOCKS_PER_CHUNK);
        Integer groundY = ChunkGeometry.groundHeightAt(world, x, z);
        double y = groundY == null ? anchorPos.y : groundY + 1.0;
        return new Vector3d(x + 0.5, y, z + 0.5);
    }

    private static void broadcast(@Nonnull World world, @Nonnull Message message) {
        for (PlayerRef player : world.getPlayerRefs()) {
            if (player.isValid()) player.sendMessage(message);
        }
    }
}
