package plugin.siren.Utils.Depths;

import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DepthsRunComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.DepthsConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Realm.SecretRealmSite;
import plugin.siren.Utils.Text;

/**
 * Runtime authority for the Depths: starting a descent into a private instance, the per-floor
 * scaling, the escrow, and the four ways a run ends (extracted, died, disconnected, timed out).
 *
 * <p>Runs live in memory only, keyed by id, by owner and by instance world; {@code DepthsFloorSystem}
 * drives each floor from inside its instance world and calls back here for every change of phase.
 * The end-of-run timestamps used for the cooldown are kept per player UUID.
 */
public final class DepthsManager {

    /** Every Depths instance world's name starts with this, which is how {@link #isDepthsWorld} knows one. */
    private static final String WORLD_KEY_PREFIX = "depths-";

    /** Seconds between ending a run and removing its instance world, so the exit teleport lands first. */
    private static final long WORLD_REMOVAL_DELAY_SECONDS = 5L;
    /** Removal attempts while someone is still inside the instance, one delay apart. */
    private static final int WORLD_REMOVAL_ATTEMPTS = 12;

    private static final Map<String, DepthsRun> RUNS_BY_ID = new ConcurrentHashMap<>();
    private static final Map<UUID, String> RUN_ID_BY_OWNER = new ConcurrentHashMap<>();
    private static final Map<String, String> RUN_ID_BY_WORLD = new ConcurrentHashMap<>();
    /** Latest end-of-run wall-clock time per player; used by {@link #cooldownRemainingSeconds}. */
    private static final Map<UUID, Long> LAST_RUN_END_MS = new ConcurrentHashMap<>();

    /** Outcome of {@link #start}. */
    public enum StartResult {
        DISABLED,
        REALM_TOO_LOW,
        /** The way down only opens inside an open secret realm that admits the player. */
        NOT_IN_REALM,
        ALREADY_IN_RUN,
        COOLDOWN,
        /** Meditating, in a trial, a ritual or a duel. */
        BUSY,
        /** The instance could not be opened (no instance name, or the spawn was refused). */
        FAILED,
        STARTED
    }

    /** Why a run ended without extraction; each names its own player message. */
    public enum FailReason {
        DIED("server.cultivation.depths.playerMsg.died"),
        DISCONNECTED("server.cultivation.depths.playerMsg.disconnected"),
        TIMED_OUT("server.cultivation.depths.playerMsg.timedOut");

        private final String messageKey;

        FailReason(@Nonnull String messageKey) {
            this.messageKey = messageKey;
        }
    }

    private DepthsManager() {
    }

    /** Forgets every run and cooldown; a repeated init starts clean. */
    public static void init() {
        RUNS_BY_ID.clear();
        RUN_ID_BY_OWNER.clear();
        RUN_ID_BY_WORLD.clear();
        LAST_RUN_END_MS.clear();
    }

    /** Drops every run and cooldown on shutdown; the instance worlds go with the universe. */
    public static void clearAll() {
        init();
    }

    public static boolean isEnabled() {
        return Cultivation.getDepthsConfig().get().isDepthsEnabled();
    }

    /** True for a Depths instance world, by its {@code depths-} prefix; false for null. */
    public static boolean isDepthsWorld(@Nullable String worldName) {
        return worldName != null && worldName.startsWith(WORLD_KEY_PREFIX);
    }

    @Nullable
    public static DepthsRun getActiveRun(@Nonnull UUID ownerUuid) {
        String runId = RUN_ID_BY_OWNER.get(ownerUuid);
        return runId == null ? null : RUNS_BY_ID.get(runId);
    }

    public static boolean hasActiveRun(@Nonnull UUID ownerUuid) {
        return getActiveRun(ownerUuid) != null;
    }

    /** The run whose instance is {@code worldName}, or null. */
    @Nullable
    public static DepthsRun getRunForWorld(@Nonnull String worldName) {
        String runId = RUN_ID_BY_WORLD.get(worldName);
        return runId == null ? null : RUNS_BY_ID.get(runId);
    }

