/*
 * Builds the fist arts: each rule method supplies a TechniqueRule whose parameter defaults match
 * the fallbacks its effect method passes to ctx.getParam, so a missing config entry behaves like
 * the shipped default. Each effect reads the caster's position (and gaze for the two forward
 * arts), prices damage through fistDamage, deals it with the FlashyTechniques strike helpers,
 * spawns a particle and messages the caster. Crashing Mountain Fist hits everything in a forward
 * cone. Hundred Rending Fists picks one nearest target and strikes it repeatedly. Heaven-Shaking
 * Fist runs on a released Charge, which scales both its radius and its damage.
 */
package plugin.siren.ECS.Technique;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.FistManager;
import plugin.siren.Utils.Text;

/**
 * The three fist arts. All are unarmed-only (they refuse while a weapon is in hand) and their
 * damage also scales on the caster's fist ladder ({@link FistManager#getDamageMultiplier}).
 * Heaven-Shaking Fist is charged; the other two strike at once.
 */
public final class FistTechniques {

    private static final String IMPACT_PARTICLE_ID = "Impact_Sword_Basic";
    private static final String QUAKE_PARTICLE_ID = "Cultivation_Earth";

    private FistTechniques() {
    }

    /** Mastery, then the fist ladder, on top of the art's base damage. */
    private static float fistDamage(@Nonnull TechniqueContext ctx, float base, float perRealm) {
        // BaseDamage plus DamagePerRealm times realm index comes first, so at realm index 2 the
        // Crashing Mountain defaults give 24 + 6 × 2 = 36; ctx.scaled applies to that sum, and the
        // fist multiplier applies to the scaled result.
        return ctx.scaled(FlashyTechniques.baseDamage(ctx, base, perRealm))
                * FistManager.getDamageMultiplier(ctx.getAccessor(), ctx.getRef());
    }

    // ═══════════════════════════════════════════════════════════════════
    //  CRASHING MOUNTAIN FIST: one heavy blow into the foes just ahead
    // ═══════════════════════════════════════════════════════════════════

    @Nonnull
    public static TechniqueRule crashingMountainFistRule() {
        // The BaseDamage and DamagePerRealm entries here are read back through fistDamage, and
        // Range and the cone angle through getParam, so change these values and the fallbacks
        // below together.
        return new TechniqueRule(
                "crashing_mountain_fist",
                true,
                false,
                "",
                "EARTH",
                DaoElement.EARTH.getDamageCauseId(),
                "QI_CONDENSATION",
                20.0f,
                8.0f,
                new TechniqueParam[] {
                    new TechniqueParam("Range", 4.0f),
                    new TechniqueParam("ConeHalfAngleDegrees", 40.0f),
                    new TechniqueParam("BaseDamage", 24.0f),
                    new TechniqueParam("DamagePerRealm", 6.0f)
                })
                .unarmedOnly();
    }

    public static void crashingMountainFist(@Nonnull TechniqueContext ctx) {
        Vector3d pos = ctx.getPosition();
        Vector3d look = ctx.getLookDirection();
        // Without a position or gaze the cast does nothing and sends no message.
        if (pos == null || look == null) {
            return;
        }
        float damage = fistDamage(ctx, 24.0f, 6.0f);
        // Targets are first gathered in a sphere of Range around the feet and then narrowed to a
        // horizontal cone with a 40° half-angle; the return value counts only entities actually
        // damaged.
        int hits = FlashyTechniques.strike(ctx, pos, ctx.getParam("Range", 4.0f), damage,
                FlashyTechniques.inFront(ctx, pos, look, ctx.getParam("ConeHalfAngleDegrees", 40.0f)));
        // The impact puff sits 1.5 times the look vector ahead of the feet and one block up.
        ctx.spawnParticle(IMPACT_PARTICLE_ID, new Vector3d(look).mul(1.5).add(pos).add(0, 1.0, 0), 1.2f);
        ctx.sendMessage(Text.of("server.cultivation.technique.crashing_mountain_fist.playerMsg." + (hits > 0 ? "hit" : "miss"))
                .param("hits", String.valueOf(hits)));
    }

    // ═══════════════════════════════════════════════════════════════════
    //  HUNDRED RENDING FISTS: a barrage of blows on the nearest foe ahead
    // ═══════════════════════════════════════════════════════════════════

    @Nonnull
    public static TechniqueRule hundredRendingFistsRule() {
        // Blows strikes land on the one nearest foe in front, each dealing the blow damage.
        return new TechniqueRule(
                "hundred_rending_fists",
                true,
                false,
                "",
                "WIND",
                "",
                "FOUNDATION_ESTABLISHMENT",
                35.0f,
                14.0f,
                new TechniqueParam[] {
                    new TechniqueParam("Range", 3.5f),
                    new TechniqueParam("Blows", 6.0f),
                    new TechniqueParam("BaseDamage", 7.0f),
                    new TechniqueParam("DamagePerRealm", 2.0f)
                })
                .unarmedOnly();
    }

