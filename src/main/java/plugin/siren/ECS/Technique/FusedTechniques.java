/*
 * Builds four fused techniques, each a public static field whose initialiser passes
 * Technique.register a TechniqueRule from a private builder plus a cast method reference, so the
 * builders run in declaration order as the class initialises. Every cast method reads its numbers
 * through ctx.getParam, using fallbacks equal to the rule's own TechniqueParam defaults, and
 * passes them through ctx.scaled before applying them. The two attacks run two elemental
 * FlashyTechniques.strike passes. The two buffs call TechniqueBuffManager or ctx.healSelf. Each
 * method ends with particles and a translated message carrying the rounded figures it applied.
 */
package plugin.siren.ECS.Technique;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.TechniqueBuffManager;
import plugin.siren.Utils.Text;

/**
 * The four arts Technique Fusion produces, each born of two fully mastered parents (see
 * TechniqueConfig's Fusions). They are Fusion-Only: fusing the parents is the one way to learn
 * them. Registered in the technique catalogue when this class first loads.
 */
public final class FusedTechniques {

    /**
     * Particle asset ids handed to ctx.spawnParticle; frost and flame are both spawned at the
     * caster for the cataclysm.
     */
    private static final String SLASH_PARTICLE_ID = "Impact_Sword_Basic";
    private static final String LIGHTNING_PARTICLE_ID = "Lightning";
    private static final String WARD_PARTICLE_ID = "Cultivation_Metal";
    private static final String VITAL_PARTICLE_ID = "Cultivation_QiGathering";
    private static final String FROST_PARTICLE_ID = "Ice";
    private static final String FLAME_PARTICLE_ID = "Fire";

    /** Sword Qi Slash + Nine Heavens Thunder Palm: a wide slash, then lightning on all it cut. */
    public static final Technique THUNDEROUS_BLADE_REQUIEM = Technique.register(
            "thunderous_blade_requiem",
            "Thunderous Blade Requiem",
            "server.cultivation.technique.thunderous_blade_requiem.name",
            "server.cultivation.technique.thunderous_blade_requiem.description",
            thunderousBladeRequiemRule(),
            FusedTechniques::thunderousBladeRequiem);

    /** Iron Body + Qi Barrier: a deep damage reduction and a shield at once. */
    public static final Technique DIAMOND_SOVEREIGN_WARD = Technique.register(
            "diamond_sovereign_ward",
            "Diamond Sovereign Ward",
            "server.cultivation.technique.diamond_sovereign_ward.name",
            "server.cultivation.technique.diamond_sovereign_ward.description",
            diamondSovereignWardRule(),
            FusedTechniques::diamondSovereignWard);

    /** Healing Pulse + Qi Infusion: a great heal that leaves the caster surging. */
    public static final Technique VITAL_ASCENDANCE = Technique.register(
            "vital_ascendance",
            "Vital Ascendance",
            "server.cultivation.technique.vital_ascendance.name",
            "server.cultivation.technique.vital_ascendance.description",
            vitalAscendanceRule(),
            FusedTechniques::vitalAscendance);

    /** Frozen Domain + Blazing Lotus: frost locks everything around, then flame shatters it. */
    public static final Technique FROST_FLAME_CATACLYSM = Technique.register(
            "frost_flame_cataclysm",
            "Frost-Flame Cataclysm",
            "server.cultivation.technique.frost_flame_cataclysm.name",
            "server.cultivation.technique.frost_flame_cataclysm.description",
            frostFlameCataclysmRule(),
            FusedTechniques::frostFlameCataclysm);

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private FusedTechniques() {
    }

    // ═══════════════════════════════════════════════════════════════════
    //  THUNDEROUS BLADE REQUIEM
    // ═══════════════════════════════════════════════════════════════════

    @Nonnull
    private static TechniqueRule thunderousBladeRequiemRule() {
        // Every getParam fallback in thunderousBladeRequiem matches a default listed here. The
        // baseDamage call passes 45 and 9, the same values as BaseDamage and DamagePerRealm, so
        // keep the two places in step when retuning.
        return new TechniqueRule(
                "thunderous_blade_requiem",
                true,
                false,
                "",
                "METAL,LIGHTNING",
                "",
                "SOUL_FORMATION",
                90.0f,
                18.0f,
                new TechniqueParam[] {
                    new TechniqueParam("Range", 10.0f),
                    new TechniqueParam("ConeHalfAngleDegrees", 60.0f),
                    new TechniqueParam("BaseDamage", 45.0f),
                    new TechniqueParam("DamagePerRealm", 9.0f),
                    new TechniqueParam("LightningPercentOfSlash", 60.0f)
                })
                .fusionOnly();
    }