    /** Seconds before the player may descend again, or 0. */
    public static float cooldownRemainingSeconds(@Nonnull UUID uuid) {
        Long lastEnd = LAST_RUN_END_MS.get(uuid);
        float cooldownSeconds = Cultivation.getDepthsConfig().get().getDepthsCooldownSeconds();
        if (lastEnd == null || cooldownSeconds <= 0f) {
            return 0f;
        }
        // Example: cooldown 600 s, run ended 450 s ago, so 150 s remain.
        float elapsed = (System.currentTimeMillis() - lastEnd) / 1000f;
        return Math.max(0f, cooldownSeconds - elapsed);
    }

    // -------------------------------------------------------------------------
    // Floor scaling
    // -------------------------------------------------------------------------

    /**
     * Beasts on a floor: base plus the per-floor growth for each floor below the first, in whole
     * beasts, capped. With base 3, growth 1 and cap 12, floor 5 holds 7.
     */
    public static int beastCountForFloor(int depth) {
        DepthsConfig config = Cultivation.getDepthsConfig().get();
        int floorsBelow = Math.max(0, depth - 1);
        int count = Math.max(0, config.getDepthsBeastCountBase())
                + (int) Math.floor(floorsBelow * Math.max(0f, config.getDepthsBeastCountPerFloor()));
        return Math.min(Math.max(0, config.getDepthsBeastCountMax()), count);
    }

    /**
     * The health factor of a floor's beasts: 1 on the first floor, growing by the per-floor step,
     * capped (never below 1). With step 0.15, floor 3 is 1.3.
     */
    public static float eliteScaleForFloor(int depth) {
        DepthsConfig config = Cultivation.getDepthsConfig().get();
        float scale = 1f + Math.max(0, depth - 1) * Math.max(0f, config.getDepthsEliteScalePerFloor());
        return Math.max(1f, Math.min(config.getDepthsEliteScaleMax(), scale));
    }

    /**
     * The chance (0..1) that a fallen beast puts an item in escrow: base plus the per-floor step,
     * capped. With 0.35 + 0.05 per floor, floor 4 is 0.5.
     */
    public static float escrowChanceForFloor(int depth) {
        DepthsConfig config = Cultivation.getDepthsConfig().get();
        float chance = config.getDepthsEscrowChanceBase() + Math.max(0, depth - 1) * config.getDepthsEscrowChancePerFloor();
        return Math.max(0f, Math.min(Math.min(1f, config.getDepthsEscrowChanceMax()), chance));
    }

    // -------------------------------------------------------------------------
    // Starting a run
    // -------------------------------------------------------------------------