    public static void hundredRendingFists(@Nonnull TechniqueContext ctx) {
        Vector3d pos = ctx.getPosition();
        Vector3d look = ctx.getLookDirection();
        if (pos == null || look == null) {
            return;
        }
        float range = ctx.getParam("Range", 3.5f);
        // nearestInFront uses a 30° half-angle, narrower than the Crashing Mountain cone.
        Ref<EntityStore> target = nearestInFront(ctx, pos, look, range);
        if (target == null) {
            ctx.sendMessage(Text.of("server.cultivation.technique.hundred_rending_fists.playerMsg.miss"));
            return;
        }
        // Blows is rounded and floored at one, so 0.3 gives a single blow and 6.4 gives six.
        int blows = Math.max(1, Math.round(ctx.getParam("Blows", 6.0f)));
        float perBlow = fistDamage(ctx, 7.0f, 2.0f);
        int landed = 0;
        // Each blow re-collects around the caster's original position with a filter matching only
        // the target. The loop stops once the target is no longer valid, and a blow after the
        // target leaves range adds nothing, so landed can be less than blows.
        for (int blow = 0; blow < blows && target.isValid(); blow++) {
            landed += FlashyTechniques.strike(ctx, pos, range, perBlow, candidate -> candidate.equals(target));
        }
        // The particle marks where the target stands after the barrage and is skipped when it has
        // no transform.
        Vector3d at = FlashyTechniques.positionOf(ctx.getAccessor(), target);
        if (at != null) {
            ctx.spawnParticle(IMPACT_PARTICLE_ID, new Vector3d(at).add(0, 1.0, 0), 0.8f);
        }
        ctx.sendMessage(Text.of("server.cultivation.technique.hundred_rending_fists.playerMsg.hit")
                .param("blows", String.valueOf(landed)));
    }

    /** The nearest stat-bearing entity within {@code range} inside a 60° cone ahead, or null. */
    @Nullable
    private static Ref<EntityStore> nearestInFront(@Nonnull TechniqueContext ctx, @Nonnull Vector3d pos,
                                                   @Nonnull Vector3d look, float range) {
        // Candidates are gathered first and measured afterwards, because collect only hands them
        // over one at a time.
        List<Ref<EntityStore>> found = new ArrayList<>();
        Predicate<Ref<EntityStore>> ahead = FlashyTechniques.inFront(ctx, pos, look, 30.0f);
        FlashyTechniques.collect(ctx, pos, range, candidate -> {
            if (ahead.test(candidate)) {
                found.add(candidate);
            }
        });
        Ref<EntityStore> nearest = null;
        double best = Double.MAX_VALUE;
        for (Ref<EntityStore> candidate : found) {
            Vector3d at = FlashyTechniques.positionOf(ctx.getAccessor(), candidate);
            // Squared distances from the caster's feet are enough for ordering; on a tie the first
            // candidate found is kept.
            if (at != null && at.distanceSquared(pos) < best) {
                best = at.distanceSquared(pos);
                nearest = candidate;
            }
        }
        return nearest;
    }

    // ═══════════════════════════════════════════════════════════════════
    //  HEAVEN-SHAKING FIST: a gathered blow that shakes the ground around
    // ═══════════════════════════════════════════════════════════════════

    @Nonnull
    public static TechniqueRule heavenShakingFistRule() {
        // The shockwave's radius grows with the charge, from half of Radius to all of it.
        return new TechniqueRule(
                "heaven_shaking_fist",
                true,
                false,
                "",
                "EARTH",
                DaoElement.EARTH.getDamageCauseId(),
                "GOLDEN_CORE_FORMATION",
                50.0f,
                20.0f,
                new TechniqueParam[] {
                    new TechniqueParam("Radius", 7.0f),
                    new TechniqueParam("BaseDamage", 55.0f),
                    new TechniqueParam("DamagePerRealm", 11.0f),
                    new TechniqueParam("ChargeMinSeconds", 1.0f),
                    new TechniqueParam("ChargeMaxSeconds", 4.0f),
                    new TechniqueParam("ChargeQiPerSecond", 7.0f),
                    new TechniqueParam("ChargePowerAtFull", 1.0f),
                    new TechniqueParam("ChargeMoveTolerance", 1.5f),
                    new TechniqueParam("OverchargeMaxSeconds", 2.0f),
                    new TechniqueParam("OverchargePowerAtFull", 1.3f)
                })
                .charged()
                .unarmedOnly();
    }

    public static void heavenShakingFist(@Nonnull TechniqueContext ctx, @Nonnull ChargedTechniqueEffect.Charge charge) {
        Vector3d pos = ctx.getPosition();
        if (pos == null) {
            return;
        }
        // The radius runs from half of Radius to all of it: a ratio of 0.5 gives 7 × 0.75 = 5.25.
        // The min caps it, so an overcharged ratio of 1.3 still gives 7.
        float radius = ctx.getParam("Radius", 7.0f) * (0.5f + 0.5f * Math.min(1f, charge.ratio()));
        // Damage is not capped, so an overcharged ratio of 1.3 deals 130% of the fist damage.
        float damage = fistDamage(ctx, 55.0f, 11.0f) * charge.ratio();
        // The shockwave accepts every target; collect already drops the caster and entities
        // without stats.
        int hits = FlashyTechniques.strike(ctx, pos, radius, damage, target -> true);
        // The particle scale follows the radius, about 2.33 at the full 7 blocks.
        ctx.spawnParticle(QUAKE_PARTICLE_ID, new Vector3d(pos), radius / 3.0f);
        // The message carries the hit count and the released ratio as a whole percentage.
        FlashyTechniques.sendHits(ctx, "heaven_shaking_fist", hits, charge);
    }
}
