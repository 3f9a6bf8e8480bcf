package plugin.siren.Utils.Rift;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.RiftEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Boss.WorldBossManager;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.RiftConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Land.LandProtectionManager;
import plugin.siren.Utils.Manual.ManualRegistry;
import plugin.siren.Utils.Market.MarketCurrency;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tide.BeastTideManager;

/**
 * Server-side state machine and resolver for the Void Rift event.
 * Owns the active-rift registry, the jittered auto-start cadence, per-contributor
 * reward payout, and the reward/cooldown data file. Each world's instances are advanced
 * through {@link #tick(Store, float)}, which receives the world's {@link Store} to
 * spawn/read the anchor, beacon and Warden.
 *
 * <p>Phase flow: {@code OPENING -> ASSAULT (waves) -> WARDEN -> SEALED | COLLAPSED}.
 * Both terminal states ({@link #resolveSealed} / {@link #resolveCollapsed}) resolve
 * synchronously and remove the instance from the active set.
 *
 * <p>Contributions are scoped to the owning {@link RiftInstance}. Qualifying contributors
 * receive a tiered spirit-stone reward scaled by a participation bonus; the top contributor
 * may additionally roll the {@link ManualRegistry} drop table. COLLAPSED pays the tiers
 * scaled by {@code riftTimeoutPayoutPercent} only if the Warden had spawned. Both outcomes
 * write the {@link RiftData} cooldown timestamp.
 */
public final class VoidRiftManager {

    /** Particle id of the rift aura. */
    static final String AURA_PARTICLE_ID = "Cultivation_VoidRiftAura";

    /** Reward type emitted for the contribution tiers. */
    private static final String REWARD_TYPE_SPIRIT_STONE = "spirit_stone";

    /** Maximum reach of a beacon, in blocks. */
    private static final int BEACON_MAX_RADIUS_BLOCKS = 35;
    /**
     * This stays null until init. While it is null, the cooldown gate, the cooldown write, reward
     * queuing and delivery are all skipped.
     */
    private static Config<RiftData> dataFile;
    /**
     * Keyed by rift id. An instance is removed only by the resolve methods, clearAll or init.
     */
    private static final Map<String, RiftInstance> ACTIVE = new ConcurrentHashMap<>();

    /** Earliest wall-clock time (millis) at which {@link #maybeAutoStart()} will roll again. */
    private static volatile long nextAutoCheckAtMillis;

    private VoidRiftManager() {
    }

    // ---- Lifecycle ----

    public static synchronized void init(@Nonnull Config<RiftData> file) {
        dataFile = file;
        // Re-initialising also discards any running instances without resolving them.
        ACTIVE.clear();
        armNextAutoCheck();
    }

    /**
     * Re-arms the next jittered auto-start roll, using the current interval config.
     * Called on init, on clearAll, and each time {@link #maybeAutoStart()} passes its
     * cadence gate (whether or not it actually opens a rift).
     */
    private static void armNextAutoCheck() {
        RiftConfig live = Cultivation.getRiftConfig().get();
        // Min is floored at 1 minute and taken as the smaller of the two settings, and max is
        // raised to at least min. For example, min 10 and max 20 roll 10 + r*10 minutes, so r =
        // 0.5 arms 15 minutes (900,000 ms). An inverted pair such as 30 and 10 always rolls 10.
        float minMinutes = Math.max(1.0F, Math.min(live.getRiftIntervalMinMinutes(), live.getRiftIntervalMaxMinutes()));
        float maxMinutes = Math.max(minMinutes, live.getRiftIntervalMaxMinutes());
        float rolled = minMinutes + ThreadLocalRandom.current().nextFloat() * (maxMinutes - minMinutes);
        nextAutoCheckAtMillis = System.currentTimeMillis() + (long) (rolled * 60_000.0F);
    }

    // ---- Auto-start ----

    /**
     * Auto-start scheduling: gates on enabled, jittered spacing, data-file cooldown,
     * max-concurrent, min online players, and defer-while-other-event. Only when every
     * gate passes does it roll a fresh spawn point and register a new {@link RiftInstance}.
     */
    public static synchronized void maybeAutoStart() {
        RiftConfig live = Cultivation.getRiftConfig().get();

        if (!live.isRiftEnabled()) {
            return;
        }

        // Jittered cadence: only roll once the random next-allowed moment has elapsed.
        // Re-armed immediately, whether or not a rift opens.
        if (System.currentTimeMillis() < nextAutoCheckAtMillis) {
            return;
        }
        // The interval is re-armed before the remaining gates run. A roll that fails on cooldown,
        // cap, player count, deferral or spawn placement still waits a whole new jittered
        // interval.
        armNextAutoCheck();

        // Data-file cooldown: refuse new activations until it elapses.
        if (dataFile != null && System.currentTimeMillis() < dataFile.get().getNextRiftAllowedAtMillis()) {
            return;
        }

        // Max-concurrent cap.
        if (ACTIVE.size() >= Math.max(1, live.getRiftMaxConcurrent())) {
            return;
        }

        // Minimum online-player gate.
        if (onlinePlayerCount() < Math.max(0, live.getRiftMinOnlinePlayers())) {
            return;
        }

        // Defer while any heavier world-shaping event is already running.
        if (isDeferredByOtherEvent(live)) {
            return;
        }

        SpawnCandidate candidate = selectSpawnPoint(live);
        if (candidate == null) {
            return;
        }

        // Listeners may cancel the spawn.
        RiftEvents.PreRiftOpenEvent evt = new RiftEvents.PreRiftOpenEvent(candidate.worldName(), candidate.position());
        if (!RiftEvents.firePreRiftOpen(evt)) {
            return;
        }

        RiftInstance instance = new RiftInstance(
                UUID.randomUUID().toString(),
                candidate.worldName(),
                candidate.position(),
                Math.max(1, live.getRiftWaveCount()),
                parseCsv(live.getRiftWaveSpawnConfigIds()),
                parseScales(live.getRiftWaveScaleMultipliers())
        );
        ACTIVE.put(instance.getId(), instance);
        Cultivation.LOGGER.atInfo().log("Void Rift %s scheduled to open (world=%s, pos=%s).",
                instance.getId(), instance.getWorldName(), instance.getPosition());
    }

    /**
     * Counts valid online players for the minimum-player floor.
     */
    private static int onlinePlayerCount() {
        int online = 0;
        for (PlayerRef p : Universe.get().getPlayers()) {
            if (p != null && p.isValid()) online++;
        }
        return online;
    }

