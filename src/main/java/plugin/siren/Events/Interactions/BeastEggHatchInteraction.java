/*
 * Handles the use of an egg item. After guards on the entity, player, feature switch, expedition
 * status and existing beast, it decides a species and binds it through BeastManager. An egg
 * carrying bred-species metadata may still be incubating and may carry hatch XP. Other eggs, and
 * bred eggs whose species is no longer registered, roll a species for the player's realm through
 * BeastRegistry. The held egg is removed by consumeEgg only after bind succeeds, so every earlier
 * return leaves the stack intact; afterwards it grants any hatch XP, may announce an element
 * resonance and sends a summon hint.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.Codec;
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

import plugin.siren.API.BeastEvents;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Systems.BeastBreedingSystem;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.Text;

/**
 * Hatches a Spirit Beast Egg into the player's bound beast. A wild egg rolls a species weighted by
 * EggWeight among those the player's realm allows; a bred egg carries its species, the time it may
 * hatch and a starting XP bonus in its metadata (see BeastBreedingSystem). The egg is only spent
 * when a beast is actually bound.
 */
public class BeastEggHatchInteraction extends SimpleInstantInteraction {

    /**
     * Declares no keys of its own, so only the base interaction fields are decoded.
     */
    public static final BuilderCodec<BeastEggHatchInteraction> CODEC =
            BuilderCodec.builder(
                            BeastEggHatchInteraction.class,
                            BeastEggHatchInteraction::new,
                            SimpleInstantInteraction.CODEC
                    )
                    .documentation("Hatches a Spirit Beast Egg, binding the beast inside to the player.")
                    .build();

    /**
     * Runs once per use. The first three guards return without a message, since there is no valid
     * player to tell.
     */
    @Override
    protected void firstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {

        Ref<EntityStore> ref = context.getEntity();
        if (ref == null || !ref.isValid()) return;
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) return;
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        // Every refusal below keeps the egg.
        if (!BeastManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.disabled"));
            return;
        }
        if (ExpeditionManager.isAway(playerRef.getUuid())) {
            playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
            return;
        }
        // getOrCreate returns the player's beast component. A player who already has a bound beast
        // is refused, and the message names the current beast.
        SpiritBeastComponent beast = BeastManager.getOrCreate(commandBuffer, ref);
        if (beast.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.egg.playerMsg.alreadyHasBeast")
                    .param("beast", BeastManager.nameOf(beast)));
            return;
        }

        ItemStack egg = context.getHeldItem();
        CultivationComponent cultivation = commandBuffer.getComponent(ref, CultivationComponent.getComponentType());
        // A player with no CultivationComponent is treated as realm 0, the lowest ordinal.
        int realm = cultivation == null ? 0 : cultivation.getRealm().ordinal();

        // Metadata is read only from a non-null held item. A null or blank species falls through
        // to the wild roll.
        String bredSpecies = egg == null ? null : egg.getFromMetadataOrNull(BeastBreedingSystem.EGG_SPECIES_KEY, Codec.STRING);
        BeastSpecies species;
        float hatchXp = 0.0F;
        if (bredSpecies != null && !bredSpecies.isBlank()) {
            Long hatchAt = egg.getFromMetadataOrNull(BeastBreedingSystem.EGG_HATCH_AT_KEY, Codec.LONG);
            long now = System.currentTimeMillis();
            // A missing hatch time means the egg is ready. For example, 5,400,000 ms remaining
            // shows 1 hour 30 minutes, while 30,000 ms shows 0 hours and, through the max, 1
            // minute rather than 0.
            if (hatchAt != null && now < hatchAt) {
                long remaining = hatchAt - now;
                playerRef.sendMessage(Text.of("server.cultivation.beast.egg.playerMsg.incubating")
                        .param("hours", String.valueOf(remaining / 3_600_000L))
                        .param("minutes", String.valueOf(Math.max(1L, (remaining % 3_600_000L) / 60_000L))));
                return;
            }
            Float xp = egg.getFromMetadataOrNull(BeastBreedingSystem.EGG_HATCH_XP_KEY, Codec.FLOAT);
            // Absent XP metadata counts as zero, which later skips addXp.
            hatchXp = xp == null ? 0.0F : xp;
            // A bred species that has since left the roster hatches as a wild egg would.
            species = BeastRegistry.get(bredSpecies);
            if (species == null) species = BeastRegistry.rollEgg(realm);
        } else {
            species = BeastRegistry.rollEgg(realm);
        }
        // rollEgg may find nothing to roll for this realm, and in that case the egg is kept.
        if (species == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.egg.playerMsg.nothingStirs"));
            return;
        }
        // The realm gate applies to bred eggs too, so a bred species above the player's realm is
        // refused and the message names the required realm.
        if (species.getMinRealm() > realm) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.egg.playerMsg.realmTooLow")
                    .param("beast", Text.of(species.getTranslationKey()))
                    .param("realm", Text.of(CultivationRealm.get(species.getMinRealm()).getTranslationKey())));
            return;
        }

        // A refused bind returns before consumeEgg, so the egg is kept.
        if (!BeastManager.bind(commandBuffer, ref, species, BeastEvents.BindSource.EGG)) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.blocked"));
            return;
        }
        consumeEgg(context);

        playerRef.sendMessage(Text.of("server.cultivation.beast.egg.playerMsg.hatched")
                .param("beast", Text.of(species.getTranslationKey())));
        // XP goes to the same component fetched before binding, and only when the metadata gave a
        // positive amount.
        if (hatchXp > 0.0F) {
            BeastManager.addXp(commandBuffer, ref, beast, hatchXp, playerRef);
        }
        announceResonance(commandBuffer, ref, playerRef, species);
        playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.summonHint"));
    }

    /** The resonance line appears only when the chosen Dao equals the species' element. */
    private static void announceResonance(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                          @Nonnull PlayerRef playerRef, @Nonnull BeastSpecies species) {
        // A player without a chosen Dao never matches.
        DaoElement chosenDao = BeastManager.getChosenDao(commandBuffer, ref);
        if (chosenDao != null && chosenDao == species.getElement()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.resonance")
                    .param("element", Text.of(chosenDao.getTranslationKey())));
        }
    }

    /** Removes one egg from the held stack. */
    private static void consumeEgg(@Nonnull InteractionContext context) {
        // If there is no held item or container, nothing is removed, even though the beast is
        // already bound by this point.
        ItemStack heldItem = context.getHeldItem();
        ItemContainer heldItemContainer = context.getHeldItemContainer();
        if (heldItem == null || heldItemContainer == null) return;
        // Removes one item from the held slot. On failure the context's held item stays as it was;
        // on success it is updated to the slot's new contents.
        ItemStackSlotTransaction remove = heldItemContainer.removeItemStackFromSlot(
                (short) context.getHeldItemSlot(), heldItem, 1);
        if (remove.succeeded()) {
            context.setHeldItem(remove.getSlotAfter());
        }
    }
}
