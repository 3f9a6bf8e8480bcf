/*
 * Builds technique rules for dao elements and races, and runs the matching handlers. Each
 * technique is a pair: a rule factory that fills a TechniqueRule with an id, a realm string,
 * numeric settings and named TechniqueParams, and a handler that reads those params back from the
 * TechniqueContext by name, with a fallback default. Damage techniques go through burst and
 * strike: they compute base plus per-realm damage, pass it through ctx.scaled, hit every
 * qualifying entity in a radius, and return the total for lifesteal. Support techniques either
 * heal through ctx.healSelf or start a timed buff through TechniqueBuffManager.
 */
package plugin.siren.ECS.Technique;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.Oath.AreaEffectHitTracker;
import plugin.siren.Utils.TechniqueBuffManager;
import plugin.siren.Utils.Text;

/**
 * Rules and handlers for dao-element and race techniques: area bursts, lifesteal, self-heals and
 * buffs, each tuned by {@code TechniqueParam} values.
 */
public final class DaoAndRaceTechniques {

    /** Sword-impact burst used for most elements. */
    private static final String BURST_PARTICLE_ID = "Impact_Sword_Basic";
    /**
     * The lightning particle is used by thunderclap_descent and divine_descent. The qi-gathering
     * particle marks every heal and buff at the caster.
     */
    private static final String LIGHTNING_PARTICLE_ID = "Lightning";
    private static final String QI_PARTICLE_ID = "Cultivation_QiGathering";

    private DaoAndRaceTechniques() {
    }

    @Nonnull
    private static TechniqueRule burstRule(String id, DaoElement element, String unlockRealm,
                                           float qiCost, float cooldown,
                                           float radius, float baseDamage, float damagePerRealm) {
        // The element's enum name fills both element slots, and its damage cause id is passed
        // along. The three params carry exactly the names that burst reads back.
        return new TechniqueRule(id, true, true, element.name(), element.name(),
                element.getDamageCauseId(), unlockRealm, qiCost, cooldown, new TechniqueParam[]{
                new TechniqueParam("Radius", radius),
                new TechniqueParam("BaseDamage", baseDamage),
                new TechniqueParam("DamagePerRealm", damagePerRealm)});
    }

    // ---------------------------------------------------------------------------------------
    // Basic techniques (dao) — area bursts, plus void's on-hit drain.
    // ---------------------------------------------------------------------------------------

    @Nonnull
    public static TechniqueRule blazingLotusRule() {
        // At realm index 2, blazing_lotus starts from 18 + 5 × 2 = 28 damage before ctx.scaled,
        // applied within a radius of 6.
        return burstRule("blazing_lotus", DaoElement.FIRE, "FOUNDATION_ESTABLISHMENT",
                40f, 12f, 6f, 18f, 5f);
    }

    public static void blazingLotus(@Nonnull TechniqueContext ctx) {
        burst(ctx, "blazing_lotus", BURST_PARTICLE_ID);
    }

    @Nonnull
    public static TechniqueRule frozenDomainRule() {
        return burstRule("frozen_domain", DaoElement.ICE, "FOUNDATION_ESTABLISHMENT",
                40f, 14f, 7f, 14f, 4f);
    }

    public static void frozenDomain(@Nonnull TechniqueContext ctx) {
        burst(ctx, "frozen_domain", BURST_PARTICLE_ID);
    }

    @Nonnull
    public static TechniqueRule goldenEdgeRule() {
        return burstRule("golden_edge", DaoElement.METAL, "FOUNDATION_ESTABLISHMENT",
                38f, 10f, 5f, 22f, 6f);
    }

    public static void goldenEdge(@Nonnull TechniqueContext ctx) {
        burst(ctx, "golden_edge", BURST_PARTICLE_ID);
    }

    @Nonnull
    public static TechniqueRule galeRendRule() {
        return burstRule("gale_rend", DaoElement.WIND, "QI_CONDENSATION",
                28f, 8f, 6f, 12f, 3.5f);
    }

    public static void galeRend(@Nonnull TechniqueContext ctx) {
        burst(ctx, "gale_rend", BURST_PARTICLE_ID);
    }

    @Nonnull
    public static TechniqueRule venomMistRule() {
        return burstRule("venom_mist", DaoElement.POISON, "QI_CONDENSATION",
                30f, 16f, 6.5f, 10f, 4f);
    }

    public static void venomMist(@Nonnull TechniqueContext ctx) {
        burst(ctx, "venom_mist", BURST_PARTICLE_ID);
    }

    @Nonnull
    public static TechniqueRule thunderclapDescentRule() {
        return burstRule("thunderclap_descent", DaoElement.LIGHTNING, "GOLDEN_CORE_FORMATION",
                55f, 15f, 5.5f, 28f, 7f);
    }

