package plugin.siren.Utils.Heaven;

import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.HeavenlyRealmConfig;
import plugin.siren.Utils.Duel.DuelManager;

/**
 * The Heavenly Realm: one shared instance world for cultivators who have climbed past the mortal
 * realms. Entering spawns the world from its instance asset the first time (every later entry
 * joins the same world) and sends the player up; leaving sends them back to where they came from.
 *
 * <p>Each visitor's way back is saved in {@link HeavenlyRealmData}, so leaving still works after a
 * restart, when the instance system no longer remembers where the player came from.
 *
 * <p>World events call {@link #isHeavenlyWorld} to keep out of the Heavenly Realm.
 */
public final class HeavenlyRealmManager {

    /** The Heavenly Realm world's name; a world of this name or with this prefix is heavenly. */
    private static final String WORLD_KEY = "cultivation-heavenly-realm";

    @Nullable
    private static Config<HeavenlyRealmData> dataFile;

    /** The world being spawned or already spawned; cleared when a load fails. */
    @Nullable
    private static CompletableFuture<World> pendingWorld;

    private HeavenlyRealmManager() {
    }

    public static synchronized void init(@Nonnull Config<HeavenlyRealmData> file) {
        dataFile = file;
        pendingWorld = null;
    }

    /** Forgets the in-flight world load; saved ways back stay on disk. */
    public static synchronized void clearAll() {
        pendingWorld = null;
    }

    /** True for the Heavenly Realm's world name. */
    public static boolean isHeavenlyWorld(@Nullable String worldName) {
        return worldName != null && worldName.startsWith(WORLD_KEY);
    }

    /**
     * The "go up" flow: checks the switch, the realm and ascension gates and a running duel, saves
     * the way back, then sends the player up, through the loading teleport when the world is
     * still being spawned.
     */
    public static void requestEntry(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor) {
        PlayerRef player = accessor.getComponent(ref, PlayerRef.getComponentType());
        if (player == null || !player.isValid()) {
            return;
        }
        World currentWorld = accessor.getExternalData().getWorld();
        if (currentWorld != null && isHeavenlyWorld(currentWorld.getName())) {
            HeavenlyRealmNotices.alreadyThere(player);
            return;
        }
        HeavenlyRealmConfig config = Cultivation.getHeavenlyRealmConfig().get();
        if (!config.isHeavenEnabled()) {
            HeavenlyRealmNotices.disabled(player);
            return;
        }
        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) {
            return;
        }
        // An unresolvable realm name disables this gate, as for the Sea of Consciousness.
        CultivationRealm required = CultivationRealm.fromName(config.getHeavenUnlockRealm());
        if (required != null && cultivation.getRealm().ordinal() < required.ordinal()) {
            HeavenlyRealmNotices.realmTooLow(player, required);
            return;
        }
        if (config.isHeavenRequiresAscension()) {
            AscensionComponent ascension = accessor.getComponent(ref, AscensionComponent.getComponentType());
            // A peak ascension sets the flag; a prestige ascension raises the count.
            if (ascension == null || (!ascension.isTrueAscension() && ascension.getAscensionCount() <= 0)) {
                HeavenlyRealmNotices.notAscended(player);
                return;
            }
        }
        if (DuelManager.getDuel(player.getUuid()) != null) {
            HeavenlyRealmNotices.activeDuel(player);
            return;
        }
        if (currentWorld == null) {
            HeavenlyRealmNotices.entryFailed(player);
            return;
        }

        Transform returnPoint = new Transform(player.getTransform());
        Config<HeavenlyRealmData> file = dataFile;
        if (file != null) {
            file.get().putReturnPoint(player.getUuid(), currentWorld.getName(), returnPoint);
            file.save();
        }
        HeavenlyRealmNotices.entering(player);

