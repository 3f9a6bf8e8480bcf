/*
 * Places or moves the player's personal Spirit Hearth to the player's current position when an
 * instant interaction fires. The hearth is keyed by the player's UUID and world name in
 * SpiritHearthManager.place. Guard checks require a valid entity, a command buffer, Player and
 * valid PlayerRef components, a world and a transform, and they return silently otherwise. PLACED
 * and MOVED both spawn a particle at that position, consume one held item and send a message.
 * DISABLED only sends a message, and any other result does nothing.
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

import plugin.siren.Utils.Cooking.SpiritHearthManager;
import plugin.siren.Utils.Text;

public class SpiritHearthPlaceInteraction extends SimpleInstantInteraction {

  /**
   * Particle effect id spawned at the player's position on a successful place or move.
   */
  private static final String PLACE_PARTICLE_ID = "Cultivation_QiGathering";

  public static final BuilderCodec<SpiritHearthPlaceInteraction> CODEC = BuilderCodec.builder(
          SpiritHearthPlaceInteraction.class, SpiritHearthPlaceInteraction::new, SimpleInstantInteraction.CODEC)
      .documentation("Places (or moves) the player's personal Spirit Hearth to their exact standing position.")
      .build();

  @Override
  protected void firstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext context,
      @Nonnull CooldownHandler cooldownHandler) {
    Ref<EntityStore> ref = context.getEntity();
    if (ref == null || !ref.isValid()) {
      return;
    }

    // The command buffer is needed both for the component lookups and for spawning the particle.
    CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
    if (commandBuffer == null) {
      return;
    }

    Player player = commandBuffer.getComponent(ref, Player.getComponentType());
    PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
    if (player == null || playerRef == null || !playerRef.isValid()) {
      return;
    }

    World world = player.getWorld();
    TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
    if (world == null || transform == null) {
      return;
    }

    // Checked before place so a disabled feature costs nothing; place can still return DISABLED on
    // its own, which gets the same message.
    if (!SpiritHearthManager.isEnabled()) {
      playerRef.sendMessage(Text.of("server.cultivation.spiritCooking.playerMsg.disabled"));
      return;
    }

    // Raw double coordinates are passed on unrounded, so the hearth sits at the player's exact
    // position rather than a block position.
    Vector3d pos = transform.getPosition();

    SpiritHearthManager.Result result = SpiritHearthManager.place(
        playerRef.getUuid(), world.getName(), pos.x, pos.y, pos.z);

    switch (result) {
      case PLACED -> {
        ParticleUtil.spawnParticleEffect(PLACE_PARTICLE_ID, pos, commandBuffer);
        consumeFlag(context);
        playerRef.sendMessage(Text.of("server.cultivation.spiritCooking.playerMsg.hearthPlaced"));
      }
      case MOVED -> {
        ParticleUtil.spawnParticleEffect(PLACE_PARTICLE_ID, pos, commandBuffer);
        consumeFlag(context);
        playerRef.sendMessage(Text.of("server.cultivation.spiritCooking.playerMsg.hearthMoved"));
      }
      case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.spiritCooking.playerMsg.disabled"));
      // Any other result sends no message, spawns no particle and keeps the held item.
      default -> {
      }
    }
  }

  // Removes one of the held item from the slot it was used from.
  private static void consumeFlag(@Nonnull InteractionContext context) {
    ItemStack heldItem = context.getHeldItem();
    ItemContainer heldItemContainer = context.getHeldItemContainer();
    // Without a held item or its container there is nothing to consume, and the hearth stays
    // placed anyway.
    if (heldItem == null || heldItemContainer == null) {
      return;
    }
    ItemStackSlotTransaction transaction = heldItemContainer.removeItemStackFromSlot(
        (short) context.getHeldItemSlot(), heldItem, 1);
    // On success the context is updated to the slot's new stack so later steps see the reduced
    // count; a failed removal leaves the held item unchanged.
    if (transaction.succeeded()) {
      context.setHeldItem(transaction.getSlotAfter());
    }
  }
}
