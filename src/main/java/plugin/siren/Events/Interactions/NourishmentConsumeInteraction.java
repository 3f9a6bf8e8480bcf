/*
 * Applies a timed Spirit Cooking buff when a player consumes an item, then removes one of that
 * item. The configured Effect id, lowercased, picks both the multiplier getter and the
 * NourishmentComponent setter. Raw picks where the strength comes from: flat raw-forage values in
 * HearthConfig, or cooked-dish values whose duration scales with the grade read from the held
 * item. Each buff is stored as a multiplier plus an absolute expiry in epoch milliseconds. An
 * unknown effect id logs a warning and returns before any buff, message or item removal.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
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

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.NourishmentComponent;
import plugin.siren.Utils.Config.HearthConfig;
import plugin.siren.Utils.Cooking.DishGrade;
import plugin.siren.Utils.Cooking.NourishmentManager;
import plugin.siren.Utils.Text;

/**
 * Consumes a Spirit Cooking ingredient (raw forage or a cooked dish), granting a
 * timed cultivation buff. The "Effect" keyword names which buff this item
 * applies; "Raw" selects between the raw and cooked-dish strengths from HearthConfig.
 */
public class NourishmentConsumeInteraction extends SimpleInstantInteraction {
    /**
     * Lowercase ids matched by the switches below after the configured Effect is lowercased, so
     * item data may use any casing, e.g. "QiGain".
     */
    public static final String EFFECT_QI_GAIN = "qigain";
    public static final String EFFECT_MEDITATION_QI = "meditationqi";
    public static final String EFFECT_DAMAGE_TAKEN = "damagetaken";
    public static final String EFFECT_DAMAGE_DEALT = "damagedealt";

    /**
     * Reads the Effect and Raw keys of the interaction's asset data into the fields below, on top
     * of the parent SimpleInstantInteraction codec.
     */
    public static final BuilderCodec<NourishmentConsumeInteraction> CODEC =
            ((BuilderCodec.Builder) BuilderCodec.builder(
                    NourishmentConsumeInteraction.class,
                    NourishmentConsumeInteraction::new,
                    SimpleInstantInteraction.CODEC
            )
            .documentation("Consumes a Spirit Cooking ingredient (raw forage or a cooked dish), granting a timed cultivation buff.")
            .append(new KeyedCodec<>("Effect", Codec.STRING), (i, v) -> i.effect = v, i -> i.effect)
            .add()
                    .append(new KeyedCodec<>("Raw", Codec.BOOLEAN), (i, v) -> i.raw = v, i -> i.raw)
                    .add())
                    .build();

    /** "qigain" | "meditationqi" | "damagetaken" | "damagedealt". Forgiving of bad input (unknown = no-op + warning). */
    private String effect = EFFECT_QI_GAIN;
    /** True = raw forage (see HearthConfig raw* fields). False = cooked dish, graded at runtime by NourishmentManager.readDishGrade. */
    private boolean raw = true;

    @Override
    protected void firstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        Ref<EntityStore> ref = context.getEntity();
        if (ref == null || !ref.isValid()) return;

        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        // Only entities with a valid PlayerRef get buffs, since the result is reported to them by
        // message.
        if (playerRef == null || !playerRef.isValid()) return;

        // A null Effect becomes the empty string, which matches no case and ends in the
        // unknown-effect warning below.
        String effectId = effect == null ? "" : effect.toLowerCase();

        NourishmentComponent nourishment = commandBuffer.getComponent(ref, NourishmentComponent.getComponentType());
        // An entity with no nourishment state gets a fresh component through the command buffer,
        // so the setter below has a target; this happens before the effect id is checked.
        if (nourishment == null) {
            nourishment = new NourishmentComponent();
            commandBuffer.putComponent(ref, NourishmentComponent.getComponentType(), nourishment);
        }

        HearthConfig config = Cultivation.getHearthConfig().get();
        // Expiry times are absolute wall-clock milliseconds, so each setter receives now plus the
        // duration.
        long now = System.currentTimeMillis();

