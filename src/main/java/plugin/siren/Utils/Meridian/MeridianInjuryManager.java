package plugin.siren.Utils.Meridian;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.ECS.Meridian.MeridianInjury;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.MeridianConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/**
 * Inflicts, heals and applies Meridian Injuries. Each injury kind has one effect, scaled by the
 * injury's magnitude (see {@link MeridianInjury}); every multiplier here is neutral (1, or no
 * ceiling) while the system is disabled, the player has no injury component, or the injury is
 * not carried.
 */
public final class MeridianInjuryManager {

    /**
     * Where an injury came from, and so which kinds it can be. A roll picks one member of the
     * pool with equal weight.
     */
    public enum InjuryPool {
        TECHNIQUE_BACKFIRE(MeridianInjury.SCORCHED_CHANNELS, MeridianInjury.CRACKED_DANTIAN),
        HEART_DEVIL(MeridianInjury.SHAKEN_HEART_VESSEL, MeridianInjury.BLOCKED_MERIDIANS),
        RUSHED_FOUNDATION(MeridianInjury.CRACKED_DANTIAN, MeridianInjury.BLOCKED_MERIDIANS),
        TRIBULATION(MeridianInjury.CRACKED_DANTIAN, MeridianInjury.SCORCHED_CHANNELS, MeridianInjury.BLOOD_STASIS),
        COMBAT(MeridianInjury.BLOOD_STASIS, MeridianInjury.BLOCKED_MERIDIANS);

        private final MeridianInjury[] injuries;

        InjuryPool(MeridianInjury... injuries) {
            this.injuries = injuries;
        }
    }

    /**
     * Share of a fresh roll added to an injury that is already carried, both to its magnitude and
     * to its remaining time.
     */
    private static final float DEEPEN_SHARE = 0.5f;

    /** Set once the event listeners are in place, so a second init never adds them twice. */
    private static boolean registered;

    private MeridianInjuryManager() {
    }

    /**
     * Hooks the Shaken Heart Vessel into the Heart-Devil and Inner Demon pulses, which drain more
     * composure from a cultivator carrying it. The Marrow-Cleansing Rite applies the same
     * multiplier itself. Idempotent.
     */
    public static synchronized void init() {
        if (registered) {
            return;
        }
        registered = true;
        CultivationEvents.onPreHeartDevilTrial(event -> event.setComposureDrain(
                event.composureDrain() * getComposureDrainMultiplier(event.ref().getStore(), event.ref())));
        CultivationEvents.onPreInnerDemonTrial(event -> event.setComposureDrain(
                event.composureDrain() * getComposureDrainMultiplier(event.ref().getStore(), event.ref())));
    }

    public static boolean isEnabled() {
        return Cultivation.getMeridianConfig().get().isEnabled();
    }

