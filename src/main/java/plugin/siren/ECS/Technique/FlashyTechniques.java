package plugin.siren.ECS.Technique;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.Oath.AreaEffectHitTracker;
import plugin.siren.Utils.Text;

/**
 * The three showpiece charged arts - Piercing Sun Qi Beam, Myriad Swords Return and Starfall
 * Strike - and the area-strike helpers the other technique sets of this package share. Each art's
 * power is scaled by the charge released ({@link ChargedTechniqueEffect.Charge#ratio()}) on top of
 * mastery.
 */
public final class FlashyTechniques {

    private static final String BEAM_PARTICLE_ID = "Cultivation_AdvancementBeam";
    private static final String SWORD_PARTICLE_ID = "Impact_Sword_Basic";
    private static final String STARFALL_PARTICLE_ID = "VoidImpact";

    private FlashyTechniques() {
    }

    // ═══════════════════════════════════════════════════════════════════
    //  PIERCING SUN QI BEAM: a straight beam along the caster's gaze
    // ═══════════════════════════════════════════════════════════════════

    @Nonnull
    public static TechniqueRule qiBeamRule() {
        // Every entity within BeamWidth of the line out to Range takes the same damage.
        return new TechniqueRule(
                "qi_beam",
                true,
                false,
                "",
                "FIRE",
                DaoElement.FIRE.getDamageCauseId(),
                "GOLDEN_CORE_FORMATION",
                45.0f,
                16.0f,
                new TechniqueParam[] {
                    new TechniqueParam("Range", 24.0f),
                    new TechniqueParam("BeamWidth", 1.5f),
                    new TechniqueParam("BaseDamage", 40.0f),
                    new TechniqueParam("DamagePerRealm", 9.0f),
                    new TechniqueParam("ChargeMinSeconds", 1.0f),
                    new TechniqueParam("ChargeMaxSeconds", 4.0f),
                    new TechniqueParam("ChargeQiPerSecond", 6.0f),
                    new TechniqueParam("ChargePowerAtFull", 1.0f),
                    new TechniqueParam("ChargeMoveTolerance", 1.5f),
                    new TechniqueParam("OverchargeMaxSeconds", 2.0f),
                    new TechniqueParam("OverchargePowerAtFull", 1.4f)
                })
                .charged();
    }

    public static void qiBeam(@Nonnull TechniqueContext ctx, @Nonnull ChargedTechniqueEffect.Charge charge) {
        Vector3d eye = ctx.getEyePosition();
        Vector3d look = ctx.getLookDirection();
        if (eye == null || look == null || look.lengthSquared() < 1.0E-6) {
            return;
        }
        Vector3d dir = new Vector3d(look).normalize();
        float range = ctx.getParam("Range", 24.0f);
        float width = ctx.getParam("BeamWidth", 1.5f);
        float damage = ctx.scaled(baseDamage(ctx, 40.0f, 9.0f)) * charge.ratio();
        // The beam is collected as a sphere around its midpoint, then narrowed to the line.
        Vector3d mid = new Vector3d(dir).mul(range / 2.0).add(eye);
        int hits = strike(ctx, mid, range / 2.0f + width, damage, target -> {
            Vector3d pos = positionOf(ctx.getAccessor(), target);
            if (pos == null) {
                return false;
            }
            Vector3d offset = new Vector3d(pos).add(0, 1.0, 0).sub(eye);
            double along = offset.dot(dir);
            if (along < 0 || along > range) {
                return false;
            }
            // Distance from the line: the offset minus its projection onto the beam.
            return new Vector3d(dir).mul(along).sub(offset).length() <= width;
        });
        for (int step = 2; step <= (int) range; step += 4) {
            ctx.spawnParticle(BEAM_PARTICLE_ID, new Vector3d(dir).mul(step).add(eye), 0.6f);
        }
        sendHits(ctx, "qi_beam", hits, charge);
    }

    // ═══════════════════════════════════════════════════════════════════
    //  MYRIAD SWORDS RETURN: a rain of sword qi on every foe around
    // ═══════════════════════════════════════════════════════════════════

    @Nonnull
    public static TechniqueRule myriadSwordsRule() {
        // SwordsPerTarget blades fall on each foe; each blade deals BladeDamage + BladeDamagePerRealm.
        return new TechniqueRule(
                "myriad_swords",
                true,
                false,
                "",
                "METAL",
                DaoElement.METAL.getDamageCauseId(),
                "NASCENT_SOUL",
                70.0f,
                24.0f,
                new TechniqueParam[] {
                    new TechniqueParam("Radius", 10.0f),
                    new TechniqueParam("SwordsPerTarget", 3.0f),
                    new TechniqueParam("BladeDamage", 14.0f),
                    new TechniqueParam("BladeDamagePerRealm", 3.0f),
                    new TechniqueParam("ChargeMinSeconds", 1.5f),
                    new TechniqueParam("ChargeMaxSeconds", 5.0f),
                    new TechniqueParam("ChargeQiPerSecond", 8.0f),
                    new TechniqueParam("ChargePowerAtFull", 1.0f),
                    new TechniqueParam("ChargeMoveTolerance", 2.0f),
                    new TechniqueParam("OverchargeMaxSeconds", 2.5f),
                    new TechniqueParam("OverchargePowerAtFull", 1.35f)
                })
                .charged();
    }

