package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.Utils.Config.DreamTrialConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Realm.SecretRealmSite;
import plugin.siren.Utils.Text;

/**
 * Advances every Dream Trial - the Hollow Mirror - once per polling interval: the reflection tests
 * composure at each pulse, the trial succeeds once the full duration is held, and it fails when
 * composure breaks or the cultivator leaves the secret realm it was begun in.
 *
 * <p>Trial progress lives on {@link CultivationStateComponent}; this class keeps, in memory per
 * player, the realm each trial belongs to and the end-of-attempt times behind the cooldown.
 */
public class DreamTrialSystem extends DelayedEntitySystem<EntityStore> {

    /** Shimmer rendered where the reflection tests the cultivator. */
    private static final String MIRROR_PARTICLE_ID = "Cultivation_QiGathering";
    /**
     * Reflection keys run from 0 to this value minus 1, so it must match the number of reflection
     * lines in the language file.
     */
    private static final int REFLECTION_LINES = 4;

    /** The realm each running trial was begun in, by player. */
    private static final Map<UUID, String> TRIAL_SITE = new ConcurrentHashMap<>();
    /** Latest end-of-attempt wall-clock time per player; used by {@link #cooldownRemainingSeconds}. */
    private static final Map<UUID, Long> LAST_ATTEMPT_END_MS = new ConcurrentHashMap<>();

    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
    private final ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType;

    public DreamTrialSystem(float intervalSec,
                            ComponentType<EntityStore, CultivationComponent> cultivationComponentType,
                            ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
        this.cultivationStateComponentType = cultivationStateComponentType;
    }

    /** Seconds of cooldown still remaining for a player, or 0 if they may gaze again. */
    public static float cooldownRemainingSeconds(@Nonnull UUID uuid) {
        Long lastEndMs = LAST_ATTEMPT_END_MS.get(uuid);
        float cooldownSeconds = Cultivation.getDreamTrialConfig().get().getDreamTrialCooldownSeconds();
        if (lastEndMs == null || cooldownSeconds <= 0f) {
            return 0f;
        }
        float elapsedSeconds = (System.currentTimeMillis() - lastEndMs) / 1000f;
        return Math.max(0f, cooldownSeconds - elapsedSeconds);
    }

    /** Binds a trial just started on the state component to the realm it was begun in. */
    public static void begin(@Nonnull UUID uuid, @Nonnull String siteId) {
        TRIAL_SITE.put(uuid, siteId);
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(cultivationComponentType, cultivationStateComponentType);
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }
        CultivationStateComponent state = archetypeChunk.getComponent(index, cultivationStateComponentType);
        if (state == null || !state.isDreamTrialAttempting()) {
            return;
        }
        CultivationComponent data = archetypeChunk.getComponent(index, cultivationComponentType);
        if (data == null) {
            return;
        }
        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (player == null || playerRef == null || !playerRef.isValid()) {
            return;
        }
        World world = player.getWorld();
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (world == null || transform == null) {
            return;
        }
        Vector3d pos = transform.getPosition();

        DreamTrialConfig config = Cultivation.getDreamTrialConfig().get();
        // With the feature off, a running trial is dropped without outcome or cooldown.
        if (!config.isDreamTrialEnabled()) {
            state.resetDreamTrialProgress();
            TRIAL_SITE.remove(playerRef.getUuid());
            CultivationManager.refreshHud(commandBuffer, ref, data);
            return;
        }

        // The mirror holds only within the realm the trial began in; stepping out of it, or the
        // realm collapsing, is a walkout.
        SecretRealmSite site = SecretRealmManager.getOpenSite(world.getName(),
                ChunkUtil.chunkCoordinate((int) Math.floor(pos.x)), ChunkUtil.chunkCoordinate((int) Math.floor(pos.z)));
        String trialSiteId = TRIAL_SITE.get(playerRef.getUuid());
        if (site == null || !site.getId().equals(trialSiteId)) {
            fail(commandBuffer, ref, data, state, playerRef, config, "server.cultivation.dreamTrial.playerMsg.walkedOut");
            CultivationManager.refreshHud(commandBuffer, ref, data);
            return;
        }

        float previous = state.getDreamTrialProgressSeconds();
        float current = state.addDreamTrialProgress(dt);
        // The pulse interval is floored at one second, the polling interval.
        float interval = Math.max(1f, config.getDreamTrialPulseIntervalSeconds());
        // At most one pulse per tick: truncating both totals to whole intervals, a pulse falls due
        // exactly when the count changes. Previous 9.5, current 10.5 at interval 10 is pulse 1.
        int pulseBefore = (int) (previous / interval);
        int pulse = (int) (current / interval);
        if (pulse != pulseBefore && reflect(commandBuffer, ref, state, playerRef, pos, pulse, config)) {
            fail(commandBuffer, ref, data, state, playerRef, config, "server.cultivation.dreamTrial.playerMsg.broken");
            CultivationManager.refreshHud(commandBuffer, ref, data);
            return;
        }

