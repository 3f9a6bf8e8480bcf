/*
 * Lets a player who uses the placement item set down the single server-wide Hall of Fame
 * Foundation at their current position. firstRun gets the player's entity, components, world and
 * transform from the interaction context, and stops silently if any of them is missing. It then
 * passes the coordinates to HallOfFameFoundationManager.place. Only the PLACED result spawns a
 * particle effect, removes one held item and confirms. Every other handled result sends its own
 * message and leaves the item where it is.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Utils.HallOfFame.HallOfFameFoundationManager;
import plugin.siren.Utils.Text;

/**
 * Places the server-wide Hall of Fame Foundation at the player's exact standing
 * position, only if none exists yet. On success one held item is consumed.
 */
public class HallOfFameFoundationPlaceInteraction extends SimpleInstantInteraction {
    /**
     * Particle effect id spawned at the placement position, used only in the PLACED branch.
     */
    private static final String PLACE_PARTICLE_ID = "Cultivation_QiGathering";

    /**
     * Builds this interaction from asset data; it adds no keyed fields, so every setting comes
     * from the parent SimpleInstantInteraction codec.
     */
    public static final BuilderCodec<HallOfFameFoundationPlaceInteraction> CODEC =
            BuilderCodec.builder(
                            HallOfFameFoundationPlaceInteraction.class,
                            HallOfFameFoundationPlaceInteraction::new,
                            SimpleInstantInteraction.CODEC
                    )
                    .documentation("Places the server-wide Hall of Fame Foundation at the player's exact standing position - only if none exists yet.")
                    .build();

    @Override
    protected void firstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        Ref<EntityStore> ref = context.getEntity();
        // A missing or invalid entity ref ends the interaction with no message and no change to
        // the inventory.
        if (ref == null || !ref.isValid()) return;

        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) return;

        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        // Both Player (for the world) and a valid PlayerRef (for placement and messages) are
        // required; without either, nothing is placed.
        if (player == null || playerRef == null || !playerRef.isValid()) return;

        World world = player.getWorld();
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (world == null || transform == null) return;

        // The double position is passed without rounding, so placement follows the exact standing
        // spot rather than a block-aligned one.
        Vector3d pos = transform.getPosition();
        HallOfFameFoundationManager.Result result =
                HallOfFameFoundationManager.place(playerRef, world, pos.x, pos.y, pos.z);

        // Each handled result sends one localized message; only PLACED touches the inventory, so a
        // refused placement keeps the item.
        switch (result) {
            case PLACED:
                // Particle effect at the exact placement spot.
                ParticleUtil.spawnParticleEffect(PLACE_PARTICLE_ID, pos, commandBuffer);
                // Runs only after the manager reports success, so the item is spent only when a
                // foundation was actually placed.
                consumeFlag(context);
                playerRef.sendMessage(Text.of("server.cultivation.hallOfFame.playerMsg.foundationPlaced"));
                break;
            case ALREADY_PLACED:
                playerRef.sendMessage(Text.of("server.cultivation.hallOfFame.playerMsg.foundationAlreadyPlaced"));
                break;
            case DISABLED:
                playerRef.sendMessage(Text.of("server.cultivation.hallOfFame.playerMsg.foundationDisabled"));
                break;
            case PROTECTED:
                playerRef.sendMessage(Text.of("server.cultivation.hallOfFame.playerMsg.foundationProtected"));
                break;
        }
    }

    /** Consumes one of the held placement item. */
    private static void consumeFlag(@Nonnull InteractionContext context) {
        // Without a held stack or its container there is nothing to remove, and the placement
        // still stands.
        ItemStack heldItem = context.getHeldItem();
        ItemContainer heldItemContainer = context.getHeldItemContainer();
        if (heldItem == null || heldItemContainer == null) return;

        // Removes exactly one unit from the held slot; the int slot index is narrowed to short for
        // the container call.
        ItemStackSlotTransaction transaction = heldItemContainer.removeItemStackFromSlot(
                (short) context.getHeldItemSlot(), heldItem, 1);
        // On success the context's held item becomes the slot's new contents, e.g. a stack of 3
        // becomes 2, so the context matches the inventory.
        if (transaction.succeeded()) {
            context.setHeldItem(transaction.getSlotAfter());
        }
    }
}