    public static void myriadSwords(@Nonnull TechniqueContext ctx, @Nonnull ChargedTechniqueEffect.Charge charge) {
        Vector3d pos = ctx.getPosition();
        if (pos == null) {
            return;
        }
        // A fuller charge calls more blades: at least one, rounded to the nearest whole sword.
        int swords = Math.max(1, Math.round(ctx.getParam("SwordsPerTarget", 3.0f) * Math.min(1f, charge.ratio())));
        float blade = ctx.scaled(ctx.getParam("BladeDamage", 14.0f)
                + ctx.getParam("BladeDamagePerRealm", 3.0f) * ctx.getRealmIndex()) * Math.max(1f, charge.ratio());
        int hits = strike(ctx, pos, ctx.getParam("Radius", 10.0f), blade * swords, target -> true);
        ctx.spawnParticle(SWORD_PARTICLE_ID, new Vector3d(pos).add(0, 3.0, 0), 1.5f);
        ctx.sendMessage(Text.of("server.cultivation.technique.myriad_swords.playerMsg." + (hits > 0 ? "hit" : "miss"))
                .param("hits", String.valueOf(hits))
                .param("swords", String.valueOf(swords))
                .param("charge", String.valueOf(Math.round(charge.ratio() * 100f))));
    }

    // ═══════════════════════════════════════════════════════════════════
    //  STARFALL STRIKE: a falling star on the ground ahead
    // ═══════════════════════════════════════════════════════════════════

    @Nonnull
    public static TechniqueRule starfallStrikeRule() {
        // The star lands Distance blocks ahead along the flat gaze and blasts everything within Radius.
        return new TechniqueRule(
                "starfall_strike",
                true,
                false,
                "",
                "VOID",
                DaoElement.VOID.getDamageCauseId(),
                "SOUL_FORMATION",
                90.0f,
                30.0f,
                new TechniqueParam[] {
                    new TechniqueParam("Distance", 12.0f),
                    new TechniqueParam("Radius", 6.0f),
                    new TechniqueParam("BaseDamage", 80.0f),
                    new TechniqueParam("DamagePerRealm", 14.0f),
                    new TechniqueParam("ChargeMinSeconds", 2.0f),
                    new TechniqueParam("ChargeMaxSeconds", 6.0f),
                    new TechniqueParam("ChargeQiPerSecond", 10.0f),
                    new TechniqueParam("ChargePowerAtFull", 1.0f),
                    new TechniqueParam("ChargeMoveTolerance", 1.0f),
                    new TechniqueParam("OverchargeMaxSeconds", 3.0f),
                    new TechniqueParam("OverchargePowerAtFull", 1.5f)
                })
                .charged();
    }

