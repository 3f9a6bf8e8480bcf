/*
 * Lets a player set where their breeding pen sits by using an item. After checking the entity, its
 * Player and PlayerRef, the world and the transform, it passes the player's UUID, world name and
 * exact coordinates to BeastPenManager.place. The returned Result decides the outcome: PLACED and
 * MOVED both spawn a particle, take one item from the held stack and report the configured pen
 * radius, while DISABLED only sends a message. The enabled check runs before placement, so the
 * item is kept whenever breeding is off.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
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

import plugin.siren.Cultivation;
import plugin.siren.Utils.Beast.BeastPenManager;
import plugin.siren.Utils.Text;

/**
 * Places (or moves) the player's personal {@link BeastPenManager beast pen} at the exact spot they
 * are standing. Refused while breeding is disabled. On success one pen item is consumed from the
 * held stack.
 */
public class BeastPenPlaceInteraction extends SimpleInstantInteraction {

    /** Particle burst spawned where the pen is placed. */
    private static final String PLACE_PARTICLE_ID = "Cultivation_QiGathering";

    /**
     * Declares no keys of its own, so only the base interaction fields are decoded.
     */
    public static final BuilderCodec<BeastPenPlaceInteraction> CODEC =
            BuilderCodec.builder(
                            BeastPenPlaceInteraction.class,
                            BeastPenPlaceInteraction::new,
                            SimpleInstantInteraction.CODEC
                    )
                    .documentation("Places (or moves) the player's beast breeding pen to their exact standing position.")
                    .build();

    /**
     * Guards that fail before the enabled check return silently, since they mean there is no
     * usable player, world or position.
     */
    @Override
    protected void firstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {

        Ref<EntityStore> ref = context.getEntity();
        if (ref == null || !ref.isValid()) return;

        var commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) return;

        // Player supplies the world and PlayerRef supplies the UUID and messaging, so both are
        // required.
        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (player == null || playerRef == null || !playerRef.isValid()) return;

        World world = player.getWorld();
        TransformComponent transformComponent =
                commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (world == null || transformComponent == null) return;

        // Checked before placement so the pen item is never spent while breeding is off.
        if (!BeastPenManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.disabled"));
            return;
        }

        // Coordinates are passed unrounded, so the pen is recorded at the player's exact standing
        // spot in this world.
        Vector3d pos = transformComponent.getPosition();
        BeastPenManager.Result result = BeastPenManager.place(
                playerRef.getUuid(), world.getName(), pos.x, pos.y, pos.z);

        // The configured radius is rounded for display, so 7.6 blocks shows as 8. It is read once
        // and used by both success messages.
        String radius = String.valueOf(Math.round(Cultivation.getBreedingConfig().get().getBreedingPenRadiusBlocks()));
        switch (result) {
            // PLACED and MOVED differ only in the message key; both consume one item.
            case PLACED -> {
                ParticleUtil.spawnParticleEffect(PLACE_PARTICLE_ID, pos, commandBuffer);
                consumePen(context);
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.penPlaced")
                        .param("radius", radius));
            }
            case MOVED -> {
                ParticleUtil.spawnParticleEffect(PLACE_PARTICLE_ID, pos, commandBuffer);
                consumePen(context);
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.penMoved")
                        .param("radius", radius));
            }
            // A DISABLED result from place sends the disabled message and leaves the item in hand.
            case DISABLED ->
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.disabled"));
        }
    }

    /** Removes one pen item from the held stack. */
    private static void consumePen(@Nonnull InteractionContext context) {
        ItemStack heldItem = context.getHeldItem();
        ItemContainer heldItemContainer = context.getHeldItemContainer();
        // If there is no held item or container, removal is skipped; the pen placement has already
        // been applied by then.
        if (heldItem == null || heldItemContainer == null) return;

        // Only a successful transaction updates the context's held item to what remains in the
        // slot.
        ItemStackSlotTransaction remove = heldItemContainer.removeItemStackFromSlot(
                (short) context.getHeldItemSlot(), heldItem, 1);
        if (remove.succeeded()) {
            context.setHeldItem(remove.getSlotAfter());
        }
    }
}
