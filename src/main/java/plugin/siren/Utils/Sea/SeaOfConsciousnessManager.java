package plugin.siren.Utils.Sea;

import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.builtin.instances.config.InstanceWorldConfig;
import com.hypixel.hytale.builtin.instances.removal.RemovalCondition;
import com.hypixel.hytale.common.util.PathUtil;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.spawn.GlobalSpawnProvider;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.SeaComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Systems.SeaBoundarySystem;
import plugin.siren.Utils.Config.SeaOfConsciousnessConfig;
import plugin.siren.Utils.Depths.DepthsManager;
import plugin.siren.Utils.Duel.DuelManager;

/**
 * Resolves a player's private instanced "Sea of Consciousness" world: creating it on first entry,
 * teleporting the player into it, carving its landmark geometry as the player's realm advances,
 * and unloading it once it's been empty for long enough. Worlds are keyed by a name derived from the
 * owner's UUID so the same player always resolves to the SAME world.
 *
 * <p>Two limits keep loaded Sea worlds bounded: a reject-on-cap check when a new world would be
 * created, and a watchdog timeout on the tracked teardown of idle worlds.
 */
public final class SeaOfConsciousnessManager {

    /** Every private Sea world's name begins with this; anything else is not a Sea of Consciousness world. */
    private static final String WORLD_KEY_PREFIX = "cultivation-sea-";

    /** Where a player lands inside their own Sea. */
    private static final int SEA_SPAWN_X = 16;
    private static final int SEA_SPAWN_Y = 98;
    private static final int SEA_SPAWN_Z = 16;

    /** Per-world save-data root; each owner's Sea is saved in a subdirectory named by their UUID. */
    private static final Path SAVE_ROOT = Path.of("PlayerData", "Siren_Cultivation", "SeaWorlds");

    /**
     * The previous save root (under {@code mods/}). {@link #migrateLegacySaveDataIfNeeded} moves any
     * data found here to {@link #SAVE_ROOT} on init.
     */
    private static final Path LEGACY_SAVE_ROOT = Path.of("mods", "Siren_Cultivation", "SeaWorlds");

    /**
     * In-progress/completed world for each owner. Coalesces racing entries so one world is loaded
     * per owner. Evicted when the world is unloaded or its entry fails.
     */
    private static final Map<UUID, CompletableFuture<World>> memoizedWorlds = new ConcurrentHashMap<>();

    /** started-empty time (epoch millis) per Sea world key, for the idle-unload sweep. */
    private static final Map<String, Long> firstEmptyMillis = new ConcurrentHashMap<>();

    /** world keys with an unload currently in flight, so the sweep does not double-unload. */
    private static final Map<String, CompletableFuture<Void>> pendingRemovals = new ConcurrentHashMap<>();

    /**
     * World keys whose pending removal the watchdog force-released before the real removal finished.
     * Entry into these worlds and further unloads of them are refused until the removal task itself
     * completes and removes the key.
     */
    private static final Set<String> watchdogAbandonedWorldKeys = ConcurrentHashMap.newKeySet();

    /**
     * Idempotency guard for {@link #startIdleUnloadTask}: set once and never cleared, not even by
     * {@link #clearAll}, so the sweep is never scheduled twice.
     */
    private static volatile boolean idleTaskStarted = false;

    /**
     * Dedicated pool the tracked removals of {@link #unload} run on. Shut down by {@link #clearAll()}
     * and rebuilt lazily by {@link #removalExecutor()} when needed again.
     */
    @Nullable private static ExecutorService removalExecutor;

    @Nonnull
    private static synchronized ExecutorService removalExecutor() {
        // isShutdown covers a pool shut down by clearAll; the next removal builds a fresh one.
        if (removalExecutor == null || removalExecutor.isShutdown()) {
            // Two threads so one wedged removal does not block every other one.
            removalExecutor = Executors.newFixedThreadPool(2, namedDaemonThreadFactory("cultivation-sea-removal"));
        }
        return removalExecutor;
    }

    /** Executor adapter that runs a task on the removal pool. */
    private static synchronized void submitRemoval(@Nonnull Runnable task) {
        removalExecutor().execute(task);
    }