    public static void starfallStrike(@Nonnull TechniqueContext ctx, @Nonnull ChargedTechniqueEffect.Charge charge) {
        Vector3d pos = ctx.getPosition();
        Vector3d look = ctx.getLookDirection();
        if (pos == null || look == null) {
            return;
        }
        double flat = Math.sqrt(look.x() * look.x() + look.z() * look.z());
        // Looking straight up or down drops the star on the caster's own feet.
        Vector3d impact = flat < 1.0E-6
                ? new Vector3d(pos)
                : new Vector3d(look.x() / flat, 0, look.z() / flat).mul(ctx.getParam("Distance", 12.0f)).add(pos);
        float damage = ctx.scaled(baseDamage(ctx, 80.0f, 14.0f)) * charge.ratio();
        int hits = strike(ctx, impact, ctx.getParam("Radius", 6.0f), damage, target -> true);
        ctx.spawnParticle(STARFALL_PARTICLE_ID, new Vector3d(impact), 2.0f);
        sendHits(ctx, "starfall_strike", hits, charge);
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Shared strike helpers (package-private: the other technique sets use them too)
    // ═══════════════════════════════════════════════════════════════════

    /** BaseDamage + DamagePerRealm × realm index, with the given fallbacks. */
    static float baseDamage(@Nonnull TechniqueContext ctx, float base, float perRealm) {
        return ctx.getParam("BaseDamage", base) + ctx.getParam("DamagePerRealm", perRealm) * ctx.getRealmIndex();
    }

    /**
     * Deals {@code damage} of the rule's damage type to every other entity with stats within
     * {@code radius} of {@code center} that {@code filter} accepts. Returns the hit count. All hits
     * of one cast share one area-effect window.
     */
    static int strike(@Nonnull TechniqueContext ctx, @Nonnull Vector3d center, float radius, float damage,
                      @Nonnull Predicate<Ref<EntityStore>> filter) {
        return strike(ctx, center, radius, damage, resolveCauseIndex(ctx.getRule().getDamageType()), filter);
    }

    /** {@link #strike(TechniqueContext, Vector3d, float, float, Predicate)} with an explicit damage cause. */
    static int strike(@Nonnull TechniqueContext ctx, @Nonnull Vector3d center, float radius, float damage,
                      int causeIndex, @Nonnull Predicate<Ref<EntityStore>> filter) {
        if (damage <= 0f || radius <= 0f) {
            return 0;
        }
        ComponentAccessor<EntityStore> store = ctx.getAccessor();
        Ref<EntityStore> caster = ctx.getRef();
        List<Ref<EntityStore>> targets = new ArrayList<>();
        collect(ctx, center, radius, target -> {
            if (filter.test(target)) {
                targets.add(target);
            }
        });
        int hits = 0;
        AreaEffectHitTracker.beginAreaEffect();
        try {
            for (Ref<EntityStore> target : targets) {
                if (!target.isValid()) {
                    continue;
                }
                DamageSystems.executeDamage(target, store, new Damage(new Damage.EntitySource(caster), causeIndex, damage));
                hits++;
            }
        } finally {
            AreaEffectHitTracker.endAreaEffect();
        }
        return hits;
    }

    /**
     * Hands every valid entity with stats within {@code radius} of {@code center}, other than the
     * caster, to {@code sink}.
     */
    static void collect(@Nonnull TechniqueContext ctx, @Nonnull Vector3d center, float radius,
                        @Nonnull Consumer<Ref<EntityStore>> sink) {
        ComponentAccessor<EntityStore> store = ctx.getAccessor();
        Ref<EntityStore> caster = ctx.getRef();
        // The thread-local list is copied, since a damage callee may collect again on this thread.
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        store.getResource(EntityModule.get().getEntitySpatialResourceType())
                .getSpatialStructure().collect(center, radius, nearby);
        for (Ref<EntityStore> target : new ArrayList<>(nearby)) {
            if (target.isValid() && target.getIndex() != caster.getIndex()
                    && store.getComponent(target, EntityStatMap.getComponentType()) != null) {
                sink.accept(target);
            }
        }
    }

    /** Foot position of an entity, or null without a transform. */
    @Nullable
    static Vector3d positionOf(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        return transform == null ? null : transform.getPosition();
    }

    /**
     * A filter accepting targets inside a horizontal cone of {@code halfAngleDegrees} around the
     * caster's flat gaze; targets straight above or below are outside it.
     */
    @Nonnull
    static Predicate<Ref<EntityStore>> inFront(@Nonnull TechniqueContext ctx, @Nonnull Vector3d origin,
                                                @Nonnull Vector3d look, float halfAngleDegrees) {
        double flat = Math.sqrt(look.x() * look.x() + look.z() * look.z());
        double cos = Math.cos(Math.toRadians(halfAngleDegrees));
        return target -> {
            Vector3d pos = positionOf(ctx.getAccessor(), target);
            if (pos == null || flat < 1.0E-6) {
                return false;
            }
            double dx = pos.x() - origin.x();
            double dz = pos.z() - origin.z();
            double dist = Math.sqrt(dx * dx + dz * dz);
            return dist >= 1.0E-6 && (dx * look.x() + dz * look.z()) / (flat * dist) >= cos;
        };
    }

    /** The damage-cause index of an id, PHYSICAL when it is blank or unknown. */
    static int resolveCauseIndex(@Nullable String damageCauseId) {
        if (damageCauseId != null && !damageCauseId.isBlank()) {
            int index = DamageCause.getAssetMap().getIndex(damageCauseId);
            if (index != Integer.MIN_VALUE) {
                return index;
            }
        }
        return DamageCause.getAssetMap().getIndex(DamageCause.PHYSICAL.getId());
    }

    /** Heals the caster a percentage of the damage dealt and tells them how much. */
    static void drainToCaster(@Nonnull TechniqueContext ctx, float totalDamage, float healPercent) {
        if (totalDamage <= 0f || healPercent <= 0f) {
            return;
        }
        float heal = totalDamage * (healPercent / 100f);
        ctx.healSelf(heal);
        ctx.sendMessage(Text.of("server.cultivation.technique.playerMsg.drained")
                .param("amount", String.valueOf(Math.round(heal))));
    }

    /** The "<id>.playerMsg.hit/miss" line with the hit count and the charge released. */
    static void sendHits(@Nonnull TechniqueContext ctx, @Nonnull String id, int hits,
                         @Nonnull ChargedTechniqueEffect.Charge charge) {
        ctx.sendMessage(Text.of("server.cultivation.technique." + id + ".playerMsg." + (hits > 0 ? "hit" : "miss"))
                .param("hits", String.valueOf(hits))
                .param("charge", String.valueOf(Math.round(charge.ratio() * 100f))));
    }
}
