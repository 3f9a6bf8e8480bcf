package plugin.siren.Utils.Tide;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.TideBeastComponent;
import plugin.siren.Utils.Config.TideConfig;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Process-wide controller for Beast Tides: the jittered natural schedule, target selection, the
 * active-assault registry, breach and beacon accounting, and the outcome (contribution reward or
 * penalty plus hall suppression, persisted in {@link TidesData}).
 *
 * <p>The entities (beacon, waves, the Tide Lord) are driven by the tide systems: the wave system
 * raises the beacon and releases the waves, the defence system counts breaches and lets the
 * defenders' formations strike, the beacon combat system breaks the beacon, and the win-cleanup
 * and loss-penalty systems settle a resolved tide once its resolution delay has run.
 *
 * <p>Lifecycle: {@code WARNING -> ASSAULT -> RESOLUTION(WON | LOST | STOPPED) -> removed}.
 */
public final class BeastTideManager {

    /** Suppressions and retarget cooldowns; null until init, when both are skipped. */
    @Nullable
    private static Config<TidesData> dataFile;

    /** Anchor height used until the ground under the target is known. */
    private static final double DEFAULT_ANCHOR_Y = 64.0;

    /** Active (including resolved but not yet cleaned up) assaults by id. */
    private static final Map<String, TideAssault> ACTIVE = new ConcurrentHashMap<>();

    /** Wall-clock time at which the natural schedule next tries to start a tide. */
    private static volatile long nextAutoCheckAtMillis;

    private BeastTideManager() {
    }

    // ---- Lifecycle ----

    /**
     * Stores the data file, drops expired suppressions and cooldowns, forgets any in-memory
     * assaults and arms the natural schedule.
     */
    public static synchronized void init(@Nonnull Config<TidesData> file) {
        dataFile = file;
        ACTIVE.clear();
        if (file.get().prune(System.currentTimeMillis())) {
            file.save();
        }
        armNextAutoCheck();
    }

    /**
     * Drops every in-memory assault without settling it and re-arms the schedule. Suppressions and
     * cooldowns on disk are kept, and spawned entities are left to the world (they are
     * non-serialized, so they do not survive a restart).
     */
    public static synchronized void clearAll() {
        ACTIVE.clear();
        armNextAutoCheck();
    }

    private static void armNextAutoCheck() {
        TideConfig config = Cultivation.getTideConfig().get();
        // Min is at least one minute and never above max; a swapped pair collapses onto max. For
        // example, 120..240 draws 2 to 4 hours.
        float min = Math.max(1f, Math.min(config.getIntervalMinMinutes(), config.getIntervalMaxMinutes()));
        float max = Math.max(min, config.getIntervalMaxMinutes());
        float minutes = min + ThreadLocalRandom.current().nextFloat() * (max - min);
        nextAutoCheckAtMillis = System.currentTimeMillis() + (long) (minutes * 60_000f);
    }

    // ---- Queries ----

    /**
     * Every tide currently registered, oldest first, including resolved ones still waiting for
     * their clean-up. A new list on each call.
     */
    @Nonnull
    public static List<TideAssault> activeAssaults() {
        List<TideAssault> list = new ArrayList<>(ACTIVE.values());
        list.sort(Comparator.comparingLong(TideAssault::getCreatedAtMillis));
        return list;
    }

    @Nullable
    public static TideAssault getActive(@Nonnull String assaultId) {
        return ACTIVE.get(assaultId);
    }

    /** Tides registered in {@code worldName}, oldest first. */
    @Nonnull
    public static List<TideAssault> getActiveForWorld(@Nonnull String worldName) {
        List<TideAssault> list = new ArrayList<>();
        for (TideAssault assault : activeAssaults()) {
            if (assault.getWorldName().equals(worldName)) {
                list.add(assault);
            }
        }
        return list;
    }