    /** Creates daemon threads, each named {@code namePrefix}. */
    @Nonnull
    private static ThreadFactory namedDaemonThreadFactory(@Nonnull String namePrefix) {
        return runnable -> {
            Thread thread = new Thread(runnable, namePrefix);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** How long a tracked world removal may run before the watchdog releases its pending entry. */
    private static final long REMOVAL_WATCHDOG_MINUTES = 3;

    /**
     * How recently {@link SeaComponent#getLastEnteredMillis()} must have been set by
     * {@link #requestEntry} for {@link #redirectIfStrandedInSea} to leave the player where they are.
     */
    private static final long RECENT_ENTRY_GRACE_MILLIS = 90_000L;

    /**
     * Fails {@link #resolveWorld} when the configured cap on loaded Sea worlds is reached, so
     * {@link #requestEntry} can show a dedicated message. Suppresses the stack trace.
     */
    private static final class SeaCapExceededException extends RuntimeException {
        private SeaCapExceededException() {
            // Null message and cause, with suppression and a writable stack trace both disabled.
            // It is cheap to create and is only matched by type in requestEntry.
            super(null, null, false, false);
        }
    }

    /**
     * Fails {@link #resolveWorld} when a previous teardown of the same world was force-abandoned by
     * the watchdog and has not been confirmed to have finished. Suppresses the stack trace.
     */
    private static final class SeaRemovalAbandonedException extends RuntimeException {
        private SeaRemovalAbandonedException() {
            super(null, null, false, false);
        }
    }

    private SeaOfConsciousnessManager() {
    }

    /** Migrates legacy save data and starts the idle-unload sweep. Call during plugin enable. */
    public static synchronized void init() {
        // Migration runs first, so data moved from the legacy root is already under SAVE_ROOT
        // before any Sea is loaded or swept.
        migrateLegacySaveDataIfNeeded();
        startIdleUnloadTask();
    }

    /** The deterministic private-world name for a player. Same UUID, same key, every time. */
    @Nonnull
    public static String worldKeyFor(@Nonnull UUID ownerUuid) {
        // Example: UUID 123e4567-e89b-12d3-a456-426614174000 gives
        // "cultivation-sea-123e4567e89b12d3a456426614174000", which is the 16-character prefix
        // plus 32 hex digits.
        return WORLD_KEY_PREFIX + ownerUuid.toString().replace("-", "");
    }

    /** True for any world name this manager owns. */
    public static boolean isSeaWorld(@Nullable String worldName) {
        return worldName != null && worldName.startsWith(WORLD_KEY_PREFIX);
    }

    /** Recovers the owner from a Sea world name, or null if this is not a Sea world. */
    @Nullable
    public static UUID ownerOf(@Nullable String worldName) {
        if (!isSeaWorld(worldName)) {
            return null;
        }
        String hex = worldName.substring(WORLD_KEY_PREFIX.length());
        // Anything other than exactly 32 characters after the prefix, such as a name with a
        // suffix, gives null.
        if (hex.length() != 32) {
            return null;
        }
        try {
            // Re-inserts dashes in 8-4-4-4-12 groups, undoing worldKeyFor. Non-hex characters make
            // fromString throw, which is caught below.
            return UUID.fromString(hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                    + "-" + hex.substring(16, 20) + "-" + hex.substring(20, 32));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    // -- entry / exit flows -----------------------------------------------------------

    /**
     * The "enter my Sea" flow: gate, resolve the (possibly unloaded) world, carve any newly
     * unlocked geometry, then teleport the player — directly if the world is already ready,
     * otherwise through the loading-instance teleport.
     */
    public static void requestEntry(@Nonnull Ref<EntityStore> playerRef,
            @Nonnull ComponentAccessor<EntityStore> componentAccessor) {
        PlayerRef playerRefComponent = componentAccessor.getComponent(playerRef, PlayerRef.getComponentType());
        if (playerRefComponent == null || !playerRefComponent.isValid()) {
            return;
        }

        SeaOfConsciousnessConfig config = Cultivation.getSeaOfConsciousnessConfig().get();
        if (!config.isEnabled()) {
            SeaNotices.disabled(playerRefComponent);
            return;
        }

        CultivationComponent cultivation = componentAccessor.getComponent(playerRef, CultivationComponent.getComponentType());
        if (cultivation == null) {
            return;
        }
        CultivationRealm required = CultivationRealm.fromName(config.getSeaUnlockRealm());
        // Realms are ranked by enum ordinal, so CultivationRealm's declaration order defines the
        // progression. An unresolvable configured realm name disables this gate.
        if (required != null && cultivation.getRealm().ordinal() < required.ordinal()) {
            SeaNotices.realmTooLow(playerRefComponent, required, cultivation.getRealm());
            return;
        }

        UUID ownerUuid = playerRefComponent.getUuid();
        String key = worldKeyFor(ownerUuid);

        // Already standing in their own Sea — nothing to enter.
        World currentWorld = componentAccessor.getExternalData().getWorld();
        if (currentWorld != null && key.equals(currentWorld.getName())) {
            SeaNotices.alreadyThere(playerRefComponent);
            return;
        }

        if (DuelManager.getDuel(ownerUuid) != null) {
            SeaNotices.activeDuel(playerRefComponent);
            return;
        }
        if (DepthsManager.hasActiveRun(ownerUuid)) {
            SeaNotices.activeDepthsRun(playerRefComponent);
            return;
        }
        CultivationStateComponent cultivationState = componentAccessor.getComponent(playerRef, CultivationStateComponent.getComponentType());
        if (cultivationState != null && cultivationState.isRetreatAttempting()) {
            SeaNotices.activeRetreat(playerRefComponent);
            return;
        }

        SeaComponent sea = componentAccessor.ensureAndGetComponent(playerRef, SeaComponent.getComponentType());
        Transform returnPoint = new Transform(playerRefComponent.getTransform());
        if (currentWorld != null) {
            // Stored under the origin world's config UUID string. With no current world, the
            // previously stored return point is left untouched.
            sea.setReturnPoint(currentWorld.getWorldConfig().getUuid().toString(), returnPoint);
        }
        // Recorded so redirectIfStrandedInSea can tell a fresh entry from a stranded player.
        sea.setLastEnteredMillis(System.currentTimeMillis());

        String ownerName = playerRefComponent.getUsername();
        DaoComponent dao = componentAccessor.getComponent(playerRef, DaoComponent.getComponentType());
        DaoElement daoElement = dao != null ? dao.getChosenElement() : null;

        CompletableFuture<World> worldFuture = resolveWorld(ownerUuid, ownerName, key, daoElement, sea, config)
                .thenCompose(readyWorld -> carveIfNeeded(readyWorld, currentWorld, sea, config, cultivation.getRealm()));

        // Taken only when resolveWorld returned an already completed world and every carve stage
        // also finished synchronously. Otherwise the player goes through the loading-instance
        // teleport below.
        if (worldFuture.isDone() && !worldFuture.isCompletedExceptionally()) {
            World world = worldFuture.join();
            InstancesPlugin.teleportPlayerToInstance(playerRef, componentAccessor, world, returnPoint);
            return;
        }

        // Bound the loading wait so a wedged load can't keep the player waiting forever.
        long entryTimeoutSeconds = Math.max(1, config.getEntryTimeoutSeconds());
        // orTimeout returns the same instance, so worldFuture itself is completed with a
        // TimeoutException; the load it depends on keeps running. Example: a configured timeout of
        // 0 or -5 becomes a 1-second bound.
        CompletableFuture<World> boundedWorldFuture = worldFuture.orTimeout(entryTimeoutSeconds, TimeUnit.SECONDS);
        InstancesPlugin.teleportPlayerToLoadingInstance(playerRef, componentAccessor, boundedWorldFuture, returnPoint);
        boundedWorldFuture.exceptionally(error -> {
            // A TimeoutException from orTimeout arrives unwrapped. Failures passed through the
            // thenCompose stages arrive wrapped in CompletionException, so both shapes are matched
            // on the inner cause.
            Throwable cause = error instanceof CompletionException && error.getCause() != null
                    ? error.getCause()
                    : error;
            if (cause instanceof SeaCapExceededException) {
                SeaNotices.tooManyLoaded(playerRefComponent);
            } else if (cause instanceof SeaRemovalAbandonedException) {
                Cultivation.LOGGER.atSevere().log(
                        "Sea of Consciousness: refusing entry for %s - their Sea's ('%s') previous teardown "
                                + "was force-abandoned by the removal watchdog and has not been confirmed to have "
                                + "actually finished. Entry stays refused until the real background removal settles.",
                        ownerUuid, key);
                SeaNotices.entryFailed(playerRefComponent);
            } else if (cause instanceof TimeoutException) {
                Cultivation.LOGGER.atSevere().withCause(error).log(
                        "Sea of Consciousness: world '%s' for %s did not resolve within %ds - leaving the player where they were.",
                        key, ownerUuid, entryTimeoutSeconds);
                SeaNotices.entryFailed(playerRefComponent);
            } else {
                Cultivation.LOGGER.atSevere().withCause(error).log(
                        "Sea of Consciousness: failed to resolve world '%s' for %s.", key, ownerUuid);
                SeaNotices.entryFailed(playerRefComponent);
            }
            // Evict so a later retry re-attempts instead of re-serving the broken future.
            memoizedWorlds.remove(ownerUuid);
            return null;
        });
    }

    /**
     * The "leave my Sea" flow. Exits through {@link InstancesPlugin#exitInstance}; if that fails,
     * falls back to the stored return point, or the default world's spawn.
     */
    public static void requestExit(@Nonnull Ref<EntityStore> playerRef,
            @Nonnull ComponentAccessor<EntityStore> componentAccessor) {
        PlayerRef playerRefComponent = componentAccessor.getComponent(playerRef, PlayerRef.getComponentType());
        World currentWorld = componentAccessor.getExternalData().getWorld();
        if (currentWorld == null || !isSeaWorld(currentWorld.getName())) {
            // Not inside a Sea of Consciousness — tell them so.
            if (playerRefComponent != null && playerRefComponent.isValid()) {
                SeaNotices.notThere(playerRefComponent);
            }
            return;
        }
        if (playerRefComponent != null) {
            SeaBoundarySystem.forget(playerRefComponent.getUuid());
        }
        try {
            // Only IllegalArgumentException triggers the fallback below; any other exception
            // propagates to the caller.
            InstancesPlugin.exitInstance(playerRef, componentAccessor);
        } catch (IllegalArgumentException ex) {
            Cultivation.LOGGER.atWarning().withCause(ex).log(
                    "Sea of Consciousness: could not exit a player via InstancesPlugin - falling back to the stored return point.");
            SeaComponent sea = componentAccessor.getComponent(playerRef, SeaComponent.getComponentType());
            World returnWorld = null;
            Transform returnTransform = null;
            // An empty string means no return world was recorded.
            if (sea != null && !sea.getReturnWorldUuid().isEmpty()) {
                try {
                    UUID returnWorldUuid = UUID.fromString(sea.getReturnWorldUuid());
                    returnWorld = Universe.get().getWorld(returnWorldUuid);
                } catch (IllegalArgumentException ignored) {
                    // Malformed persisted uuid string — fall through to the default world below.
                }
                if (returnWorld != null) {
                    // The stored transform is only used together with its own world. The default
                    // world falls back to its spawn point below.
                    returnTransform = sea.toReturnTransform();
                }
            }
            if (returnWorld == null) {
                returnWorld = Universe.get().getDefaultWorld();
            }
            if (returnWorld == null) {
                Cultivation.LOGGER.atSevere().log(
                        "Sea of Consciousness: no fallback world available to exit a player from their Sea.");
                return;
            }
            if (returnTransform == null) {
                ISpawnProvider spawnProvider = returnWorld.getWorldConfig().getSpawnProvider();
                UUID uuidForSpawn = playerRefComponent != null ? playerRefComponent.getUuid() : new UUID(0L, 0L);
                returnTransform = spawnProvider != null
                        ? spawnProvider.getSpawnPoint(returnWorld, uuidForSpawn)
                        : new Transform(0, 0, 0, 0f, 0f, 0f);
            }
            // Tell the player why they are being moved somewhere other than a normal exit.
            if (playerRefComponent != null && playerRefComponent.isValid()) {
                SeaNotices.exitFailedFallback(playerRefComponent);
            }
            Teleport teleportComponent = Teleport.createForPlayer(returnWorld, returnTransform);
            componentAccessor.addComponent(playerRef, Teleport.getComponentType(), teleportComponent);
        }
    }

    /**
     * Sends a player found inside a Sea world back to their stored return point (or the default
     * world's spawn), unless they entered within {@link #RECENT_ENTRY_GRACE_MILLIS}. Returns true if
     * a teleport was queued.
     */
    public static boolean redirectIfStrandedInSea(@Nonnull Ref<EntityStore> playerRef,
            @Nonnull ComponentAccessor<EntityStore> componentAccessor,
            @Nonnull World currentWorld) {
        if (!isSeaWorld(currentWorld.getName())) {
            return false;
        }
        SeaComponent sea = componentAccessor.getComponent(playerRef, SeaComponent.getComponentType());
        // A player without a SeaComponent gets no grace and is redirected at once. Example: an
        // entry 60 s ago is left in place, while one 120 s ago is redirected.
        if (sea != null && System.currentTimeMillis() - sea.getLastEnteredMillis() < RECENT_ENTRY_GRACE_MILLIS) {
            return false;
        }
        SeaComponent readOnlyLookup = sea;
        Transform returnTransform = readOnlyLookup != null ? readOnlyLookup.toReturnTransform() : null;
        World returnWorld = null;
        if (readOnlyLookup != null && !readOnlyLookup.getReturnWorldUuid().isEmpty()) {
            try {
                UUID returnWorldUuid = UUID.fromString(readOnlyLookup.getReturnWorldUuid());
                returnWorld = Universe.get().getWorld(returnWorldUuid);
            } catch (IllegalArgumentException ignored) {
                // Malformed persisted uuid string — fall through to the default world below.
            }
        }
        if (returnWorld == null) {
            returnWorld = Universe.get().getDefaultWorld();
            // The stored transform belongs to the return world, so it is dropped when falling back
            // to the default world.
            returnTransform = null;
        }
        if (returnWorld == null) {
            Cultivation.LOGGER.atSevere().log(
                    "Sea of Consciousness: a player joined stranded inside a Sea world with no fallback world to redirect them to.");
            return false;
        }
        if (returnTransform == null) {
            ISpawnProvider spawnProvider = returnWorld.getWorldConfig().getSpawnProvider();
            PlayerRef playerRefComponent = componentAccessor.getComponent(playerRef, PlayerRef.getComponentType());
            UUID uuidForSpawn = playerRefComponent != null ? playerRefComponent.getUuid() : new UUID(0L, 0L);
            returnTransform = spawnProvider != null
                    ? spawnProvider.getSpawnPoint(returnWorld, uuidForSpawn)
                    : new Transform(0, 0, 0, 0f, 0f, 0f);
        }
        Teleport teleportComponent = Teleport.createForPlayer(returnWorld, returnTransform);
        componentAccessor.addComponent(playerRef, Teleport.getComponentType(), teleportComponent);
        return true;
    }

    // -- world resolution -------------------------------------------------------------

    /**
     * Returns the player's Sea world, loading it from disk (or creating it) when needed. Coalesces
     * concurrent calls for the same owner, waits out a pending removal of the same world, refuses a
     * world whose removal was force-abandoned (see {@link #watchdogAbandonedWorldKeys}), and enforces
     * the configured {@code maxLoadedWorlds} ceiling only when a world has to be loaded.
     */
    @Nonnull
    private static synchronized CompletableFuture<World> resolveWorld(@Nonnull UUID ownerUuid,
            @Nonnull String ownerName, @Nonnull String key, @Nullable DaoElement daoElement, @Nonnull SeaComponent sea,
            @Nonnull SeaOfConsciousnessConfig seaConfig) {
        CompletableFuture<World> existing = memoizedWorlds.get(ownerUuid);
        if (existing != null) {
            // Re-stamp the forced fields with the player's current element on every entry.
            return existing.thenApply(world -> {
                applyForcedFields(world.getWorldConfig(), ownerName, daoElement, sea, seaConfig);
                return world;
            });
        }

        // Checked before the abandoned set. While a removal is in flight the key sits in
        // pendingRemovals, and it only moves to watchdogAbandonedWorldKeys once the watchdog
        // fires.
        CompletableFuture<Void> pendingRemoval = pendingRemovals.get(key);
        if (pendingRemoval != null) {
            // A removal of this world is still in flight. Wait for it to settle, then retry through
            // resolveWorld so an abandoned key still fails with SeaRemovalAbandonedException.
            CompletableFuture<World> future = new CompletableFuture<>();
            memoizedWorlds.put(ownerUuid, future);
            pendingRemoval
                    // Treat successful and failed removal alike.
                    .handle((ignored, err) -> (Void) null)
                    .thenComposeAsync(ignored -> {
                        // Drop this waiting entry so the retry does not find and wait on itself.
                        memoizedWorlds.remove(ownerUuid, future);
                        return resolveWorld(ownerUuid, ownerName, key, daoElement, sea, seaConfig);
                    })
                    .whenComplete((world, error) -> {
                        if (error != null) {
                            future.completeExceptionally(error);
                        } else {
                            future.complete(world);
                        }
                    });
            return future;
        }

        if (watchdogAbandonedWorldKeys.contains(key)) {
            return CompletableFuture.failedFuture(new SeaRemovalAbandonedException());
        }

        // World already loaded — reuse it.
        World loaded = Universe.get().getWorld(key);
        // Reusing a loaded world skips the cap check, since that world is already among the
        // counted ones.
        if (loaded != null) {
            applyForcedFields(loaded.getWorldConfig(), ownerName, daoElement, sea, seaConfig);
            CompletableFuture<World> future = CompletableFuture.completedFuture(loaded);
            memoizedWorlds.put(ownerUuid, future);
            return future;
        }

        // About to load another world — enforce the ceiling first.
        if (isLoadedSeaWorldCountAtLeast(seaConfig.getMaxLoadedWorlds())) {
            return CompletableFuture.failedFuture(new SeaCapExceededException());
        }

        // The directory uses the full UUID string with dashes, unlike the world key, which strips
        // them.
        Path savePath = SAVE_ROOT.resolve(ownerUuid.toString());
        // Refuse to load or create a world outside a trusted root.
        if (!PathUtil.isInTrustedRoot(savePath)) {
            CompletableFuture<World> failed = CompletableFuture.failedFuture(new IllegalStateException(
                    "Sea of Consciousness: save path is not within a trusted root: " + savePath.toAbsolutePath()));
            return failed;
        }
        // Only affects the log line; WorldConfig.load is called for new and existing saves alike.
        boolean firstEver = !Files.isDirectory(savePath);
        if (firstEver) {
            Cultivation.LOGGER.atInfo().log("Sea of Consciousness: creating a new Sea for %s at '%s'.",
                    ownerUuid, savePath.toAbsolutePath());
        }
        CompletableFuture<World> future = WorldConfig.load(savePath)
                .thenCompose(freshConfig -> {
                    applyForcedFields(freshConfig, ownerName, daoElement, sea, seaConfig);
                    return Universe.get().makeWorld(key, savePath, freshConfig, true);
                });
        // Memoized before the load completes. A later call for the same owner, serialized by this
        // method's lock, gets this in-flight future instead of loading the world a second time.
        memoizedWorlds.put(ownerUuid, future);
        return future;
    }

    /**
     * Forces/corrects the fields the Sea of Consciousness depends on. Safe to run against both a
     * brand-new config and one reloaded from disk, so a wrong field in an older save is corrected on
     * the next load. {@link WorldConfig#markChanged()} is called once at the end if anything changed.
     */
    private static void applyForcedFields(@Nonnull WorldConfig config, @Nonnull String ownerName,
            @Nullable DaoElement daoElement, @Nonnull SeaComponent sea, @Nonnull SeaOfConsciousnessConfig seaConfig) {
        boolean changed = false;

        // Use the seabed generator.
        if (!(config.getWorldGenProvider() instanceof SeaWorldGenProvider)) {
            config.setWorldGenProvider(new SeaWorldGenProvider(SeaWorldGenProvider.DEFAULT_TINT, "Default",
                    seaConfig.getFloorY(), seaConfig.getLevelY(), "Soil_Sand", "Water_Source"));
            changed = true;
        }

        // Everyone spawns at the same fixed point inside the Sea.
        if (!(config.getSpawnProvider() instanceof GlobalSpawnProvider)) {
            config.setSpawnProvider(new GlobalSpawnProvider(new Transform(SEA_SPAWN_X, SEA_SPAWN_Y, SEA_SPAWN_Z, 0f, 0f, 0f)));
            changed = true;
        }

        // Weather follows the player's chosen Dao element.
        String desiredWeather = daoElement != null ? "Cultivation_Sea_" + daoElement.name() : "Cultivation_Sea_Default";
        // Both the player's SeaComponent and the world config are compared, so drift in either one
        // rewrites both. Example: with no chosen element the value is "Cultivation_Sea_Default".
        if (!desiredWeather.equals(sea.getWeatherElement()) || !desiredWeather.equals(config.getForcedWeather())) {
            config.setForcedWeather(desiredWeather);
            sea.setWeatherElement(desiredWeather);
            changed = true;
        }

        // Disable the Water fluid ticker.
        Set<String> desiredTickers = Set.of("Water");
        // Set.equals compares contents, so any set holding exactly "Water" already matches,
        // whatever its implementation.
        if (!desiredTickers.equals(config.getDisabledFluidTickers())) {
            config.setDisabledFluidTickers(desiredTickers);
            changed = true;
        }

        // Never self-remove; unloading is handled by the idle sweep.
        InstanceWorldConfig instanceConfig = InstanceWorldConfig.ensureAndGet(config);
        // Any removal condition at all is replaced, leaving the idle sweep as the only thing that
        // unloads the world.
        if (instanceConfig.getRemovalConditions().length != 0) {
            instanceConfig.setRemovalConditions(RemovalCondition.EMPTY);
            changed = true;
        }

        // Gameplay flags.
        if (!"SeaOfConsciousness".equals(config.getGameplayConfig())) {
            config.setGameplayConfig("SeaOfConsciousness");
            changed = true;
        }
        if (config.isPvpEnabled()) {
            config.setPvpEnabled(false);
            changed = true;
        }
        if (config.isSpawningNPC()) {
            config.setSpawningNPC(false);
            changed = true;
        }
        // Persistence flags: the Sea must survive unloads and restarts.
        if (config.isDeleteOnRemove()) {
            config.setDeleteOnRemove(false);
            changed = true;
        }
        if (config.isDeleteOnUniverseStart()) {
            config.setDeleteOnUniverseStart(false);
            changed = true;
        }
        if (!config.canSaveChunks()) {
            config.setCanSaveChunks(true);
            changed = true;
        }
        if (!config.shouldSaveNewChunks()) {
            config.setSaveNewChunks(true);
            changed = true;
        }
        if (!config.isSavingPlayers()) {
            config.setSavingPlayers(true);
            changed = true;
        }

        String desiredDisplayName = "Sea of Consciousness (" + ownerName + ")";
        if (!desiredDisplayName.equals(config.getDisplayName())) {
            config.setDisplayName(desiredDisplayName);
            changed = true;
        }

        // Flagged only when at least one field differed, so a config that is already correct is
        // not marked changed on every entry.
        if (changed) {
            config.markChanged();
        }
    }

    /**
     * Carves geometry for every realm stage the player has unlocked but this Sea hasn't yet carved.
     *
     * <p>Best-effort: a failed stage is logged and left uncarved so a later entry retries it, and the
     * returned future still completes with the world.
     */
    @Nonnull
    private static CompletableFuture<World> carveIfNeeded(@Nonnull World world, @Nullable World originWorld,
            @Nonnull SeaComponent sea, @Nonnull SeaOfConsciousnessConfig config,
            @Nonnull CultivationRealm currentRealm) {
        // Data saved before geometry version 1 has its carved-stage mask reset so every stage is carved again.
        if (sea.getGeometryVersion() < 1) {
            sea.setCarvedStageMask(0);
            sea.setGeometryVersion(1);
        }
        // Stages are realm ordinals, from the unlock realm up to the player's current realm.
        CultivationRealm required = CultivationRealm.fromName(config.getSeaUnlockRealm());
        // If the unlock realm name does not resolve, stages start at QI_CONDENSATION. requestEntry
        // applies no realm gate at all in that case.
        int unlockOrdinal = required != null ? required.ordinal() : CultivationRealm.QI_CONDENSATION.ordinal();
        int currentOrdinal = currentRealm.ordinal();

        CompletableFuture<World> chain = CompletableFuture.completedFuture(world);
        // Runs zero times when the current ordinal is below the unlock ordinal, and the world is
        // returned as is. Example: unlock ordinal 2 and current ordinal 4 chain stages 2, 3 and 4,
        // each starting after the previous one settles.
        for (int ordinal = unlockOrdinal; ordinal <= currentOrdinal; ordinal++) {
            final int stageOrdinal = ordinal;
            // Carved bits are read while the chain is built. A mark written during this call does
            // not affect which stages it chains.
            if (sea.isStageCarved(stageOrdinal)) {
                continue;
            }
            // handle turns a failed carve into a normal result, so one broken stage neither fails
            // the entry nor stops the stages after it.
            chain = chain.thenCompose(w -> SeaGeometry.carveStage(w, stageOrdinal).handle((ignored, carveError) -> {
                if (carveError != null) {
                    // Leave this stage's bit unset so a later entry retries it, and still return the world.
                    Cultivation.LOGGER.atSevere().withCause(carveError).log(
                            "Sea of Consciousness: geometry carve failed for realm-ordinal stage %d in world '%s' - "
                                + "that landmark may be missing until a later entry retries it.",
                            stageOrdinal, w.getName());
                    return w;
                }
                if (originWorld != null) {
                    // Record the carved stage on the origin world's thread, which owns the player's store.
                    try {
                        // execute only queues the mark. The chain moves on without waiting, so the
                        // teleport can happen before the bit is stored.
                        originWorld.execute(() -> sea.markStageCarved(stageOrdinal));
                    } catch (Exception hopError) {
                        Cultivation.LOGGER.atWarning().withCause(hopError).log(
                                "Sea of Consciousness: could not hop back to the origin world to record stage %d as carved for '%s' - a later entry will retry it.",
                                stageOrdinal, w.getName());
                    }
                } else {
                    // With no origin world there is no thread to hop to, so the mark is written on
                    // the thread completing the carve.
                    sea.markStageCarved(stageOrdinal);
                }
                return w;
            }));
        }
        return chain;
    }

    // -- paths, life-cycle ------------------------------------------------------------

    /**
     * Moves any save data under {@link #LEGACY_SAVE_ROOT} to {@link #SAVE_ROOT}. Uses a single atomic
     * rename when both are on the same {@link FileStore}, otherwise copies the tree and deletes the
     * source only after the copy completes.
     *
     * <p>Skips with a warning if both directories already exist, so neither is overwritten.
     */
    private static void migrateLegacySaveDataIfNeeded() {
        try {
            if (!Files.isDirectory(LEGACY_SAVE_ROOT)) {
                // Nothing to migrate.
                return;
            }
            // Only existence is checked. A partial copy left by an earlier failed copy-then-delete
            // therefore also stops every later automatic attempt.
            if (Files.exists(SAVE_ROOT)) {
                Cultivation.LOGGER.atWarning().log(
                        "Sea of Consciousness: both the legacy save root '%s' and the new save root '%s' "
                                + "exist - skipping automatic migration to avoid overwriting data. If the legacy "
                                + "directory is stale, it can be removed by hand.",
                        LEGACY_SAVE_ROOT.toAbsolutePath(), SAVE_ROOT.toAbsolutePath());
                return;
            }

            // Each top-level directory is one player's Sea, keyed by their UUID.
            int playerCount;
            try (Stream<Path> listing = Files.list(LEGACY_SAVE_ROOT)) {
                // The count only feeds the log message. Plain files in the legacy root are moved
                // as well but not counted.
                playerCount = (int) listing.filter(candidate -> Files.isDirectory(candidate)).count();
            }

            // Normalizing an absolute path yields a parent even for a relative SAVE_ROOT.
            // Path.of("") made absolute is the working directory.
            Path parent = SAVE_ROOT.toAbsolutePath().normalize().getParent();
            if (parent == null) {
                parent = Path.of("").toAbsolutePath();
            }
            // Both the move and the FileStore lookup below need the target's parent directory to
            // exist.
            Files.createDirectories(parent);

            // If the file stores can't be determined, fall back to copy-then-delete.
            boolean sameFileStore;
            try {
                FileStore legacyStore = Files.getFileStore(LEGACY_SAVE_ROOT);
                FileStore newStore = Files.getFileStore(parent);
                sameFileStore = legacyStore.equals(newStore);
            } catch (IOException ex) {
                sameFileStore = false;
            }

            if (sameFileStore) {
                try {
                    // ATOMIC_MOVE renames the whole directory in one step. The target must not
                    // exist, which the existence check above guarantees.
                    Files.move(LEGACY_SAVE_ROOT, SAVE_ROOT, StandardCopyOption.ATOMIC_MOVE);
                    Cultivation.LOGGER.atInfo().log(
                            "Sea of Consciousness: migrated %d player(s)' worth of Sea data from '%s' to '%s'.",
                            playerCount, LEGACY_SAVE_ROOT.toAbsolutePath(), SAVE_ROOT.toAbsolutePath());
                    return;
                } catch (AtomicMoveNotSupportedException ignored) {
                    // Atomic move unavailable — fall through to copy-then-delete below.
                } catch (IOException ex) {
                    Cultivation.LOGGER.atSevere().withCause(ex).log(
                            "Sea of Consciousness: migration of Sea save data from '%s' to '%s' failed - "
                                    + "leaving the old directory in place.",
                            LEGACY_SAVE_ROOT.toAbsolutePath(), SAVE_ROOT.toAbsolutePath());
                    return;
                }
            }

            try {
                // The source is deleted only after a full copy. If the delete fails partway, both
                // roots remain and the next init skips migration with the warning above.
                copyTree(LEGACY_SAVE_ROOT, SAVE_ROOT);
                deleteTree(LEGACY_SAVE_ROOT);
                Cultivation.LOGGER.atInfo().log(
                        "Sea of Consciousness: migrated %d player(s)' worth of Sea data from '%s' to '%s' (copy-then-delete, different filesystem).",
                        playerCount, LEGACY_SAVE_ROOT.toAbsolutePath(), SAVE_ROOT.toAbsolutePath());
            } catch (IOException ex) {
                Cultivation.LOGGER.atSevere().withCause(ex).log(
                        "Sea of Consciousness: migration of Sea save data from '%s' to '%s' failed partway "
                                + "through - leaving the (possibly partially-copied) old directory in place; "
                                + "'%s' may itself contain a partial copy.",
                        LEGACY_SAVE_ROOT.toAbsolutePath(), SAVE_ROOT.toAbsolutePath(), SAVE_ROOT.toAbsolutePath());
            }
        } catch (Exception ex) {
            // Never let a migration problem take down mod init itself.
            Cultivation.LOGGER.atSevere().withCause(ex).log(
                    "Sea of Consciousness: unexpected error during legacy save-data migration - leaving old "
                            + "data in place under '%s'.",
                    LEGACY_SAVE_ROOT.toAbsolutePath());
        }
    }

    /** Copies a directory tree recursively. */
    private static void copyTree(@Nonnull Path source, @Nonnull Path target) throws IOException {
        try (Stream<Path> stream = Files.walk(source)) {
            // Files.walk visits a directory before its contents, so directories exist before files
            // are copied into them. The first entry is source itself, which resolves to target.
            for (Path path : (Iterable<Path>) stream::iterator) {
                Path relative = source.relativize(path);
                Path destination = target.resolve(relative);
                if (Files.isDirectory(path)) {
                    Files.createDirectories(destination);
                    continue;
                }
                Path destinationParent = destination.getParent();
                if (destinationParent != null) {
                    Files.createDirectories(destinationParent);
                }
                // Without REPLACE_EXISTING, an existing destination file makes this throw and
                // aborts the whole copy.
                Files.copy(path, destination, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    /** Deletes a directory tree recursively, deepest entries first. */
    private static void deleteTree(@Nonnull Path root) throws IOException {
        try {
            try (Stream<Path> stream = Files.walk(root)) {
                // Reverse path order puts "a/b" before "a", so each directory is emptied before
                // Files.delete reaches it; deleting a non-empty directory would throw.
                stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                    try {
                        Files.delete(path);
                    } catch (IOException ioException) {
                        // Consumer can't throw a checked exception — wrapped here, unwrapped below.
                        throw new UncheckedIOException(ioException);
                    }
                });
            }
        } catch (UncheckedIOException ex) {
            // An UncheckedIOException's cause is always an IOException, so this cast cannot fail.
            throw ex.getCause();
        }
    }

    /**
     * True if at least {@code max} Sea worlds are currently loaded, counting only until {@code max}
     * is reached.
     */
    private static boolean isLoadedSeaWorldCountAtLeast(int max) {
        // A cap of 0 or below refuses every new load, while already loaded Seas stay reachable.
        // Example: with max 3 the loop stops at the third Sea world it finds.
        if (max <= 0) {
            return true; // nothing more may load
        }
        int count = 0;
        for (World world : Universe.get().getWorlds().values()) {
            if (isSeaWorld(world.getName()) && ++count >= max) {
                return true;
            }
        }
        return false;
    }

    // -- idle unload ------------------------------------------------------------------

    /** Schedules the idle-unload sweep, at most once per process (see {@link #idleTaskStarted}). */
    private static synchronized void startIdleUnloadTask() {
        if (idleTaskStarted) {
            return;
        }
        idleTaskStarted = true;
        // Read once when scheduling, so a later change to idleCheckSeconds has no effect on the
        // period. Example: a configured 2 becomes 5 seconds, and the first sweep runs one period
        // after init.
        long periodSeconds = Math.max(5, Cultivation.getSeaOfConsciousnessConfig().get().getIdleCheckSeconds());
        HytaleServer.SCHEDULED_EXECUTOR.scheduleWithFixedDelay(
                SeaOfConsciousnessManager::sweepIdle, periodSeconds, periodSeconds, TimeUnit.SECONDS);
    }

    private static void sweepIdle() {
        try {
            // Negative minutes count as 0. Example: 10 minutes gives 600,000 ms. With 0, an empty
            // world is unloaded on the very sweep that first finds it empty.
            long idleMillis = Math.max(0, Cultivation.getSeaOfConsciousnessConfig().get().getIdleUnloadMinutes()) * 60_000L;
            long now = System.currentTimeMillis();

            for (World world : Universe.get().getWorlds().values()) {
                String name = world.getName();
                if (!isSeaWorld(name)) {
                    continue;
                }
                if (world.getPlayerCount() == 0) {
                    // computeIfAbsent keeps the first timestamp, so the clock runs from the first
                    // sweep that found the world empty, not from each check.
                    long since = firstEmptyMillis.computeIfAbsent(name, ignored -> now);
                    if (now - since >= idleMillis) {
                        unload(name);
                    }
                } else {
                    // Occupied again — restart the clock the next time it empties.
                    firstEmptyMillis.remove(name);
                }
            }
            // Drop clocks for worlds that have since vanished so the map can't accumulate stale entries.
            firstEmptyMillis.keySet().removeIf(worldName -> Universe.get().getWorld(worldName) == null);
        } catch (Throwable t) {
            // A scheduleWithFixedDelay task that throws is never run again, so log instead.
            Cultivation.LOGGER.atSevere().withCause(t).log("Sea of Consciousness: idle-unload sweep failed.");
        }
    }

    /**
     * Removes an empty Sea world on the removal pool, guarded by a watchdog, and drops its memoized
     * world. The player's save data is kept, so a later entry loads it again.
     */
    private static void unload(@Nonnull String worldKey) {
        World world = Universe.get().getWorld(worldKey);
        if (world == null) {
            firstEmptyMillis.remove(worldKey);
            return;
        }
        // A player arrived since the sweep checked — restart the clock and try later.
        if (world.getPlayerCount() != 0) {
            firstEmptyMillis.remove(worldKey);
            return;
        }
        if (pendingRemovals.containsKey(worldKey) || watchdogAbandonedWorldKeys.contains(worldKey)) {
            // A removal of this key is still in flight, or was abandoned by the watchdog and its
            // completion is unconfirmed — don't start an overlapping one.
            return;
        }

        UUID owner = ownerOf(worldKey);
        // The memo is dropped before the removal starts, so a later entry does not get back the
        // World being removed.
        firstEmptyMillis.remove(worldKey);
        if (owner != null) {
            memoizedWorlds.remove(owner);
        }

        CompletableFuture<Void> removal = new CompletableFuture<>();
        // Registered before the watchdog and the task exist, so any resolveWorld from here on sees
        // this removal in flight.
        pendingRemovals.put(worldKey, removal);
        // Remove from pendingRemovals the moment this future settles (success, failure or watchdog timeout).
        removal.whenComplete((ignored, error) -> pendingRemovals.remove(worldKey));

        // Watchdog: if the removal hasn't settled after REMOVAL_WATCHDOG_MINUTES, release the pending
        // entry and mark the key abandoned until the real removal task finishes.
        ScheduledFuture<?> watchdog = HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            // Added before the completion attempt below. That way there is never a moment when the
            // key is in neither pendingRemovals nor this set, and a new entry or unload could slip
            // through between the two.
            watchdogAbandonedWorldKeys.add(worldKey);
            if (!removal.completeExceptionally(
                    new TimeoutException("Sea of Consciousness: world removal for '" + worldKey
                            + "' did not complete within " + REMOVAL_WATCHDOG_MINUTES + " minute(s) - forcing pendingRemovals to release it."))) {
                // The removal already settled on its own.
                watchdogAbandonedWorldKeys.remove(worldKey);
                return;
            }
            // The key stays in watchdogAbandonedWorldKeys until the removal task itself finishes.
            Cultivation.LOGGER.atSevere().log(
                    "Sea of Consciousness: forced-timeout releasing the pending removal for '%s' after %d minute(s) - "
                            + "Universe.removeWorld appears to be hung. Entry into this Sea stays refused (see "
                            + "SeaRemovalAbandonedException) and no further unload attempt will be made for this key until "
                            + "the real background removal is confirmed to have finished.",
                    worldKey, REMOVAL_WATCHDOG_MINUTES);
        }, REMOVAL_WATCHDOG_MINUTES, TimeUnit.MINUTES);

        // Tracked removal on the dedicated removal pool; every outcome settles the same `removal` future.
        CompletableFuture.runAsync(() -> {
            try {
                Universe.get().removeWorld(worldKey);
                Cultivation.LOGGER.atInfo().log("Sea of Consciousness: unloaded idle Sea world '%s'.", worldKey);
            } catch (Exception e) {
                Cultivation.LOGGER.atSevere().withCause(e).log(
                        "Sea of Consciousness: failed to unload idle Sea world '%s'.", worldKey);
            } finally {
                // cancel(false) does not interrupt a watchdog that has already started running.
                watchdog.cancel(false);
                // The removal has actually finished (or failed), so the key is no longer abandoned.
                watchdogAbandonedWorldKeys.remove(worldKey);
                // If the watchdog already completed the future exceptionally, this does nothing.
                // The abandoned mark cleared just above is then the only sign that the real
                // removal has ended.
                removal.complete(null);
            }
        }, SeaOfConsciousnessManager::submitRemoval);
    }

    /**
     * Clears this manager's bookkeeping and shuts down the removal pool. Abandoned world keys are
     * kept, so entry into them stays refused until their removal finishes.
     */
    public static void clearAll() {
        memoizedWorlds.clear();
        firstEmptyMillis.clear();
        // Removals already running are not stopped. Their whenComplete removes the key again,
        // which has no effect on an empty map.
        pendingRemovals.clear();
        // Same monitor as removalExecutor() and submitRemoval(). shutdown() still runs removals
        // already queued, and watchdogAbandonedWorldKeys and idleTaskStarted stay as they are.
        synchronized (SeaOfConsciousnessManager.class) {
            if (removalExecutor != null) {
                removalExecutor.shutdown();
            }
        }
    }
}