    /**
     * Returns true if a heavier world-shaping event is currently running and the
     * operator opted Rift activation to be deferred while it is up (Celestial /
     * Beast-Tide / World-Boss).
     */
    private static boolean isDeferredByOtherEvent(@Nonnull RiftConfig live) {
        if (!live.isRiftDeferWhileOtherEventActive()) {
            return false;
        }
        if (CelestialManager.active() != null) {
            return true;
        }
        if (!BeastTideManager.activeAssaults().isEmpty()) {
            return true;
        }
        return WorldBossManager.getCurrent() != null;
    }

    /**
     * Selects a ground position for the Void Rift: a ring-offset from a random eligible
     * player (between the min and max block distance), never overlapping any occupied or
     * protected chunk, and snapped to the ground height plus one block.
     */
    @Nullable
    private static SpawnCandidate selectSpawnPoint(@Nonnull RiftConfig live) {
        PlayerRef anchor = pickEligibleAnchor();
        if (anchor == null) {
            return null;
        }

        UUID worldUuid = anchor.getWorldUuid();
        World world = worldUuid != null ? Universe.get().getWorld(worldUuid) : null;
        if (world == null) {
            return null;
        }

        Vector3d anchorPos = anchor.getTransform().getPosition();
        int minDist = Math.max(1, Math.min(live.getRiftSpawnMinRadiusBlocks(), live.getRiftSpawnMaxRadiusBlocks()));
        int maxDist = Math.max(minDist, live.getRiftSpawnMaxRadiusBlocks());
        // Guard radius plus the beacon's maximum reach.
        int sweepRadiusBlocks = Math.max(1, live.getRiftGuardRadiusBlocks() + 35);
        int attempts = Math.max(1, live.getRiftSpawnAttempts());

        for (int i = 0; i < attempts; i++) {
            // Ring-offset from the player anchor: random angle + uniform radius in [min, max).
            double angle = ThreadLocalRandom.current().nextDouble() * Math.PI * 2.0;
            // The distance is uniform in [min, max), so a min equal to max gives a fixed ring. Min
            // is floored at 1 and max is raised to at least min.
            double distance = minDist + ThreadLocalRandom.current().nextDouble() * (maxDist - minDist);
            int blockX = (int) Math.round(anchorPos.x + Math.cos(angle) * distance);
            int blockZ = (int) Math.round(anchorPos.z + Math.sin(angle) * distance);

            // Never spawn overlapping an occupied or protected chunk.
            if (isPlacementBlocked(world.getName(), blockX, blockZ, sweepRadiusBlocks)) {
                continue;
            }

            Integer groundY = ChunkGeometry.groundHeightAt(world, blockX, blockZ);
            if (groundY == null) {
                continue; // no valid column here; try another ring position
            }
            // Centred on the block column and placed one block above the ground height.
            return new SpawnCandidate(world.getName(), new Vector3d(blockX + 0.5,
                    groundY + 1.0, blockZ + 0.5));
        }
        return null;
    }

    /**
     * Returns true if any chunk within the sweep radius (in blocks) around the attempted
     * spawn column is a sect-holding, dwelling, secret-realm site or land claim.
     */
    private static boolean isPlacementBlocked(@Nonnull String worldName, int centerBlockX, int centerBlockZ, int sweepRadiusBlocks) {
        int minChunkX = ChunkUtil.chunkCoordinate(centerBlockX - sweepRadiusBlocks);
        int maxChunkX = ChunkUtil.chunkCoordinate(centerBlockX + sweepRadiusBlocks);
        int minChunkZ = ChunkUtil.chunkCoordinate(centerBlockZ - sweepRadiusBlocks);
        int maxChunkZ = ChunkUtil.chunkCoordinate(centerBlockZ + sweepRadiusBlocks);

        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                if (SectManager.getSectHolding(worldName, cx, cz) != null) {
                    return true;
                }
                if (DwellingManager.isEnabled() && DwellingManager.getDwellingAt(worldName, cx, cz) != null) {
                    return true;
                }
                if (SecretRealmManager.isEnabled() && SecretRealmManager.findSite(worldName, cx, cz) != null) {
                    return true;
                }
                // Land claims, sampled at a representative block of the chunk.
                int blockX = ChunkUtil.minBlock(cx) + 16;
                int blockZ = ChunkUtil.minBlock(cz) + 16;
                if (LandProtectionManager.isClaimed(worldName, blockX, blockZ)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks a random valid player outside the Heaven / Sea worlds to anchor the rift spawn
     * ring. Returns null when no eligible player exists.
     */
    @Nullable
    private static PlayerRef pickEligibleAnchor() {
        List<PlayerRef> eligible = new ArrayList<>();
        for (PlayerRef p : Universe.get().getPlayers()) {
            if (p == null || !p.isValid()) {
                continue;
            }
            UUID worldUuid = p.getWorldUuid();
            if (worldUuid == null) {
                continue;
            }
            World w = Universe.get().getWorld(worldUuid);
            // A player whose world cannot be resolved is still kept. selectSpawnPoint then returns
            // null for that roll.
            if (w != null) {
                String name = w.getName();
                if (HeavenlyRealmManager.isHeavenlyWorld(name) || SeaOfConsciousnessManager.isSeaWorld(name)) {
                    continue;
                }
            }
            eligible.add(p);
        }
        if (eligible.isEmpty()) {
            return null;
        }
        return eligible.get(ThreadLocalRandom.current().nextInt(eligible.size()));
    }

    @Nonnull
    private static String[] parseCsv(@Nullable String csv) {
        // Never returns an empty array, because currentWaveSpawnConfigId indexes length - 1. Blank
        // parts are dropped, so "a, ,b" becomes [a, b].
        if (csv == null || csv.isBlank()) return new String[]{""};
        List<String> ids = new ArrayList<>();
        for (String part : csv.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) ids.add(trimmed);
        }
        return ids.isEmpty() ? new String[]{""} : ids.toArray(new String[0]);
    }

    @Nonnull
    private static float[] parseScales(@Nullable String csv) {
        if (csv == null || csv.isBlank()) return new float[]{1.0F};
        String[] parts = csv.split(",");
        // The array keeps one slot per comma part, so scales stay aligned with wave indices. An
        // unparseable part becomes 1.0, so "1.5,x,2" gives [1.5, 1.0, 2.0]. If every part fails,
        // the result is {1.0}.
        float[] scales = new float[parts.length];
        boolean anyParsed = false;
        for (int i = 0; i < parts.length; i++) {
            try {
                scales[i] = Float.parseFloat(parts[i].trim());
                anyParsed = true;
            } catch (NumberFormatException e) {
                scales[i] = 1.0F;
            }
        }
        return anyParsed ? scales : new float[]{1.0F};
    }

    // ---- Tick ----

    /**
     * World-scoped engine: advances every instance living in {@code store}'s world by one
     * tick-interval slice. Handles the deferred anchor spawn, the OPENING -> ASSAULT delay,
     * the ASSAULT waves, the WARDEN spawn + pulse, COLLAPSED-on-timeout, and the
     * force-stop / anchor-despawn collapse paths.
     */
    public static void tick(@Nonnull Store<EntityStore> store, float intervalSeconds) {
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }
        // Iterates a snapshot because resolving an instance removes it from ACTIVE during the
        // loop. Only instances whose world name matches this store's world are advanced.
        for (RiftInstance instance : new ArrayList<>(ACTIVE.values())) {
            if (!instance.getWorldName().equals(world.getName())) {
                continue;
            }
            tickInstance(store, instance, intervalSeconds);
        }
    }