    /**
     * Opens the player's own Depths instance and sends them down to floor 1. Admin bypass skips the
     * realm gate and the cooldown, but not the checks that keep two activities from overlapping.
     */
    @Nonnull
    public static synchronized StartResult start(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                 @Nonnull PlayerRef playerRef, @Nonnull World world) {
        DepthsConfig config = Cultivation.getDepthsConfig().get();
        if (!config.isDepthsEnabled()) {
            return StartResult.DISABLED;
        }
        UUID uuid = playerRef.getUuid();
        if (hasActiveRun(uuid)) {
            return StartResult.ALREADY_IN_RUN;
        }
        if (isBusy(store, ref, uuid)) {
            return StartResult.BUSY;
        }
        boolean bypassing = AdminBypass.isActive(store, ref);
        if (!bypassing) {
            CultivationRealm realm = CultivationAPI.getRealm(store, ref);
            if ((realm == null ? -1 : realm.ordinal()) < config.getDepthsMinEntryRealm()) {
                return StartResult.REALM_TOO_LOW;
            }
            if (cooldownRemainingSeconds(uuid) > 0f) {
                return StartResult.COOLDOWN;
            }
        }
        if (config.isDepthsRequiresOpenRealm() && !standsInAdmittingRealm(store, ref, world)) {
            return StartResult.NOT_IN_REALM;
        }

        String instanceName = config.getDepthsInstanceName();
        if (instanceName == null || instanceName.isBlank()) {
            return StartResult.FAILED;
        }
        String worldKey = WORLD_KEY_PREFIX
                + InstancesPlugin.safeName(instanceName).toLowerCase(Locale.ROOT).replace('/', '-')
                + "-" + UUID.randomUUID();
        Transform returnPoint = new Transform(playerRef.getTransform());
        CompletableFuture<World> worldFuture = InstancesPlugin.get().spawnInstance(instanceName, worldKey, world, returnPoint);
        // A spawn refused outright starts nothing at all.
        if (worldFuture.isCompletedExceptionally()) {
            worldFuture.exceptionally(error -> {
                Cultivation.LOGGER.atSevere().withCause(error).log(
                        "Depths: failed to spawn instance '%s' as world '%s'.", instanceName, worldKey);
                return null;
            });
            return StartResult.FAILED;
        }

        DepthsRun run = new DepthsRun(UUID.randomUUID().toString(), uuid, worldKey, System.currentTimeMillis());
        RUNS_BY_ID.put(run.getId(), run);
        RUN_ID_BY_OWNER.put(uuid, run.getId());
        RUN_ID_BY_WORLD.put(worldKey, run.getId());
        // The tag lets the death system know this player is mid-run, wherever they die.
        store.putComponent(ref, DepthsRunComponent.getComponentType(), new DepthsRunComponent(run.getId()));

        // A spawn that fails later ends the run; nothing was at stake yet, so no cooldown is charged.
        worldFuture.exceptionally(error -> {
            Cultivation.LOGGER.atSevere().withCause(error).log(
                    "Depths run %s: failed to spawn instance '%s' as world '%s'.", run.getId(), instanceName, worldKey);
            forget(run);
            world.execute(() -> {
                if (ref.isValid()) {
                    ref.getStore().tryRemoveComponent(ref, DepthsRunComponent.getComponentType());
                }
                if (playerRef.isValid()) {
                    playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.failedToOpen"));
                }
            });
            return null;
        });
        InstancesPlugin.teleportPlayerToLoadingInstance(ref, store, worldFuture, returnPoint);
        Cultivation.LOGGER.atInfo().log("Depths run %s started by %s in world '%s'.", run.getId(), playerRef.getUsername(), worldKey);
        return StartResult.STARTED;
    }

    /** Meditating, any trial or ritual, or a duel keeps a cultivator from descending. */
    private static boolean isBusy(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull UUID uuid) {
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        if (state != null && (state.isMeditating() || state.isBreakthroughAttempting() || state.isRetreatAttempting()
                || state.isDreamTrialAttempting() || state.isInnerDemonAttempting() || state.isCleanseRiteAttempting())) {
            return true;
        }
        return DuelManager.getDuel(uuid) != null;
    }