    /**
     * Makes two strike passes over the same cone: a Metal slash, then a Lightning strike at a
     * percentage of the slash.
     */
    private static void thunderousBladeRequiem(@Nonnull TechniqueContext ctx) {
        Vector3d pos = ctx.getPosition();
        Vector3d look = ctx.getLookDirection();
        // Both vectors are needed, the position for the strike origin and the look direction for
        // the cone and the lightning particle, so a missing one cancels the cast with no damage
        // and no message.
        if (pos == null || look == null) {
            return;
        }
        float range = ctx.getParam("Range", 10.0f);
        // The slash damage is scaled once here and then reused, so the lightning pass inherits the
        // same scaling.
        float slash = ctx.scaled(FlashyTechniques.baseDamage(ctx, 45.0f, 9.0f));
        // The one cone predicate serves both strikes, which keeps the lightning on the same arc as
        // the slash.
        var inCone = FlashyTechniques.inFront(ctx, pos, look, ctx.getParam("ConeHalfAngleDegrees", 60.0f));
        // Only the slash pass's count is kept; the message reports how many the blade hit, and the
        // lightning pass's return value is discarded.
        int hits = FlashyTechniques.strike(ctx, pos, range, slash,
                FlashyTechniques.resolveCauseIndex(DaoElement.METAL.getDamageCauseId()), inCone);
        // The thunder answers the blade: everything the slash reached is struck again.
        FlashyTechniques.strike(ctx, pos, range, slash * ctx.getParam("LightningPercentOfSlash", 60.0f) / 100f,
                FlashyTechniques.resolveCauseIndex(DaoElement.LIGHTNING.getDamageCauseId()), inCone);
        // Copying the position keeps the context's vector apart from whatever the particle call
        // does with the one it receives.
        ctx.spawnParticle(SLASH_PARTICLE_ID, new Vector3d(pos), 1.5f);
        // JOML's mul and add change the vector in place, so look is copied first. With a Range of
        // 10, the lightning appears 5 blocks ahead of the caster along the look direction.
        ctx.spawnParticle(LIGHTNING_PARTICLE_ID, new Vector3d(look).mul(range / 2.0).add(pos), 1.5f);
        // The hits count picks the hit or miss message key, and the same count fills its hits
        // parameter.
        ctx.sendMessage(Text.of("server.cultivation.technique.thunderous_blade_requiem.playerMsg." + (hits > 0 ? "hit" : "miss"))
                .param("hits", String.valueOf(hits)));
    }

    // ═══════════════════════════════════════════════════════════════════
    //  DIAMOND SOVEREIGN WARD
    // ═══════════════════════════════════════════════════════════════════

    @Nonnull
    private static TechniqueRule diamondSovereignWardRule() {
        // The defaults listed here match the fallbacks in diamondSovereignWard; DurationSeconds
        // sets both buffs.
        return new TechniqueRule(
                "diamond_sovereign_ward",
                true,
                false,
                "",
                "EARTH,METAL",
                "",
                "GOLDEN_CORE_FORMATION",
                70.0f,
                40.0f,
                new TechniqueParam[] {
                    new TechniqueParam("DurationSeconds", 15.0f),
                    new TechniqueParam("ReductionPercent", 45.0f),
                    new TechniqueParam("ReductionPercentPerRealm", 2.0f),
                    new TechniqueParam("BaseShieldAmount", 120.0f),
                    new TechniqueParam("ShieldPerRealm", 25.0f)
                })
                .fusionOnly();
    }

    /**
     * Applies the Iron Body reduction and the Qi Barrier shield together, with one shared
     * duration.
     */
    private static void diamondSovereignWard(@Nonnull TechniqueContext ctx) {
        float duration = ctx.getParam("DurationSeconds", 15.0f);
        // The cap is applied after scaling, so no realm or scale factor can push the reduction
        // past 90. At realm index 5 the unscaled value is 45 + 2 × 5 = 55.
        float reduction = Math.min(90.0f, ctx.scaled(ctx.getParam("ReductionPercent", 45.0f)
                + ctx.getParam("ReductionPercentPerRealm", 2.0f) * ctx.getRealmIndex()));
        // At realm index 4 the shield is 120 + 25 × 4 = 220 before scaling.
        float shield = ctx.scaled(ctx.getParam("BaseShieldAmount", 120.0f)
                + ctx.getParam("ShieldPerRealm", 25.0f) * ctx.getRealmIndex());
        // Both buffs go to the caster's own ref through the context's accessor.
        TechniqueBuffManager.activateIronBody(ctx.getAccessor(), ctx.getRef(), duration, reduction);
        TechniqueBuffManager.activateQiBarrier(ctx.getAccessor(), ctx.getRef(), duration, shield);
        Vector3d pos = ctx.getPosition();
        // Only the particle needs a position; the buffs and the message still apply when it is
        // null.
        if (pos != null) {
            ctx.spawnParticle(WARD_PARTICLE_ID, pos, 1.2f);
        }
        // The figures are rounded for display only; the buffs receive the unrounded floats.
        ctx.sendMessage(Text.of("server.cultivation.technique.diamond_sovereign_ward.playerMsg.activated")
                .param("reduction", String.valueOf(Math.round(reduction)))
                .param("amount", String.valueOf(Math.round(shield)))
                .param("duration", String.valueOf(Math.round(duration))));
    }

