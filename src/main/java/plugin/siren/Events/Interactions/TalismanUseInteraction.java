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
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.TalismanEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Talisman.TalismanEffects;
import plugin.siren.Utils.Talisman.TalismanGrade;
import plugin.siren.Utils.Talisman.TalismanManager;

/**
 * Applies a talisman's effect keyed by the {@code Effect} string of the
 * interaction, then spends one of its charges and consumes the stack once
 * the last charge is used.
 *
 * <p>Supported {@code Effect} values:
 * <ul>
 *   <li>{@code "explosive"}</li>
 *   <li>{@code "flyingswordrecall"}</li>
 *   <li>{@code "barrier"}</li>
 *   <li>{@code "formationflag"}</li>
 *   <li>{@code "breathconcealing"}</li>
 *   <li>{@code "concealing"}</li>
 *   <li>{@code "cloudstep"}</li>
 * </ul>
 */
public class TalismanUseInteraction extends SimpleInstantInteraction {

    public static final BuilderCodec<TalismanUseInteraction> CODEC =
            BuilderCodec.builder(
                            TalismanUseInteraction.class,
                            TalismanUseInteraction::new,
                            SimpleInstantInteraction.CODEC
                    )
                    .documentation("Uses an inscribed talisman, applying its effect and spending one charge.")
                    .append(
                            new KeyedCodec<>("Effect", Codec.STRING),
                            (interaction, value) -> interaction.effect = value,
                            interaction -> interaction.effect
                    ).add()
                    .build();

    /**
     * Used when the item JSON has no Effect key.
     */
    private String effect = "explosive";

    @Override
    protected void firstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {

        Ref<EntityStore> ref = context.getEntity();
        if (ref == null || !ref.isValid()) return;

        var commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        // Lowercasing lets mixed-case JSON values match the cases below. Unknown ids return before
        // the pre-use event, the effect and any charge spend.
        String talismanId = effect == null ? "" : effect.toLowerCase();
        if (!TalismanManager.isKnownTalisman(talismanId)) {
            Cultivation.LOGGER.atWarning().log(
                    "TalismanUseInteraction with unknown Effect '%s' - check the item JSON.", effect);
            return;
        }

        // This single instance is used to read grade and element, and later as the expected stack
        // in the slot removal or replacement.
        ItemStack heldItem = context.getHeldItem();
        // Grade and element are read before the charge is spent.
        TalismanGrade grade = TalismanManager.readGrade(heldItem);
        DaoElement element = TalismanManager.readElement(heldItem);

        // Cancellable before the effect applies.
        if (!TalismanEvents.firePreTalismanUse(new TalismanEvents.PreTalismanUseEvent(ref, playerRef, talismanId, grade))) {
            return;
        }

        // Each effect reports whether it applied. False, including the default branch, spends no
        // charge and fires no TalismanUse event.
        boolean applied = switch (talismanId) {
            // Only the explosive effect takes the element, and flyingswordrecall takes no grade.
            case "explosive" -> TalismanEffects.explosive(commandBuffer, ref, playerRef, grade, element);
            case "flyingswordrecall" -> TalismanEffects.flyingSwordRecall(commandBuffer, ref, playerRef);
            case "barrier" -> TalismanEffects.barrier(commandBuffer, ref, playerRef, grade);
            case "formationflag" -> TalismanEffects.formationFlag(commandBuffer, ref, playerRef, grade);
            case "breathconcealing" -> TalismanEffects.breathConcealing(commandBuffer, ref, playerRef, grade);
            case "concealing" -> TalismanEffects.concealing(commandBuffer, ref, playerRef, grade);
            case "cloudstep" -> TalismanEffects.cloudstep(commandBuffer, ref, playerRef, grade);
            default -> false;
        };

        // A charge is spent and the use event fires only when the effect applied and a stack was
        // held.
        if (!applied || heldItem == null) return;

        // One charge is spent per successful use.
        int remainingAfter = consumeCharge(context, heldItem, talismanId);
        TalismanEvents.fireTalismanUse(new TalismanEvents.TalismanUseEvent(ref, playerRef, talismanId, grade, remainingAfter));
    }

    /**
     * Spends one charge from the held talisman stack, and - if that was the
     * last one - removes the talisman from the slot. Returns the charge count
     * left afterwards (0 once the talisman is consumed).
     */
    @SuppressWarnings("deprecation")
    private static int consumeCharge(
            @Nonnull InteractionContext context,
            @Nonnull ItemStack heldItem,
            @Nonnull String talismanId
    ) {
        ItemContainer heldItemContainer = context.getHeldItemContainer();
        if (heldItemContainer == null) return 0;

        // A null result means the last charge was spent. Otherwise the result is the stack to
        // write back into the slot.
        ItemStack updated = TalismanManager.consumeCharge(heldItem, talismanId);

        if (updated == null) {
            // Last charge spent - remove the talisman.
            ItemStackSlotTransaction remove = heldItemContainer.removeItemStackFromSlot(
                    (short) context.getHeldItemSlot(), heldItem, 1);
            // If the removal is rejected the talisman stays in hand, so report
            // its charges unchanged.
            if (!remove.succeeded()) {
                Cultivation.LOGGER.atWarning().log(
                        "Talisman '%s' effect fired but its last-charge removal failed (slot %d) - the talisman was not actually consumed.",
                        talismanId, context.getHeldItemSlot());
                return TalismanManager.readRemainingCharges(heldItem); // still held
            }
            // Keeps the context's held item in step with the emptied or reduced slot.
            context.setHeldItem(remove.getSlotAfter());
            return 0;
        }

        // If the write-back is rejected the charge was not actually spent.
        ItemStackSlotTransaction replace = heldItemContainer.replaceItemStackInSlot(
                (short) context.getHeldItemSlot(), heldItem, updated);
        if (!replace.succeeded()) {
            Cultivation.LOGGER.atWarning().log(
                    "Talisman '%s' effect fired but its charge write-back failed (slot %d) - the charge was not actually spent.",
                    talismanId, context.getHeldItemSlot());
            return TalismanManager.readRemainingCharges(heldItem); // charge not spent - report the original count
        }
        // Keeps the context's held item in step with the stack that carries the reduced charge
        // count.
        context.setHeldItem(replace.getSlotAfter());
        // The count is read from updated, because heldItem still holds the count from before the
        // spend.
        return TalismanManager.readRemainingCharges(updated);
    }
}