    /**
     * A sect hall's vein tier after any beast-tide suppression: {@code raw} lowered by the
     * suppression steps while one is in force (never below 0), otherwise {@code raw} unchanged.
     */
    public static int getEffectiveHallVeinTier(@Nonnull String sectName, int raw) {
        Config<TidesData> file = dataFile;
        if (file == null) {
            return raw;
        }
        TidesData.Suppression suppression = file.get().findSuppression(sectName);
        if (suppression == null || !suppression.isActive(System.currentTimeMillis())) {
            return raw;
        }
        // For example, raw tier 2 with 1 step reads 1, and raw tier 1 with 2 steps reads 0.
        return Math.max(0, raw - suppression.getSteps());
    }

    /** Milliseconds until a sect's hall suppression lifts, or 0 when none is in force. */
    public static long suppressionRemainingMillis(@Nonnull String sectName) {
        Config<TidesData> file = dataFile;
        if (file == null) {
            return 0L;
        }
        TidesData.Suppression suppression = file.get().findSuppression(sectName);
        long now = System.currentTimeMillis();
        if (suppression == null || !suppression.isActive(now)) {
            return 0L;
        }
        return suppression.getUntilMillis() - now;
    }

    /** Milliseconds until the natural schedule next tries to start a tide (0 when overdue). */
    public static long nextTideInMillis() {
        return Math.max(0L, nextAutoCheckAtMillis - System.currentTimeMillis());
    }

    // ---- Starting ----

    /**
     * Starts a tide on a sect's hall, looked up by name (ignoring case). False when no such sect
     * exists, it holds no hall, or the tide could not start.
     */
    public static synchronized boolean startTideForSect(@Nonnull String sectName, boolean forcedByAdmin) {
        Sect sect = SectManager.getByName(sectName);
        if (sect == null || !sect.hasHall()) {
            return false;
        }
        return startTide(sectTarget(sect), forcedByAdmin);
    }

    /**
     * Starts a tide on a player's Cave Abode. False when abodes are off, the player has none, or
     * the tide could not start.
     */
    public static synchronized boolean startTideForAbode(@Nonnull UUID ownerUuid, boolean forcedByAdmin) {
        if (!DwellingManager.isEnabled()) {
            return false;
        }
        Dwelling abode = DwellingManager.getPersonal(ownerUuid);
        if (abode == null) {
            return false;
        }
        return startTide(abodeTarget(abode, ownerUuid), forcedByAdmin);
    }

    /**
     * Starts a tide on {@code target}, or on a random eligible target when it is null. The master
     * switch and the concurrency cap always apply; an admin start ({@code forcedByAdmin}) skips
     * the retarget cooldown. A target already under a tide is refused. Returns whether a tide
     * started.
     */
    public static synchronized boolean startTide(@Nullable TideAssault.Target target, boolean forcedByAdmin) {
        TideConfig config = Cultivation.getTideConfig().get();
        if (!config.isTideEnabled()) {
            return false;
        }
        if (ACTIVE.size() >= Math.max(1, config.getMaxConcurrentAssaults())) {
            return false;
        }
        TideAssault.Target chosen = target;
        if (chosen == null) {
            List<TideAssault.Target> candidates = sectCandidates(!forcedByAdmin);
            if (forcedByAdmin) {
                // Without a target an admin start may also fall on any online owner's abode; the
                // realm floor is not checked for an admin start.
                candidates.addAll(abodeCandidates(null, null, false));
            }
            if (candidates.isEmpty()) {
                return false;
            }
            chosen = candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
        }
        if (isUnderTide(chosen.key())) {
            return false;
        }
        if (!forcedByAdmin && isOnCooldown(chosen.key())) {
            return false;
        }
        World world = Universe.get().getWorld(chosen.worldName());
        if (world == null) {
            return false;
        }

        int waveCount = Math.max(1, config.getWaveCount());
        if (chosen.kind() == TideAssault.Kind.CAVE_ABODE) {
            // For example, 5 waves at a scale of 0.6 give 3; a scale of 0 still leaves one wave.
            waveCount = Math.max(1, Math.round(waveCount * Math.max(0f, config.getAbodeWaveCountScale())));
        }
        // The anchor is the centre of the target chunk; its height is settled from the ground when
        // the beacon rises on the world thread, and stays at this default where the column is not
        // loaded then.
        Vector3d anchor = new Vector3d(ChunkUtil.minBlock(chosen.chunkX()) + ChunkUtil.SIZE / 2.0,
                DEFAULT_ANCHOR_Y, ChunkUtil.minBlock(chosen.chunkZ()) + ChunkUtil.SIZE / 2.0);
        TideAssault assault = new TideAssault(UUID.randomUUID().toString(), chosen, waveCount,
                Math.max(1f, config.getAssaultIntegrityMax()), Math.max(1f, config.getBeaconMaxHealth()), anchor);
        ACTIVE.put(assault.getId(), assault);

        // The cooldown runs from the start, so a target is not hit again straight after a tide
        // that it lost quickly.
        Config<TidesData> file = dataFile;
        if (file != null) {
            long until = System.currentTimeMillis()
                    + (long) (Math.max(0f, config.getRetargetCooldownMinutes()) * 60_000f);
            file.get().putCooldown(chosen.key(), until);
            file.save();
        }

        int warningMinutes = Math.max(0, Math.round(config.getWarningDurationMinutes()));
        announce(assault, Text.of("server.cultivation.tide.playerMsg.warning")
                .param("target", assault.getDisplayName())
                .param("minutes", String.valueOf(warningMinutes)));
        Cultivation.LOGGER.atInfo().log("Beast Tide %s started on %s '%s' (world=%s, waves=%d%s).",
                assault.getId(), chosen.kind(), chosen.displayName(), chosen.worldName(), waveCount,
                forcedByAdmin ? ", admin" : "");
        return true;
    }

