/*
 * Handles an instant interaction that sets the player's personal Forge Anchor where they stand and
 * spends one held flag on success. firstRun resolves the entity ref, then the Player, PlayerRef
 * and TransformComponent through the command buffer, and returns quietly if any is absent or
 * invalid. It refuses with a message while ForgingManager is off, and otherwise passes the
 * player's UUID, world name and exact coordinates to ForgeAnchorManager. The result picks the
 * outcome: PLACED and MOVED each spawn particles, take one flag through consumeFlag and send their
 * own message, and DISABLED only reports that forging is off.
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

import plugin.siren.Utils.Forging.ForgeAnchorManager;
import plugin.siren.Utils.Forging.ForgingManager;
import plugin.siren.Utils.Text;

/**
 * Places (or moves) the player's personal {@link
 * plugin.siren.Utils.Forging.ForgeAnchorManager Forge Anchor} at the exact
 * coordinates they are standing. Refused while forging is disabled.
 *
 * <p>On success one Forge Anchor Flag is consumed from the held stack.
 */
public class ForgeAnchorPlaceInteraction extends SimpleInstantInteraction {

    /** Particle burst spawned where the anchor is placed. */
    private static final String PLACE_PARTICLE_ID = "Cultivation_QiGathering";

    /**
     * The codec adds no fields of its own and inherits everything from the
     * SimpleInstantInteraction codec.
     */
    public static final BuilderCodec<ForgeAnchorPlaceInteraction> CODEC =
            BuilderCodec.builder(
                            ForgeAnchorPlaceInteraction.class,
                            ForgeAnchorPlaceInteraction::new,
                            SimpleInstantInteraction.CODEC
                    )
                    .documentation("Places (or moves) the player's personal Forge Anchor to their exact standing position.")
                    .build();

    @Override
    protected void firstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {

        // An invalid ref means the triggering entity no longer exists, so the interaction does
        // nothing.
        Ref<EntityStore> ref = context.getEntity();
        if (ref == null || !ref.isValid()) return;

        var commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) return;

        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        // Both components are needed: the Player for its world, and a valid PlayerRef for the UUID
        // and for messages.
        if (player == null || playerRef == null || !playerRef.isValid()) return;

        World world = player.getWorld();
        TransformComponent transformComponent =
                commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        // A missing world or transform leaves nothing to anchor to.
        if (world == null || transformComponent == null) return;

        // Checked before placement so the flag is never spent while forging is off.
        if (!ForgingManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.disabled"));
            return;
        }

        // The raw double coordinates are stored, so the anchor sits exactly where the player
        // stands and the forge radius is measured from there.
        Vector3d pos = transformComponent.getPosition();
        // The anchor is stored per player UUID with the world name and the three raw coordinates.
        ForgeAnchorManager.Result result = ForgeAnchorManager.place(
                playerRef.getUuid(), world.getName(), pos.x, pos.y, pos.z);

        switch (result) {
            case PLACED -> {
                // Particles go through the command buffer at the anchor's new position.
                ParticleUtil.spawnParticleEffect(PLACE_PARTICLE_ID, pos, commandBuffer);
                // The flag is taken only after the manager accepted the placement, so a failed
                // removal still leaves the anchor placed.
                consumeFlag(context);
                playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.anchorPlaced"));
            }
            case MOVED -> {
                ParticleUtil.spawnParticleEffect(PLACE_PARTICLE_ID, pos, commandBuffer);
                consumeFlag(context);
                playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.anchorMoved"));
            }
            // When the manager itself reports forging disabled, no flag is spent and the same
            // disabled message is sent.
            case DISABLED ->
                playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.disabled"));
        }
    }

    /** Removes one flag item from the held stack. */
    private static void consumeFlag(@Nonnull InteractionContext context) {
        ItemStack heldItem = context.getHeldItem();
        ItemContainer heldItemContainer = context.getHeldItemContainer();
        if (heldItem == null || heldItemContainer == null) return;

        // The slot index from the context is cast to short for the container, and exactly one item
        // is removed from the held stack.
        ItemStackSlotTransaction remove = heldItemContainer.removeItemStackFromSlot(
                (short) context.getHeldItemSlot(), heldItem, 1);
        if (remove.succeeded()) {
            // The context's held item is replaced with the slot's state after removal, e.g. 5
            // flags become 4, so later reads of the held stack match the container; a failed
            // removal changes nothing.
            context.setHeldItem(remove.getSlotAfter());
        }
    }
}
