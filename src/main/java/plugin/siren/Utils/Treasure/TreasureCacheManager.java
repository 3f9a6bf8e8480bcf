package plugin.siren.Utils.Treasure;

import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;
import com.hypixel.hytale.server.npc.NPCPlugin;

import it.unimi.dsi.fastutil.Pair;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.API.TreasureEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Boss.WorldBossManager;
import plugin.siren.Utils.Config.TreasureConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Manual.ManualManager;
import plugin.siren.Utils.Market.MarketCurrency;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Registry and authority for discovered ruin caches and vaults.
 * <p>
 * A static in-memory copy over a {@link Config} file, with all mutation saving back.
 */
public final class TreasureCacheManager {
    private static Config<TreasureCacheData> dataFile;

    /**
     * Copy-on-write lets the unsynchronized readers (canPlaceAt, findNearestUnclaimed,
     * countUnclaimedInWorld) iterate while a synchronized writer adds or removes sites.
     */
    private static final List<TreasureCacheSite> SITES = new CopyOnWriteArrayList<>();

    /** Outcome of {@link #claimCache} / {@link #enterVault}, for the feedback the interaction shows the player. */
    public enum ClaimResult {
        /** Treasure is disabled entirely. */
        DISABLED,
        /** The player has not unlocked treasure claiming. */
        NOT_UNLOCKED,
        /** No unclaimed site of the right tier within claim radius. */
        NO_SITE_NEARBY,
        /** The claim was vetoed, or the site was already claimed by someone else. */
        ALREADY_CLAIMED,
        /** Claimed, rewards granted; for a vault, the instance is spawning. */
        SUCCESS
    }

    /**
     * Per-world scheduler due-timestamp. Keyed by world name, value is {@code epochMs} of the next roll.
     * In-memory only - the cadence restarts on boot.
     */
    private static final Map<String, Long> NEXT_SCHEDULED_DUE = new ConcurrentHashMap<>();

    /**
     * Guardian counts waiting to be spawned, keyed by vault instance world key.
     */
    private static final Map<String, Integer> PENDING_VAULT_GUARDIANS = new ConcurrentHashMap<>();

    private static final String VAULT_WORLD_KEY_PREFIX = "treasure-";

    private TreasureCacheManager() {}

    public static void init(@Nonnull Config<TreasureCacheData> file) {
        dataFile = file;
        // Clearing first makes a repeated init reload from the file instead of appending
        // duplicates.
        SITES.clear();
        SITES.addAll(Arrays.asList(file.get().getSites()));
        Cultivation.LOGGER.atInfo().log("Loaded %d treasure site(s).", SITES.size());
        registerCodexEntry();
    }

