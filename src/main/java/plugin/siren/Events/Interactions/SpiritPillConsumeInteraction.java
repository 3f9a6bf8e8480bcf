/*
 * Runs once per pill use: it resolves the acting player, lets listeners cancel through a
 * pre-consume event, then applies the effect picked by the lower-cased Effect string. Durations
 * and charge counts are scaled by the potency of the held pill's grade. Every branch that has
 * nothing to do returns early, so the tribulation-potion counter, the one-item removal and the
 * post-consume event are reached only after an effect has applied. PillEffectComponent,
 * CultivationStateComponent and the held-item context are the state shared between the branches
 * and the closing steps.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.ItemEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.Utils.Alchemy.AlchemyManager;
import plugin.siren.Utils.Alchemy.PillGrade;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.Config.MeridianConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.Meridian.MeridianRepairUtil;
import plugin.siren.Utils.QiDeviation.QiDeviationManager;
import plugin.siren.Utils.TechniqueBuffManager;
import plugin.siren.Utils.Text;

/**
 * Applies a cultivation effect keyed by the {@code Effect} string of the
 * interaction and consumes one pill from the held stack. Effects that have
 * nothing to do refuse without consuming the pill.
 *
 * <p>Supported {@code Effect} values:
 * <ul>
 *   <li>{@code "qigain"} - timed Qi-gain buff.</li>
 *   <li>{@code "ritualspeed"} - timed ritual speed buff.</li>
 *   <li>{@code "tribulationshield"} - Ward Pill: add tribulation shield charges.</li>
 *   <li>{@code "clearmind"} - Clear-Mind Pill: cure an active Qi Deviation and
 *       store clear-mind charges, both in one consume.</li>
 *   <li>{@code "mending"} - Mending Pill: repair the deepest meridian injuries first.</li>
 *   <li>{@code "tribulationsacrifice"} - Sacrifice Pill: a timed Qi barrier,
 *       only during an active breakthrough while standing on a qualifying vein.</li>
 * </ul>
 */
public class SpiritPillConsumeInteraction extends SimpleInstantInteraction {

    /**
     * These ids must stay lower-case, because the configured Effect is lower-cased before the
     * switch compares it against them.
     */
    public static final String EFFECT_QI_GAIN = "qigain";
    public static final String EFFECT_RITUAL_SPEED = "ritualspeed";
    public static final String EFFECT_TRIBULATION_SHIELD = "tribulationshield";
    public static final String EFFECT_CLEAR_MIND = "clearmind";
    public static final String EFFECT_MENDING = "mending";
    public static final String EFFECT_TRIBULATION_SACRIFICE = "tribulationsacrifice";

    /** Particle burst spawned when the Sacrifice Pill's barrier activates. */
    private static final String SACRIFICE_SHIELD_PARTICLE_ID = "Cultivation_QiGathering";

    /**
     * Extends the base instant-interaction codec with one string key, Effect, which is read into
     * and written from the effect field.
     */
    public static final BuilderCodec<SpiritPillConsumeInteraction> CODEC =
            BuilderCodec.builder(
                            SpiritPillConsumeInteraction.class,
                            SpiritPillConsumeInteraction::new,
                            SimpleInstantInteraction.CODEC
                    )
                    .documentation("Consumes an alchemy spirit pill, granting a timed cultivation effect.")
                    .append(
                            new KeyedCodec<>("Effect", Codec.STRING),
                            (interaction, value) -> interaction.effect = value,
                            interaction -> interaction.effect
                    ).add()
                    .build();

    /**
     * Starting value of the field, so an interaction whose codec never sets Effect acts as a
     * Qi-gain pill.
     */
    private String effect = EFFECT_QI_GAIN;

    @Override
    protected void firstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        // Each guard below returns silently before anything is changed, so a missing entity,
        // command buffer or player component leaves the pill in hand.
        Ref<EntityStore> ref = context.getEntity();
        if (ref == null || !ref.isValid()) return;

        var commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        // Lower-casing makes matching case-insensitive, so "QiGain" hits qigain; a null effect
        // becomes an empty id, which falls to the default branch and is logged.
        String effectId = effect == null ? "" : effect.toLowerCase();

        // Cancellable before the effect applies.
        if (!ItemEvents.firePrePillConsume(new ItemEvents.PrePillConsumeEvent(ref, playerRef, effectId))) {
            // A cancelled pre-event ends the use before any component is created or any item is
            // removed.
            return;
        }

