/*
 * Defines three race-bound techniques, each as a pair of methods: a rule method that builds the
 * TechniqueRule with its id, race binding and tunable parameters, and an effect method that reads
 * those parameters from the TechniqueContext, falling back to matching defaults. Corpse Miasma
 * strikes everything in a radius and drains part of the total damage back to the caster. Immortal
 * Radiance heals the caster and nearby players. Hundred Trials Body hands a timed health bonus to
 * TechniqueBuffManager and heals the caster by the same amount. Each effect ends with a particle
 * and a localized message to the caster.
 */
package plugin.siren.ECS.Technique;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.TechniqueBuffManager;
import plugin.siren.Utils.Text;

/**
 * The second art of each race: Corpse Miasma for Demons, Immortal Radiance for Deities and the
 * Hundred Trials Body for Humans. Like the first set in {@link DaoAndRaceTechniques}, each is
 * bound to its race with its own off-race terms.
 */
public final class RacialTechniques {

    private static final String MIASMA_PARTICLE_ID = "Poison";
    private static final String RADIANCE_PARTICLE_ID = "Cultivation_AdvancementBeam";
    private static final String BODY_PARTICLE_ID = "Cultivation_QiGathering";

    /**
     * The private constructor leaves only the static rule and effect methods for callers to use.
     */
    private RacialTechniques() {
    }

    // ═══════════════════════════════════════════════════════════════════
    //  CORPSE MIASMA (Demon): a poison cloud that feeds its caster
    // ═══════════════════════════════════════════════════════════════════

    @Nonnull
    public static TechniqueRule corpseMiasmaRule() {
        // The Radius and HealPercentOfDamage defaults here match the fallbacks corpseMiasma passes
        // to getParam, so a missing entry behaves like the stock value. forRace binds the rule to
        // Demon, and offRace supplies its off-race terms.
        return new TechniqueRule(
                "corpse_miasma",
                true,
                false,
                "",
                "POISON",
                DaoElement.POISON.getDamageCauseId(),
                "GOLDEN_CORE_FORMATION",
                50.0f,
                20.0f,
                new TechniqueParam[] {
                    new TechniqueParam("Radius", 6.5f),
                    new TechniqueParam("BaseDamage", 22.0f),
                    new TechniqueParam("DamagePerRealm", 5.0f),
                    new TechniqueParam("HealPercentOfDamage", 30.0f)
                })
                .forRace("Demon").offRace(null, -1f, -1f, 40f);
    }

    /**
     * Without a position nothing is struck, drawn or sent, and the cast ends silently.
     */
    public static void corpseMiasma(@Nonnull TechniqueContext ctx) {
        Vector3d pos = ctx.getPosition();
        if (pos == null) {
            return;
        }
        // The per-target damage is scaled once and reused for every strike and for the drain
        // total.
        float each = ctx.scaled(FlashyTechniques.baseDamage(ctx, 22.0f, 5.0f));
        // The predicate accepts every target that strike offers, so all it finds within Radius are
        // hit; strike returns how many were hit.
        int hits = FlashyTechniques.strike(ctx, pos, ctx.getParam("Radius", 6.5f), each, target -> true);
        ctx.spawnParticle(MIASMA_PARTICLE_ID, new Vector3d(pos), 1.5f);
        // The message key ends in hit or miss depending on whether at least one target was struck,
        // and the count goes in as the hits parameter.
        ctx.sendMessage(Text.of("server.cultivation.technique.corpse_miasma.playerMsg." + (hits > 0 ? "hit" : "miss"))
                .param("hits", String.valueOf(hits)));
        // The drain basis is the per-target damage times the hit count. With each at 30 and 3
        // hits, drainToCaster gets 90 along with the HealPercentOfDamage value; with no hits it
        // gets 0.
        FlashyTechniques.drainToCaster(ctx, each * hits, ctx.getParam("HealPercentOfDamage", 30.0f));
    }

    // ═══════════════════════════════════════════════════════════════════
    //  IMMORTAL RADIANCE (Deity): heals the caster and every player around
    // ═══════════════════════════════════════════════════════════════════

