package plugin.siren.Utils.QiDeviation;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.QiDeviationComponent;
import plugin.siren.Utils.Config.QiDeviationConfig;
import plugin.siren.Utils.Text;

/**
 * The lingering Qi Deviation (走火入魔) left when a Heart-Devil Trial breaks a cultivator's
 * composure, or a rushed foundation deviates. While it lasts, meditation gathers less Qi and
 * Heart-Devil pulses drain more composure. It ends when its time runs out (the clock runs even
 * offline), when a Clear-Mind Pill cures it, or sooner while meditating beside a bonded companion.
 */
public final class QiDeviationManager {

    /** Set once the event listener is in place, so a second init never adds it twice. */
    private static boolean registered;

    private QiDeviationManager() {
    }

    /**
     * Makes a deviated cultivator's Heart-Devil pulses drain more composure. Idempotent.
     */
    public static synchronized void init() {
        if (registered) {
            return;
        }
        registered = true;
        CultivationEvents.onPreHeartDevilTrial(event -> {
            QiDeviationConfig config = Cultivation.getQiDeviationConfig().get();
            if (!config.isDeviationEnabled() || !isDeviated(event.ref().getStore(), event.ref())) {
                return;
            }
            // For example, a 50% increase turns a 12 composure drain into 18.
            event.setComposureDrain(event.composureDrain()
                    * (1f + config.getDeviationHeartDevilRiskIncreasePercent() / 100f));
        });
    }

    /** True while the player's deviation is running. */
    public static boolean isDeviated(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        QiDeviationComponent component = getIfPresent(accessor, ref);
        return component != null && component.isDeviated(System.currentTimeMillis());
    }

    /** Seconds left on the player's deviation, 0 when not deviated. */
    public static float getRemainingSeconds(@Nonnull ComponentAccessor<EntityStore> accessor,
                                            @Nonnull Ref<EntityStore> ref) {
        QiDeviationComponent component = getIfPresent(accessor, ref);
        return component == null ? 0f : component.getRemainingMillis(System.currentTimeMillis()) / 1000f;
    }

    /** Deviates the player for the base duration. */
    public static void afflict(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               boolean breakthroughRitual) {
        afflict(commandBuffer, ref, playerRef, breakthroughRitual, 1f);
    }

    /**
     * Deviates the player for the base duration times {@code durationMultiplier}. A deviation
     * already running is extended to whichever end is later, never shortened. A multiplier of 0 or
     * less inflicts nothing.
     */
    public static void afflict(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               boolean breakthroughRitual,
                               float durationMultiplier) {
        QiDeviationConfig config = Cultivation.getQiDeviationConfig().get();
        if (!config.isDeviationEnabled() || durationMultiplier <= 0f || !ref.isValid()) {
            return;
        }
        long durationMillis = (long) (Math.max(0f, config.getDeviationBaseDurationMinutes())
                * durationMultiplier * 60_000f);
        if (durationMillis <= 0L) {
            return;
        }
        QiDeviationComponent component = commandBuffer.getComponent(ref, QiDeviationComponent.getComponentType());
        if (component == null) {
            component = new QiDeviationComponent();
            commandBuffer.putComponent(ref, QiDeviationComponent.getComponentType(), component);
        }
        long now = System.currentTimeMillis();
        component.setDeviatedUntilMillis(Math.max(component.getDeviatedUntilMillis(), now + durationMillis));
        // The affliction message below counts as the first announcement.
        component.setLastReminderMillis(now);
        if (playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.deviation.playerMsg.afflicted")
                    .param("minutes", minutesOf(component.getRemainingMillis(now)))
                    .param("percent", Math.round(config.getDeviationQiGainPenaltyPercent()))
                    .param("ritual", Text.of(breakthroughRitual
                            ? "server.cultivation.deviation.ritual.breakthrough"
                            : "server.cultivation.deviation.ritual.advancement")));
        }
    }

    /**
     * The meditation Qi multiplier: reduced by the configured penalty while deviated, else 1. For
     * example, a 35% penalty gives 0.65.
     */
    public static float getQiMultiplier(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                        @Nonnull Ref<EntityStore> ref) {
        QiDeviationConfig config = Cultivation.getQiDeviationConfig().get();
        if (!config.isDeviationEnabled() || !isDeviated(commandBuffer, ref)) {
            return 1f;
        }
        return Math.max(0f, 1f - config.getDeviationQiGainPenaltyPercent() / 100f);
    }

    /**
     * Ends a running deviation (the Clear-Mind Pill). Returns true when one was running and is now
     * cured.
     */
    public static boolean cure(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef) {
        QiDeviationComponent component = getIfPresent(commandBuffer, ref);
        if (component == null || !component.isDeviated(System.currentTimeMillis())) {
            return false;
        }
        component.clear();
        if (playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.deviation.playerMsg.cured"));
        }
        return true;
    }

    /**
     * Runs on every meditation tick of a deviated player: a bonded companion meditating alongside
     * burns the remaining time down faster, an expired deviation is cleared and announced, and the
     * remaining time is re-announced every configured interval.
     */
    public static void tickCompanionAssist(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nonnull PlayerRef playerRef,
                                           float dt,
                                           boolean companionPresent) {
        QiDeviationComponent component = getIfPresent(commandBuffer, ref);
        if (component == null || component.getDeviatedUntilMillis() <= 0L) {
            return;
        }
        QiDeviationConfig config = Cultivation.getQiDeviationConfig().get();
        long now = System.currentTimeMillis();
        if (config.isDeviationEnabled() && companionPresent && dt > 0f && component.isDeviated(now)) {
            // Real time already burned dt off the clock; the companion burns the rest. With a
            // multiplier of 3, a 2 s tick burns its 2 s of real time plus 4 s extra, 6 s in all.
            float extraSeconds = dt * (config.getDeviationCompanionCureMultiplier() - 1f);
            component.setDeviatedUntilMillis(component.getDeviatedUntilMillis() - (long) (extraSeconds * 1000f));
        }
        if (!component.isDeviated(now)) {
            component.clear();
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.deviation.playerMsg.recovered"));
            }
            return;
        }
        float interval = config.getDeviationReminderIntervalSeconds();
        if (!config.isDeviationEnabled() || interval <= 0f
                || now - component.getLastReminderMillis() < (long) (interval * 1000f)) {
            return;
        }
        component.setLastReminderMillis(now);
        if (playerRef.isValid()) {
            playerRef.sendMessage(Text.of(companionPresent
                            ? "server.cultivation.deviation.playerMsg.reminderCompanion"
                            : "server.cultivation.deviation.playerMsg.reminder")
                    .param("minutes", minutesOf(component.getRemainingMillis(now)))
                    .param("multiplier", String.valueOf(config.getDeviationCompanionCureMultiplier())));
        }
    }

    @Nullable
    private static QiDeviationComponent getIfPresent(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                     @Nonnull Ref<EntityStore> ref) {
        if (!ref.isValid()) {
            return null;
        }
        return accessor.getComponent(ref, QiDeviationComponent.getComponentType());
    }

    /** Whole minutes, at least 1, so a deviation about to end never reads as 0 minutes. */
    private static int minutesOf(long millis) {
        return Math.max(1, Math.round(millis / 60_000f));
    }
}
