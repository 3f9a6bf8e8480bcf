package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.TechniqueChargeComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Technique.ChargedTechniqueEffect;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.ECS.Technique.TechniqueContext;
import plugin.siren.Utils.Config.TechniqueConfig;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;

/**
 * Charged techniques: the first cast starts gathering, and the art looses when it is pressed
 * again, when the gathering reaches its end, or when the Qi to hold it runs out. The charge's
 * tuning comes from the art's own rule params (ChargeMinSeconds, ChargeMaxSeconds,
 * ChargeQiPerSecond, ChargePowerAtFull, ChargeMoveTolerance, and for arts that allow it
 * OverchargeMaxSeconds, OverchargePowerAtFull and NoBackfire).
 */
public final class TechniqueChargeManager {

    /** Why a charge ended without being released. */
    public enum EndReason {
        /** A heavy blow broke the gathering. */
        INTERRUPTED,
        /** Death, leaving, or anything else that tore the caster away. */
        DISTURBED,
        /** The caster strayed further than the art's move tolerance. */
        MOVED,
        /** Released before the art's minimum charge. */
        TOO_EARLY
    }

    private TechniqueChargeManager() {
    }

    /** Whether the technique's effective rule is a charged one. */
    public static boolean isCharged(@Nonnull Technique technique) {
        return TechniqueManager.getRule(technique).isCharged();
    }

    // ── Timing ───────────────────────────────────────────────────────────

    /**
     * The multiplier on the charge's timings from every modifier source (weapon-spirit perks
     * among them), floored so no charge ever becomes instant.
     */
    private static float chargeTimeFactor(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        return Math.max(0.1f, CultivationModifiers.chargeSeconds(store, ref));
    }

    private static float minSeconds(@Nonnull TechniqueRule rule, float factor) {
        return Math.max(0f, rule.getParam("ChargeMinSeconds", 1.0f)) * factor;
    }

    private static float maxSeconds(@Nonnull TechniqueRule rule, float factor) {
        return Math.max(0.1f, rule.getParam("ChargeMaxSeconds", 3.0f) * factor);
    }

    /** An art may overcharge only with the switch on and both overcharge params of its own. */
    private static boolean canOvercharge(@Nonnull TechniqueRule rule) {
        return Cultivation.getTechniqueConfig().get().isOverchargeEnabled()
                && rule.getParam("OverchargeMaxSeconds", 0f) > 0f
                && rule.getParam("OverchargePowerAtFull", 0f) > 0f;
    }

    /**
     * How full the charge is after {@code seconds}: 0..1, reaching 1 at the art's ChargeMaxSeconds
     * as shortened by modifier sources.
     */
    public static float ratioOf(@Nonnull TechniqueRule rule, float seconds,
                                @Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        float max = maxSeconds(rule, chargeTimeFactor(store, ref));
        return Math.max(0f, Math.min(1f, seconds / max));
    }

    /**
     * How deep into the overcharge band a charge held {@code seconds} is: 0 before the ceiling (or
     * for an art that cannot overcharge), 1 at its OverchargeMaxSeconds past the ceiling.
     */
    public static float getOverchargeDepth(@Nonnull TechniqueRule rule,
                                           @Nonnull ComponentAccessor<EntityStore> store,
                                           @Nonnull Ref<EntityStore> ref,
                                           float seconds) {
        if (!canOvercharge(rule)) {
            return 0f;
        }
        float past = seconds - maxSeconds(rule, chargeTimeFactor(store, ref));
        if (past <= 0f) {
            return 0f;
        }
        return Math.min(1f, past / rule.getParam("OverchargeMaxSeconds", 0f));
    }

    // ── Lifecycle ────────────────────────────────────────────────────────

    /**
     * Starts gathering the context's technique. TechniqueManager has already spent the cast's Qi
     * and stamped its cooldown; the cooldown is stamped again on release, because it runs from
     * the moment the art resolves.
     */
    public static void start(@Nonnull TechniqueContext ctx, @Nonnull ChargedTechniqueEffect effect) {
        ComponentAccessor<EntityStore> store = ctx.getAccessor();
        Ref<EntityStore> ref = ctx.getRef();
        TechniqueChargeComponent charge = store.getComponent(ref, TechniqueChargeComponent.getComponentType());
        if (charge == null) {
            charge = new TechniqueChargeComponent();
            store.putComponent(ref, TechniqueChargeComponent.getComponentType(), charge);
        } else if (charge.isCharging()) {
            // Starting one art drops whatever other art was still gathering.
            end(store, ref, ctx.getPlayerRef(), EndReason.DISTURBED);
        }
        Technique technique = ctx.getTechnique();
        float qiCost = AdminBypass.isActive(ctx.getPlayerRef())
                ? 0f : TechniqueMasteryManager.getEffectiveQiCost(store, ref, technique, ctx.getRule());
        charge.start(technique.getId(), effect, System.currentTimeMillis(), ctx.getPosition(), qiCost);
        ctx.sendMessage(Text.of("server.cultivation.technique.charge.playerMsg.started")
                .param("technique", technique.toNameMessage())
                .param("seconds", String.format(Locale.ROOT, "%.1f",
                        maxSeconds(ctx.getRule(), chargeTimeFactor(store, ref)))));
    }