    // ═══════════════════════════════════════════════════════════════════
    //  VITAL ASCENDANCE
    // ═══════════════════════════════════════════════════════════════════

    @Nonnull
    private static TechniqueRule vitalAscendanceRule() {
        // The defaults listed here match the fallbacks read in vitalAscendance.
        return new TechniqueRule(
                "vital_ascendance",
                true,
                false,
                "",
                "WOOD,FIRE",
                "",
                "FOUNDATION_ESTABLISHMENT",
                60.0f,
                30.0f,
                new TechniqueParam[] {
                    new TechniqueParam("BaseHeal", 80.0f),
                    new TechniqueParam("HealPerRealm", 18.0f),
                    new TechniqueParam("DurationSeconds", 15.0f),
                    new TechniqueParam("DamageBonusPercent", 35.0f),
                    new TechniqueParam("DamageBonusPercentPerRealm", 3.0f)
                })
                .fusionOnly();
    }

    /**
     * Heals the caster and grants a timed Qi Infusion damage bonus, both growing with realm index.
     */
    private static void vitalAscendance(@Nonnull TechniqueContext ctx) {
        // At realm index 3 the heal is 80 + 18 × 3 = 134 before scaling.
        float heal = ctx.scaled(ctx.getParam("BaseHeal", 80.0f) + ctx.getParam("HealPerRealm", 18.0f) * ctx.getRealmIndex());
        float duration = ctx.getParam("DurationSeconds", 15.0f);
        // The bonus scales the same way as the heal. At realm index 3 it is 35 + 3 × 3 = 44 before
        // scaling.
        float bonus = ctx.scaled(ctx.getParam("DamageBonusPercent", 35.0f)
                + ctx.getParam("DamageBonusPercentPerRealm", 3.0f) * ctx.getRealmIndex());
        // The heal lands before the buff starts, and neither one depends on position.
        ctx.healSelf(heal);
        TechniqueBuffManager.activateQiInfusion(ctx.getAccessor(), ctx.getRef(), duration, bonus);
        Vector3d pos = ctx.getPosition();
        if (pos != null) {
            ctx.spawnParticle(VITAL_PARTICLE_ID, pos, 1.2f);
        }
        ctx.sendMessage(Text.of("server.cultivation.technique.vital_ascendance.playerMsg.activated")
                .param("amount", String.valueOf(Math.round(heal)))
                .param("bonus", String.valueOf(Math.round(bonus)))
                .param("duration", String.valueOf(Math.round(duration))));
    }

    // ═══════════════════════════════════════════════════════════════════
    //  FROST-FLAME CATACLYSM
    // ═══════════════════════════════════════════════════════════════════

    @Nonnull
    private static TechniqueRule frostFlameCataclysmRule() {
        // The defaults listed here match the fallbacks in frostFlameCataclysm; there is no cone,
        // only a radius.
        return new TechniqueRule(
                "frost_flame_cataclysm",
                true,
                false,
                "",
                "ICE,FIRE",
                "",
                "NASCENT_SOUL",
                85.0f,
                22.0f,
                new TechniqueParam[] {
                    new TechniqueParam("Radius", 8.0f),
                    new TechniqueParam("BaseDamage", 30.0f),
                    new TechniqueParam("DamagePerRealm", 7.0f)
                })
                .fusionOnly();
    }

    /**
     * Hits everything in a sphere around the caster twice, once as Ice and once as Fire, for the
     * same damage each time.
     */
    private static void frostFlameCataclysm(@Nonnull TechniqueContext ctx) {
        Vector3d pos = ctx.getPosition();
        if (pos == null) {
            return;
        }
        // The radius is shared by both passes, so the fire covers the same area as the frost.
        float radius = ctx.getParam("Radius", 8.0f);
        float each = ctx.scaled(FlashyTechniques.baseDamage(ctx, 30.0f, 7.0f));
        // The always-true predicate leaves target selection entirely to strike. Only the Ice
        // pass's count is kept for the message.
        int hits = FlashyTechniques.strike(ctx, pos, radius, each,
                FlashyTechniques.resolveCauseIndex(DaoElement.ICE.getDamageCauseId()), target -> true);
        FlashyTechniques.strike(ctx, pos, radius, each,
                FlashyTechniques.resolveCauseIndex(DaoElement.FIRE.getDamageCauseId()), target -> true);
        // Both particles are spawned at copies of the caster's position.
        ctx.spawnParticle(FROST_PARTICLE_ID, new Vector3d(pos), 1.5f);
        ctx.spawnParticle(FLAME_PARTICLE_ID, new Vector3d(pos), 1.5f);
        ctx.sendMessage(Text.of("server.cultivation.technique.frost_flame_cataclysm.playerMsg." + (hits > 0 ? "hit" : "miss"))
                .param("hits", String.valueOf(hits)));
    }
}