    /**
     * The natural schedule, run by the wave system on every tick of every world. Once the jittered
     * timer is due it picks a random eligible target (sect halls with a member online in the
     * hall's world, and the abodes of owners standing in this world who meet the realm floor) and
     * starts a tide there. The timer is re-armed whether or not a tide started.
     */
    public static synchronized void maybeAutoStart(@Nonnull Store<EntityStore> store) {
        TideConfig config = Cultivation.getTideConfig().get();
        if (!config.isTideEnabled()) {
            return;
        }
        if (System.currentTimeMillis() < nextAutoCheckAtMillis) {
            return;
        }
        armNextAutoCheck();
        if (ACTIVE.size() >= Math.max(1, config.getMaxConcurrentAssaults())) {
            return;
        }
        World world = store.getExternalData().getWorld();
        List<TideAssault.Target> candidates = sectCandidates(true);
        if (world != null && DwellingManager.isEnabled()) {
            candidates.addAll(abodeCandidates(world, store, true));
        }
        candidates.removeIf(t -> isUnderTide(t.key()) || isOnCooldown(t.key()));
        if (candidates.isEmpty()) {
            return;
        }
        startTide(candidates.get(ThreadLocalRandom.current().nextInt(candidates.size())), false);
    }

    /**
     * Sect halls that may be targeted. With {@code requireDefender} a hall qualifies only while a
     * member is online in the hall's world, so no tide falls on an empty hall.
     */
    @Nonnull
    private static List<TideAssault.Target> sectCandidates(boolean requireDefender) {
        List<TideAssault.Target> out = new ArrayList<>();
        for (Sect sect : SectManager.getAll()) {
            if (!sect.hasHall() || isSpecialWorld(sect.getHallWorld())) {
                continue;
            }
            if (requireDefender && !hasMemberOnlineIn(sect, sect.getHallWorld())) {
                continue;
            }
            out.add(sectTarget(sect));
        }
        return out;
    }

