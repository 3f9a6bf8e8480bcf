package plugin.siren.Utils.Quest;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3dc;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.QuestGiverComponent;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.QuestConfig;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;

/**
 * Keeps the wandering givers of the giver-offered chains in each world and answers where a
 * chain's giver stands.
 *
 * <p>Every world keeps one giver per such chain. When a world has none (first visit, the giver
 * was slain or its chunk unloaded), a new one settles at a site rolled near a random online
 * player, at most once per {@code Quest-Giver-Respawn-Seconds}. Givers are non-serialized, so a
 * restart places them afresh. Other systems that spawn givers of their own (the campaign's named
 * characters) answer {@link #locate} through a supplemental locator.
 */
public final class QuestGiverManager {

    /** Blocks per chunk, the same conversion the other spawners use. */
    private static final int BLOCKS_PER_CHUNK = 32;

    /** Where a chain's giver stands. */
    public record GiverSnapshot(@Nonnull String chainId, double x, double y, double z) {
    }

    /** Finds a live giver of {@code chainId} in world {@code worldName}, or null. */
    @FunctionalInterface
    public interface Locator {
        @Nullable
        GiverSnapshot locate(@Nonnull String worldName, @Nonnull String chainId);
    }

    /** The stock site roller: a ground spot in the configured chunk ring around the anchor. */
    public static final QuestManager.SiteRoller SITE_ROLLER = QuestGiverManager::rollSite;

    private static final List<Locator> SUPPLEMENTAL_LOCATORS = new CopyOnWriteArrayList<>();

    /** "world|chainId" -> the giver standing there. Memory only, like the givers themselves. */
    private static final Map<String, Ref<EntityStore>> LIVE = new ConcurrentHashMap<>();

    /** "world|chainId" -> the earliest time a giver may be placed there again. */
    private static final Map<String, Long> NEXT_PLACEMENT_MILLIS = new ConcurrentHashMap<>();

    private QuestGiverManager() {
    }

    /** Adds a locator asked by {@link #locate} after this manager's own givers. */
    public static void registerSupplementalLocator(@Nonnull Locator locator) {
        SUPPLEMENTAL_LOCATORS.add(locator);
    }