        long durationMs;
        float multiplier;
        if (raw) {
            // Raw forage ignores grade: e.g. 300 configured seconds gives 300000 ms.
            durationMs = (long) (config.getRawBuffDurationSeconds() * 1000f);
            multiplier = rawMultiplier(effectId, config);
        } else {
            // Cooked dishes scale duration by grade potency, e.g. 600 base seconds with potency
            // 1.5 gives 900000 ms; the multiplier itself does not depend on grade.
            DishGrade grade = NourishmentManager.readDishGrade(context.getHeldItem());
            float potency = config.getDishGradePotency(grade);
            durationMs = (long) (config.getDishBuffBaseDurationSeconds() * potency * 1000f);
            multiplier = dishMultiplier(effectId, config);
        }

        // Checked before anything is applied, so an unrecognised id leaves buffs, messages and the
        // held item untouched.
        String buffNameKey = switch (effectId) {
            case EFFECT_QI_GAIN -> "server.cultivation.spiritCooking.buff.qigain";
            case EFFECT_MEDITATION_QI -> "server.cultivation.spiritCooking.buff.meditationqi";
            case EFFECT_DAMAGE_TAKEN -> "server.cultivation.spiritCooking.buff.damagetaken";
            case EFFECT_DAMAGE_DEALT -> "server.cultivation.spiritCooking.buff.damagedealt";
            default -> null;
        };
        if (buffNameKey == null) {
            Cultivation.LOGGER.atWarning().log("NourishmentConsumeInteraction with unknown Effect '%s' - check the item JSON.", effect);
            return;
        }

        switch (effectId) {
            // Each setter receives the multiplier and the expiry; how a new buff interacts with
            // one that is still active depends on NourishmentComponent.
            case EFFECT_QI_GAIN -> nourishment.setQiGainBuff(multiplier, now + durationMs);
            case EFFECT_MEDITATION_QI -> nourishment.setMeditationQiBuff(multiplier, now + durationMs);
            case EFFECT_DAMAGE_TAKEN -> nourishment.setDamageTakenBuff(multiplier, now + durationMs);
            case EFFECT_DAMAGE_DEALT -> nourishment.setDamageDealtBuff(multiplier, now + durationMs);
            default -> {
                // unreachable - buffNameKey already null-checked above
            }
        }

        // Minutes are rounded to the nearest whole number, e.g. 90000 ms shows as 2 and 20000 ms
        // as 0.
        playerRef.sendMessage(Text.of("server.cultivation.spiritCooking.playerMsg.ateBuff")
                .param("buff", Text.of(buffNameKey))
                .param("minutes", String.valueOf(Math.round(durationMs / 60000f))));

        // Consume one of the held item.
        ItemStack heldItem = context.getHeldItem();
        // Removal runs after the buff is set, so a missing stack or container, or a failed
        // removal, still leaves the buff granted.
        ItemContainer heldItemContainer = context.getHeldItemContainer();
        if (heldItem != null && heldItemContainer != null) {
            ItemStackSlotTransaction transaction = heldItemContainer.removeItemStackFromSlot(
                    (short) context.getHeldItemSlot(), heldItem, 1);
            if (transaction.succeeded()) {
                // The context's held item is replaced with the slot's stack after removal.
                context.setHeldItem(transaction.getSlotAfter());
            }
        }
    }

    /**
     * Raw-forage strength for each effect id; an id with no case here gets a neutral 1.0f.
     */
    private static float rawMultiplier(@Nonnull String effectId, @Nonnull HearthConfig config) {
        return switch (effectId) {
            case EFFECT_QI_GAIN -> config.getRawQiGainMultiplier();
            case EFFECT_MEDITATION_QI -> config.getRawMeditationQiMultiplier();
            case EFFECT_DAMAGE_TAKEN -> config.getRawDamageTakenMultiplier();
            default -> 1.0f;
        };
    }

    /**
     * Cooked-dish strength with a case for each of the four ids; the 1.0f default covers unknown
     * ids, whose result firstRun then discards.
     */
    private static float dishMultiplier(@Nonnull String effectId, @Nonnull HearthConfig config) {
        return switch (effectId) {
            case EFFECT_QI_GAIN -> config.getDishQiGainMultiplier();
            case EFFECT_MEDITATION_QI -> config.getDishMeditationQiMultiplier();
            case EFFECT_DAMAGE_TAKEN -> config.getDishDamageTakenMultiplier();
            case EFFECT_DAMAGE_DEALT -> config.getDishDamageDealtMultiplier();
            default -> 1.0f;
        };
    }
}