        // Checked after the pulse, so a final pulse survived on the last tick still succeeds.
        if (current >= config.getDreamTrialDurationSeconds()) {
            succeed(commandBuffer, ref, data, state, playerRef, config);
        }
        CultivationManager.refreshHud(commandBuffer, ref, data);
    }

    /**
     * One test of the reflection: the shimmer and a reflection line, then the composure drain,
     * unless a stored Clear-Mind charge spares it. Returns true when composure breaks.
     */
    private static boolean reflect(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                   @Nonnull CultivationStateComponent state, @Nonnull PlayerRef playerRef,
                                   @Nonnull Vector3d pos, int pulse, @Nonnull DreamTrialConfig config) {
        ParticleUtil.spawnParticleEffect(MIRROR_PARTICLE_ID, new Vector3d(pos), commandBuffer);
        // floorMod keeps the suffix within the defined lines for any pulse number.
        EventTitleUtil.showEventTitleToPlayer(playerRef,
                Text.of("server.cultivation.dreamTrial.title.reflection"),
                Text.of("server.cultivation.dreamTrial.reflection." + Math.floorMod(pulse, REFLECTION_LINES)),
                false);

        // Armed on the first pulse of an attempt with a full bar; later pulses read the same bar.
        state.armDreamTrialComposure(config.getDreamTrialMaxComposure());
        PillEffectComponent pills = commandBuffer.getComponent(ref, PillEffectComponent.getComponentType());
        if (pills != null && pills.consumeClearMindCharge()) {
            playerRef.sendMessage(Text.of("server.cultivation.dreamTrial.playerMsg.clearMind")
                    .param("charges", pills.getClearMindCharges()));
            return false;
        }
        // A negative drain is treated as none, so a pulse can never restore composure.
        return state.drainDreamTrialComposure(Math.max(0f, config.getDreamTrialComposureDrainPerPulse())) <= 0f;
    }

    /** The full reflection held: the success title and the Qi reward. */
    private static void succeed(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                @Nonnull CultivationComponent cultivation, @Nonnull CultivationStateComponent state,
                                @Nonnull PlayerRef playerRef, @Nonnull DreamTrialConfig config) {
        EventTitleUtil.showEventTitleToPlayer(playerRef,
                Text.of("server.cultivation.dreamTrial.title.held"),
                Text.of("server.cultivation.dreamTrial.title.heldSub"),
                true);
        float reward = Math.max(0f, config.getDreamTrialSuccessQiReward());
        float gained = reward > 0f ? CultivationManager.addQi(commandBuffer, ref, cultivation, reward, playerRef) : 0f;
        playerRef.sendMessage(Text.of("server.cultivation.dreamTrial.playerMsg.succeeded").param("qi", Math.round(gained)));
        endAttempt(state, playerRef);
    }

    /**
     * A broken composure or a walkout: a share of the banked Qi is lost, and {@code reasonKey}
     * tells the cultivator which it was.
     */
    private static void fail(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                             @Nonnull CultivationComponent cultivation, @Nonnull CultivationStateComponent state,
                             @Nonnull PlayerRef playerRef, @Nonnull DreamTrialConfig config, @Nonnull String reasonKey) {
        EventTitleUtil.showEventTitleToPlayer(playerRef,
                Text.of("server.cultivation.dreamTrial.title.shattered"),
                Text.of("server.cultivation.dreamTrial.title.shatteredSub"),
                true);
        // Example: 400 Qi banked at 15% loses 60; the floor keeps Qi from going negative.
        float percent = Math.max(0f, config.getDreamTrialFailureQiLossPercent());
        float loss = cultivation.getQi() * (percent / 100f);
        cultivation.setQi(Math.max(0f, cultivation.getQi() - loss));
        playerRef.sendMessage(Text.of(reasonKey).param("qi", Math.round(loss)));
        endAttempt(state, playerRef);
    }

    /** Every ending, success or not, resets the trial and starts the cooldown. */
    private static void endAttempt(@Nonnull CultivationStateComponent state, @Nonnull PlayerRef playerRef) {
        state.resetDreamTrialProgress();
        TRIAL_SITE.remove(playerRef.getUuid());
        LAST_ATTEMPT_END_MS.put(playerRef.getUuid(), System.currentTimeMillis());
    }
}