    /** The player's injury component, or null when the ref is gone or carries none. */
    @Nullable
    public static MeridianInjuryComponent getIfPresent(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                       @Nullable Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return null;
        }
        return accessor.getComponent(ref, MeridianInjuryComponent.getComponentType());
    }

    /** An injury is carried while it has recovery time left. */
    public static boolean has(@Nullable MeridianInjuryComponent component, @Nonnull MeridianInjury injury) {
        return component != null && component.getRemainingSeconds(injury) > 0f;
    }

    /** The injury's magnitude in [0, 1], or 0 when it is not carried. */
    public static float magnitudeOf(@Nullable MeridianInjuryComponent component, @Nonnull MeridianInjury injury) {
        return has(component, injury) ? component.getMagnitude(injury) : 0f;
    }

    public static float remainingSecondsOf(@Nullable MeridianInjuryComponent component, @Nonnull MeridianInjury injury) {
        return component == null ? 0f : component.getRemainingSeconds(injury);
    }

    public static int countCarried(@Nonnull MeridianInjuryComponent component) {
        int count = 0;
        for (MeridianInjury injury : MeridianInjury.values()) {
            if (has(component, injury)) count++;
        }
        return count;
    }

    /**
     * Blocked Meridians: meditation Qi is cut by the configured percent at full magnitude. For
     * example, 60% at magnitude 0.5 gives 0.7.
     */
    public static float getMeditationQiMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                  @Nonnull Ref<EntityStore> ref) {
        float magnitude = activeMagnitude(accessor, ref, MeridianInjury.BLOCKED_MERIDIANS);
        float penalty = Cultivation.getMeridianConfig().get().getBlockedMeridiansMeditationQiPenaltyPercentAtFull();
        return Math.max(0f, 1f - penalty / 100f * magnitude);
    }

    /**
     * Scorched Channels: techniques cost more Qi. For example, 80% at magnitude 0.25 gives 1.2.
     */
    public static float getTechniqueQiCostMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                     @Nonnull Ref<EntityStore> ref) {
        float magnitude = activeMagnitude(accessor, ref, MeridianInjury.SCORCHED_CHANNELS);
        float increase = Cultivation.getMeridianConfig().get().getScorchedChannelsTechniqueQiCostIncreasePercentAtFull();
        return 1f + increase / 100f * magnitude;
    }

    /**
     * Shaken Heart Vessel: trial pulses drain more composure.
     */
    public static float getComposureDrainMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                    @Nonnull Ref<EntityStore> ref) {
        float magnitude = activeMagnitude(accessor, ref, MeridianInjury.SHAKEN_HEART_VESSEL);
        float increase = Cultivation.getMeridianConfig().get().getShakenHeartVesselComposureDrainIncreasePercentAtFull();
        return 1f + increase / 100f * magnitude;
    }

    /**
     * Blood Stasis: heals received are weaker, down to nothing at a 100% penalty.
     */
    public static float getHealMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref) {
        float magnitude = activeMagnitude(accessor, ref, MeridianInjury.BLOOD_STASIS);
        float penalty = Cultivation.getMeridianConfig().get().getBloodStasisHealPenaltyPercentAtFull();
        return Math.max(0f, 1f - penalty / 100f * magnitude);
    }

    /**
     * Cracked Dantian: the most Qi the player can hold, as a share of what the next rank-up needs.
     * Float.MAX_VALUE means no ceiling: no cracked dantian, or no next rank (max level) to measure
     * against. For example, a 1000 Qi rank-up with a 60% loss at magnitude 0.5 caps Qi at 700.
     */
    public static float getQiCeiling(@Nonnull ComponentAccessor<EntityStore> accessor,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull CultivationComponent cultivation) {
        float magnitude = activeMagnitude(accessor, ref, MeridianInjury.CRACKED_DANTIAN);
        if (magnitude <= 0f) {
            return Float.MAX_VALUE;
        }
        float required = CultivationManager.getQiRequiredForNext(accessor, ref, cultivation);
        if (required == Float.MAX_VALUE || !Float.isFinite(required)) {
            return Float.MAX_VALUE;
        }
        float loss = Cultivation.getMeridianConfig().get().getCrackedDantianCeilingLossPercentAtFull();
        return Math.max(0f, required * (1f - loss / 100f * magnitude));
    }

    /**
     * Tells the player that Qi was refused at the cracked dantian's ceiling, at most once per
     * configured cooldown.
     */
    public static void notifyDantianCeilingRefused(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                   @Nonnull Ref<EntityStore> ref,
                                                   @Nullable PlayerRef playerRef) {
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        MeridianInjuryComponent component = getIfPresent(accessor, ref);
        if (component == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long cooldownMillis = (long) (Cultivation.getMeridianConfig().get().getDantianCeilingNoticeCooldownSeconds() * 1000f);
        if (now - component.getLastDantianCeilingMsgMillis() < cooldownMillis) {
            return;
        }
        component.setLastDantianCeilingMsgMillis(now);
        playerRef.sendMessage(Text.of("server.cultivation.meridian.playerMsg.dantianCeilingRefused")
                .param("injury", Text.of(MeridianInjury.CRACKED_DANTIAN.getNameKey())));
    }

    /**
     * Rolls {@code chance} (0-1) for an injury from {@code pool} and inflicts it. Returns the
     * injury that was inflicted or deepened, or null when nothing happened (system off, no
     * component, admin bypass, or a missed roll).
     */
    @Nullable
    public static MeridianInjury roll(@Nonnull ComponentAccessor<EntityStore> accessor,
                                      @Nonnull Ref<EntityStore> ref,
                                      @Nullable PlayerRef playerRef,
                                      @Nonnull InjuryPool pool,
                                      float chance,
                                      @Nonnull String reason) {
        if (!isEnabled() || chance <= 0f || AdminBypass.isActive(accessor, ref)) {
            return null;
        }
        if (getIfPresent(accessor, ref) == null) {
            return null;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // nextFloat is in [0, 1), so a chance of 1 always hits.
        if (random.nextFloat() >= chance) {
            return null;
        }
        MeridianInjury injury = pool.injuries[random.nextInt(pool.injuries.length)];
        return apply(accessor, ref, playerRef, injury, reason);
    }

    /** A broken Heart-Devil Trial may leave a lingering injury. */
    public static void rollHeartDevilInjury(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                            @Nonnull Ref<EntityStore> ref,
                                            @Nullable PlayerRef playerRef) {
        roll(commandBuffer, ref, playerRef, InjuryPool.HEART_DEVIL,
                Cultivation.getMeridianConfig().get().getHeartDevilInjuryChance(), "heartDevil");
    }

    /** A rushed foundation that deviated at ritual completion may leave a lingering injury. */
    public static void rollRushedFoundationInjury(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                  @Nonnull Ref<EntityStore> ref,
                                                  @Nullable PlayerRef playerRef) {
        roll(commandBuffer, ref, playerRef, InjuryPool.RUSHED_FOUNDATION,
                Cultivation.getMeridianConfig().get().getRushedFoundationInjuryChance(), "rushedFoundation");
    }

    /**
     * A survived tribulation strike may leave an injury; the less health is left, the likelier.
     * For example, a 0.5 maximum chance at 30% health left gives 0.35.
     */
    public static void rollTribulationInjury(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                             @Nonnull Ref<EntityStore> ref,
                                             @Nullable PlayerRef playerRef,
                                             float healthFraction) {
        float taken = 1f - Math.max(0f, Math.min(1f, healthFraction));
        roll(commandBuffer, ref, playerRef, InjuryPool.TRIBULATION,
                Cultivation.getMeridianConfig().get().getTribulationInjuryMaxChance() * taken, "tribulation");
    }

    /**
     * Inflicts {@code injury}, or deepens it when already carried (clamped to its band). At the
     * carried limit a new kind deepens the deepest injury already carried instead.
     */
    public static void inflict(@Nonnull ComponentAccessor<EntityStore> accessor,
                               @Nonnull Ref<EntityStore> ref,
                               @Nullable PlayerRef playerRef,
                               @Nonnull MeridianInjury injury,
                               @Nonnull String reason) {
        apply(accessor, ref, playerRef, injury, reason);
    }

    /**
     * Clears {@code injury} outright, magnitude and time alike. Does nothing when it is not
     * carried.
     */
    public static void cure(@Nonnull ComponentAccessor<EntityStore> accessor,
                            @Nonnull Ref<EntityStore> ref,
                            @Nullable PlayerRef playerRef,
                            @Nonnull MeridianInjury injury,
                            @Nonnull String reason) {
        MeridianInjuryComponent component = getIfPresent(accessor, ref);
        if (!has(component, injury)) {
            return;
        }
        clear(component, injury);
        Cultivation.LOGGER.atFine().log("Meridian injury %s cured (%s).", injury, reason);
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.meridian.playerMsg.cured")
                    .param("injury", Text.of(injury.getNameKey())));
        }
        refreshHud(accessor, ref);
    }

    /**
     * Heals every carried injury by {@code dt} times the recovery rate: idle, meditating, or
     * meditating beside a companion. An injury that runs out is cleared and announced; a companion
     * who helped is told as well.
     */
    public static void tickRecovery(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nullable PlayerRef playerRef,
                                    float dt,
                                    boolean meditating,
                                    boolean withCompanion,
                                    @Nullable PlayerRef companionPlayerRef) {
        if (!isEnabled() || dt <= 0f) {
            return;
        }
        MeridianInjuryComponent component = getIfPresent(commandBuffer, ref);
        if (component == null || countCarried(component) == 0) {
            return;
        }
        MeridianConfig config = Cultivation.getMeridianConfig().get();
        float rate = !meditating ? config.getRecoveryRateIdle()
                : withCompanion ? config.getRecoveryRateMeditatingWithCompanion()
                : config.getRecoveryRateMeditating();
        float healed = dt * rate;
        if (healed <= 0f) {
            return;
        }
        boolean anyCleared = false;
        for (MeridianInjury injury : MeridianInjury.values()) {
            float remaining = component.getRemainingSeconds(injury);
            if (remaining <= 0f) continue;
            if (remaining > healed) {
                component.setRemainingSeconds(injury, remaining - healed);
                continue;
            }
            clear(component, injury);
            anyCleared = true;
            if (playerRef != null && playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.meridian.playerMsg.healed")
                        .param("injury", Text.of(injury.getNameKey())));
                if (meditating && withCompanion && companionPlayerRef != null && companionPlayerRef.isValid()) {
                    companionPlayerRef.sendMessage(Text.of("server.cultivation.meridian.playerMsg.companionHelped")
                            .param("player", playerRef.getUsername())
                            .param("injury", Text.of(injury.getNameKey())));
                }
            }
        }
        if (anyCleared) {
            refreshHud(commandBuffer, ref);
        }
    }

    /**
     * The per-second upkeep of a carried injury: Qi above a cracked dantian's ceiling spills away,
     * and the player is reminded of the deepest injury every configured interval.
     */
    public static void tickUpkeep(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                  @Nonnull Ref<EntityStore> ref,
                                  @Nullable PlayerRef playerRef,
                                  @Nonnull MeridianInjuryComponent component,
                                  float dt) {
        tickSpill(commandBuffer, ref, playerRef, component, dt);
        tickReminder(playerRef, component);
    }

    private static void tickSpill(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                  @Nonnull Ref<EntityStore> ref,
                                  @Nullable PlayerRef playerRef,
                                  @Nonnull MeridianInjuryComponent component,
                                  float dt) {
        CultivationComponent cultivation = commandBuffer.getComponent(ref, CultivationComponent.getComponentType());
        // Spilling takes Qi straight from the component, so it only runs while this plugin owns
        // progression.
        if (cultivation == null || CultivationAPI.getProgressionProvider() != null) {
            stopSpill(commandBuffer, ref, component);
            return;
        }
        float ceiling = getQiCeiling(commandBuffer, ref, cultivation);
        float qi = cultivation.getQi();
        if (ceiling == Float.MAX_VALUE || qi <= ceiling) {
            stopSpill(commandBuffer, ref, component);
            return;
        }
        MeridianConfig config = Cultivation.getMeridianConfig().get();
        float excess = qi - ceiling;
        // For example, 200 Qi above the ceiling at 2% per second spills 4 per second.
        float rate = Math.max(config.getCrackedDantianSpillMinPerSecond(),
                excess * config.getCrackedDantianSpillPercentPerSecond() / 100f);
        if (rate <= 0f) {
            stopSpill(commandBuffer, ref, component);
            return;
        }
        boolean wasSpilling = component.isSpilling();
        cultivation.setQi(qi - Math.min(excess, rate * dt));
        component.setSpillRatePerSecond(rate);
        if (!wasSpilling && playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.meridian.playerMsg.spilling")
                    .param("injury", Text.of(MeridianInjury.CRACKED_DANTIAN.getNameKey()))
                    .param("ceiling", Math.round(ceiling)));
        }
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
    }

    private static void stopSpill(@Nonnull ComponentAccessor<EntityStore> accessor,
                                  @Nonnull Ref<EntityStore> ref,
                                  @Nonnull MeridianInjuryComponent component) {
        if (!component.isSpilling()) {
            return;
        }
        component.setSpillRatePerSecond(0f);
        refreshHud(accessor, ref);
    }

    private static void tickReminder(@Nullable PlayerRef playerRef, @Nonnull MeridianInjuryComponent component) {
        float interval = Cultivation.getMeridianConfig().get().getReminderIntervalSeconds();
        if (interval <= 0f || playerRef == null || !playerRef.isValid()) {
            return;
        }
        MeridianInjury deepest = MeridianRepairUtil.deepestCarried(component);
        if (deepest == null) {
            // Nothing carried: the next injury starts a fresh interval.
            component.setLastReminderMillis(0L);
            return;
        }
        long now = System.currentTimeMillis();
        // The first tick with an injury only starts the clock; the reminder comes one interval
        // later, since the injury itself was just announced.
        if (component.getLastReminderMillis() <= 0L) {
            component.setLastReminderMillis(now);
            return;
        }
        if (now - component.getLastReminderMillis() < (long) (interval * 1000f)) {
            return;
        }
        component.setLastReminderMillis(now);
        playerRef.sendMessage(Text.of("server.cultivation.meridian.playerMsg.reminder")
                .param("injury", Text.of(deepest.getNameKey()))
                .param("minutes", minutesOf(component.getRemainingSeconds(deepest)))
                .param("others", countCarried(component) - 1));
    }

    /**
     * Shared by every inflicting path. Returns the injury actually inflicted or deepened, which
     * differs from {@code injury} when the carried limit redirected it, or null when nothing was
     * applied.
     */
    @Nullable
    private static MeridianInjury apply(@Nonnull ComponentAccessor<EntityStore> accessor,
                                        @Nonnull Ref<EntityStore> ref,
                                        @Nullable PlayerRef playerRef,
                                        @Nonnull MeridianInjury injury,
                                        @Nonnull String reason) {
        if (!isEnabled()) {
            return null;
        }
        MeridianInjuryComponent component = getIfPresent(accessor, ref);
        if (component == null) {
            return null;
        }
        MeridianConfig config = Cultivation.getMeridianConfig().get();
        MeridianInjury target = injury;
        if (!has(component, target) && countCarried(component) >= config.getMaxSimultaneousInjuries()) {
            MeridianInjury deepest = MeridianRepairUtil.deepestCarried(component);
            if (deepest != null) {
                target = deepest;
            }
        }

        ThreadLocalRandom random = ThreadLocalRandom.current();
        float low = Math.min(config.getMagnitudeMinPercent(target), config.getMagnitudeMaxPercent(target)) / 100f;
        float high = Math.max(config.getMagnitudeMinPercent(target), config.getMagnitudeMaxPercent(target)) / 100f;
        float rolledMagnitude = low + random.nextFloat() * (high - low);
        float rolledSeconds = recoverySecondsFor(config, target, rolledMagnitude, low, high);

        boolean deepened = has(component, target);
        float magnitude;
        float seconds;
        if (deepened) {
            // Deepening never lightens an injury, even one already past a band the config has
            // since narrowed.
            float currentMagnitude = component.getMagnitude(target);
            float currentSeconds = component.getRemainingSeconds(target);
            float maxSeconds = Math.max(config.getRecoveryMinSeconds(target), config.getRecoveryMaxSeconds(target));
            magnitude = Math.max(currentMagnitude, Math.min(high, currentMagnitude + rolledMagnitude * DEEPEN_SHARE));
            seconds = Math.max(currentSeconds, Math.min(maxSeconds, currentSeconds + rolledSeconds * DEEPEN_SHARE));
        } else {
            magnitude = rolledMagnitude;
            seconds = rolledSeconds;
            component.incrementEverInjuredCount();
        }
        // A band whose recovery time is 0 leaves nothing to carry.
        if (seconds <= 0f) {
            return null;
        }
        component.setMagnitude(target, magnitude);
        component.setRemainingSeconds(target, seconds);
        Cultivation.LOGGER.atFine().log("Meridian injury %s %s at %.2f for %.0f s (%s).",
                target, deepened ? "deepened" : "inflicted", magnitude, seconds, reason);

        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of(deepened
                            ? "server.cultivation.meridian.playerMsg.deepened"
                            : "server.cultivation.meridian.playerMsg.inflicted")
                    .param("injury", Text.of(target.getNameKey()))
                    .param("percent", Math.round(magnitude * 100f))
                    .param("minutes", minutesOf(seconds)));
        }
        refreshHud(accessor, ref);
        return target;
    }

    /**
     * The recovery time follows where the magnitude falls in its band: the band's lowest
     * magnitude heals in the minimum time, its highest in the maximum.
     */
    private static float recoverySecondsFor(@Nonnull MeridianConfig config, @Nonnull MeridianInjury injury,
                                            float magnitude, float low, float high) {
        float minSeconds = Math.min(config.getRecoveryMinSeconds(injury), config.getRecoveryMaxSeconds(injury));
        float maxSeconds = Math.max(config.getRecoveryMinSeconds(injury), config.getRecoveryMaxSeconds(injury));
        // A band of a single magnitude heals in the maximum time.
        float position = high > low ? (magnitude - low) / (high - low) : 1f;
        return minSeconds + Math.max(0f, Math.min(1f, position)) * (maxSeconds - minSeconds);
    }

    /** The magnitude of {@code injury} when the system is on and it is carried, else 0. */
    private static float activeMagnitude(@Nonnull ComponentAccessor<EntityStore> accessor,
                                         @Nonnull Ref<EntityStore> ref,
                                         @Nonnull MeridianInjury injury) {
        if (!isEnabled()) {
            return 0f;
        }
        return magnitudeOf(getIfPresent(accessor, ref), injury);
    }

    /** Clears one injury's time and magnitude; clearing a cracked dantian also ends its spill. */
    static void clear(@Nonnull MeridianInjuryComponent component, @Nonnull MeridianInjury injury) {
        component.setRemainingSeconds(injury, 0f);
        component.setMagnitude(injury, 0f);
        if (injury == MeridianInjury.CRACKED_DANTIAN) {
            component.setSpillRatePerSecond(0f);
        }
    }

    static void refreshHud(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation != null) {
            CultivationManager.refreshHud(accessor, ref, cultivation);
        }
    }

    /** Whole minutes, at least 1, so a nearly healed injury never reads as 0 minutes. */
    static int minutesOf(float seconds) {
        return Math.max(1, Math.round(seconds / 60f));
    }
}
