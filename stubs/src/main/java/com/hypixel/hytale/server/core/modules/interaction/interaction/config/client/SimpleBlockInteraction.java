package com.hypixel.hytale.server.core.modules.interaction.interaction.config.client;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * An interaction aimed at a block. {@link #runOnBlock} runs it on a given block; run without a
 * target (the console has no aim), it targets the block under the entity's feet.
 */
public abstract class SimpleBlockInteraction extends Interaction {
	/** Parent codec of the block interactions; it has no settings of its own. */
	public static final BuilderCodec<SimpleBlockInteraction> CODEC =
			BuilderCodec.abstractBuilder(SimpleBlockInteraction.class).build();

	@Override
	protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
			@Nonnull CooldownHandler cooldownHandler) {
		Ref<EntityStore> ref = context.getEntity();
		if (ref == null || !ref.isValid()) return;
		ComponentAccessor<EntityStore> accessor = context.getCommandBuffer() != null ? context.getCommandBuffer() : ref.getStore();
		TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
		if (transform == null) return;
		Vector3d pos = transform.getPosition();
		Vector3i below = new Vector3i((int) Math.floor(pos.x), (int) Math.floor(pos.y) - 1, (int) Math.floor(pos.z));
		this.runOnBlock(type, context, accessor.getExternalData().getWorld(), below, cooldownHandler);
	}

	/** Runs the interaction on the block at {@code targetBlock} of {@code world}. */
	public void runOnBlock(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull World world,
			@Nonnull Vector3i targetBlock, @Nonnull CooldownHandler cooldownHandler) {
		CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
		if (commandBuffer == null) {
			commandBuffer = new CommandBuffer<>(context.getEntity().getStore());
			this.interactWithBlock(world, commandBuffer, type, context, context.getHeldItem(), targetBlock, cooldownHandler);
			commandBuffer.flush();
			return;
		}
		this.interactWithBlock(world, commandBuffer, type, context, context.getHeldItem(), targetBlock, cooldownHandler);
	}

	/** The interaction's effect on the server. */
	protected abstract void interactWithBlock(@Nonnull World world, @Nonnull CommandBuffer<EntityStore> commandBuffer,
			@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nullable ItemStack itemInHand,
			@Nonnull Vector3i targetBlock, @Nonnull CooldownHandler cooldownHandler);

	/** What a client predicts before the server answers. The stand-in has no client, so nothing calls it. */
	protected void simulateInteractWithBlock(@Nonnull InteractionType type, @Nonnull InteractionContext context,
			@Nullable ItemStack itemInHand, @Nonnull World world, @Nonnull Vector3i targetBlock) {
	}
}