    public static void thunderclapDescent(@Nonnull TechniqueContext ctx) {
        burst(ctx, "thunderclap_descent", LIGHTNING_PARTICLE_ID);
    }

    /** Earth: a crushing weight — a tight burst with a smaller radius. */
    @Nonnull
    public static TechniqueRule mountainPressRule() {
        return burstRule("mountain_press", DaoElement.EARTH, "FOUNDATION_ESTABLISHMENT", 42f,
                13f, 5f, 20f, 5.5f);
    }

    public static void mountainPress(@Nonnull TechniqueContext ctx) {
        burst(ctx, "mountain_press", BURST_PARTICLE_ID);
    }

    @Nonnull
    public static TechniqueRule voidDevourRule() {
        // Built directly rather than through burstRule because it needs a fourth param,
        // HealPercentOfDamage, which voidDevour reads after the burst.
        return new TechniqueRule("void_devour", true, true, "VOID", "VOID",
                DaoElement.VOID.getDamageCauseId(), "NASCENT_SOUL", 65f, 20f, new TechniqueParam[]{
                new TechniqueParam("Radius", 6f),
                new TechniqueParam("BaseDamage", 24f),
                new TechniqueParam("DamagePerRealm", 6f),
                new TechniqueParam("HealPercentOfDamage", 25f)});
    }

    public static void voidDevour(@Nonnull TechniqueContext ctx) {
        float total = burst(ctx, "void_devour", BURST_PARTICLE_ID);
        // The drain uses burst's total. For example, 30 damage per target on 4 targets gives 120,
        // and 25 percent of that heals the caster for 30.
        drainToCaster(ctx, total, ctx.getParam("HealPercentOfDamage", 25f));
    }

    // ---------------------------------------------------------------------------------------
    // Basic techniques (dao — support).
    // ---------------------------------------------------------------------------------------

    /** Wood: self-heal that strengthens with realm. */
    @Nonnull
    public static TechniqueRule verdantRenewalRule() {
        return new TechniqueRule("verdant_renewal", true, true, "WOOD", "WOOD", "",
                "QI_CONDENSATION", 30f, 25f, new TechniqueParam[]{
                new TechniqueParam("BaseHeal", 30f),
                new TechniqueParam("HealPerRealm", 9f)});
    }

    public static void verdantRenewal(@Nonnull TechniqueContext ctx) {
        // At realm index 2 this is 30 + 9 × 2 = 48 before scaling. The message shows the scaled
        // value rounded to a whole number.
        float heal = ctx.scaled(ctx.getParam("BaseHeal", 30f)
                + ctx.getParam("HealPerRealm", 9f) * ctx.getRealmIndex());
        healCaster(ctx, heal);
        ctx.sendMessage(Text.of("server.cultivation.technique.verdant_renewal.playerMsg.activated")
                .param("amount", String.valueOf(Math.round(heal))));
    }

    /** Water: flowing precision — damage reduction (reuses the iron-body buff runtime). */
    @Nonnull
    public static TechniqueRule flowingCurrentRule() {
        return new TechniqueRule("flowing_current", true, true, "WATER", "WATER", "",
                "QI_CONDENSATION", 26f, 20f, new TechniqueParam[]{
                new TechniqueParam("DurationSeconds", 10f),
                new TechniqueParam("BaseReductionPercent", 12f),
                new TechniqueParam("ReductionPerRealm", 3f)});
    }

    public static void flowingCurrent(@Nonnull TechniqueContext ctx) {
        // Only the reduction percent scales with realm and ctx.scaled; the duration is taken as
        // is. At realm index 1 the reduction is 12 + 3 = 15 before scaling.
        float reduction = ctx.scaled(ctx.getParam("BaseReductionPercent", 12f)
                + ctx.getParam("ReductionPerRealm", 3f) * ctx.getRealmIndex());
        float duration = ctx.getParam("DurationSeconds", 10f);
        TechniqueBuffManager.activateIronBody(ctx.getAccessor(), ctx.getRef(), duration, reduction);
        spawnAtCaster(ctx, QI_PARTICLE_ID);
        ctx.sendMessage(Text.of("server.cultivation.technique.flowing_current.playerMsg.activated")
                .param("reduction", String.valueOf(Math.round(reduction)))
                .param("duration", String.valueOf(Math.round(duration))));
    }

    // ---------------------------------------------------------------------------------------
    // Race techniques — each bound to one race, with off-race settings.
    // ---------------------------------------------------------------------------------------