    private static boolean standsInAdmittingRealm(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                  @Nonnull World world) {
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            return false;
        }
        Vector3d pos = transform.getPosition();
        SecretRealmSite site = SecretRealmManager.getOpenSite(world.getName(),
                ChunkUtil.chunkCoordinate((int) Math.floor(pos.x)), ChunkUtil.chunkCoordinate((int) Math.floor(pos.z)));
        return site != null && SecretRealmManager.admissionOf(store, ref, site) == SecretRealmManager.Admission.ADMITTED;
    }

    // -------------------------------------------------------------------------
    // Floor progress (called by the floor system)
    // -------------------------------------------------------------------------

    /** The beasts are placed: the floor begins and its time limit starts. */
    public static void beginFloor(@Nonnull DepthsRun run, int beastsPlaced, long now) {
        run.setBeastsStanding(beastsPlaced);
        run.setPhase(DepthsRun.Phase.IN_FLOOR, now);
    }

    /**
     * Records a new count of beasts standing. Each one that fell since the last count rolls the
     * floor's escrow chance; returns the item ids set aside by this count, in order.
     */
    @Nonnull
    public static List<String> recordBeastsStanding(@Nonnull DepthsRun run, int standing) {
        int fallen = run.getBeastsStanding() - standing;
        run.setBeastsStanding(standing);
        List<String> won = new ArrayList<>();
        if (fallen <= 0) {
            return won;
        }
        List<String> pool = escrowItemPool();
        if (pool.isEmpty()) {
            return won;
        }
        float chance = escrowChanceForFloor(run.getDepth());
        for (int i = 0; i < fallen; i++) {
            // nextFloat is below 1, so a chance of 1 always sets an item aside.
            if (ThreadLocalRandom.current().nextFloat() < chance) {
                String itemId = pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
                run.addEscrow(itemId);
                won.add(itemId);
            }
        }
        return won;
    }

    /** The last beast fell: the cultivator now chooses, and the choice timer starts. */
    public static void clearFloor(@Nonnull DepthsRun run, long now) {
        run.setPhase(DepthsRun.Phase.CHOOSING, now);
    }

    /** Floors the cultivator has fully cleared: the current one too once it is cleared. */
    private static int floorsCleared(@Nonnull DepthsRun run) {
        return run.getPhase() == DepthsRun.Phase.CHOOSING ? run.getDepth() : run.getDepth() - 1;
    }

    @Nonnull
    private static List<String> escrowItemPool() {
        String csv = Cultivation.getDepthsConfig().get().getDepthsEscrowItemIds();
        List<String> ids = new ArrayList<>();
        if (csv == null) {
            return ids;
        }
        for (String part : csv.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                ids.add(trimmed);
            }
        }
        return ids;
    }

    // -------------------------------------------------------------------------
    // The choice
    // -------------------------------------------------------------------------

    /**
     * Carries the escrow home: every escrow item and the per-floor Qi go to the owner, who is taken
     * out of the instance. Only a run that is choosing, with its owner in reach, can extract.
     */
    public static synchronized boolean extract(@Nonnull String runId) {
        DepthsRun run = RUNS_BY_ID.get(runId);
        if (run == null || run.getPhase() != DepthsRun.Phase.CHOOSING) {
            return false;
        }
        PlayerRef playerRef = Universe.get().getPlayer(run.getOwnerUuid());
        Ref<EntityStore> ref = playerRef == null ? null : playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            return false;
        }
        Store<EntityStore> store = ref.getStore();

        int delivered = 0;
        int lost = 0;
        for (String itemId : run.getEscrow()) {
            if (InventoryComponent.give(store, ref, new ItemStack(itemId, 1)) == null) {
                delivered++;
            } else {
                lost++;
            }
        }
        float qi = Math.max(0f, Cultivation.getDepthsConfig().get().getDepthsExtractQiPerFloor()) * floorsCleared(run);
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        float qiGained = cultivation == null ? 0f : CultivationManager.addQi(store, ref, cultivation, qi, playerRef);

        playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.extracted")
                .param("floors", floorsCleared(run))
                .param("items", delivered)
                .param("qi", Math.round(qiGained)));
        if (lost > 0) {
            playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.inventoryFull").param("count", lost));
        }
        end(run, store, ref);
        Cultivation.LOGGER.atInfo().log("Depths run %s extracted after %d floor(s).", run.getId(), floorsCleared(run));
        return true;
    }

    /** Goes one floor deeper: the next floor begins spawning. Only a run that is choosing may. */
    public static synchronized boolean pushDeeper(@Nonnull String runId) {
        DepthsRun run = RUNS_BY_ID.get(runId);
        if (run == null || run.getPhase() != DepthsRun.Phase.CHOOSING) {
            return false;
        }
        run.descend();
        run.setPhase(DepthsRun.Phase.SPAWNING, System.currentTimeMillis());
        return true;
    }

    // -------------------------------------------------------------------------
    // Failing a run
    // -------------------------------------------------------------------------

    /**
     * Ends a run without extraction: the escrow is lost. The owner, when in reach, is told why and
     * taken out of the instance, through {@code accessor} when the caller is inside a system (a
     * command buffer), or straight through the owner's store when it is null.
     */
    public static synchronized void fail(@Nonnull String runId, @Nonnull FailReason reason,
                                         @Nullable ComponentAccessor<EntityStore> accessor) {
        DepthsRun run = RUNS_BY_ID.get(runId);
        if (run == null) {
            return;
        }
        PlayerRef playerRef = Universe.get().getPlayer(run.getOwnerUuid());
        Ref<EntityStore> ref = playerRef == null ? null : playerRef.getReference();
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of(reason.messageKey)
                    .param("floor", run.getDepth())
                    .param("items", run.getEscrow().size()));
        }
        if (ref != null && ref.isValid()) {
            end(run, accessor != null ? accessor : ref.getStore(), ref);
        } else {
            // The owner is gone (disconnected): only the bookkeeping and the world remain to clear.
            finish(run);
        }
        Cultivation.LOGGER.atInfo().log("Depths run %s failed on floor %d (%s).", run.getId(), run.getDepth(), reason.name());
    }

    /** A leaving player forfeits their run. */
    public static void forfeit(@Nonnull UUID ownerUuid) {
        String runId = RUN_ID_BY_OWNER.get(ownerUuid);
        if (runId != null) {
            fail(runId, FailReason.DISCONNECTED, null);
        }
    }

    // -------------------------------------------------------------------------
    // Internals
    // -------------------------------------------------------------------------

    /** Takes the owner out of the instance, clears their run tag and finishes the run. */
    private static void end(@Nonnull DepthsRun run, @Nonnull ComponentAccessor<EntityStore> accessor,
                            @Nonnull Ref<EntityStore> ref) {
        accessor.tryRemoveComponent(ref, DepthsRunComponent.getComponentType());
        World current = accessor.getExternalData().getWorld();
        // Only a player actually standing in this run's instance is moved.
        if (current != null && current.getName().equals(run.getWorldKey())) {
            exitInstance(ref, accessor);
        }
        finish(run);
    }

    /** Forgets the run, starts the owner's cooldown and schedules the instance world's removal. */
    private static void finish(@Nonnull DepthsRun run) {
        forget(run);
        LAST_RUN_END_MS.put(run.getOwnerUuid(), System.currentTimeMillis());
        scheduleWorldRemoval(run.getWorldKey(), WORLD_REMOVAL_ATTEMPTS);
    }

    private static void forget(@Nonnull DepthsRun run) {
        RUNS_BY_ID.remove(run.getId());
        RUN_ID_BY_OWNER.remove(run.getOwnerUuid(), run.getId());
        RUN_ID_BY_WORLD.remove(run.getWorldKey(), run.getId());
    }

    /**
     * Sends the player back where they entered from, falling back to the default world's spawn
     * when the instance exit is refused.
     */
    private static void exitInstance(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor) {
        try {
            InstancesPlugin.exitInstance(ref, accessor);
        } catch (IllegalArgumentException noInstance) {
            Cultivation.LOGGER.atWarning().withCause(noInstance).log(
                    "Depths: could not exit a player from the instance - falling back to the default world.");
            World defaultWorld = Universe.get().getDefaultWorld();
            PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
            if (defaultWorld == null || playerRef == null) {
                return;
            }
            ISpawnProvider spawnProvider = defaultWorld.getWorldConfig().getSpawnProvider();
            Transform spawn = spawnProvider != null
                    ? spawnProvider.getSpawnPoint(defaultWorld, playerRef.getUuid())
                    : new Transform();
            accessor.putComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(defaultWorld, spawn));
        }
    }

    /**
     * Removes the instance world once it stands empty, trying again a few times while someone is
     * still inside; the beasts go with the world.
     */
    private static void scheduleWorldRemoval(@Nonnull String worldKey, int attemptsLeft) {
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            World world = Universe.get().getWorld(worldKey);
            if (world == null) {
                return;
            }
            if (world.getPlayerCount() > 0 && attemptsLeft > 1) {
                scheduleWorldRemoval(worldKey, attemptsLeft - 1);
                return;
            }
            try {
                Universe.get().removeWorld(worldKey);
            } catch (RuntimeException e) {
                Cultivation.LOGGER.atSevere().withCause(e).log("Depths: failed to remove instance world '%s'.", worldKey);
            }
        }, WORLD_REMOVAL_DELAY_SECONDS, TimeUnit.SECONDS);
    }
}
