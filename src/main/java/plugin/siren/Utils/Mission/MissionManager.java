package plugin.siren.Utils.Mission;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Config.SectMissionType;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * The sect mission board's progress: each configured {@link SectMissionType} is worked by the
 * member doing the thing its metric names, and pays its contribution once the target is reached,
 * after which that member's cooldown on it starts.
 *
 * <p>Three metrics accrue on their own - {@code win_duel} (credited by the duel manager),
 * {@code slay_beast} ({@link MissionBeastSlainSystem}) and {@code meditate_seconds} (the meditation
 * hooks here, counting only time meditated on the member's own sect ground); {@code gather_item}
 * is a manual turn-in through {@link #deposit}. Progress lives on the {@link Sect}, per member and
 * mission.
 */
public final class MissionManager {

    /** Outcome of working a mission. */
    public enum Result {
        SUCCESS,
        /** Sects or the mission board are disabled. */
        DISABLED,
        NOT_IN_SECT,
        NO_SUCH_MISSION,
        /** The mission exists but its row is switched off. */
        MISSION_DISABLED,
        /** The mission is not worked this way (a deposit on a mission that is not gather_item). */
        WRONG_MISSION_KIND,
        /** The held stack is not the mission's item. */
        WRONG_ITEM,
        RANK_TOO_LOW,
        ON_COOLDOWN
    }

    private static final String METRIC_GATHER_ITEM = "gather_item";
    public static final String METRIC_SLAY_BEAST = "slay_beast";
    private static final String METRIC_MEDITATE_SECONDS = "meditate_seconds";

    /** When each meditating player began, for the meditate_seconds metric. */
    private static final Map<UUID, Long> MEDITATION_STARTED_MILLIS = new ConcurrentHashMap<>();

    private static boolean hooksRegistered;

    private MissionManager() {
    }

    /** Sects and the mission board both on; read each call. */
    public static boolean isEnabled() {
        SectConfig config = Cultivation.getSectConfig().get();
        return config.isSectsEnabled() && config.isSectMissionsEnabled();
    }

    /**
     * Credits {@code amount} of {@code metric} to every mission of that metric the member of
     * {@code uuid} may work: missions above their rank or on their cooldown are skipped. Returns
     * SUCCESS when at least one mission was credited, otherwise why none was.
     */
    @Nonnull
    public static synchronized Result creditProgress(@Nonnull UUID uuid, @Nonnull String metric, int amount) {
        if (!isEnabled()) return Result.DISABLED;
        if (amount <= 0) return Result.NO_SUCH_MISSION;
        Sect sect = SectManager.getSectOf(uuid);
        if (sect == null) return Result.NOT_IN_SECT;

        long now = System.currentTimeMillis();
        Sect.Rank rank = sect.rankOf(uuid);
        Result outcome = Result.NO_SUCH_MISSION;
        for (SectMissionType type : Cultivation.getSectConfig().get().getSectMissionTypes()) {
            if (type == null || !type.isEnabled() || !metric.equalsIgnoreCase(type.getMetric())) continue;
            if (rank.ordinal() < type.getMinRank().ordinal()) {
                if (outcome == Result.NO_SUCH_MISSION) outcome = Result.RANK_TOO_LOW;
                continue;
            }
            if (sect.getMissionProgress(uuid, type.getId()).isOnCooldown(now)) {
                if (outcome != Result.SUCCESS) outcome = Result.ON_COOLDOWN;
                continue;
            }
            advance(sect, uuid, type, amount, now);
            outcome = Result.SUCCESS;
        }
        return outcome;
    }

    /**
     * Turns in the held stack for gather_item mission {@code missionId}: as much of it as the
     * mission still wants is taken from the hand and credited, and the player is told their
     * progress or the completion.
     */
    @Nonnull
    public static synchronized Result deposit(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                              @Nonnull PlayerRef playerRef, @Nonnull String missionId) {
        if (!isEnabled()) return Result.DISABLED;
        UUID uuid = playerRef.getUuid();
        Sect sect = SectManager.getSectOf(uuid);
        if (sect == null) return Result.NOT_IN_SECT;
        SectMissionType type = findMission(missionId);
        if (type == null) return Result.NO_SUCH_MISSION;
        if (!type.isEnabled()) return Result.MISSION_DISABLED;
        if (!METRIC_GATHER_ITEM.equalsIgnoreCase(type.getMetric())) return Result.WRONG_MISSION_KIND;
        if (sect.rankOf(uuid).ordinal() < type.getMinRank().ordinal()) return Result.RANK_TOO_LOW;
        long now = System.currentTimeMillis();
        Sect.MissionProgress progress = sect.getMissionProgress(uuid, type.getId());
        if (progress.isOnCooldown(now)) return Result.ON_COOLDOWN;

        InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        ItemStack held = hotbar == null ? null : hotbar.getActiveItem();
        if (held == null || held.getQuantity() <= 0 || !held.getItemId().equalsIgnoreCase(type.getTargetItemId())) {
            return Result.WRONG_ITEM;
        }
        // Only what the mission still lacks is taken; the rest stays in hand.
        int wanted = Math.max(0, type.getTargetCount() - progress.getProgress());
        int take = Math.min(wanted, held.getQuantity());
        if (take <= 0 || !hotbar.getInventory().removeItemStackFromSlot(hotbar.getActiveSlot(), held, take).succeeded()) {
            return Result.WRONG_ITEM;
        }
        advance(sect, uuid, type, take, now);
        return Result.SUCCESS;
    }

    /**
     * Adds progress to one mission; at the target the contribution is paid, the progress resets
     * and the member's cooldown starts. The member is told either way when online.
     */
    private static void advance(@Nonnull Sect sect, @Nonnull UUID uuid, @Nonnull SectMissionType type,
                                int amount, long now) {
        Sect.MissionProgress before = sect.getMissionProgress(uuid, type.getId());
        int target = type.getTargetCount();
        int after = Math.min(target, before.getProgress() + amount);
        PlayerRef player = Universe.get().getPlayer(uuid);
        boolean online = player != null && player.isValid();
        if (after < target) {
            sect.setMissionProgress(uuid, type.getId(), after, before.getCooldownUntilMillis());
            SectManager.writeLibraryState(sect);
            // Meditation accrues every session, so only the other metrics report each step.
            if (online && !METRIC_MEDITATE_SECONDS.equalsIgnoreCase(type.getMetric())) {
                player.sendMessage(Text.of("server.commands.sect.mission.playerMsg.progress")
                        .param("mission", Text.of(type.getTranslationKey()))
                        .param("progress", after)
                        .param("target", target));
            }
            return;
        }
        long cooldownMillis = (long) (type.getCooldownHours() * 3_600_000.0);
        sect.setMissionProgress(uuid, type.getId(), 0, now + cooldownMillis);
        sect.addContribution(uuid, type.getRewardContribution());
        SectManager.writeLibraryState(sect);
        if (online) {
            player.sendMessage(Text.of("server.commands.sect.mission.playerMsg.completed")
                    .param("mission", Text.of(type.getTranslationKey()))
                    .param("reward", type.getRewardContribution())
                    .param("hours", Math.round(type.getCooldownHours())));
        }
    }

    @Nullable
    private static SectMissionType findMission(@Nonnull String missionId) {
        for (SectMissionType type : Cultivation.getSectConfig().get().getSectMissionTypes()) {
            if (type != null && type.getId().equalsIgnoreCase(missionId)) return type;
        }
        return null;
    }

    // ----- Hooks -----------------------------------------------------------------

    /** Wires the meditation hooks of the meditate_seconds metric. Registered once. */
    public static synchronized void registerHooks() {
        if (hooksRegistered) return;
        hooksRegistered = true;
        CultivationEvents.onMeditationStart(event ->
                MEDITATION_STARTED_MILLIS.put(event.player().getUuid(), System.currentTimeMillis()));
        CultivationEvents.onMeditationStop(MissionManager::onMeditationStop);
    }

    /**
     * Credits the whole session to meditate_seconds when it ends on the member's own sect ground
     * (their hall chunk or one of their buildings' chunks).
     */
    private static void onMeditationStop(@Nonnull CultivationEvents.MeditationStopEvent event) {
        PlayerRef player = event.player();
        Long started = MEDITATION_STARTED_MILLIS.remove(player.getUuid());
        if (started == null || !isEnabled()) return;
        long seconds = (System.currentTimeMillis() - started) / 1000L;
        if (seconds <= 0) return;
        Sect sect = SectManager.getSectOf(player.getUuid());
        Ref<EntityStore> ref = event.ref();
        if (sect == null || !ref.isValid()) return;
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (world == null || transform == null) return;
        Vector3d at = transform.getPosition();
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(at.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(at.z));
        if (!SectManager.holdsChunk(sect, world.getName(), chunkX, chunkZ)) return;
        creditProgress(player.getUuid(), METRIC_MEDITATE_SECONDS, (int) Math.min(Integer.MAX_VALUE, seconds));
    }
}