    /**
     * Cave Abodes of online owners. With a world and store given, only owners standing in that
     * world are considered, and with {@code checkRealm} only those whose realm ordinal meets the
     * configured floor (read from the store, which the calling thread owns).
     */
    @Nonnull
    private static List<TideAssault.Target> abodeCandidates(@Nullable World world, @Nullable Store<EntityStore> store,
                                                            boolean checkRealm) {
        List<TideAssault.Target> out = new ArrayList<>();
        if (!DwellingManager.isEnabled()) {
            return out;
        }
        int minRealm = Math.max(0, Cultivation.getTideConfig().get().getAbodeMinRealmOrdinal());
        UUID worldUuid = world == null ? null : world.getWorldConfig().getUuid();
        for (PlayerRef player : Universe.get().getPlayers()) {
            if (player == null || !player.isValid()) {
                continue;
            }
            if (worldUuid != null && !worldUuid.equals(player.getWorldUuid())) {
                continue;
            }
            Dwelling abode = DwellingManager.getPersonal(player.getUuid());
            if (abode == null || isSpecialWorld(abode.getWorld())) {
                continue;
            }
            if (world != null && !world.getName().equals(abode.getWorld())) {
                continue;
            }
            if (checkRealm && store != null) {
                Ref<EntityStore> ref = player.getReference();
                CultivationComponent cultivation = ref == null || !ref.isValid() ? null
                        : store.getComponent(ref, CultivationComponent.getComponentType());
                if (cultivation == null || cultivation.getRealm().ordinal() < minRealm) {
                    continue;
                }
            }
            out.add(abodeTarget(abode, player.getUuid()));
        }
        return out;
    }

    @Nonnull
    private static TideAssault.Target sectTarget(@Nonnull Sect sect) {
        return new TideAssault.Target(TideAssault.Kind.SECT_HALL,
                "sect:" + sect.getName().toLowerCase(Locale.ROOT), sect.getName(),
                sect.getHallWorld(), sect.getHallChunkX(), sect.getHallChunkZ(), sect.getName(), null);
    }

    @Nonnull
    private static TideAssault.Target abodeTarget(@Nonnull Dwelling abode, @Nonnull UUID ownerUuid) {
        PlayerRef owner = Universe.get().getPlayer(ownerUuid);
        String name = owner != null ? owner.getUsername() : ownerUuid.toString();
        return new TideAssault.Target(TideAssault.Kind.CAVE_ABODE, "abode:" + ownerUuid, name,
                abode.getWorld(), abode.getChunkX(), abode.getChunkZ(), null, ownerUuid);
    }

    /** The Heavenly Realm and every Sea of Consciousness are never besieged. */
    private static boolean isSpecialWorld(@Nullable String worldName) {
        return worldName == null || HeavenlyRealmManager.isHeavenlyWorld(worldName)
                || SeaOfConsciousnessManager.isSeaWorld(worldName);
    }