    /**
     * Registers the Codex card that teaches the ruin caches and the sealed vaults. Language keys live
     * under {@code server.customUI.cultivation.codex.ruinVault.*}. Values in the body (sense range, claim
     * radius, guardian HP, reward Qi) are all pulled from config so the card follows a retune.
     */
    private static void registerCodexEntry() {
        final String key = "server.customUI.cultivation.codex.ruinVault.";
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:ruinVault")
            .category("world")
            .title(key + "title")
            .summary(key + "summary")
            .body(page -> {
                // Config is read inside the body callback rather than once at registration.
                final TreasureConfig config = Cultivation.getTreasureConfig().get();
                page.paragraph(key + "body1")
                    .heading(key + "findingHeading")
                    .paragraph(key + "findingBody")
                    .stat(key + "senseRange", config.getSenseDetectionRangeChunks())
                    .heading(key + "enteringHeading")
                    .paragraph(key + "enteringBody")
                    .stat(key + "claimRadius", config.getClaimRadiusBlocks())
                    .heading(key + "guardiansHeading")
                    .paragraph(key + "guardiansBody")
                    .stat(key + "guardianCount", range(config.getVaultGuardianCountMin(), config.getVaultGuardianCountMax()))
                    .stat(key + "guardianHealth", config.getVaultGuardianMaxHealth())
                    .heading(key + "rewardsHeading")
                    .paragraph(key + "rewardsBody")
                    .stat(key + "rewardQi", config.getVaultRewardQi())
                    .stat(key + "manualChance", CodexPage.formatPercent(config.getVaultRewardManualChance()))
                    .noteIf(config.isVaultRewardMaterialGuaranteed(), key + "materialGuaranteed")
                    .note(key + "relicNote");
            })
            .build());
    }

    /** Formats a min - max pair as a single readable number, collapsing the {@code min == max} case. */
    @Nonnull
    private static String range(int min, int max) {
        // Example: (2, 2) gives "2" and (2, 4) gives "2 - 4".
        return min == max ? String.valueOf(min) : min + " - " + max;
    }

    /** {@code true} once an operator enables treasure placement / claiming. */
    public static boolean isEnabled() {
        return Cultivation.getTreasureConfig().get().isTreasureEnabled();
    }

    // -------------------------------------------------------------------------
    // Placement
    // -------------------------------------------------------------------------

    /**
     * {@code true} when a treasure may be placed at the given chunk. Refuses if: treasure is disabled, the
     * chunk is within {@code min-separation-chunks} of any live UNCLAIMED site in the same world, a sect
     * holds the chunk, or the chunk is warded against a random stranger.
     * <p>
     * Formation and dwelling wards are checked through {@code isWardedAgainst(world, chunkX, chunkZ, UUID)}
     * with a uuid that holds no rights in either system, which answers "is there a live ward here".
     */
    public static boolean canPlaceAt(@Nonnull String world, int chunkX, int chunkZ) {
        if (!isEnabled()) {
            return false;
        }
        final TreasureConfig config = Cultivation.getTreasureConfig().get();
        // Clamped to 0, so the chunk of an existing unclaimed site is always refused (distance 0
        // <= 0). Claimed sites never block placement.
        final int minSeparation = Math.max(0, config.getMinSeparationChunks());

        for (TreasureCacheSite site : SITES) {
            if (site.isClaimed() || !site.getWorld().equals(world)) {
                continue;
            }
            // Chebyshev distance in chunks. Example: a site at chunk (5,5) and a candidate at
            // (7,4) are 2 apart, so with min separation 2 the candidate is refused.
            final int distance = Math.max(Math.abs(site.getChunkX() - chunkX), Math.abs(site.getChunkZ() - chunkZ));
            if (distance <= minSeparation) {
                return false;
            }
        }

        // Never place a treasure on a chunk a sect holds.
        if (SectManager.getSectHolding(world, chunkX, chunkZ) != null) {
            return false;
        }

        // A random UUID holds nothing in either system, so this answers "does ANY live ward cover this chunk"
        // without needing to enumerate either registry here.
        final UUID nobody = UUID.randomUUID();
        if (FormationManager.isWardedAgainst(world, chunkX, chunkZ, nobody)
            || DwellingManager.isWardedAgainst(world, chunkX, chunkZ, nobody)) {
            return false;
        }
        return true;
    }

    /** Registers a freshly carved site. Callers must have already checked {@link #canPlaceAt}. */
    public static synchronized void place(@Nonnull String world, int blockX, int blockY, int blockZ, @Nonnull TreasureTier tier) {
        // Re-checked here, so a placement that races with treasure being disabled is dropped
        // without saving.
        if (!isEnabled()) {
            return;
        }
        SITES.add(new TreasureCacheSite(UUID.randomUUID().toString(), world, blockX, blockY, blockZ, tier, System.currentTimeMillis()));
        persist();
    }

    // -------------------------------------------------------------------------
    // Generation scheduler
    // -------------------------------------------------------------------------

    /** {@code true} when a per-world generation roll is owed. An unseen world is always due. */
    public static boolean isScheduleDue(@Nonnull String world, long now) {
        final Long due = NEXT_SCHEDULED_DUE.get(world);
        // clearAll empties this map, which makes every world due again.
        return due == null || now >= due;
    }

    /**
     * Rolls the next due-timestamp for a world, drawn uniformly between the configured min and max
     * interval in minutes.
     */
    public static void scheduleNextRoll(@Nonnull String world, long now) {
        final TreasureConfig config = Cultivation.getTreasureConfig().get();
        final float min = Math.min(config.getScheduleIntervalMinMinutes(), config.getScheduleIntervalMaxMinutes());
        final float max = Math.max(config.getScheduleIntervalMinMinutes(), config.getScheduleIntervalMaxMinutes());
        // A min and max given in the wrong order are swapped rather than rejected. Example: bounds
        // 30 and 90 with a draw of 0.5 give 60 minutes, so due = now + 3,600,000 ms.
        final float minutes = min >= max ? min : min + ThreadLocalRandom.current().nextFloat() * (max - min);
        NEXT_SCHEDULED_DUE.put(world, now + (long) (minutes * 60_000f));
    }

    /** Counts live unclaimed sites of a tier in a world. */
    public static int countUnclaimedInWorld(@Nonnull String world, @Nonnull TreasureTier tier) {
        int count = 0;
        for (TreasureCacheSite site : SITES) {
            if (!site.isClaimed() && site.getWorld().equals(world) && site.getTier() == tier) {
                count++;
            }
        }
        return count;
    }

    // -------------------------------------------------------------------------
    // Discovery + claiming
    // -------------------------------------------------------------------------

    /**
     * Returns the nearest live unclaimed site of any tier within {@code radiusChunks} of the given
     * chunk, or {@code null}. Distance is Chebyshev.
     */
    @Nullable
    public static TreasureCacheSite findNearestUnclaimed(@Nonnull String world, int chunkX, int chunkZ, int radiusChunks) {
        if (!isEnabled()) {
            return null;
        }
        TreasureCacheSite nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        for (TreasureCacheSite site : SITES) {
            if (site.isClaimed() || !site.getWorld().equals(world)) {
                continue;
            }
            final int distance = Math.max(Math.abs(site.getChunkX() - chunkX), Math.abs(site.getChunkZ() - chunkZ));
            // Strict <, so among equally near sites the first in list order wins. A negative
            // radius matches nothing.
            if (distance <= radiusChunks && distance < nearestDistance) {
                nearestDistance = distance;
                nearest = site;
            }
        }
        return nearest;
    }

    /**
     * Claims the nearest in-range, unclaimed CACHE for the player and grants its rewards.
     */
    @Nonnull
    public static synchronized ClaimResult claimCache(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                      @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                                                      @Nonnull String world, @Nonnull Vector3d position) {
        if (!isEnabled()) {
            return ClaimResult.DISABLED;
        }
        final TreasureConfig config = Cultivation.getTreasureConfig().get();
        final TreasureCacheSite site = nearestClaimable(world, TreasureTier.CACHE, position, config.getClaimRadiusBlocks());
        if (site == null) {
            return ClaimResult.NO_SITE_NEARBY;
        }

        // Listeners may veto the claim.
        final TreasureEvents.PreTreasureClaimEvent preEvent =
            new TreasureEvents.PreTreasureClaimEvent(site.getId(), TreasureTier.CACHE, playerRef.getUuid());
        // A veto is reported as ALREADY_CLAIMED, and the site stays live for others.
        if (!TreasureEvents.firePreTreasureClaim(preEvent)) {
            return ClaimResult.ALREADY_CLAIMED;
        }

        // Returns false if the site was taken between the search and here. No reward is granted in
        // that case.
        if (!markClaimed(site.getId())) {
            return ClaimResult.ALREADY_CLAIMED;
        }

        final boolean manualAwarded = ManualManager.rollAndAward(accessor, ref, playerRef,
            config.getCacheRewardManualChance(), "server.cultivation.treasure.playerMsg.foundManual");
        final boolean materialAwarded = rollMaterial(accessor, ref, playerRef,
            config.getCacheRewardMaterialChance(), config.getCacheRewardMaterialItemId());
        final float qiAwarded = grantQi(accessor, ref, config.getCacheRewardQi());

        playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.cacheClaimed")
            .param("qi", String.valueOf((int) qiAwarded)));

        TreasureEvents.fireTreasureClaimed(
            new TreasureEvents.TreasureClaimedEvent(site.getId(), TreasureTier.CACHE, playerRef.getUuid(),
                world, qiAwarded, manualAwarded, materialAwarded));
        return ClaimResult.SUCCESS;
    }

    /**
     * Claims the nearest in-range, unclaimed VAULT, grants its entrance rewards (including the relic roll)
     * and spawns its instance.
     */
    @Nonnull
    public static synchronized ClaimResult enterVault(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                      @Nonnull PlayerRef playerRef, @Nonnull String world,
                                                      @Nonnull Vector3d position) {
        if (!isEnabled()) {
            return ClaimResult.DISABLED;
        }
        final TreasureConfig config = Cultivation.getTreasureConfig().get();
        final TreasureCacheSite site = nearestClaimable(world, TreasureTier.VAULT, position, config.getClaimRadiusBlocks());
        if (site == null) {
            return ClaimResult.NO_SITE_NEARBY;
        }

        // Checked before markClaimed so that a missing entrance world never uses up the site.
        final World entranceWorld = Universe.get().getWorld(world);
        if (entranceWorld == null) {
            return ClaimResult.NO_SITE_NEARBY;
        }

        // PRE before the claim, before the spawn - a vetoed vault must not consume its site.
        final TreasureEvents.PreTreasureClaimEvent preEvent =
            new TreasureEvents.PreTreasureClaimEvent(site.getId(), TreasureTier.VAULT, playerRef.getUuid());
        if (!TreasureEvents.firePreTreasureClaim(preEvent)) {
            return ClaimResult.ALREADY_CLAIMED;
        }

        // The claim is taken only after the veto check, and before any reward or spawn, so a
        // losing or vetoed attempt grants nothing.
        if (!markClaimed(site.getId())) {
            return ClaimResult.ALREADY_CLAIMED;
        }

        // Entrance rewards, including the relic roll, are granted now.
        final boolean manualAwarded = ManualManager.rollAndAward(store, ref, playerRef,
            config.getVaultRewardManualChance(), "server.cultivation.treasure.playerMsg.foundManual");
        final boolean materialAwarded = config.isVaultRewardMaterialGuaranteed()
            ? grantMaterial(store, ref, playerRef, config.getVaultRewardMaterialItemId())
            : rollMaterial(store, ref, playerRef,
                config.getVaultRewardMaterialChance(), config.getVaultRewardMaterialItemId());
        final float qiAwarded = grantQi(store, ref, config.getVaultRewardQi());
        // The relic roll has no return value, so it is not reflected in the claimed event.
        RuinRelicRegistry.rollAndGrant(store, ref, playerRef);

        TreasureEvents.fireTreasureClaimed(
            new TreasureEvents.TreasureClaimedEvent(site.getId(), TreasureTier.VAULT, playerRef.getUuid(),
                world, qiAwarded, manualAwarded, materialAwarded));

        final String instanceName = config.getVaultInstanceName();
        // The world key is always "treasure-" plus the lowercased safe instance name with '/'
        // turned into '-', plus "-" and a fresh UUID. isVaultWorld depends on this prefix, and the
        // UUID keeps each entry's key distinct.
        final String worldKey = VAULT_WORLD_KEY_PREFIX
            + InstancesPlugin.safeName(instanceName).toLowerCase(Locale.ROOT).replace('/', '-')
            + "-" + UUID.randomUUID();
        final int guardianCount = rollGuardianCount(config);

        // Return point: exactly where the player stands now.
        final Transform playerReturn = new Transform(playerRef.getTransform());

        final CompletableFuture<World> worldFuture =
            InstancesPlugin.get().spawnInstance(instanceName, worldKey, entranceWorld, playerReturn);

        // The instance counts as ready once its geometry is carved; the player transfer and the pending
        // guardian count both wait on that.
        final CompletableFuture<World> readyFuture = worldFuture.thenCompose(vaultWorld ->
            RuinVaultGeometryBuilder.carve(vaultWorld).thenApply(v -> vaultWorld));
        if (guardianCount > 0) {
            readyFuture.thenAccept(vaultWorld -> PENDING_VAULT_GUARDIANS.put(worldKey, guardianCount));
        }
        // On a spawn or carve failure the key is dropped, so no stale count waits for a world that
        // will never load. The site stays claimed and the rewards stay granted.
        readyFuture.exceptionally(ex -> {
            Cultivation.LOGGER.atSevere().withCause(ex).log(
                "Treasure vault %s: failed to spawn instance '%s' for world '%s'.",
                site.getId(), instanceName, worldKey);
            PENDING_VAULT_GUARDIANS.remove(worldKey);
            return null;
        });

        InstancesPlugin.teleportPlayerToLoadingInstance(ref, store, readyFuture, playerReturn);
        playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.vaultEntering"));
        return ClaimResult.SUCCESS;
    }

    /**
     * Consumes and returns the pending guardian count for an instance world, or 0 if none is pending.
     */
    public static int drainPendingGuardians(@Nonnull String instanceWorldName) {
        // Removing on read means each pending count is handed out once.
        final Integer count = PENDING_VAULT_GUARDIANS.remove(instanceWorldName);
        return count == null ? 0 : count;
    }

    /** {@code true} for a treasure vault instance world, by the {@code treasure-} namespace. */
    public static boolean isVaultWorld(@Nullable String worldName) {
        // A null name is treated as not a vault world.
        return worldName != null && worldName.startsWith(VAULT_WORLD_KEY_PREFIX);
    }

    /**
     * Takes a player out of a treasure vault, falling back to the default world's spawn when the
     * instance exit is refused.
     */
    public static void requestExit(@Nonnull Ref<EntityStore> playerRef, @Nonnull ComponentAccessor<EntityStore> componentAccessor) {
        try {
            // Only IllegalArgumentException triggers the fallback. Other exceptions propagate to
            // the caller.
            InstancesPlugin.exitInstance(playerRef, componentAccessor);
        } catch (IllegalArgumentException noInstance) {
            // The instance exit failed, so send the player to the default world's spawn instead.
            Cultivation.LOGGER.atWarning().withCause(noInstance).log(
                "Ruin Vault: could not exit a player from the vault - falling back to the default world.");
            final World defaultWorld = Universe.get().getDefaultWorld();
            if (defaultWorld == null) {
                return;
            }
            // The player is messaged only when a valid PlayerRef is present. Without one, or
            // without a default world, the player is left where they are.
            final PlayerRef playerRefComponent = componentAccessor.getComponent(playerRef, PlayerRef.getComponentType());
            if (playerRefComponent == null || !playerRefComponent.isValid()) {
                return;
            }
            playerRefComponent.sendMessage(Text.of("server.cultivation.treasure.playerMsg.vaultReturnFallback"));
            final ISpawnProvider spawnProvider = defaultWorld.getWorldConfig().getSpawnProvider();
            // Without a spawn provider the player goes to a default-constructed Transform.
            final Transform spawnTransform = spawnProvider != null
                ? spawnProvider.getSpawnPoint(defaultWorld, playerRefComponent.getUuid())
                : new Transform();
            final Teleport teleportComponent = Teleport.createForPlayer(defaultWorld, spawnTransform);
            componentAccessor.addComponent(playerRef, Teleport.getComponentType(), teleportComponent);
        }
    }

    private static int rollGuardianCount(@Nonnull TreasureConfig config) {
        final int min = Math.max(0, Math.min(config.getVaultGuardianCountMin(), config.getVaultGuardianCountMax()));
        final int max = Math.max(0, Math.max(config.getVaultGuardianCountMin(), config.getVaultGuardianCountMax()));
        // Negative bounds clamp to 0, and max is inclusive. Example: min 2, max 4 gives 2 +
        // nextInt(3), so 2, 3 or 4.
        return min >= max ? min : min + ThreadLocalRandom.current().nextInt(max - min + 1);
    }

    /**
     * Spawns NPCs through {@code NPCPlugin} and overrides each one's max health via
     * {@link WorldBossManager#applyMaxHealthOverride}. Does nothing when no guardian role is configured.
     */
    public static void spawnGuardians(@Nonnull Store<EntityStore> instanceStore, int count,
                                      double centerX, double centerY, double centerZ) {
        // A non-positive count spawns nothing, and so does a missing or blank guardian role.
        if (count <= 0) {
            return;
        }
        final TreasureConfig config = Cultivation.getTreasureConfig().get();
        final String roleId = config.getVaultGuardianRoleId();
        if (roleId == null || roleId.isBlank()) {
            return;
        }

        for (int i = 0; i < count; i++) {
            // Spread guardians in a ring around the center so they are not collapsed into one.
            final double angle = (Math.PI * 2.0 / Math.max(1, count)) * i;
            final double x = centerX + Math.cos(angle) * 1.5;
            final double z = centerZ + Math.sin(angle) * 1.5;

            final Pair<Ref<EntityStore>, INonPlayerCharacter> spawned = NPCPlugin.get().spawnNPC(
                instanceStore, roleId, null, new Vector3d(x, centerY, z), new Rotation3f());

            // A failed spawn is skipped without retry, so fewer than count guardians may appear.
            if (spawned == null) {
                continue;
            }

            final Ref<EntityStore> npcRef = spawned.first();
            if (npcRef == null || !npcRef.isValid()) {
                continue;
            }

            final EntityStatMap statMap = instanceStore.getComponent(npcRef, EntityStatMap.getComponentType());
            if (statMap != null) {
                WorldBossManager.applyMaxHealthOverride(statMap, config.getVaultGuardianMaxHealth());
            }
        }
    }

    // -------------------------------------------------------------------------
    // Internals
    // -------------------------------------------------------------------------

    @Nullable
    private static TreasureCacheSite nearestClaimable(@Nonnull String world, @Nonnull TreasureTier tier,
                                                       @Nonnull Vector3d position, float radiusBlocks) {
        // Floor the search radius at half a block.
        final double radius = Math.max(0.5f, radiusBlocks);
        double bestDistanceSq = Double.MAX_VALUE;
        TreasureCacheSite best = null;

        for (TreasureCacheSite site : SITES) {
            if (site.isClaimed() || site.getTier() != tier || !site.getWorld().equals(world)) {
                continue;
            }
            // Measured from the block's center. Example: site block (10,64,10) and player at
            // (12.5,64.5,10.5) give distanceSq 4, which is within a 3-block radius (9).
            final double dx = site.getBlockX() + 0.5 - position.x;
            final double dy = site.getBlockY() + 0.5 - position.y;
            final double dz = site.getBlockZ() + 0.5 - position.z;
            final double distanceSq = dx * dx + dy * dy + dz * dz;
            // The strict < keeps the earlier site on a tie in list order.
            if (distanceSq <= radius * radius && distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq;
                best = site;
            }
        }
        return best;
    }

    /** Flips a site to claimed under the writer lock so two simultaneous clicks cannot both win it. */
    private static synchronized boolean markClaimed(@Nonnull String siteId) {
        for (TreasureCacheSite site : SITES) {
            if (site.getId().equals(siteId)) {
                if (site.isClaimed()) {
                    return false;
                }
                site.markClaimed();
                // Claimed sites are dropped from the live set.
                SITES.remove(site);
                persist();
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a flat Qi amount to the player's CultivationComponent, records the source quality and
     * refreshes the HUD. Returns the amount granted, or 0 when nothing was granted.
     */
    private static float grantQi(@Nonnull ComponentAccessor<EntityStore> accessor,
                                 @Nonnull Ref<EntityStore> ref, float amount) {
        // A non-positive amount, or a player without a CultivationComponent, grants 0 and leaves
        // the HUD untouched.
        if (amount <= 0f) {
            return 0f;
        }
        final CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) {
            return 0f;
        }
        cultivation.setQi(cultivation.getQi() + amount);
        CultivationManager.recordQiSourceQuality(cultivation, amount, false);
        CultivationManager.refreshHud(accessor, ref, cultivation);
        return amount;
    }

    /**
     * Grants one unit of {@code itemId} with the given chance.
     */
    private static boolean rollMaterial(@Nonnull ComponentAccessor<EntityStore> accessor,
                                        @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                                        float chance, @Nullable String itemId) {
        // nextFloat is below 1, so a chance of 1 or more always passes. Example: with chance 0.25,
        // a draw of 0.30 grants nothing.
        if (chance <= 0f || ThreadLocalRandom.current().nextFloat() >= chance) {
            return false;
        }
        return grantMaterial(accessor, ref, playerRef, itemId);
    }

    /**
     * Grants one unit of {@code itemId}, hotbar first then storage. Returns whether the item reached an
     * inventory.
     *
     * <p>Returns {@code false} without messaging when the id is blank or the item could not be granted.
     */
    private static boolean grantMaterial(@Nonnull ComponentAccessor<EntityStore> accessor,
                                         @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                                         @Nullable String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return false;
        }
        final ItemStack stack = new ItemStack(itemId, 1);
        final InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        // Storage is tried only when the hotbar is missing or refuses the item. The player is
        // messaged only on success.
        boolean granted = hotbar != null && MarketCurrency.grantItem(hotbar.getInventory(), stack);
        if (!granted) {
            final InventoryComponent.Storage storage = accessor.getComponent(ref, InventoryComponent.Storage.getComponentType());
            granted = storage != null && MarketCurrency.grantItem(storage.getInventory(), stack);
        }
        if (granted) {
            playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.foundMaterial"));
        }
        return granted;
    }

    // -------------------------------------------------------------------------
    // Persistence + shutdown
    // -------------------------------------------------------------------------

    /**
     * Clears the pending vault guardian counts and the per-world scheduler timestamps.
     */
    public static void clearAll() {
        // Sites are not touched here. They stay in memory and in the file.
        PENDING_VAULT_GUARDIANS.clear();
        NEXT_SCHEDULED_DUE.clear();
    }

    private static void persist() {
        if (dataFile == null) {
            // Before init, changes stay in memory only and are not written.
            return; // No file registered yet
        }
        // Replaces the stored array with the current live list in full on every save.
        dataFile.get().setSites(SITES.toArray(TreasureCacheSite[]::new));
        dataFile.save();
    }
}