    private static void tickInstance(@Nonnull Store<EntityStore> store, @Nonnull RiftInstance instance,
                                     float intervalSeconds) {
        // Force-stopped rifts collapse.
        if (instance.isForceStopped()) {
            resolveCollapsed(store, instance);
            return;
        }

        RiftConfig live = Cultivation.getRiftConfig().get();

        // Deferred anchor spawn on the first tick.
        if (instance.getAnchorRef() == null) {
            // Returns after opening, so the OPENING timer first advances on the next tick. A
            // failed spawn leaves the anchor null and this branch retries.
            openRift(store, instance);
            return;
        }

        // Anchor despawned → COLLAPSED.
        if (!instance.getAnchorRef().isValid()) {
            resolveCollapsed(store, instance);
            return;
        }

        // Timeout: if total rift lifetime exceeds timeoutMinutes, the encounter COLLAPSES.
        float totalTimeoutSeconds = Math.max(1.0F, live.getRiftTimeoutMinutes()) * 60.0F;
        // The timeout is measured on the wall clock from when the instance was registered, not
        // from when the anchor spawned. Ticks spent retrying the anchor spawn count against it,
        // while the phase timers only advance by intervalSeconds.
        float elapsedSeconds = (System.currentTimeMillis() - instance.getCreatedAtMillis()) / 1000.0F;
        if (elapsedSeconds >= totalTimeoutSeconds) {
            resolveCollapsed(store, instance);
            return;
        }

        switch (instance.getPhase()) {
            case OPENING -> tickOpening(store, instance, intervalSeconds, live);
            case ASSAULT -> tickAssault(store, instance, intervalSeconds, live);
            case WARDEN -> tickWarden(store, instance, intervalSeconds, live);
            default -> {
                // SEALED / COLLAPSED are terminal and already removed from ACTIVE.
            }
        }
    }

    /**
     * Spawns the anchor entity and starts the rift. Deferred to the first {@link #tick}
     * ({@link #maybeAutoStart} does not spawn the anchor inline). Also sends the open
     * messages to the players in the rift's world. Retries next tick if the spawn fails.
     */
    private static void openRift(@Nonnull Store<EntityStore> store, @Nonnull RiftInstance instance) {
        Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(instance.getPosition(), Rotation3f.ZERO));
        holder.ensureComponent(UUIDComponent.getComponentType());
        holder.ensureComponent(EntityStore.REGISTRY.getNonSerializedComponentType());
        Ref<EntityStore> anchorRef = store.addEntity(holder, AddReason.SPAWN);
        if (anchorRef == null || !anchorRef.isValid()) {
            Cultivation.LOGGER.atWarning().log("Void Rift %s: anchor entity failed to spawn - retrying next tick.", instance.getId());
            return;
        }
        instance.attachAnchor(anchorRef);

        RiftWorldEvent.begin(store, instance.getId());
        RiftEvents.fireRiftOpen(new RiftEvents.RiftOpenEvent(instance.getId(), instance.getWorldName(), instance.getPosition()));