    /** Demon: blood-magic nova that drains nearby foes. */
    @Nonnull
    public static TechniqueRule bloodDevourRule() {
        // Race rules pass empty strings where burstRule passes the element, and forRace binds this
        // rule to Demon. The offRace arguments are passed through unchanged.
        return new TechniqueRule("blood_devour", true, false, "", "", "",
                "FOUNDATION_ESTABLISHMENT", 45f, 18f, new TechniqueParam[]{
                new TechniqueParam("Radius", 5f),
                new TechniqueParam("BaseDamage", 20f),
                new TechniqueParam("DamagePerRealm", 5f),
                new TechniqueParam("HealPercentOfDamage", 40f)})
                .forRace("Demon").offRace(null, -1f, -1f, 35f);
    }

    public static void bloodDevour(@Nonnull TechniqueContext ctx) {
        float total = burst(ctx, "blood_devour", BURST_PARTICLE_ID);
        // A burst that hits nothing returns 0, so drainToCaster skips both the heal and the
        // drained message.
        drainToCaster(ctx, total, ctx.getParam("HealPercentOfDamage", 40f));
    }

    /** Deity: a lightning strike on nearby foes, then a self-heal. */
    @Nonnull
    public static TechniqueRule divineDescentRule() {
        return new TechniqueRule("divine_descent", true, false, "", "",
                DaoElement.LIGHTNING.getDamageCauseId(), "GOLDEN_CORE_FORMATION", 60f, 22f, new TechniqueParam[]{
                new TechniqueParam("Radius", 7f),
                new TechniqueParam("BaseDamage", 26f),
                new TechniqueParam("DamagePerRealm", 6f),
                new TechniqueParam("SelfHeal", 25f)})
                .forRace("Deity").offRace(null, 2.5f, -1f, -1f);
    }

    public static void divineDescent(@Nonnull TechniqueContext ctx) {
        // Calls strike directly instead of burst, so the message key is divine_descent's own
        // "activated" key. The self-heal happens even when no target was hit. At realm index 3
        // each target takes 26 + 6 × 3 = 44 before scaling.
        int hit = strike(ctx, ctx.getParam("Radius", 7f),
                ctx.scaled(ctx.getParam("BaseDamage", 26f)
                        + ctx.getParam("DamagePerRealm", 6f) * ctx.getRealmIndex()), LIGHTNING_PARTICLE_ID);
        float heal = ctx.scaled(ctx.getParam("SelfHeal", 25f));
        healCaster(ctx, heal);
        ctx.sendMessage(Text.of("server.cultivation.technique.divine_descent.playerMsg.activated")
                .param("hits", String.valueOf(hit))
                .param("amount", String.valueOf(Math.round(heal))));
    }

    /** Human: a timed damage bonus (reuses the qi-infusion buff runtime). */
    @Nonnull
    public static TechniqueRule boundlessPotentialRule() {
        return new TechniqueRule("boundless_potential", true, false, "", "", "",
                "QI_CONDENSATION", 35f, 45f, new TechniqueParam[]{
                new TechniqueParam("DurationSeconds", 20f),
                new TechniqueParam("BaseDamageBonusPercent", 15f),
                new TechniqueParam("BonusPerRealm", 4f)})
                .forRace("Human").offRaceAllowed();
    }

    public static void boundlessPotential(@Nonnull TechniqueContext ctx) {
        // At realm index 2 the bonus is 15 + 4 × 2 = 23 percent before scaling, while the
        // 20-second duration is not scaled.
        float bonus = ctx.scaled(ctx.getParam("BaseDamageBonusPercent", 15f)
                + ctx.getParam("BonusPerRealm", 4f) * ctx.getRealmIndex());
        float duration = ctx.getParam("DurationSeconds", 20f);
        TechniqueBuffManager.activateQiInfusion(ctx.getAccessor(), ctx.getRef(), duration, bonus);
        spawnAtCaster(ctx, QI_PARTICLE_ID);
        ctx.sendMessage(Text.of("server.cultivation.technique.boundless_potential.playerMsg.activated")
                .param("bonus", String.valueOf(Math.round(bonus)))
                .param("duration", String.valueOf(Math.round(duration))));
    }

    // ---------------------------------------------------------------------------------------
    // Shared resolution.
    // ---------------------------------------------------------------------------------------