    /**
     * Looses the charge: too early scatters it; otherwise the effect runs with the gathered power,
     * the cooldown restarts, mastery is trained, the perform event fires, and an overcharged
     * release may backfire.
     */
    public static void release(@Nonnull ComponentAccessor<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nullable PlayerRef playerRef) {
        TechniqueChargeComponent charge = store.getComponent(ref, TechniqueChargeComponent.getComponentType());
        if (charge == null || !charge.isCharging()) {
            return;
        }
        Technique technique = Technique.fromId(charge.getTechniqueId());
        ChargedTechniqueEffect effect = charge.getEffect();
        if (technique == null || effect == null || playerRef == null) {
            end(store, ref, playerRef, EndReason.DISTURBED);
            return;
        }
        TechniqueRule rule = TechniqueManager.getRule(technique);
        long now = System.currentTimeMillis();
        float seconds = charge.getChargeSeconds(now);
        float factor = chargeTimeFactor(store, ref);
        if (seconds < minSeconds(rule, factor)) {
            end(store, ref, playerRef, EndReason.TOO_EARLY);
            return;
        }
        float depth = getOverchargeDepth(rule, store, ref, seconds);
        float atFull = rule.getParam("ChargePowerAtFull", 1.0f);
        // Across the normal charge the power climbs to ChargePowerAtFull; through the overcharge
        // band it climbs on to OverchargePowerAtFull.
        float power = depth > 0f
                ? atFull + (rule.getParam("OverchargePowerAtFull", atFull) - atFull) * depth
                : atFull * ratioOf(rule, seconds, store, ref);
        float castQiCost = charge.getCastQiCost();
        // Cleared before the effect runs, so TechniqueManager and the effect both see an idle
        // caster.
        charge.clear();

        try {
            effect.execute(new TechniqueContext(store, ref, playerRef, technique, rule),
                    new ChargedTechniqueEffect.Charge(power, seconds, depth));
        } catch (Throwable faulted) {
            Cultivation.LOGGER.atWarning().withCause(faulted)
                    .log("Charged technique effect '" + technique.getId() + "' threw on release.");
        }

        TechniqueComponent techniques = store.getComponent(ref, TechniqueComponent.getComponentType());
        if (techniques != null && techniques.getLastUsedMillis(technique.getId()) > 0L) {
            techniques.setLastUsedMillis(technique.getId(), now);
        }
        if (depth > 0f && rule.getParam("NoBackfire", 0f) <= 0f) {
            MeridianInjuryManager.roll(store, ref, playerRef, MeridianInjuryManager.InjuryPool.TECHNIQUE_BACKFIRE,
                    depth * Cultivation.getMeridianConfig().get().getBackfireChanceOverchargedAtMax(),
                    "overchargeBackfire");
        }
        TechniqueMasteryManager.onTechniqueUsed(store, ref, playerRef, technique, rule);
        TechniqueEvents.fireTechniquePerform(
                new TechniqueEvents.TechniquePerformEvent(ref, playerRef, technique, castQiCost));
    }