        // Local open message, plus the server-wide variant when enabled.
        announceWorld(instance, "server.cultivation.rift.playerMsg.openedLocal");
        // The local key reaches only the players in the rift's world; the server-wide key
        // reaches every online player.
        if (Cultivation.getRiftConfig().get().isRiftAnnounceServerWide()) {
            announceServer("server.cultivation.rift.playerMsg.opened");
        }
        Cultivation.LOGGER.atInfo().log("Void Rift %s opened (world=%s, pos=%s).",
                instance.getId(), instance.getWorldName(), instance.getPosition());
    }

    /**
     * OPENING phase: wait out the configured seconds before entering ASSAULT.
     */
    private static void tickOpening(@Nonnull Store<EntityStore> store, @Nonnull RiftInstance instance,
                                    float intervalSeconds, @Nonnull RiftConfig live) {
        instance.advancePhaseTimer(intervalSeconds);
        // Counts accumulated tick intervals, not wall time, with a floor of 1 second.
        if (instance.getPhaseElapsedSeconds() < Math.max(1.0F, live.getRiftOpeningSeconds())) {
            return;
        }
        instance.enterAssault();

        Ref<EntityStore> anchor = instance.getAnchorRef();
        if (anchor != null) {
            RiftWorldEvent.signal(store, anchor, instance.getId(), RiftPhase.ASSAULT);
        }
    }

    /**
     * ASSAULT phase: pulses the beacon aura each tick and walks the waves. A wave fires
     * once its beacon's position cache is ready; the next wave follows after
     * {@code riftWaveSpacingSeconds}. Firing the final wave starts the WARDEN phase.
     */
    private static void tickAssault(@Nonnull Store<EntityStore> store, @Nonnull RiftInstance instance,
                                    float intervalSeconds, @Nonnull RiftConfig live) {
        // Spawn the current wave's beacon if none is present.
        if (instance.getBeacon() == null) {
            RiftBeacon dropped = RiftBeacon.spawn(store, instance.getPosition(), instance.currentWaveSpawnConfigId());
            if (dropped == null) {
                Cultivation.LOGGER.atWarning().log("Void Rift %s: unresolvable wave %d/%d beacon config '%s' - waiting to retry.",
                        instance.getId(), instance.getCurrentWaveIndex() + 1, instance.getWaveCount(),
                        instance.currentWaveSpawnConfigId());
                return;
            }
            instance.attachBeacon(dropped);
            // The beacon is attached but not yet used this tick, so a wave fires at the earliest
            // on the following tick. A null spawn leaves the beacon unset, and the next tick tries
            // again.
            return; // the wave fires on a later tick
        }

        RiftBeacon beacon = instance.getBeacon();
        beacon.pulseAura(store);

        Ref<EntityStore> anchor = instance.getAnchorRef();
        if (anchor == null) {
            return;
        }

        if (!instance.isWaveFired()) {
            // Wait until the beacon's position is available to the wave trigger.
            if (!beacon.isPositionCacheReady(store)) {
                return;
            }
            int waveIndex = instance.getCurrentWaveIndex();
            beacon.triggerWave(store, anchor);
            instance.markWaveFired();
            RiftEvents.fireRiftWave(new RiftEvents.RiftWaveEvent(instance.getId(), instance.getWorldName(), instance.getPosition(),
                    waveIndex, instance.getWaveCount(), instance.currentWaveSpawnConfigId()));

            // Was that the final wave? Then ASSAULT ends and the WARDEN phase begins.
            if (waveIndex >= instance.getWaveCount() - 1) {
                beginWarden(store, instance, live);
            }
            return;
        }

        // Wait out the spacing interval before the next wave.
        instance.advanceWaveSpacingTimer(intervalSeconds);
        // The spacing is counted in tick intervals from the moment the wave fired, floored at 1
        // second.
        if (instance.getSecondsSinceLastWave() < Math.max(1.0F, live.getRiftWaveSpacingSeconds())) {
            return;
        }

        // Remove the spent beacon and advance.
        beacon.remove(store);
        instance.clearBeacon();
        instance.advanceToNextWave();
    }

    /**
     * Transitions into the WARDEN phase: despawns the final beacon, spawns the Warden (its
     * maxHealth raised per qualifying contributor via
     * {@link WorldBossManager#applyMaxHealthOverride}), and sends the Warden announcement.
     * Collapses the rift if the Warden role id is unknown.
     */
    private static void beginWarden(@Nonnull Store<EntityStore> store, @Nonnull RiftInstance instance,
                                    @Nonnull RiftConfig live) {
        RiftBeacon beacon = instance.getBeacon();
        if (beacon != null) {
            beacon.remove(store);
            instance.clearBeacon();
        }
        // The phase switches and the anchor is signalled before the role lookup. An unknown role
        // therefore collapses from the WARDEN phase with no Warden ref.
        instance.enterWarden();

        Ref<EntityStore> anchor = instance.getAnchorRef();
        if (anchor != null) {
            RiftWorldEvent.signal(store, anchor, instance.getId(), RiftPhase.WARDEN);
        }

        int roleIndex = NPCPlugin.get().getIndex(live.getRiftWardenRoleId());
        if (roleIndex < 0) {
            Cultivation.LOGGER.atWarning().log("Void Rift %s: unknown Warden role id '%s' - collapsing.",
                    instance.getId(), live.getRiftWardenRoleId());
            resolveCollapsed(store, instance);
            return;
        }

        // The max-health override is written in the spawn callback, once the new ref exists.
        final float desiredMaxHealth = computeWardenMaxHealth(live, instance);
        NPCPlugin.get().spawnEntity(store, roleIndex, instance.getPosition(), Rotation3f.ZERO, null,
                (spawnedNpc, wardenRef, storeAtSpawn) -> {
                    EntityStatMap statMap = storeAtSpawn.getComponent(wardenRef, EntityStatMap.getComponentType());
                    if (statMap != null) {
                        WorldBossManager.applyMaxHealthOverride(statMap, desiredMaxHealth);
                    }
                    instance.attachWarden(wardenRef);
                    RiftEvents.fireRiftWardenSpawn(new RiftEvents.RiftWardenSpawnEvent(instance.getId(), instance.getWorldName(),
                            live.getRiftWardenRoleId(), instance.getPosition(), wardenRef));
                });

        RiftEncounter.announceWardenTitle(instance.getWorldName(), instance.getPosition());
        announceWorld(instance, "server.cultivation.rift.playerMsg.warden");
        Cultivation.LOGGER.atInfo().log("Void Rift %s: Warden phase begun (world=%s, maxHealth=%.0f).",
                instance.getId(), instance.getWorldName(), desiredMaxHealth);
    }

    /**
     * Computes the Warden max-HP for the current qualifying contributors:
     * {@code warden hp x warden scale}, plus a per-contributor bonus percent capped at
     * the configured maximum. Computed once at spawn.
     */
    private static float computeWardenMaxHealth(@Nonnull RiftConfig live, @Nonnull RiftInstance instance) {
        // Worked example: hp 1000 and scale 1.5 give 1500. Four qualifying contributors at 10%
        // each give 40%, under a 50% cap, so the result is 1500 * 1.4 = 2100. Hp is floored at 1
        // and scale at 0.01.
        float baseMax = Math.max(1.0F, live.getRiftWardenMaxHealth()) * Math.max(0.01F, live.getRiftWardenScaleMultiplier());
        int qualifying = instance.countQualifyingContributors(live.getRiftQualifyingContribution());
        float bonusPercent = Math.min(live.getRiftWardenHealthBonusMaxPercent(),
                qualifying * live.getRiftWardenHealthPerContributorPercent());
        return baseMax * (1.0F + bonusPercent / 100.0F);
    }

    /**
     * WARDEN phase: pulses the encounter; when the Warden dies (its
     * {@link DeathComponent} appears) the rift resolves SEALED. A despawned Warden
     * (entity gone without a death component) collapses the rift instead.
     */
    private static void tickWarden(@Nonnull Store<EntityStore> store, @Nonnull RiftInstance instance,
                                   float intervalSeconds, @Nonnull RiftConfig live) {
        Ref<EntityStore> warden = instance.getWardenRef();
        // The Warden ref is set only inside the spawn callback in beginWarden. Until that callback
        // runs, this phase does nothing, and only the timeout or a force-stop can end the rift.
        if (warden == null) {
            return;
        }
        // The death check comes before the validity check. A Warden that has a DeathComponent
        // seals the rift; only a Warden that is gone without one collapses it.
        if (store.getComponent(warden, DeathComponent.getComponentType()) != null) {
            resolveSealed(store, instance);
            return;
        }
        if (!warden.isValid()) {
            resolveCollapsed(store, instance);
            return;
        }
        // Pulse around the Warden's current position, falling back to the rift position.
        TransformComponent xform = store.getComponent(warden, TransformComponent.getComponentType());
        Vector3d center = xform != null ? xform.getPosition() : instance.getPosition();
        // The second argument is three times the tick interval, floored at 2. For example, an
        // interval of 1.5 gives 4.5, and 0.5 gives 2.
        RiftEncounter.pulse(store, warden, instance.getWorldName(), center,
                Math.max(2.0F, Cultivation.getRiftConfig().get().getRiftTickIntervalSeconds() * 3.0F));
    }

    // ---- Resolution ----

    /**
     * SEALED resolution: the Warden fell. Applies the full contribution tiers (the top
     * contributor also rolls the manual drop) as pending rewards, despawns the rift entities,
     * broadcasts the sealed messages, writes the cooldown timestamp, and removes the instance
     * from ACTIVE.
     */
    private static synchronized void resolveSealed(@Nonnull Store<EntityStore> store, @Nonnull RiftInstance instance) {
        // Both resolve methods synchronize on the class and bail out once the id has left ACTIVE.
        // A second resolution of the same rift, for example a collapse after a seal in the same
        // tick, is therefore a no-op. The removal must stay last.
        if (!ACTIVE.containsKey(instance.getId())) {
            return; // already resolved
        }
        instance.enterResolution(RiftPhase.SEALED);
        RiftConfig live = Cultivation.getRiftConfig().get();

        // Full, un-discounted payout.
        applyRewards(instance, live, 1.0F);

        Ref<EntityStore> anchor = instance.getAnchorRef();
        // The anchor is signalled and the encounter ended while both entities still exist, because
        // cleanupEntities removes them right after.
        if (anchor != null) RiftWorldEvent.signal(store, anchor, instance.getId(), RiftPhase.SEALED);
        Ref<EntityStore> warden = instance.getWardenRef();
        if (warden != null) RiftEncounter.end(store, warden);
        cleanupEntities(store, instance);
        RiftWorldEvent.end(store, instance.getId());

        // Broadcasts: local message + configured server-wide variant.
        announceWorld(instance, "server.cultivation.rift.playerMsg.sealedLocal");
        if (live.isRiftAnnounceServerWide()) {
            announceServer("server.cultivation.rift.playerMsg.sealed");
        }

        armCooldown(live);
        RiftEvents.fireRiftResolve(new RiftEvents.RiftResolveEvent(instance.getId(), instance.getWorldName(), instance.getPosition(),
                RiftPhase.SEALED, instance.getContributions().size(), instance.totalContribution()));
        Cultivation.LOGGER.atInfo().log("Void Rift %s SEALED (world=%s, contributors=%d).",
                instance.getId(), instance.getWorldName(), instance.getContributions().size());
        ACTIVE.remove(instance.getId());
    }

    /**
     * COLLAPSED resolution: the rift timed out, was force-stopped, or lost its anchor or
     * Warden. Pays the timeout fraction of the contribution tiers (nothing if the Warden
     * never spawned), despawns all rift entities, broadcasts the collapse messages, writes
     * the cooldown timestamp, and removes the instance.
     */
    private static synchronized void resolveCollapsed(@Nonnull Store<EntityStore> store, @Nonnull RiftInstance instance) {
        // Same double-resolution guard as resolveSealed. beginWarden can reach here while its
        // caller still holds the instance.
        if (!ACTIVE.containsKey(instance.getId())) {
            return; // already resolved
        }
        instance.enterResolution(RiftPhase.COLLAPSED);
        RiftConfig live = Cultivation.getRiftConfig().get();

        // A collapse after the Warden spawned pays the timeout fraction; before it, nothing.
        boolean hadWarden = instance.getWardenRef() != null;
        if (hadWarden) {
            // The percent is clamped to 0..100 before scaling. For example, 40 gives 0.4 and 150
            // gives 1.0. A value of 0 or below gives 0, and applyRewards then returns without
            // queuing anything.
            float fraction = Math.max(0.0F, Math.min(100.0F, live.getRiftTimeoutPayoutPercent())) / 100.0F;
            applyRewards(instance, live, fraction);
        }

        Ref<EntityStore> anchor = instance.getAnchorRef();
        if (anchor != null) RiftWorldEvent.signal(store, anchor, instance.getId(), RiftPhase.COLLAPSED);
        Ref<EntityStore> warden = instance.getWardenRef();
        if (warden != null) RiftEncounter.end(store, warden);
        cleanupEntities(store, instance);
        RiftWorldEvent.end(store, instance.getId());

        // Broadcasts: local message + configured server-wide variant.
        announceWorld(instance, "server.cultivation.rift.playerMsg.collapsedLocal");
        if (live.isRiftAnnounceServerWide()) {
            announceServer("server.cultivation.rift.playerMsg.collapsed");
        }

        armCooldown(live);
        RiftEvents.fireRiftResolve(new RiftEvents.RiftResolveEvent(instance.getId(), instance.getWorldName(), instance.getPosition(),
                RiftPhase.COLLAPSED, instance.getContributions().size(), instance.totalContribution()));
        Cultivation.LOGGER.atInfo().log("Void Rift %s COLLAPSED (world=%s, wardenHadSpawned=%s).",
                instance.getId(), instance.getWorldName(), hadWarden);
        ACTIVE.remove(instance.getId());
    }

    /**
     * Stamps the {@link RiftData} cooldown timestamp from the configured cooldown and
     * persists it. Called on both SEALED and COLLAPSED resolution.
     */
    private static void armCooldown(@Nonnull RiftConfig live) {
        if (dataFile == null) {
            return;
        }
        // A negative cooldown is clamped to 0, which allows the next roll immediately. For
        // example, 30 minutes stores now + 1,800,000 ms.
        long nextAllowed = System.currentTimeMillis() + (long) (Math.max(0.0F, live.getRiftCooldownMinutes()) * 60_000.0F);
        dataFile.get().setNextRiftAllowedAtMillis(nextAllowed);
        dataFile.save();
    }

    /**
     * Despawns the beacon, the Warden, and the anchor for a resolved rift.
     */
    private static void cleanupEntities(@Nonnull Store<EntityStore> store, @Nonnull RiftInstance instance) {
        RiftBeacon beacon = instance.getBeacon();
        if (beacon != null) {
            beacon.remove(store);
            instance.clearBeacon();
        }
        Ref<EntityStore> warden = instance.getWardenRef();
        if (warden != null && warden.isValid()) {
            store.removeEntity(warden, RemoveReason.REMOVE);
        }
        Ref<EntityStore> anchor = instance.getAnchorRef();
        if (anchor != null && anchor.isValid()) {
            store.removeEntity(anchor, RemoveReason.REMOVE);
        }
    }

    /**
     * Queues the reward payout for a resolved rift. Each contributor whose contribution
     * reaches the qualifying floor receives the tier reward for that contribution, times the
     * participation multiplier and {@code payoutFraction}. The top contributor may also roll
     * a manual drop. Rewards are then delivered to contributors currently online.
     */
    private static void applyRewards(@Nonnull RiftInstance instance, @Nonnull RiftConfig live, float payoutFraction) {
        if (dataFile == null || payoutFraction <= 0.0F) {
            return;
        }
        List<float[]> tiers = parseTiers(live.getRiftRewardContributionTiers());
        if (tiers.isEmpty()) {
            return;
        }

        // Participation bonus per qualifying contributor beyond the first, capped.
        int qualifying = instance.countQualifyingContributors(live.getRiftQualifyingContribution());
        if (qualifying <= 0) {
            return; // no qualifying contributor → no rewards (and no manual drop).
        }
        // The bonus applies for each qualifying contributor after the first and is capped. For
        // example, 3 qualifying at 5% each with a 20% cap give (3-1)*5 = 10%, a multiplier of 1.1.
        float participationBonusPercent = Math.min(live.getRiftParticipationBonusMaxPercent(),
                Math.max(0, qualifying - 1) * live.getRiftParticipationBonusPercent());
        float participationMultiplier = 1.0F + (participationBonusPercent / 100.0F);

        // The top contributor is chosen among qualifying contributors before the tier check, so it
        // can win the manual roll even when its tier reward is 0. On a tie the first entry seen
        // keeps the slot, and the map's iteration order is not defined.
        UUID topContributor = null;
        float topContribution = -1.0F;
        long now = System.currentTimeMillis();

        for (Map.Entry<UUID, Float> entry : instance.getContributions().entrySet()) {
            float contribution = entry.getValue();
            if (contribution < live.getRiftQualifyingContribution()) {
                continue; // below qualifying floor → no reward, not eligible for the manual.
            }
            if (contribution > topContribution) {
                topContribution = contribution;
                topContributor = entry.getKey();
            }

            float baseTieredReward = rewardForContribution(tiers, contribution);
            if (baseTieredReward <= 0.0F) {
                continue;
            }
            // Worked example: with tiers 100:10,500:30,1000:60, a contribution of 700 earns 30.
            // With a multiplier of 1.1 and a collapse fraction of 0.5, that queues 16.5 stones and
            // 16.5 times qiPerCurrency qi.
            float rewardAmount = baseTieredReward * participationMultiplier * payoutFraction;
            if (rewardAmount <= 0.0F) {
                continue;
            }
            dataFile.get().addPendingReward(new RiftData.PendingReward(
                    entry.getKey().toString(),
                    REWARD_TYPE_SPIRIT_STONE,
                    rewardAmount,
                    rewardAmount * Math.max(0.0F, live.getRiftRewardQiPerCurrency()),
                    now
            ));
        }

        // Top contributor rolls the manual drop table.
        if (topContributor != null && ThreadLocalRandom.current().nextFloat() < live.getRiftRewardManualChance()) {
            String manualId = ManualRegistry.rollDrop();
            if (manualId != null && !manualId.isEmpty()) {
                dataFile.get().addPendingReward(new RiftData.PendingReward(
                        topContributor.toString(), manualId, 1.0F, 0.0F, now));
            }
        }

        // The queue is saved before delivery is scheduled, so the rewards survive even if the
        // contributor goes offline before the world thread runs.
        dataFile.save();

        // Deliver immediately to any contributor currently online and reachable.
        deliverToOnlineContributors(instance.getContributions().keySet());
    }

    @Nonnull
    private static List<float[]> parseTiers(@Nullable String csv) {
        List<float[]> tiers = new ArrayList<>();
        if (csv == null || csv.isBlank()) return tiers;
        for (String part : csv.split(",")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) continue;
            String[] halves = trimmed.split(":");
            // Each entry must be exactly threshold:reward. An entry with no colon or with extra
            // colons is skipped rather than failing the whole list.
            if (halves.length != 2) continue;
            try {
                float contribution = Float.parseFloat(halves[0].trim());
                float reward = Float.parseFloat(halves[1].trim());
                tiers.add(new float[]{contribution, reward});
            } catch (NumberFormatException ignored) {
                // Malformed tier entry: skip.
            }
        }
        // rewardForContribution stops at the first threshold not met, so it relies on this
        // ascending order. For example, "500:30, 100:10, bad, 1000" parses to [100:10, 500:30].
        tiers.sort((a, b) -> Float.compare(a[0], b[0])); // ascending contribution
        return tiers;
    }

    /**
     * Picks the highest tier whose contribution threshold the player's contribution
     * meets-or-exceeds. Below the lowest tier → 0 reward.
     */
    private static float rewardForContribution(@Nonnull List<float[]> ascendingTiers, float contribution) {
        // Keeps the reward of the last threshold met. For tiers 100:10 and 500:30, a contribution
        // of 99 earns 0, 100 earns 10, and 999 earns 30.
        float earned = 0.0F;
        for (float[] tier : ascendingTiers) {
            if (contribution >= tier[0]) {
                earned = tier[1];
            } else {
                break;
            }
        }
        return earned;
    }

    private static void deliverToOnlineContributors(@Nonnull Set<UUID> contributors) {
        for (UUID uuid : contributors) {
            PlayerRef playerRef = Universe.get().getPlayer(uuid);
            if (playerRef == null || !playerRef.isValid()) {
                continue;
            }

            // Grants run on the contributor's own world thread.
            UUID worldUuid = playerRef.getWorldUuid();
            if (worldUuid == null) {
                continue; // pending rewards stay queued
            }
            World world = Universe.get().getWorld(worldUuid);
            if (world == null) {
                continue;
            }
            world.execute(() -> {
                // The player is looked up again on the world thread, because they may have left
                // between scheduling and execution. Entries for a player who is gone stay queued.
                PlayerRef live = Universe.get().getPlayer(uuid);
                if (live == null || !live.isValid()) {
                    return;
                }
                Ref<EntityStore> contributorRef = live.getReference();
                if (contributorRef != null && contributorRef.isValid()) {
                    deliverPendingRewards(contributorRef.getStore(), contributorRef, uuid);
                }
            });
        }
    }

    /**
     * Delivers (and removes) every pending Void Rift reward owed to {@code playerUuid},
     * granting each entry's item into the player's hotbar then storage (and its qi), and persists the
     * data file. Entries that don't fit are re-queued so they are retried later rather than
     * lost. Player-facing text via {@link Text#of}.
     *
     * @param accessor   the component accessor for the player's world
     * @param playerRef  the player's entity ref
     * @param playerUuid the contributor's UUID (the pending-reward key)
     * @return the number of entries successfully delivered
     */
    public static synchronized int deliverPendingRewards(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                         @Nonnull Ref<EntityStore> playerRef, @Nonnull UUID playerUuid) {
        if (dataFile == null) {
            return 0;
        }
        List<RiftData.PendingReward> rewards = dataFile.get().drainRewardsFor(playerUuid);
        if (rewards.isEmpty()) {
            return 0;
        }

        int delivered = 0;
        int spiritStonesGranted = 0;
        boolean anythingFailedToFit = false;
        for (RiftData.PendingReward reward : rewards) {
            // "spirit_stone" maps to the Cultivation_SpiritStone item, quantity = the
            // rounded reward amount. Any other reward type is used as the item id.
            ItemStack toGrant = REWARD_TYPE_SPIRIT_STONE.equals(reward.getRewardType())
                    ? new ItemStack("Cultivation_SpiritStone", Math.max(1, Math.round(reward.getAmount())))
                    : new ItemStack(reward.getRewardType(), Math.max(1, Math.round(reward.getAmount())));
            if (grantItem(accessor, playerRef, toGrant)) {
                delivered++;
                CultivationComponent cultivation = accessor.getComponent(playerRef, CultivationComponent.getComponentType());
                if (cultivation != null) {
                    CultivationManager.addQi(accessor, playerRef, cultivation, reward.getQiAmount(),
                            accessor.getComponent(playerRef, PlayerRef.getComponentType()));
                }
                if (REWARD_TYPE_SPIRIT_STONE.equals(reward.getRewardType())) {
                    spiritStonesGranted += toGrant.getQuantity();
                }
            } else {
                anythingFailedToFit = true;
                // Couldn't place it → keep it queued.
                dataFile.get().addPendingReward(new RiftData.PendingReward(
                        reward.getPlayerUuid(), reward.getRewardType(), reward.getAmount(),
                        reward.getQiAmount(), reward.getGrantedAtMillis()));
            }
        }
        dataFile.save();

        // The stone total is the sum of granted quantities. Failed entries only trigger the retry
        // notice, and the return value counts delivered entries, not items.
        if (spiritStonesGranted > 0 || anythingFailedToFit) {
            PlayerRef pr = accessor.getComponent(playerRef, PlayerRef.getComponentType());
            if (pr != null && pr.isValid()) {
                if (spiritStonesGranted > 0) {
                    pr.sendMessage(Text.of("server.cultivation.rift.playerMsg.rewardDelivered")
                            .param("amount", String.valueOf(spiritStonesGranted)));
                }
                if (anythingFailedToFit) {
                    pr.sendMessage(Text.of("server.cultivation.rift.playerMsg.rewardFailed"));
                }
            }
        }
        return delivered;
    }

    /**
     * Grants {@code stack} to the player: tries the hotbar section first, then the storage
     * section. Returns {@code true} only if it actually fit.
     */
    private static boolean grantItem(@Nonnull ComponentAccessor<EntityStore> accessor,
                                     @Nonnull Ref<EntityStore> playerRef, @Nonnull ItemStack stack) {
        InventoryComponent.Hotbar hotbar = accessor.getComponent(playerRef, InventoryComponent.Hotbar.getComponentType());
        // Tries the hotbar first and falls back to storage only if the hotbar is missing or the
        // grant there fails.
        if (hotbar != null && MarketCurrency.grantItem(hotbar.getInventory(), stack)) {
            return true;
        }
        InventoryComponent.Storage storage = accessor.getComponent(playerRef, InventoryComponent.Storage.getComponentType());
        return storage != null && MarketCurrency.grantItem(storage.getInventory(), stack);
    }

    // ---- Messaging ----

    /**
     * Sends a lifecycle message to every player currently in the instance's world,
     * built with {@link Text#of}.
     */
    private static void announceWorld(@Nonnull RiftInstance instance, @Nonnull String messageKey) {
        World world = Universe.get().getWorld(instance.getWorldName());
        if (world == null) {
            return;
        }
        Message message = Text.of(messageKey);
        UUID worldUuid = world.getWorldConfig().getUuid();
        for (PlayerRef p : Universe.get().getPlayers()) {
            // Players are matched by world UUID, taken from the world looked up by name.
            if (p != null && p.isValid() && worldUuid.equals(p.getWorldUuid())) {
                p.sendMessage(message);
            }
        }
    }

    /**
     * Sends a lifecycle message to every valid online player, built with {@link Text#of}.
     */
    private static void announceServer(@Nonnull String messageKey) {
        Message message = Text.of(messageKey);
        for (PlayerRef p : Universe.get().getPlayers()) {
            if (p != null && p.isValid()) {
                p.sendMessage(message);
            }
        }
    }

    // ---- Read accessors ----

    @Nullable
    public static RiftInstance getActive(@Nonnull String riftId) {
        return ACTIVE.get(riftId);
    }

    @Nonnull
    public static List<RiftInstance> getActiveForWorld(@Nonnull String worldName) {
        List<RiftInstance> matches = new ArrayList<>();
        for (RiftInstance instance : ACTIVE.values()) {
            if (instance.getWorldName().equals(worldName)) {
                matches.add(instance);
            }
        }
        return matches;
    }

    /**
     * Force-stops every active rift. Each instance is marked force-stopped so the next
     * {@link #tick} collapses it (with the timeout fraction if the Warden had spawned).
     * Returns {@code true} if any instance was active.
     */
    public static synchronized boolean stopAll() {
        // Only flags the instances. Each one collapses on the next tick of its own world, with a
        // payout if its Warden had spawned.
        boolean any = false;
        for (RiftInstance instance : ACTIVE.values()) {
            instance.forceStop();
            any = true;
        }
        return any;
    }

    /**
     * Clears the in-memory active set without resolving, rewarding or announcing, and
     * re-arms the auto-start roll. World entities are left untouched.
     */
    public static synchronized void clearAll() {
        // Drops the instances without resolving them, so no rewards, no cooldown and no entity
        // cleanup happen. Entities already spawned stay in the world.
        ACTIVE.clear();
        armNextAutoCheck();
    }

    private record SpawnCandidate(@Nonnull String worldName, @Nonnull Vector3d position) {
    }

    /**
     * Per-rift encounter state: the identity, anchor placement, the phase state machine, the wave
     * cursor, the running contribution ledger, and the force-stop flag.
     */
    public static final class RiftInstance {

        private final String id;
        private final String worldName;
        private final Vector3d position;
        private final int waveCount;
        private final String[] spawnConfigIds;
        private final float[] waveScales;
        private final long createdAtMillis;

        private volatile RiftPhase phase = RiftPhase.OPENING;
        private volatile long phaseEnteredAtMillis;
        /** Accumulated seconds spent in the current phase. */
        private float secondsSinceEnteredPhase;

        /** Anchor entity; null until the first tick spawns it. */
        private volatile Ref<EntityStore> anchorRef;
        /** Current wave's beacon; null when none is spawned. */
        private volatile RiftBeacon beacon;
        /** The Warden entity; null until it spawns. */
        private volatile Ref<EntityStore> wardenRef;
        /** Index of the current wave. */
        private int currentWaveIndex;
        /** Whether the current wave has been fired. */
        private volatile boolean waveFired;
        /** Seconds since the current wave fired (drives the inter-wave spacing). */
        private float secondsSinceLastWave;

        private volatile boolean forceStopped;
        /** Terminal outcome once resolution begins (null until then). */
        private volatile RiftPhase result;

        /**
         * Per-contributor accumulated contribution for this rift, feeding the qualifying
         * headcount, the Warden health bonus and the rewards.
         */
        private final java.util.Map<UUID, Float> contributions = new java.util.concurrent.ConcurrentHashMap<>();

        RiftInstance(@Nonnull String id, @Nonnull String worldName, @Nonnull Vector3d position,
                     int waveCount, @Nonnull String[] spawnConfigIds, @Nonnull float[] waveScales) {
            this.id = id;
            this.worldName = worldName;
            this.position = position;
            this.waveCount = waveCount;
            // Keeps both arrays non-empty, which the length - 1 index clamps depend on.
            this.spawnConfigIds = spawnConfigIds.length == 0 ? new String[]{""} : spawnConfigIds;
            this.waveScales = waveScales.length == 0 ? new float[]{1.0F} : waveScales;
            this.createdAtMillis = System.currentTimeMillis();
            this.phaseEnteredAtMillis = createdAtMillis;
        }

        @Nonnull
        public String getId() { return id; }

        @Nonnull
        public String getWorldName() { return worldName; }

        @Nonnull
        public Vector3d getPosition() { return position; }

        public long getCreatedAtMillis() { return createdAtMillis; }

        @Nonnull
        public RiftPhase getPhase() { return phase; }

        public void advancePhaseTimer(float seconds) { this.secondsSinceEnteredPhase += seconds; }

        public float getPhaseElapsedSeconds() { return secondsSinceEnteredPhase; }

        private void enterPhase(@Nonnull RiftPhase next) {
            this.phase = next;
            this.phaseEnteredAtMillis = System.currentTimeMillis();
            this.secondsSinceEnteredPhase = 0.0F;
        }

        public void enterAssault() {
            enterPhase(RiftPhase.ASSAULT);
            // Entering ASSAULT restarts the wave cursor at the first wave with no wave fired.
            this.currentWaveIndex = 0;
            this.waveFired = false;
            this.secondsSinceLastWave = 0.0F;
        }

        public void enterWarden() { enterPhase(RiftPhase.WARDEN); }

        public void enterResolution(@Nonnull RiftPhase outcome) {
            // Record which terminal outcome (SEALED / COLLAPSED) was entered.
            enterPhase(outcome);
            this.result = outcome;
        }

        @Nullable
        public RiftPhase getResult() { return result; }

        @Nullable
        public Ref<EntityStore> getAnchorRef() { return anchorRef; }

        public void attachAnchor(@Nonnull Ref<EntityStore> ref) { this.anchorRef = ref; }

        @Nullable
        public RiftBeacon getBeacon() { return beacon; }

        public void attachBeacon(@Nonnull RiftBeacon beacon) { this.beacon = beacon; }

        public void clearBeacon() { this.beacon = null; }

        @Nullable
        public Ref<EntityStore> getWardenRef() { return wardenRef; }

        public void attachWarden(@Nonnull Ref<EntityStore> ref) { this.wardenRef = ref; }

        public int getWaveCount() { return waveCount; }

        public int getCurrentWaveIndex() { return currentWaveIndex; }

        public boolean isWaveFired() { return waveFired; }

        public void markWaveFired() { this.waveFired = true; }

        public float getSecondsSinceLastWave() { return secondsSinceLastWave; }

        public void advanceWaveSpacingTimer(float seconds) { this.secondsSinceLastWave += seconds; }

        /** True once the final wave has been fired. */
        public boolean allWavesTriggered() { return currentWaveIndex >= waveCount - 1 && waveFired; }

        public void advanceToNextWave() {
            this.currentWaveIndex++;
            this.waveFired = false;
            this.secondsSinceLastWave = 0.0F;
        }

        @Nonnull
        public String currentWaveSpawnConfigId() {
            // Waves beyond the configured list reuse the last entry. With 3 ids and 5 waves, waves
            // 4 and 5 use the third id.
            int index = Math.min(currentWaveIndex, spawnConfigIds.length - 1);
            return spawnConfigIds[index];
        }

        public float currentWaveScale() {
            // Clamped like the spawn config id, so the last scale repeats for extra waves.
            int index = Math.min(currentWaveIndex, waveScales.length - 1);
            return waveScales[index];
        }

        public boolean isForceStopped() { return forceStopped; }

        public void forceStop() { this.forceStopped = true; }

        @Nonnull
        public java.util.Map<UUID, Float> getContributions() { return contributions; }

        public float totalContribution() {
            float total = 0.0F;
            for (float value : contributions.values()) {
                total += value;
            }
            return total;
        }

        public void addContribution(@Nonnull UUID playerUuid, float amount) {
            // Amounts of 0 or below are ignored, so an entry never decreases and every stored
            // value is positive.
            if (amount <= 0.0F) return;
            // merge on the concurrent map adds atomically when several threads credit the same
            // player.
            contributions.merge(playerUuid, amount, Float::sum);
        }

        /**
         * Credits a kill with the caller-computed contribution amount.
         */
        public void addKillContributionCredit(@Nonnull UUID playerUuid, float credited) {
            addContribution(playerUuid, credited);
        }

        /**
         * Count of contributors whose accumulated in-rift contribution meets-or-exceeds the
         * {@code qualifyingThreshold}. This set scales both the Warden health bonus and the
         * participation bonus.
         */
        public int countQualifyingContributors(float qualifyingThreshold) {
            int count = 0;
            for (float value : contributions.values()) {
                // The threshold is inclusive. A threshold of 0 or below counts every contributor,
                // since every stored value is positive.
                if (value >= qualifyingThreshold) {
                    count++;
                }
            }
            return count;
        }
    }
}