    /** The common AoE core: scaled damage on every target in radius, plus a hit/miss message. Returns total damage dealt. */
    private static float burst(@Nonnull TechniqueContext ctx, @Nonnull String id,
                                @Nonnull String particleId) {
        // These defaults (15, 4, and a radius of 6 in strike) apply only when a rule lacks the
        // named param. Every rule that calls burst supplies all three, and each target takes the
        // same scaled amount.
        float base = ctx.getParam("BaseDamage", 15f)
                + ctx.getParam("DamagePerRealm", 4f) * ctx.getRealmIndex();
        float each = ctx.scaled(base);
        int hit = strike(ctx, ctx.getParam("Radius", 6f), each, particleId);
        // The key is built from the technique id plus "hit" or "miss", for example
        // "server.cultivation.technique.gale_rend.playerMsg.miss" when no target was struck.
        ctx.sendMessage(Text.of("server.cultivation.technique." + id + ".playerMsg." + (hit > 0 ? "hit" : "miss"))
                .param("hits", String.valueOf(hit)));
        // The total is per-target damage times the hit count, for example 28 × 3 = 84. Zero hits
        // gives 0.
        return each * hit;
    }

    /** Deals {@code each} damage to every other entity with stats within {@code radius} of the caster; returns the hit count. */
    private static int strike(@Nonnull TechniqueContext ctx, float radius, float each,
                              @Nonnull String particleId) {
        ComponentAccessor<EntityStore> ca = ctx.getAccessor();
        Ref<EntityStore> casterRef = ctx.getRef();
        Vector3d origin = ctx.getPosition();
        // With no caster position, no damage is dealt and no particle spawns, so burst reports a
        // miss and returns 0.
        if (origin == null) {
            return 0;
        }
        int cause = resolveDamageCauseIndex(ctx.getRule().getDamageType());
        // A per-thread reference list that the spatial structure's collect fills with the entities
        // within radius of origin.
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        ca.getResource(EntityModule.get().getEntitySpatialResourceType())
                .getSpatialStructure().collect(origin, radius, nearby);
        int hit = 0;
        // Every executeDamage call in the loop falls inside one area-effect window opened here and
        // closed in the finally block.
        AreaEffectHitTracker.beginAreaEffect();
        try {
            for (Ref<EntityStore> target : nearby) {
                // Skips stale references, the caster itself (matched by entity index), and any
                // entity without an EntityStatMap. Only the remaining ones count toward the hit
                // total.
                if (!target.isValid() || target.getIndex() == casterRef.getIndex()
                        || ca.getComponent(target, EntityStatMap.getComponentType()) == null) {
                    continue;
                }
                // Each hit is attributed to the caster as an entity source and uses the resolved
                // cause index.
                DamageSystems.executeDamage(target, ca,
                        new Damage(new Damage.EntitySource(casterRef), cause, each));
                hit++;
            }
        } finally {
            // Always release the gate, even if a damage callee throws mid-loop.
            AreaEffectHitTracker.endAreaEffect();
        }
        // The particle spawns at a new vector built from origin even when nothing was hit, so a
        // miss still shows the effect.
        ctx.spawnParticle(particleId, new Vector3d(origin));
        return hit;
    }

    /** Lifesteal: drain a percentage of damage dealt back to the caster with a particle + message. */
    private static void drainToCaster(@Nonnull TechniqueContext ctx, float totalDamage, float healPercent) {
        // Either value at or below zero ends the drain with no heal and no message.
        if (totalDamage <= 0f || healPercent <= 0f) {
            return;
        }
        // The percent is stored as a whole number: 40 becomes 0.4, so 50 total damage drains 20
        // health.
        float heal = totalDamage * (healPercent / 100f);
        healCaster(ctx, heal);
        ctx.sendMessage(Text.of("server.cultivation.technique.playerMsg.drained")
                .param("amount", String.valueOf(Math.round(heal))));
    }

    /** Self-heal through the existing runtime + a restorative particle. */
    private static void healCaster(@Nonnull TechniqueContext ctx, float amount) {
        // The qi particle follows every heal, including drains and divine_descent's self-heal.
        ctx.healSelf(amount);
        spawnAtCaster(ctx, QI_PARTICLE_ID);
    }

    private static void spawnAtCaster(@Nonnull TechniqueContext ctx, @Nonnull String particleId) {
        // Without a position the particle is skipped; the heal or buff that came before it has
        // already been applied.
        Vector3d pos = ctx.getPosition();
        if (pos != null) {
            ctx.spawnParticle(particleId, pos);
        }
    }

    /**
     * A blank id and an id unknown to the asset map both fall back to the index of
     * DamageCause.PHYSICAL.
     */
    private static int resolveDamageCauseIndex(@Nullable String damageCauseId) {
        if (damageCauseId != null && !damageCauseId.isBlank()) {
            int idx = DamageCause.getAssetMap().getIndex(damageCauseId);
            if (idx != Integer.MIN_VALUE) {
                return idx;
            }
        }
        return DamageCause.getAssetMap().getIndex(DamageCause.PHYSICAL.getId());
    }

}