        World loaded = Universe.get().getWorld(WORLD_KEY);
        if (loaded != null) {
            InstancesPlugin.teleportPlayerToInstance(ref, accessor, loaded, returnPoint);
            return;
        }
        CompletableFuture<World> worldFuture = resolveWorld(config, currentWorld, returnPoint);
        long timeoutSeconds = Math.max(1, config.getHeavenEntryTimeoutSeconds());
        // A copy is bounded, so a slow load times out this entry without failing the shared
        // load for the next one.
        CompletableFuture<World> bounded = worldFuture.copy().orTimeout(timeoutSeconds, TimeUnit.SECONDS);
        InstancesPlugin.teleportPlayerToLoadingInstance(ref, accessor, bounded, returnPoint);
        bounded.exceptionally(error -> {
            Cultivation.LOGGER.atSevere().withCause(error).log(
                    "Heavenly Realm: world '%s' did not open for %s - leaving the player where they were.",
                    WORLD_KEY, player.getUuid());
            HeavenlyRealmNotices.entryFailed(player);
            return null;
        });
    }

    /**
     * The shared world's load, started once: a failed load is forgotten so the next entry tries
     * again.
     */
    @Nonnull
    private static synchronized CompletableFuture<World> resolveWorld(@Nonnull HeavenlyRealmConfig config,
                                                                      @Nonnull World entranceWorld,
                                                                      @Nonnull Transform returnPoint) {
        CompletableFuture<World> existing = pendingWorld;
        if (existing != null && !existing.isCompletedExceptionally()) {
            return existing;
        }
        CompletableFuture<World> future = InstancesPlugin.get().spawnInstance(
                config.getHeavenInstanceName(), WORLD_KEY, entranceWorld, returnPoint);
        pendingWorld = future;
        future.whenComplete((world, error) -> {
            if (error != null) {
                synchronized (HeavenlyRealmManager.class) {
                    if (pendingWorld == future) {
                        pendingWorld = null;
                    }
                }
            } else {
                Cultivation.LOGGER.atInfo().log("Heavenly Realm: opened world '%s'.", world.getName());
            }
        });
        return future;
    }

    /**
     * The "go down" flow: leaves through the instance system; if that fails, falls back to the
     * saved way back, or the default world's spawn. The saved way back is forgotten either way.
     */
    public static void requestExit(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor) {
        PlayerRef player = accessor.getComponent(ref, PlayerRef.getComponentType());
        World currentWorld = accessor.getExternalData().getWorld();
        if (currentWorld == null || !isHeavenlyWorld(currentWorld.getName())) {
            if (player != null && player.isValid()) {
                HeavenlyRealmNotices.notThere(player);
            }
            return;
        }
        UUID uuid = player != null ? player.getUuid() : null;
        HeavenlyRealmData.ReturnPoint saved = null;
        Config<HeavenlyRealmData> file = dataFile;
        if (file != null && uuid != null) {
            saved = file.get().getReturnPoint(uuid);
            if (file.get().removeReturnPoint(uuid)) {
                file.save();
            }
        }
        try {
            InstancesPlugin.exitInstance(ref, accessor);
            return;
        } catch (IllegalArgumentException ex) {
            Cultivation.LOGGER.atWarning().withCause(ex).log(
                    "Heavenly Realm: could not exit a player via InstancesPlugin - falling back to the saved way back.");
        }
        World returnWorld = saved != null ? Universe.get().getWorld(saved.getWorldName()) : null;
        Transform target = returnWorld != null ? saved.toTransform() : null;
        if (returnWorld == null) {
            returnWorld = Universe.get().getDefaultWorld();
        }
        if (returnWorld == null || isHeavenlyWorld(returnWorld.getName())) {
            Cultivation.LOGGER.atSevere().log("Heavenly Realm: no world to send a leaving player back to.");
            return;
        }
        if (target == null) {
            ISpawnProvider spawnProvider = returnWorld.getWorldConfig().getSpawnProvider();
            target = spawnProvider != null
                    ? spawnProvider.getSpawnPoint(returnWorld, uuid != null ? uuid : new UUID(0L, 0L))
                    : new Transform(0, 0, 0, 0f, 0f, 0f);
        }
        if (player != null && player.isValid()) {
            HeavenlyRealmNotices.exitFailedFallback(player);
        }
        accessor.addComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(returnWorld, target));
    }
}
