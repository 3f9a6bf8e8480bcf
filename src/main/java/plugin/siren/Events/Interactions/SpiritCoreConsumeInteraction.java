/*
 * Turns a consumed spirit core into cultivation qi for the player who uses it. firstRun requires a
 * valid player entity with a CultivationComponent and refuses while a breakthrough or advancement
 * is being attempted. It takes qi from the item's QiValue or the SpiritCoreConfig default, and
 * multiplies it while the player is meditating. A cancellable pre-consume event may veto or change
 * that amount before CultivationManager.addQi applies it. One core is then removed from the held
 * slot, and a message plus a post-consume event report the final amount.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.ItemEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.Config.SpiritCoreConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/**
 * Handles spirit core consumption.
 * Grants cultivation qi to the player, with a bonus while meditating.
 */
public class SpiritCoreConsumeInteraction extends SimpleInstantInteraction {
    /**
     * Adds an optional QiValue float key to the parent SimpleInstantInteraction codec, stored in
     * the qiValue field.
     */
    public static final BuilderCodec<SpiritCoreConsumeInteraction> CODEC =
            ((BuilderCodec.Builder) BuilderCodec.builder(
                    SpiritCoreConsumeInteraction.class,
                    SpiritCoreConsumeInteraction::new,
                    SimpleInstantInteraction.CODEC
            )
            .documentation("Absorbs a cultivation core, granting the player cultivation Qi.")
            .append(new KeyedCodec<>("QiValue", Codec.FLOAT), (i, v) -> i.qiValue = v, i -> i.qiValue)
            .add())
                    .build();

    /** Negative means the configured default qi value is used. */
    private float qiValue = -1.0f;

    @Override
    protected void firstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        Ref<EntityStore> ref = context.getEntity();
        // Missing refs and command buffers are logged only at fine level, and the interaction
        // simply ends.
        if (ref == null || !ref.isValid()) {
            Cultivation.LOGGER.atFine().log("In SpiritCoreConsumeInteraction, failed to get reference.");
            return;
        }

        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) {
            Cultivation.LOGGER.atFine().log("In SpiritCoreConsumeInteraction, failed to get commandBuffer.");
            return;
        }

        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        // The Player component is only checked for presence; it limits the interaction to player
        // entities.
        if (player == null) return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        CultivationComponent cultivation = commandBuffer.getComponent(ref, CultivationComponent.getComponentType());
        // Entities without cultivation data cannot take qi, so the core stays in hand.
        if (cultivation == null) return;
        CultivationStateComponent state = commandBuffer.getComponent(ref, CultivationStateComponent.getComponentType());
        // A missing state component counts as not in a ritual and not meditating; during a ritual
        // the core is refused with a message and not consumed.
        if (state != null && (state.isBreakthroughAttempting() || state.isAdvancementAttempting())) {
            playerRef.sendMessage(Text.of("server.cultivation.playerMsg.spiritCoreBlockedByRitual"));
            return;
        }

        SpiritCoreConfig spiritCoreConfig = Cultivation.getSpiritCoreConfig().get();
        // Zero counts as an explicit value, so QiValue 0 grants no base qi rather than the
        // default; only negative values fall back to config.
        float baseQiValue = qiValue >= 0.0f ? qiValue : spiritCoreConfig.getSpiritCoreQiValue();
        float qiToAdd = baseQiValue;

        boolean meditatingBonus = state != null && state.isMeditating();
        if (meditatingBonus) {
            // E.g. base 100 with a 1.5 multiplier while meditating gives 150 before any event
            // listener runs.
            qiToAdd *= spiritCoreConfig.getMeditationCoreBonusMultiplier();
        }

        ItemEvents.PreSpiritCoreConsumeEvent preConsumeEvent = new ItemEvents.PreSpiritCoreConsumeEvent(
                ref,
                playerRef,
                qiToAdd,
                meditatingBonus
        );
        // A false result from the pre-event cancels the whole consumption: no qi is added and the
        // core is kept.
        if (!ItemEvents.firePreSpiritCoreConsume(preConsumeEvent)) return;
        // Listeners may change the amount, so from here on the event's qi is used, not the
        // computed value.
        qiToAdd = preConsumeEvent.qi();

        // Qi is granted before the core is removed, so a failed removal still leaves the qi
        // applied.
        CultivationManager.addQi(
                commandBuffer,
                ref,
                cultivation,
                qiToAdd,
                playerRef,
                true
        );

        ItemStack spiritCoreItemStack = context.getHeldItem();
        ItemContainer itemContainer = context.getHeldItemContainer();
        if (spiritCoreItemStack != null && itemContainer != null) {
            ItemStackSlotTransaction transaction = itemContainer.removeItemStackFromSlot(
                    (short) context.getHeldItemSlot(),
                    spiritCoreItemStack,
                    1
            );
            if (transaction.succeeded()) {
                context.setHeldItem(transaction.getSlotAfter());
            }
        }

        // The message truncates toward zero, e.g. 150.7 qi shows as 150, while the post-consume
        // event carries the unrounded float.
        playerRef.sendMessage(Text.of("server.cultivation.playerMsg.spiritCoreAbsorbed").param("qi", String.valueOf((int) qiToAdd)));
        ItemEvents.fireSpiritCoreConsume(new ItemEvents.SpiritCoreConsumeEvent(ref, playerRef, qiToAdd));
    }
}
