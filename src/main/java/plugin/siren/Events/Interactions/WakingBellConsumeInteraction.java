package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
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
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Text;

/**
 * Rings the Waking Bell: its toll wakes the cultivator from their Sea of Consciousness and returns
 * them to the waking world, through the same exit the Sea's own leave action uses. Rung anywhere
 * else it only chimes, and the bell is kept.
 *
 * <p>On a successful waking one bell is consumed from the held stack.
 */
public class WakingBellConsumeInteraction extends SimpleInstantInteraction {

    /** Flash spawned where the bell is rung. */
    private static final String TOLL_PARTICLE_ID = "Cultivation_QiGathering";

    /**
     * Declares no keys of its own, so only the base interaction fields are decoded.
     */
    public static final BuilderCodec<WakingBellConsumeInteraction> CODEC =
            BuilderCodec.builder(
                            WakingBellConsumeInteraction.class,
                            WakingBellConsumeInteraction::new,
                            SimpleInstantInteraction.CODEC
                    )
                    .documentation("Rings the Waking Bell, waking the player from their Sea of Consciousness.")
                    .build();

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

        World world = commandBuffer.getExternalData().getWorld();
        // Outside a Sea there is nothing to wake from: refuse without spending the bell.
        if (world == null || !SeaOfConsciousnessManager.isSeaWorld(world.getName())) {
            playerRef.sendMessage(Text.of("server.cultivation.wakingBell.playerMsg.alreadyAwake"));
            return;
        }

        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (transform != null) {
            ParticleUtil.spawnParticleEffect(TOLL_PARTICLE_ID, new Vector3d(transform.getPosition()), commandBuffer);
        }
        playerRef.sendMessage(Text.of("server.cultivation.wakingBell.playerMsg.woken"));
        // The bell is spent before the exit is queued, while the held slot is still this world's.
        consumeBell(context);
        SeaOfConsciousnessManager.requestExit(ref, commandBuffer);
    }

    /** Removes one bell from the held stack. */
    private static void consumeBell(@Nonnull InteractionContext context) {
        ItemStack heldItem = context.getHeldItem();
        ItemContainer heldItemContainer = context.getHeldItemContainer();
        if (heldItem == null || heldItemContainer == null) return;
        ItemStackSlotTransaction remove = heldItemContainer.removeItemStackFromSlot(
                (short) context.getHeldItemSlot(), heldItem, 1);
        if (remove.succeeded()) {
            context.setHeldItem(remove.getSlotAfter());
        }
    }
}