    /** Drops the charge without releasing it, telling the caster why. */
    public static void end(@Nonnull ComponentAccessor<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nullable PlayerRef playerRef,
                           @Nonnull EndReason reason) {
        TechniqueChargeComponent charge = store.getComponent(ref, TechniqueChargeComponent.getComponentType());
        if (charge == null || !charge.isCharging()) {
            return;
        }
        Technique technique = Technique.fromId(charge.getTechniqueId());
        charge.clear();
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of(switch (reason) {
                        case INTERRUPTED -> "server.cultivation.technique.charge.playerMsg.interrupted";
                        case DISTURBED -> "server.cultivation.technique.charge.playerMsg.disturbed";
                        case MOVED -> "server.cultivation.technique.charge.playerMsg.moved";
                        case TOO_EARLY -> "server.cultivation.technique.charge.playerMsg.tooEarly";
                    })
                    .param("technique", technique == null
                            ? Text.of("server.cultivation.technique.charge.unknown") : technique.toNameMessage()));
        }
    }

    /**
     * One tick of a charge in progress: scatter it when the caster strayed, drain the Qi that
     * holds it (ramping up past the ceiling), announce the ceiling once, and release it on its own
     * at the end of the charge or when the Qi runs dry.
     */
    public static void tick(@Nonnull ComponentAccessor<EntityStore> store,
                            @Nonnull Ref<EntityStore> ref,
                            @Nonnull TechniqueChargeComponent charge,
                            @Nullable PlayerRef playerRef) {
        if (!charge.isCharging()) {
            return;
        }
        Technique technique = Technique.fromId(charge.getTechniqueId());
        if (technique == null || playerRef == null || !playerRef.isValid()) {
            end(store, ref, playerRef, EndReason.DISTURBED);
            return;
        }
        TechniqueRule rule = TechniqueManager.getRule(technique);

        Vector3d anchor = charge.getAnchor();
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        float tolerance = rule.getParam("ChargeMoveTolerance", 2.0f);
        if (anchor != null && transform != null && tolerance > 0f
                && transform.getPosition().distance(anchor) > tolerance) {
            end(store, ref, playerRef, EndReason.MOVED);
            return;
        }

        long now = System.currentTimeMillis();
        float seconds = charge.getChargeSeconds(now);
        float dt = Math.max(0f, (now - charge.getLastDrainMillis()) / 1000f);
        charge.setLastDrainMillis(now);
        float max = maxSeconds(rule, chargeTimeFactor(store, ref));
        boolean overcharge = canOvercharge(rule);
        float depth = getOverchargeDepth(rule, store, ref, seconds);

        if (!drainQi(store, ref, rule, dt, seconds, max, depth, playerRef)) {
            // Out of Qi: the charge looses with whatever it has gathered.
            release(store, ref, playerRef);
            return;
        }

        if (seconds >= max && !charge.isFullNotified()) {
            charge.setFullNotified(true);
            playerRef.sendMessage(Text.of(overcharge
                            ? "server.cultivation.technique.charge.playerMsg.fullOvercharge"
                            : "server.cultivation.technique.charge.playerMsg.full")
                    .param("technique", technique.toNameMessage()));
            if (overcharge) {
                explainOverchargeOnce(store, ref, playerRef);
            }
        }
        // Without an overcharge band the gathering ends at its ceiling; with one, at the band's end.
        if ((!overcharge && seconds >= max) || depth >= 1f) {
            release(store, ref, playerRef);
        }
    }

    /**
     * Spends this tick's holding Qi. Past the ceiling and its grace window the rate ramps toward
     * the configured multiplier at full overcharge. Returns false when the Qi ran out.
     */
    private static boolean drainQi(@Nonnull ComponentAccessor<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull TechniqueRule rule,
                                   float dt, float seconds, float max, float depth,
                                   @Nonnull PlayerRef playerRef) {
        float perSecond = rule.getParam("ChargeQiPerSecond", 0f);
        if (perSecond <= 0f || dt <= 0f || AdminBypass.isActive(playerRef)) {
            return true;
        }
        TechniqueConfig config = Cultivation.getTechniqueConfig().get();
        if (depth > 0f && seconds > max + config.getOverchargeGraceSeconds()) {
            perSecond *= 1f + (config.getOverchargeQiDrainMultiplierAtMax() - 1f) * depth;
        }
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) {
            return false;
        }
        float cost = perSecond * dt;
        if (cultivation.getQi() < cost) {
            cultivation.setQi(0f);
            CultivationManager.refreshHud(store, ref, cultivation);
            return false;
        }
        cultivation.setQi(cultivation.getQi() - cost);
        CultivationManager.refreshHud(store, ref, cultivation);
        return true;
    }

    /** The first time a cultivator reaches an overcharge band, they are told what it risks. */
    private static void explainOverchargeOnce(@Nonnull ComponentAccessor<EntityStore> store,
                                              @Nonnull Ref<EntityStore> ref,
                                              @Nonnull PlayerRef playerRef) {
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        if (settings == null || settings.hasSeenOvercharge()) {
            return;
        }
        settings.setSeenOvercharge(true);
        playerRef.sendMessage(Text.of("server.cultivation.technique.charge.playerMsg.overchargeExplained"));
    }
}
