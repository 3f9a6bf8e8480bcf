package plugin.siren.ECS.Technique;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.TechniqueBuffManager;
import plugin.siren.Utils.Text;

/**
 * Shapeshift techniques - transformative bodies.
 *
 * <p>Both techniques delegate the actual form to the {@link EntityEffect}
 * asset named by the rule's shapeshift effect; its {@code ModelChange}
 * swaps the caster's model for as long as the effect lasts. Optional
 * {@code DamageBonusPercent}/{@code DamageReductionPercent} params add
 * stat buffs from {@link TechniqueBuffManager} on top.</p>
 *
 * <p>If the shapeshift effect is not configured or does not resolve to a
 * registered {@link EntityEffect} asset, nothing is applied and a warning
 * is logged. If the effect's {@code ModelChange} does not show up on the
 * caster's {@code ModelComponent} after {@code addEffect}, the effect is
 * removed again, the stat buffs are skipped and the player is told the
 * body is occupied.</p>
 */
public final class ShapeshiftTechniques {

    /**
     * Particle played at the caster when the transformation lands.
     */
    private static final String SHAPESHIFT_PARTICLE_ID = "Cultivation_QiGathering";

    private ShapeshiftTechniques() {
    }

    /**
     * Both damage params ship at 0, so by default this form only swaps the model. shapeshift()
     * adds a stat buff only for a value above 0. The form itself comes from the effect id set
     * last.
     */
    @Nonnull
    public static TechniqueRule whiteTigerBodyRule() {
        return new TechniqueRule(
                "white_tiger_body",
                true,
                false,
                "",
                "",
                "",
                "FOUNDATION_ESTABLISHMENT",
                55.0f,
                90.0f,
                new TechniqueParam[]{
                        new TechniqueParam("DurationSeconds", 35.0f),
                        new TechniqueParam("DamageBonusPercent", 0.0f),
                        new TechniqueParam("DamageReductionPercent", 0.0f)})
                .shapeshiftEffect("Cultivation_Shapeshift_TigerBody");
    }

    /**
     * This shares the whole path with demonApeBody. The two differ only in their rule, whose
     * shapeshift effect picks the model.
     */
    public static void whiteTigerBody(@Nonnull TechniqueContext context) {
        shapeshift(context);
    }

    @Nonnull
    public static TechniqueRule demonApeBodyRule() {
        return new TechniqueRule(
                "demon_ape_body",
                true,
                false,
                "",
                "",
                "",
                "GOLDEN_CORE_FORMATION",
                70.0f,
                120.0f,
                new TechniqueParam[]{
                        new TechniqueParam("DurationSeconds", 45.0f),
                        new TechniqueParam("DamageBonusPercent", 0.0f),
                        new TechniqueParam("DamageReductionPercent", 0.0f)})
                // Native to the Demon race, but still usable by other races.
                .forRace("Demon")
                .offRaceAllowed()
                .shapeshiftEffect("Cultivation_Shapeshift_ApeBody");
    }

    public static void demonApeBody(@Nonnull TechniqueContext context) {
        shapeshift(context);
    }

    /**
     * The effect is applied first and the model is checked afterwards, so the buffs, particle and
     * success message only follow a model swap that landed. Every early return leaves no buff or
     * particle behind.
     */
    private static void shapeshift(@Nonnull TechniqueContext context) {
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> ref = context.getRef();
        TechniqueRule rule = context.getRule();
        String effectId = rule.getShapeshiftEffect();
        if (effectId == null) {
            Cultivation.LOGGER.atWarning().log(
                    "Technique '%s' has no Shapeshift-Effect configured on its rule - nothing to apply.",
                    context.getTechnique().getId());
            // The player gets the same "body occupied" text as for a failed model swap. Only the
            // log line tells the cases apart.
            context.sendMessage(Text.of("server.cultivation.technique.shapeshift.playerMsg.bodyOccupied")
                    .param("technique", context.getTechnique().toNameMessage()));
            return;
        }

        // Verify the entity effect actually exists before applying anything.
        int effectIndex = EntityEffect.getAssetMap().getIndex(effectId);
        // The code treats Integer.MIN_VALUE as the asset map's "not registered" result, so an
        // unknown id stops here before the entity is touched.
        if (effectIndex == Integer.MIN_VALUE) {
            Cultivation.LOGGER.atWarning().log(
                    "Technique '%s' declares Shapeshift-Effect '%s', which does not resolve to any registered EntityEffect asset.",
                    context.getTechnique().getId(), effectId);
            context.sendMessage(Text.of("server.cultivation.technique.shapeshift.playerMsg.bodyOccupied")
                    .param("technique", context.getTechnique().toNameMessage()));
            return;
        }

        EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectIndex);
        EffectControllerComponent controller = accessor.getComponent(ref, EffectControllerComponent.getComponentType());
        // This return is silent: no log line and no message when the asset or the entity's effect
        // controller is missing.
        if (effect == null || controller == null) {
            return;
        }

        // The 30 s fallback applies only when the rule lacks the param. Both shipped rules set it
        // (35 and 45).
        float duration = context.getParam("DurationSeconds", 30.0f);
        controller.addEffect(ref, effectIndex, effect, duration, OverlapBehavior.OVERWRITE, accessor);

        // Verify the ModelChange actually landed, comparing against the effect's own
        // declared model asset id; if it didn't, undo the effect.
        String expectedModelAssetId = effect.getModelChange();
        // An effect that declares no ModelChange skips the check and counts as landed.
        if (expectedModelAssetId != null) {
            ModelComponent modelAfter = accessor.getComponent(ref, ModelComponent.getComponentType());
            String actualModelAssetId = (modelAfter != null && modelAfter.getModel() != null)
                    ? modelAfter.getModel().getModelAssetId()
                    : null;
            // This also fails when the entity has no ModelComponent or model, because the actual
            // id is then null.
            if (!expectedModelAssetId.equals(actualModelAssetId)) {
                // Removing the effect keeps a failed cast from leaving the effect running without
                // its model.
                controller.removeEffect(ref, effectIndex, accessor);
                context.sendMessage(Text.of("server.cultivation.technique.shapeshift.playerMsg.bodyOccupied")
                        .param("technique", context.getTechnique().toNameMessage()));
                return;
            }
        }

        // Optional stat buffs for the duration of the transformation.
        float damageBonusPercent = context.getParam("DamageBonusPercent", 0.0f);
        // Each buff lasts exactly as long as the form and goes through context.scaled first.
        if (damageBonusPercent > 0.0f) {
            TechniqueBuffManager.activateQiInfusion(
                    accessor, ref, duration, context.scaled(damageBonusPercent));
        }
        float damageReductionPercent = context.getParam("DamageReductionPercent", 0.0f);
        if (damageReductionPercent > 0.0f) {
            TechniqueBuffManager.activateIronBody(
                    accessor, ref, duration, context.scaled(damageReductionPercent));
        }

        Vector3d position = context.getPosition();
        if (position != null) {
            context.spawnParticle(SHAPESHIFT_PARTICLE_ID, position, 1.4f);
        }

        // The duration is rounded for display, so 35.4 shows as "35" and 35.5 as "36".
        context.sendMessage(Text.of("server.cultivation.technique.shapeshift.playerMsg.transformed")
                .param("technique", context.getTechnique().toNameMessage())
                .param("duration", String.valueOf(Math.round(duration))));
    }
}
