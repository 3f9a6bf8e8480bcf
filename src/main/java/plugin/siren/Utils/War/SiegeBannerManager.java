package plugin.siren.Utils.War;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.WarEvents;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Registry of attacker siege banners.
 *
 * <p>Owns the persisted banner list and the placement / removal flow:
 * <ul>
 *   <li>{@link #tryPlace(UUID, String, int, int, int)} runs the eligibility chain
 *       (feature flag → the placer's sect attacks a siege in CONTEST phase →
 *       within {@code WarSiegeBanner_Place_Radius_Chunks} of the defender's hall →
 *       per-defender limit → {@link WarEvents#firePreSiegeBannerPlace} veto) and
 *       returns a {@link PlaceResult} so callers can deliver a reason-specific
 *       message. On success the registration is deferred onto the world thread,
 *       where {@link #commitRegistration} re-checks the block and the siege and
 *       registers the banner. If the siege no longer qualifies by then, the placed
 *       block is broken again.</li>
 *   <li>{@link #removeAt(String, int, int, int, UUID)} removes a registered banner
 *       and fires {@link WarEvents#fireSiegeBannerBreak} with a resolved
 *       {@link WarEvents.BannerBreakSide}.</li>
 *   <li>{@link #onSiegeResolved(String)} marks all of a defender's banners
 *       {@link SiegeBanner#isPendingRemoval() pending removal}; the world removal
 *       runs on the world thread in {@link #reconcileOnWorldThread}.</li>
 *   <li>{@link #getSuppressionSteps} drives the trap-tier suppression hook:
 *       returns {@code WarSiegeBanner_Trap_Suppression_Steps} when the controller
 *       is defending a live CONTEST siege and has a live banner near the chunk.</li>
 * </ul>
 *
 * <p>Persistence: held in memory as a {@link CopyOnWriteArrayList} and persisted
 * by rebuilding the codec array.
 */
public final class SiegeBannerManager {

    /**
     * Block type id that isBannerBlockAt compares against. A placed block counts as a banner only
     * when its asset id equals this exactly.
     */
    public static final String ITEM_ID = "Cultivation_SiegeBanner";

    /**
     * Grace window after placement before {@link #reconcileOnWorldThread} may treat a
     * missing banner block as vanished and drop the registry entry.
     */
    private static final long ORPHAN_GRACE_MILLIS = 5_000L;

    private static Config<SiegeBannersData> dataFile;
    /**
     * CopyOnWriteArrayList lets getSuppressionSteps and countLiveForDefender iterate without the
     * class lock while synchronized methods add and remove. Each loop sees a snapshot and never
     * throws ConcurrentModificationException.
     */
    private static final List<SiegeBanner> BANNERS = new CopyOnWriteArrayList<>();

    private SiegeBannerManager() {}

    public static void init(@Nonnull Config<SiegeBannersData> file) {
        dataFile = file;
        // Clearing first means calling init again replaces the registry instead of adding
        // duplicates of every saved banner.
        BANNERS.clear();
        BANNERS.addAll(Arrays.asList(file.get().getBanners()));
        Cultivation.LOGGER.atInfo().log("Loaded %d siege banner(s).", BANNERS.size());
        // Reconcile the loaded registry against the world once it is fully rebuilt.
        reconcilePending();
    }

    public static boolean isEnabled() {
        return Cultivation.getWarConfig().get().isWarSiegeBannerEnabled();
    }

    public enum PlaceResult {
        /** Feature flag disabled. */
        DISABLED,
        /** All gates passed; placement is allowed (commit still defers to the world thread). */
        PLACED,
        /** No active siege where the placer's sect is the attacker. */
        NO_SIEGE,
        /** A siege is active but it isn't in CONTEST phase. */
        WRONG_PHASE,
        /** Placer doesn't belong to any sect. */
        NOT_ATTACKER,
        /** Outside {@code WarSiegeBanner_Place_Radius_Chunks} of the defender's hall. */
        OUT_OF_RADIUS,
        /** Per-siege cap reached for the targeted defender. */
        LIMIT_REACHED,
        /** A veto listener cancelled {@link WarEvents.PreSiegeBannerPlaceEvent}. */
        VETOED,
    }

    /**
     * Run the full eligibility chain for an attacker placing a banner at
     * ({@code world}, {@code x}, {@code y}, {@code z}). The returned result lets
     * the caller deliver a reason-specific message. On {@link PlaceResult#PLACED}
     * the actual {@link SiegeBanner} is registered asynchronously on the world thread.
     */
    public static PlaceResult tryPlace(
        @Nonnull UUID placer,
        @Nonnull String world,
        int x, int y, int z
    ) {
        if (!isEnabled()) return PlaceResult.DISABLED;

        Sect placerSect = SectManager.getSectOf(placer);
        // A placer with no sect is rejected here, before any siege lookup.
        if (placerSect == null) return PlaceResult.NOT_ATTACKER;

        Siege siege = WarManager.getSiegeAttackedBy(placerSect);
        if (siege == null) return PlaceResult.NO_SIEGE;
        if (siege.getPhase() != Siege.Phase.CONTEST) return PlaceResult.WRONG_PHASE;

        var warCfg = Cultivation.getWarConfig().get();
        // Block coordinates become chunk coordinates because the hall radius is measured in
        // chunks.
        int chunkX = ChunkUtil.chunkCoordinate(x);
        int chunkZ = ChunkUtil.chunkCoordinate(z);
        if (!siege.isNearHall(world, chunkX, chunkZ,
                warCfg.getWarSiegeBannerPlaceRadiusChunks())) {
            return PlaceResult.OUT_OF_RADIUS;
        }

        String attackerName = siege.getAttackerSect();
        String defenderName = siege.getDefenderSect();
        int max = warCfg.getWarSiegeBannerMaxPerSiege();
        // This check is only a first pass: the commit runs later on the world thread, so
        // registerIfRoom counts again under the lock. Banners pending removal do not use up the
        // cap.
        if (countLiveForDefender(defenderName) >= max) return PlaceResult.LIMIT_REACHED;

        WarEvents.PreSiegeBannerPlaceEvent pre = new WarEvents.PreSiegeBannerPlaceEvent(
            attackerName, defenderName, world, x, y, z);
        if (!WarEvents.firePreSiegeBannerPlace(pre)) return PlaceResult.VETOED;

        // The cap read here travels with the commit, so a config reload in between does not change
        // the limit applied to this placement.
        deferRegistration(placer, world, x, y, z, chunkX, chunkZ,
            attackerName, defenderName, max);
        return PlaceResult.PLACED;
    }

    /**
     * Hop to the world thread to commit the registration. If the world isn't
     * loaded the commit is skipped.
     */
    private static void deferRegistration(
        @Nonnull UUID placer,
        @Nonnull String world,
        int x, int y, int z,
        int chunkX, int chunkZ,
        @Nonnull String attackerName,
        @Nonnull String defenderName,
        int max
    ) {
        World worldRef = Universe.get().getWorld(world);
        // If the world is not loaded, nothing is scheduled. tryPlace still returns PLACED, but no
        // banner is registered and the block is left alone.
        if (worldRef == null) return;
        worldRef.execute(() ->
            commitRegistration(placer, world, x, y, z, chunkX, chunkZ,
                attackerName, defenderName, max, worldRef));
    }

    /**
     * Runs on the world thread. Skips the commit when the chunk isn't in memory or
     * the banner block isn't at the spot. Otherwise re-checks that the siege is still
     * a live CONTEST siege for this attacker and that the per-defender cap has room;
     * if not, the placed block is broken again and the placer is told why.
     */
    private static void commitRegistration(
        @Nonnull UUID placer,
        @Nonnull String world,
        int x, int y, int z,
        int chunkX, int chunkZ,
        @Nonnull String attackerName,
        @Nonnull String defenderName,
        int max,
        @Nonnull World worldRef
    ) {
        long chunkIndex = ChunkUtil.indexChunkFromBlock(x, z);
        WorldChunk chunk = worldRef.getChunkIfInMemory(chunkIndex);
        // If the chunk is not in memory or the block is no longer a banner, the commit stops
        // without registering anything and without breaking a block.
        if (chunk == null || !isBannerBlockAt(chunk, x, y, z)) return;

        // The siege may have changed between tryPlace and this commit.
        boolean liveContest = isSiegeStillLive(attackerName, defenderName);
        // registerIfRoom runs only for a live siege, so a null banner with liveContest true means
        // the cap was the reason.
        SiegeBanner banner = liveContest
            ? registerIfRoom(placer, world, x, y, z, chunkX, chunkZ,
                attackerName, defenderName, max)
            : null;
        if (banner == null) {
            // Undo the placement; this block never joined the registry.
            chunk.breakBlock(x, y, z, 0);
            // liveContest selects the message: true gives the limit message, false the no-siege
            // message.
            notifyPlacementUndone(placer, liveContest);
            return;
        }
        WarEvents.fireSiegeBannerPlace(new WarEvents.SiegeBannerPlaceEvent(banner));
    }

    /**
     * Whether the defender still has a siege in CONTEST phase whose attacker is
     * {@code attackerName}.
     */
    private static boolean isSiegeStillLive(
        @Nonnull String attackerName,
        @Nonnull String defenderName
    ) {
        Sect defenderSectRef = SectManager.getByName(defenderName);
        if (defenderSectRef == null) return false;
        Siege live = WarManager.getSiegeDefendedBy(defenderSectRef);
        return live != null
            && live.getPhase() == Siege.Phase.CONTEST
            && live.getAttackerSect().equalsIgnoreCase(attackerName);
    }

    /**
     * Atomic register step. {@code synchronized} on the class so two placements
     * can't both pass the cap check before either appends. Returns the banner if
     * registered, null if the cap was reached.
     */
    @Nullable
    private static synchronized SiegeBanner registerIfRoom(
        @Nonnull UUID placer,
        @Nonnull String world,
        int x, int y, int z,
        int chunkX, int chunkZ,
        @Nonnull String attackerName,
        @Nonnull String defenderName,
        int max
    ) {
        // This is the authoritative cap check. Two commits that both passed tryPlace are
        // serialized here, so at most max live banners are registered.
        if (countLiveForDefender(defenderName) >= max) return null;
        SiegeBanner banner = new SiegeBanner(world, x, y, z, chunkX, chunkZ,
            attackerName, defenderName, placer.toString());
        BANNERS.add(banner);
        // Saving inside the lock keeps the file in step with the list when several mutations race.
        persist();
        return banner;
    }

    /**
     * Tells the placer why their banner vanished: the limit was reached when the
     * siege was still live, otherwise the siege no longer qualifies.
     */
    private static void notifyPlacementUndone(@Nonnull UUID placer, boolean cap) {
        PlayerRef ref = Universe.get().getPlayer(placer);
        if (ref == null || !ref.isValid()) return;
        ref.sendMessage(Text.of(
            cap ? "server.cultivation.war.playerMsg.bannerLimitReached"
                : "server.cultivation.war.playerMsg.bannerNoSiege"));
    }

    /**
     * Remove the banner at ({@code world}, {@code x}, {@code y}, {@code z}) and fire
     * {@link WarEvents#fireSiegeBannerBreak} with a resolved break side, then
     * re-run {@link #reconcilePending} for the remaining banners.
     */
    public static boolean removeAt(
        @Nonnull String world,
        int x, int y, int z,
        @Nonnull UUID breaker
    ) {
        boolean removed = doRemoveAt(world, x, y, z, breaker);
        // Runs after the lock is released. It only schedules a world-thread reconcile for every
        // remaining banner.
        reconcilePending();
        return removed;
    }

    private static synchronized boolean doRemoveAt(
        @Nonnull String world,
        int x, int y, int z,
        @Nonnull UUID breaker
    ) {
        SiegeBanner target = null;
        // Only the first banner at these exact coordinates is removed. Another entry at the same
        // spot would need another call.
        for (SiegeBanner b : BANNERS) {
            if (b.getWorld().equals(world)
                && b.getX() == x && b.getY() == y && b.getZ() == z) {
                target = b;
                break;
            }
        }
        if (target == null) return false;
        BANNERS.remove(target);
        persist();
        // The event fires after the entry is gone and saved, so listeners never see the broken
        // banner in the registry.
        WarEvents.fireSiegeBannerBreak(new WarEvents.SiegeBannerBreakEvent(
            target, breaker, resolveBreakSide(target, breaker)));
        return true;
    }

    @Nonnull
    private static WarEvents.BannerBreakSide resolveBreakSide(
        @Nonnull SiegeBanner banner,
        @Nonnull UUID breaker
    ) {
        Sect breakerSect = SectManager.getSectOf(breaker);
        // A breaker with no sect, or in neither named sect, is a third party. The attacker check
        // comes first, so if both names match the breaker counts as the attacker.
        if (breakerSect == null) return WarEvents.BannerBreakSide.THIRD_PARTY;
        if (breakerSect.getName().equalsIgnoreCase(banner.getAttackerSect())) {
            return WarEvents.BannerBreakSide.ATTACKER;
        }
        if (breakerSect.getName().equalsIgnoreCase(banner.getDefenderSect())) {
            return WarEvents.BannerBreakSide.DEFENDER;
        }
        return WarEvents.BannerBreakSide.THIRD_PARTY;
    }

    /**
     * Trap-tier suppression hook. Returns
     * {@code WarSiegeBanner_Trap_Suppression_Steps} when the controller sect has a
     * live CONTEST siege and a banner against it lies within
     * {@code WarSiegeBanner_Suppression_Radius_Chunks} chunks of
     * ({@code world}, {@code chunkX}, {@code chunkZ}) — else 0. Pending-removal
     * banners don't suppress.
     */
    public static int getSuppressionSteps(
        @Nonnull String world,
        int chunkX, int chunkZ,
        @Nonnull String controllerSectName
    ) {
        // An empty controller name means no sect controls the chunk, so nothing can be suppressed.
        if (!isEnabled() || controllerSectName.isEmpty()) return 0;
        if (!WarManager.hasLiveContestSiege(controllerSectName)) return 0;
        var warCfg = Cultivation.getWarConfig().get();
        int radius = warCfg.getWarSiegeBannerSuppressionRadiusChunks();
        // The first qualifying banner decides the result, so several nearby banners give the same
        // step count as one.
        for (SiegeBanner b : BANNERS) {
            if (b.isPendingRemoval()) continue;
            if (!b.getDefenderSect().equalsIgnoreCase(controllerSectName)) continue;
            if (!b.isNear(world, chunkX, chunkZ, radius)) continue;
            return warCfg.getWarSiegeBannerTrapSuppressionSteps();
        }
        return 0;
    }

    /** Number of currently-registered (non-pending) banners whose defender is {@code defenderSect}. */
    public static int countForDefender(@Nonnull String defenderSect) {
        return countLiveForDefender(defenderSect);
    }

    private static int countLiveForDefender(@Nonnull String defenderSect) {
        int n = 0;
        for (SiegeBanner b : BANNERS) {
            if (b.isPendingRemoval()) continue;
            if (b.getDefenderSect().equalsIgnoreCase(defenderSect)) n++;
        }
        return n;
    }

    /**
     * Mark every banner whose defender is {@code defenderName} as pending
     * removal. The world removal itself is deferred onto the world thread via
     * {@link #dispatchReconcile}.
     */
    public static synchronized void onSiegeResolved(@Nonnull String defenderName) {
        // Marked banners are collected first so the file is saved once and reconciles are
        // scheduled only for banners changed by this call.
        List<SiegeBanner> justMarked = new ArrayList<>();
        for (SiegeBanner b : BANNERS) {
            // Banners already pending are skipped, so resolving the same siege twice does not
            // schedule them again.
            if (b.isPendingRemoval()) continue;
            if (!b.getDefenderSect().equalsIgnoreCase(defenderName)) continue;
            b.setPendingRemoval(true);
            justMarked.add(b);
        }
        if (!justMarked.isEmpty()) persist();
        for (SiegeBanner b : justMarked) dispatchReconcile(b);
    }

    /**
     * Reconcile every registered banner against the world: pending banners are
     * removed, and banners whose block is gone are dropped from the registry.
     */
    private static void reconcilePending() {
        for (SiegeBanner b : BANNERS) dispatchReconcile(b);
    }

    /**
     * Schedule the world-thread reconcile of one banner. Skipped when the banner's
     * world isn't loaded.
     */
    private static void dispatchReconcile(@Nonnull SiegeBanner banner) {
        World world = Universe.get().getWorld(banner.getWorld());
        if (world == null) return;
        // The lambda captures the banner object itself. If the banner left the registry before
        // this runs, BANNERS.remove returns false and nothing is saved again.
        world.execute(() -> reconcileOnWorldThread(banner));
    }

    /**
     * Runs on the world thread. Does nothing if the world or chunk isn't in memory.
     * A pending-removal banner has its block broken (if still there) and leaves the
     * registry; any other banner leaves the registry once the placement grace has
     * elapsed and its block is gone.
     */
    private static synchronized void reconcileOnWorldThread(@Nonnull SiegeBanner banner) {
        // Re-resolve the World rather than relying on a reference captured earlier.
        World world = Universe.get().getWorld(banner.getWorld());
        if (world == null) return;
        long chunkIndex = ChunkUtil.indexChunkFromBlock(banner.getX(), banner.getZ());
        WorldChunk chunk = world.getChunkIfInMemory(chunkIndex);
        if (chunk == null) return;
        // Pending banners are removed at once, with no grace period, and the block is broken only
        // if it is still a banner.
        if (banner.isPendingRemoval()) {
            if (isStillBannerBlock(chunk, banner)) {
                chunk.breakBlock(banner.getX(), banner.getY(), banner.getZ(), 0);
            }
            if (BANNERS.remove(banner)) persist();
            return;
        }
        // Only treat a missing block as vanished once the placement grace has elapsed.
        if (System.currentTimeMillis() - banner.getPlacedAtMillis() < ORPHAN_GRACE_MILLIS) {
            return;
        }
        if (!isStillBannerBlock(chunk, banner)) {
            if (BANNERS.remove(banner)) persist();
        }
    }

    /**
     * {@code true} when the cell at the banner's coords still holds the
     * {@value #ITEM_ID} block type.
     */
    private static boolean isStillBannerBlock(@Nonnull WorldChunk chunk, @Nonnull SiegeBanner banner) {
        return isBannerBlockAt(chunk, banner.getX(), banner.getY(), banner.getZ());
    }

    private static boolean isBannerBlockAt(@Nonnull WorldChunk chunk, int x, int y, int z) {
        int blockId = chunk.getBlock(x, y, z);
        // An id with no asset in the map gives null and is treated as not a banner.
        BlockType bt = BlockType.getAssetMap().getAsset(blockId);
        return bt != null && ITEM_ID.equals(bt.getId());
    }

    /**
     * Atomic batched rename — under the class lock, swap every banner's attacker
     * AND defender references from {@code previousName} to {@code newName} and
     * persist once.
     */
    public static synchronized void migrateSectRename(
        @Nonnull String previousName,
        @Nonnull String newName
    ) {
        boolean changed = false;
        for (SiegeBanner b : BANNERS) {
            // The attacker and defender checks are independent, so a banner naming the old sect on
            // both sides gets both fields renamed. The file is saved once, and only if something
            // changed.
            if (b.getAttackerSect().equalsIgnoreCase(previousName)) {
                b.setAttackerSect(newName);
                changed = true;
            }
            if (b.getDefenderSect().equalsIgnoreCase(previousName)) {
                b.setDefenderSect(newName);
                changed = true;
            }
        }
        if (changed) persist();
    }

    private static void persist() {
        // Before init, nothing is saved: changes stay in memory only.
        if (dataFile == null) return;
        // The saved array is rebuilt from the current list each time, so the file always holds the
        // full registry.
        dataFile.get().setBanners(BANNERS.toArray(SiegeBanner[]::new));
        dataFile.save();
    }
}