        // The pill component is created and queued on the command buffer on first use. This
        // happens before the switch, so it is attached even if the chosen effect then refuses.
        PillEffectComponent pills = commandBuffer.getComponent(ref, PillEffectComponent.getComponentType());
        if (pills == null) {
            pills = new PillEffectComponent();
            commandBuffer.putComponent(ref, PillEffectComponent.getComponentType(), pills);
        }

        AlchemyConfig cfg = Cultivation.getAlchemyConfig().get();
        long now = System.currentTimeMillis();
        // Potency comes from the grade stored on the held stack and multiplies the scaled values
        // below; the Sacrifice branch scales only its duration, not its shield amount.
        PillGrade grade = AlchemyManager.readGrade(context.getHeldItem());
        float potency = AlchemyManager.getPotency(grade);

        switch (effectId) {
            case EFFECT_QI_GAIN -> {
                // Example: 600 configured seconds at potency 1.5 gives 600 * 1.5 * 1000 = 900000
                // ms, and the message shows 900000 / 60000 = 15 minutes, rounded to the nearest
                // whole minute.
                long durationMillis = (long) (cfg.getQiPillDurationSeconds() * potency * 1000f);
                pills.setQiBuff(cfg.getQiPillGainMultiplier(), now + durationMillis);
                playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.qiPill")
                        .param("minutes", String.valueOf(Math.round(durationMillis / 60000f))));
            }
            case EFFECT_RITUAL_SPEED -> {
                long durationMillis = (long) (cfg.getClarityPillDurationSeconds() * potency * 1000f);
                pills.setRitualBuff(cfg.getClarityPillRitualSpeedMultiplier(), now + durationMillis);
                playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.clarityPill")
                        .param("minutes", String.valueOf(Math.round(durationMillis / 60000f))));
            }
            case EFFECT_TRIBULATION_SHIELD -> {
                int before = pills.getTribulationShieldCharges();
                // At least one charge is always granted: 1 configured charge at potency 0.4 rounds
                // to 0 and is raised to 1.
                int charges = Math.max(1, Math.round(cfg.getWardPillShieldCharges() * potency));
                pills.addTribulationShieldCharges(charges, cfg.getWardPillMaxStoredCharges());
                // A full store is detected by the count staying the same after the add, rather
                // than by comparing the count with the cap directly.
                if (pills.getTribulationShieldCharges() == before) {
                    playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.wardPillFull"));
                    return; // at the stacking cap - refuse, do not consume
                }
                playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.wardPill")
                        .param("charges", String.valueOf(pills.getTribulationShieldCharges())));
            }
            case EFFECT_CLEAR_MIND -> {
                // The cure runs first and unconditionally, so an active deviation is cleared even
                // when the charge store is already full.
                boolean curedDeviation = QiDeviationManager.cure(commandBuffer, ref, playerRef);
                int before = pills.getClearMindCharges();
                int charges = Math.max(1, Math.round(cfg.getClearMindPillCharges() * potency));
                pills.addClearMindCharges(charges, cfg.getClearMindPillMaxStoredCharges());
                if (pills.getClearMindCharges() == before) {
                    if (curedDeviation) {
                        // Charges are at the cap, but the cure happened, so the
                        // pill is still consumed.
                        break;
                    }
                    // Nothing to cure either - refuse, do not consume.
                    playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.clearMindPillFull"));
                    return;
                }
                playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.clearMindPill")
                        .param("charges", String.valueOf(pills.getClearMindCharges())));
            }
            case EFFECT_MENDING -> {
                // Refuses when the meridian system is disabled or no injury is recorded, and this
                // is checked before any repair budget is computed.
                MeridianInjuryComponent injuries = MeridianInjuryManager.getIfPresent(commandBuffer, ref);
                if (!MeridianInjuryManager.isEnabled() || !MeridianRepairUtil.hasAnyInjury(injuries)) {
                    playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.mendingPillNothingToMend"));
                    return; // nothing to repair - refuse, do not consume
                }
                MeridianConfig meridianCfg = Cultivation.getMeridianConfig().get();
                // Potency scales the repair budget in seconds; maxTouched caps how many separate
                // injuries that budget may be spread over, and the returned count is what the
                // message reports.
                float secondsBudget = meridianCfg.getMendingPillSeconds() * potency;
                int maxTouched = meridianCfg.getMendingPillMaxInjuriesTouched();
                int touched = MeridianRepairUtil.reduceDeepestFirst(
                        commandBuffer, ref, playerRef, secondsBudget, maxTouched, "mendingPill");
                playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.mendingPill")
                        .param("count", String.valueOf(touched)));
            }
            case EFFECT_TRIBULATION_SACRIFICE -> {
                CultivationStateComponent state =
                        commandBuffer.getComponent(ref, CultivationStateComponent.getComponentType());
                // Three gates apply in order: an active breakthrough, breakthrough progress above
                // zero, and a qualifying vein underfoot. Each refusal returns before the barrier
                // starts, so the pill is kept.
                if (state == null || !state.isBreakthroughAttempting()) {
                    playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.sacrificePillNotAttempting"));
                    return; // not mid-breakthrough - refuse, do not consume
                }
                // No breakthrough progress yet - refuse.
                if (state.getBreakthroughProgressSeconds() <= 0f) {
                    playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.sacrificePillNotOnVein"));
                    return;
                }
                // Must be standing on a qualifying breakthrough vein.
                if (!CultivationManager.isOnQualifyingBreakthroughVein(commandBuffer, ref, playerRef)) {
                    playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.sacrificePillNotOnVein"));
                    return;
                }
                // Shield health comes straight from config while duration is scaled by potency;
                // for example, 20 seconds at potency 1.5 gives a 30-second barrier.
                float shieldHealth = cfg.getSacrificePillShieldAmount();
                float durationSeconds = cfg.getSacrificePillShieldDurationSeconds() * potency;
                TechniqueBuffManager.activateQiBarrier(commandBuffer, ref, durationSeconds, shieldHealth);

                TransformComponent transformComponent =
                        commandBuffer.getComponent(ref, TransformComponent.getComponentType());
                if (transformComponent != null) {
                    // The position is copied into a new vector before being passed to the particle
                    // spawn.
                    ParticleUtil.spawnParticleEffect(
                            SACRIFICE_SHIELD_PARTICLE_ID,
                            new Vector3d(transformComponent.getPosition()),
                            commandBuffer);
                }
                // Counts sacrifice uses on the cultivation state; these uses are kept out of the
                // tribulation-potion counter below.
                state.incrementSacrificeUseCount();
                playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.sacrificePill")
                        .param("amount", String.valueOf(Math.round(shieldHealth)))
                        .param("duration", String.valueOf(Math.round(durationSeconds))));
            }
            // Unknown ids log the original, un-lowercased value and return, so no item is removed
            // and no post event fires.
            default -> {
                Cultivation.LOGGER.atWarning().log(
                        "SpiritPillConsumeInteraction with unknown Effect '%s' - check the item JSON.", effect);
                return;
            }
        }

        // Ward and Sacrifice pills are not counted as tribulation potions.
        if (!EFFECT_TRIBULATION_SHIELD.equals(effectId) && !EFFECT_TRIBULATION_SACRIFICE.equals(effectId)) {
            // Only counted while a breakthrough is being attempted.
            CultivationStateComponent cultivation = commandBuffer.getComponent(ref, CultivationStateComponent.getComponentType());
            // Reached only from the Qi-gain, ritual-speed, clear-mind and mending branches, and
            // counted only while a breakthrough is being attempted.
            if (cultivation != null && cultivation.isBreakthroughAttempting()) {
                cultivation.incrementTribulationPotionsConsumed();
            }
        }

        // Removal happens only after a successful effect; if the held item or its container is
        // absent, the effect stays applied but nothing is taken.
        ItemStack heldItem = context.getHeldItem();
        ItemContainer heldItemContainer = context.getHeldItemContainer();
        if (heldItem != null && heldItemContainer != null) {
            // Exactly one item is removed from the held slot, and the slot index is narrowed to
            // short for the container call.
            ItemStackSlotTransaction remove = heldItemContainer.removeItemStackFromSlot(
                    (short) context.getHeldItemSlot(), heldItem, 1);
            if (remove.succeeded()) {
                // Syncs the context's held item with the slot contents after removal, so later
                // steps see the reduced stack.
                context.setHeldItem(remove.getSlotAfter());
            }
        }

        // The post-consume event fires whether or not the removal succeeded.
        ItemEvents.firePillConsume(new ItemEvents.PillConsumeEvent(ref, playerRef, effectId));
    }
}