    private static boolean hasMemberOnlineIn(@Nonnull Sect sect, @Nonnull String worldName) {
        World world = Universe.get().getWorld(worldName);
        if (world == null) {
            return false;
        }
        UUID worldUuid = world.getWorldConfig().getUuid();
        for (PlayerRef player : Universe.get().getPlayers()) {
            if (player != null && player.isValid() && worldUuid.equals(player.getWorldUuid())
                    && sect.isMember(player.getUuid())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isUnderTide(@Nonnull String targetKey) {
        for (TideAssault assault : ACTIVE.values()) {
            if (assault.getTarget().key().equals(targetKey)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOnCooldown(@Nonnull String targetKey) {
        Config<TidesData> file = dataFile;
        return file != null && file.get().getCooldownUntil(targetKey) > System.currentTimeMillis();
    }

    // ---- Stopping ----

    /**
     * Flags every unresolved tide as force-stopped; the wave system clears it away on its next
     * tick without reward or penalty. Returns whether any tide was running.
     */
    public static synchronized boolean stopAll() {
        boolean any = false;
        for (TideAssault assault : ACTIVE.values()) {
            if (assault.getPhase() != TideAssault.Phase.RESOLUTION) {
                assault.forceStop();
                any = true;
            }
        }
        return any;
    }

    // ---- Combat accounting ----

    /**
     * A beast of scale {@code scale} reached the anchor: the defence loses
     * {@code base * scale ^ exponent} integrity, and the tide is lost once none is left. Ignored
     * outside the ASSAULT phase.
     */
    public static synchronized void recordBreach(@Nonnull TideAssault assault, float scale) {
        if (assault.getPhase() != TideAssault.Phase.ASSAULT) {
            return;
        }
        TideConfig config = Cultivation.getTideConfig().get();
        // For example, base 8 and exponent 1.5 cost 8 for a wave beast (scale 1) and about 19.3
        // for a Tide Lord at scale 1.8.
        float cost = Math.max(0f, config.getBreachIntegrityCostBase())
                * (float) Math.pow(Math.max(0.01f, scale), config.getBreachIntegrityCostScaleExponent());
        float left = assault.loseIntegrity(cost);
        announce(assault, Text.of("server.cultivation.tide.playerMsg.breach")
                .param("target", assault.getDisplayName())
                .param("integrity", String.valueOf(Math.round(left))));
        if (left <= 0f) {
            resolve(assault, TideAssault.Result.LOST);
        }
    }

    /**
     * A defender struck the beacon for {@code amount}. Breaking it wins the tide at once. Returns
     * whether the beacon broke with this blow. Ignored outside the ASSAULT phase.
     */
    public static synchronized boolean damageBeacon(@Nonnull TideAssault assault, float amount,
                                                    @Nullable PlayerRef attacker) {
        if (assault.getPhase() != TideAssault.Phase.ASSAULT || amount <= 0f) {
            return false;
        }
        if (assault.damageBeacon(amount) > 0f) {
            return false;
        }
        announce(assault, Text.of("server.cultivation.tide.playerMsg.beaconBroken")
                .param("target", assault.getDisplayName())
                .param("player", attacker != null ? attacker.getUsername() : "?"));
        resolve(assault, TideAssault.Result.WON);
        return true;
    }

    /**
     * Ends a tide with {@code result} and announces it. The reward or penalty is settled later, by
     * {@link #settle}, once the resolution delay has run. A tide already resolved is left as is.
     */
    public static synchronized void resolve(@Nonnull TideAssault assault, @Nonnull TideAssault.Result result) {
        if (assault.getPhase() == TideAssault.Phase.RESOLUTION) {
            return;
        }
        assault.enterResolution(result);
        String key = switch (result) {
            case WON -> "server.cultivation.tide.playerMsg.won";
            case LOST -> "server.cultivation.tide.playerMsg.lost";
            case STOPPED -> "server.cultivation.tide.playerMsg.stopped";
        };
        announce(assault, Text.of(key).param("target", assault.getDisplayName()));
        Cultivation.LOGGER.atInfo().log("Beast Tide %s %s (target=%s, waves=%d/%d, integrity=%.1f, breaches=%d).",
                assault.getId(), result, assault.getDisplayName(), assault.getCurrentWaveIndex(),
                assault.getWaveCount(), assault.getIntegrity(), assault.getBreachCount());
    }

    /** Whether a resolved tide has waited out its resolution delay. */
    public static boolean isSettleDue(@Nonnull TideAssault assault) {
        if (assault.getPhase() != TideAssault.Phase.RESOLUTION) {
            return false;
        }
        float delaySeconds = Math.max(0f, Cultivation.getTideConfig().get().getResolutionDelaySeconds());
        return System.currentTimeMillis() - assault.getResolvedAtMillis() >= (long) (delaySeconds * 1000f);
    }

    /**
     * Settles a resolved tide and removes it: a won sect tide pays every member the win
     * contribution; a lost one takes the loss penalty and suppresses the hall. Abode tides only
     * tell their owner. The tide's entities in {@code store}'s world are removed first. Does
     * nothing for a tide already removed.
     */
    public static synchronized void settle(@Nonnull Store<EntityStore> store, @Nonnull TideAssault assault) {
        if (ACTIVE.remove(assault.getId()) == null) {
            return;
        }
        removeTideEntities(store, assault.getId());
        TideAssault.Result result = assault.getResult();
        if (result == null || result == TideAssault.Result.STOPPED) {
            return;
        }
        TideConfig config = Cultivation.getTideConfig().get();
        TideAssault.Target target = assault.getTarget();
        Sect sect = target.sectName() == null ? null : SectManager.getByName(target.sectName());
        if (result == TideAssault.Result.WON) {
            int reward = Math.max(0, config.getWinContributionReward());
            if (sect != null && reward > 0) {
                SectManager.addContributionToAllMembers(sect, reward);
                SectManager.broadcast(sect, Text.of("server.cultivation.tide.playerMsg.rewardWon")
                        .param("amount", String.valueOf(reward)));
            } else if (target.ownerUuid() != null) {
                sendTo(target.ownerUuid(), Text.of("server.cultivation.tide.playerMsg.abodeHeld"));
            }
            return;
        }
        // LOST.
        if (sect != null) {
            int penalty = Math.max(0, config.getLossContributionPenalty());
            if (penalty > 0) {
                SectManager.removeContributionFromAllMembers(sect, penalty);
            }
            int steps = Math.max(0, config.getSuppressionTierSteps());
            long durationMillis = (long) (Math.max(0f, config.getSuppressionDurationMinutes()) * 60_000f);
            Config<TidesData> file = dataFile;
            if (file != null && steps > 0 && durationMillis > 0L) {
                file.get().putSuppression(sect.getName(), System.currentTimeMillis() + durationMillis, steps);
                file.save();
            }
            SectManager.broadcast(sect, Text.of("server.cultivation.tide.playerMsg.penaltyLost")
                    .param("amount", String.valueOf(penalty))
                    .param("steps", String.valueOf(steps))
                    .param("minutes", String.valueOf(Math.round(durationMillis / 60_000f))));
        } else if (target.ownerUuid() != null) {
            sendTo(target.ownerUuid(), Text.of("server.cultivation.tide.playerMsg.abodeOverrun"));
        }
    }

    /**
     * Removes a force-stopped tide at once: its entities in {@code store}'s world go, it resolves
     * as STOPPED and is dropped without reward or penalty.
     */
    public static synchronized void stopNow(@Nonnull Store<EntityStore> store, @Nonnull TideAssault assault) {
        resolve(assault, TideAssault.Result.STOPPED);
        settle(store, assault);
    }

    /** Removes every beast, lord and beacon tagged with {@code assaultId} from the store. */
    private static void removeTideEntities(@Nonnull Store<EntityStore> store, @Nonnull String assaultId) {
        store.forEachChunk(TideBeastComponent.getComponentType(), (chunk, commandBuffer) -> {
            for (int index = 0; index < chunk.size(); index++) {
                TideBeastComponent tag = chunk.getComponent(index, TideBeastComponent.getComponentType());
                if (tag == null || !assaultId.equals(tag.getAssaultId())) {
                    continue;
                }
                Ref<EntityStore> ref = chunk.getReferenceTo(index);
                if (ref != null && ref.isValid()) {
                    commandBuffer.removeEntity(ref, RemoveReason.REMOVE);
                }
            }
        });
    }

    // ---- Messaging ----

    /**
     * Sends a line to the tide's defenders (every online member of the besieged sect, or the abode
     * owner) and to everyone else standing in the besieged world, once each.
     */
    public static void announce(@Nonnull TideAssault assault, @Nonnull Message message) {
        TideAssault.Target target = assault.getTarget();
        Sect sect = target.sectName() == null ? null : SectManager.getByName(target.sectName());
        World world = Universe.get().getWorld(target.worldName());
        UUID worldUuid = world == null ? null : world.getWorldConfig().getUuid();
        for (PlayerRef player : Universe.get().getPlayers()) {
            if (player == null || !player.isValid()) {
                continue;
            }
            boolean defender = (sect != null && sect.isMember(player.getUuid()))
                    || player.getUuid().equals(target.ownerUuid());
            boolean inWorld = worldUuid != null && worldUuid.equals(player.getWorldUuid());
            if (defender || inWorld) {
                player.sendMessage(message);
            }
        }
    }

    private static void sendTo(@Nonnull UUID uuid, @Nonnull Message message) {
        PlayerRef player = Universe.get().getPlayer(uuid);
        if (player != null && player.isValid()) {
            player.sendMessage(message);
        }
    }
}