    /**
     * Where the giver of {@code chainId} stands in {@code worldName}: this manager's own giver
     * first, then each supplemental locator in registration order. Null when none is found.
     */
    @Nullable
    public static GiverSnapshot locate(@Nonnull String worldName, @Nonnull String chainId) {
        Ref<EntityStore> ref = LIVE.get(key(worldName, chainId));
        if (ref != null && ref.isValid()) {
            TransformComponent transform = ref.getStore().getComponent(ref, TransformComponent.getComponentType());
            if (transform != null) {
                Vector3d position = transform.getPosition();
                return new GiverSnapshot(chainId, position.x(), position.y(), position.z());
            }
        }
        for (Locator locator : SUPPLEMENTAL_LOCATORS) {
            GiverSnapshot found = locator.locate(worldName, chainId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Places the missing givers of {@code world}. Heavenly and sea-of-consciousness worlds, and
     * worlds with nobody online, get none.
     */
    public static void tick(@Nonnull Store<EntityStore> store, @Nonnull World world, long nowMillis) {
        if (!QuestManager.isEnabled()) {
            return;
        }
        String worldName = world.getName();
        if (HeavenlyRealmManager.isHeavenlyWorld(worldName) || SeaOfConsciousnessManager.isSeaWorld(worldName)) {
            return;
        }
        Collection<PlayerRef> online = world.getPlayerRefs();
        if (online.isEmpty()) {
            return;
        }
        long respawnMillis = (long) (QuestManager.config().getGiverRespawnSeconds() * 1000.0);
        for (QuestChain chain : QuestRegistry.all()) {
            String roleId = chain.getGiverRoleId();
            if (roleId == null) {
                continue;
            }
            String key = key(worldName, chain.getId());
            Ref<EntityStore> existing = LIVE.get(key);
            if (existing != null && existing.isValid()) {
                continue;
            }
            // A giver that was just lost waits out the respawn time before a new one settles.
            if (existing != null) {
                LIVE.remove(key);
                NEXT_PLACEMENT_MILLIS.put(key, nowMillis + respawnMillis);
                continue;
            }
            if (nowMillis < NEXT_PLACEMENT_MILLIS.getOrDefault(key, 0L)) {
                continue;
            }
            // The attempt uses up the wait even when no spot or spawn comes of it.
            NEXT_PLACEMENT_MILLIS.put(key, nowMillis + respawnMillis);
            place(store, world, online, chain.getId(), roleId);
        }
    }

    private static void place(@Nonnull Store<EntityStore> store, @Nonnull World world,
                              @Nonnull Collection<PlayerRef> online, @Nonnull String chainId,
                              @Nonnull String roleId) {
        List<PlayerRef> players = new ArrayList<>(online);
        PlayerRef anchor = players.get(ThreadLocalRandom.current().nextInt(players.size()));
        Ref<EntityStore> anchorRef = anchor.getReference();
        if (anchorRef == null || !anchorRef.isValid()) {
            return;
        }
        TransformComponent transform = store.getComponent(anchorRef, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }
        Vector3d site = QuestManager.rollSite(store, world, transform.getPosition());
        if (site == null) {
            return;
        }
        Pair<Ref<EntityStore>, INonPlayerCharacter> spawned = NPCPlugin.get().spawnNPC(
                store, roleId, null, site, new Rotation3f());
        if (spawned == null || spawned.first() == null || !spawned.first().isValid()) {
            Cultivation.LOGGER.atWarning().log("Quest giver role '%s' could not be spawned for chain '%s'.",
                    roleId, chainId);
            return;
        }
        Ref<EntityStore> giverRef = spawned.first();
        // Non-serialized, so a restart does not bring back a giver this registry forgot.
        store.ensureComponent(giverRef, EntityStore.REGISTRY.getNonSerializedComponentType());
        ComponentType<EntityStore, QuestGiverComponent> giverType = QuestGiverComponent.getComponentType();
        if (giverType == null) {
            Cultivation.LOGGER.atWarning().log(
                    "QuestGiverComponent has no ComponentType installed yet - the giver of '%s' spawned untagged.",
                    chainId);
        } else {
            store.putComponent(giverRef, giverType, new QuestGiverComponent(chainId));
        }
        LIVE.put(key(world.getName(), chainId), giverRef);
    }

    /**
     * A ground spot between the configured minimum and maximum radius (in chunks) from
     * {@code anchor}. Unloaded ground falls back to the anchor's height.
     */
    @Nonnull
    private static Vector3d rollSite(@Nonnull Store<EntityStore> store, @Nonnull World world,
                                     @Nonnull Vector3dc anchor) {
        QuestConfig config = QuestManager.config();
        // The two radius settings clamp independently, so they may arrive swapped.
        int minChunks = Math.min(config.getGiverSiteMinRadiusChunks(), config.getGiverSiteMaxRadiusChunks());
        int maxChunks = Math.max(config.getGiverSiteMinRadiusChunks(), config.getGiverSiteMaxRadiusChunks());
        int chunks = minChunks + ThreadLocalRandom.current().nextInt(maxChunks - minChunks + 1);
        double angle = ThreadLocalRandom.current().nextDouble(0.0, Math.PI * 2.0);
        int x = (int) Math.floor(anchor.x() + Math.cos(angle) * chunks * BLOCKS_PER_CHUNK);
        int z = (int) Math.floor(anchor.z() + Math.sin(angle) * chunks * BLOCKS_PER_CHUNK);
        Integer groundY = ChunkGeometry.groundHeightAt(world, x, z);
        double y = groundY == null ? anchor.y() : groundY + 1.0;
        return new Vector3d(x + 0.5, y, z + 0.5);
    }

    @Nonnull
    private static String key(@Nonnull String worldName, @Nonnull String chainId) {
        return worldName + "|" + chainId;
    }
}