    @Nonnull
    public static TechniqueRule immortalRadianceRule() {
        // Only players are healed; beasts and other creatures in the light are left as they are.
        return new TechniqueRule(
                "immortal_radiance",
                true,
                false,
                "",
                "",
                "",
                "NASCENT_SOUL",
                70.0f,
                40.0f,
                new TechniqueParam[] {
                    new TechniqueParam("Radius", 8.0f),
                    new TechniqueParam("BaseHeal", 45.0f),
                    new TechniqueParam("HealPerRealm", 10.0f)
                })
                .forRace("Deity").offRace(null, 2.0f, -1f, -1f);
    }

    public static void immortalRadiance(@Nonnull TechniqueContext ctx) {
        Vector3d pos = ctx.getPosition();
        if (pos == null) {
            return;
        }
        // The heal grows linearly with realm index before scaling. At index 2 this is scaled(45 +
        // 10 × 2) = scaled(65), the same amount used for the caster and for each ally.
        float heal = ctx.scaled(ctx.getParam("BaseHeal", 45.0f)
                + ctx.getParam("HealPerRealm", 10.0f) * ctx.getRealmIndex());
        ctx.healSelf(heal);
        // A one-element array serves as a counter the lambda can increment, since captured locals
        // must be effectively final.
        int[] allies = {0};
        FlashyTechniques.collect(ctx, pos, ctx.getParam("Radius", 8.0f), target -> {
            // Only entities holding a PlayerRef component are healed and counted; anything else in
            // range is skipped.
            if (ctx.getAccessor().getComponent(target, PlayerRef.getComponentType()) != null) {
                ctx.healTarget(target, heal);
                allies[0]++;
            }
        });
        ctx.spawnParticle(RADIANCE_PARTICLE_ID, new Vector3d(pos), 1.5f);
        // The heal is rounded to a whole number for display, so 64.6 shows as 65.
        ctx.sendMessage(Text.of("server.cultivation.technique.immortal_radiance.playerMsg.activated")
                .param("amount", String.valueOf(Math.round(heal)))
                .param("allies", String.valueOf(allies[0])));
    }

    // ═══════════════════════════════════════════════════════════════════
    //  HUNDRED TRIALS BODY (Human): a body tempered past its limits
    // ═══════════════════════════════════════════════════════════════════

    @Nonnull
    public static TechniqueRule hundredTrialsBodyRule() {
        // Raises max health for the duration and fills the new headroom at once.
        return new TechniqueRule(
                "hundred_trials_body",
                true,
                false,
                "",
                "EARTH",
                "",
                "FOUNDATION_ESTABLISHMENT",
                40.0f,
                60.0f,
                new TechniqueParam[] {
                    new TechniqueParam("DurationSeconds", 30.0f),
                    new TechniqueParam("HealthBonus", 40.0f),
                    new TechniqueParam("HealthBonusPerRealm", 12.0f)
                })
                .forRace("Human").offRaceAllowed();
    }

    public static void hundredTrialsBody(@Nonnull TechniqueContext ctx) {
        float duration = ctx.getParam("DurationSeconds", 30.0f);
        // At realm index 3 the bonus is scaled(40 + 12 × 3) = scaled(76). The same value sets the
        // buff and the immediate heal.
        float bonus = ctx.scaled(ctx.getParam("HealthBonus", 40.0f)
                + ctx.getParam("HealthBonusPerRealm", 12.0f) * ctx.getRealmIndex());
        // The buff is activated before healSelf runs, so the heal is applied after the raised
        // maximum has been requested.
        TechniqueBuffManager.activateHundredTrials(ctx.getAccessor(), ctx.getRef(), duration, bonus);
        ctx.healSelf(bonus);
        // Unlike the other two effects, a missing position only skips the particle; the buff, heal
        // and message still happen.
        Vector3d pos = ctx.getPosition();
        if (pos != null) {
            ctx.spawnParticle(BODY_PARTICLE_ID, pos);
        }
        ctx.sendMessage(Text.of("server.cultivation.technique.hundred_trials_body.playerMsg.activated")
                .param("health", String.valueOf(Math.round(bonus)))
                .param("duration", String.valueOf(Math.round(duration))));
    }
}
