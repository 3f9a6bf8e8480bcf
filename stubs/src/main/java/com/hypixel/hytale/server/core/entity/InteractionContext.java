package com.hypixel.hytale.server.core.entity;

import javax.annotation.Nullable;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/** What an interaction runs with: the acting entity, a command buffer, and the held item and its slot. */
public class InteractionContext {

	private final Ref<EntityStore> entity;
	@Nullable
	private final CommandBuffer<EntityStore> commandBuffer;
	@Nullable
	private final ItemContainer heldItemContainer;
	private final int heldItemSlot;
	@Nullable
	private ItemStack heldItem;

	public InteractionContext(Ref<EntityStore> entity, @Nullable CommandBuffer<EntityStore> commandBuffer,
			@Nullable ItemContainer heldItemContainer, int heldItemSlot, @Nullable ItemStack heldItem) {
		this.entity = entity;
		this.commandBuffer = commandBuffer;
		this.heldItemContainer = heldItemContainer;
		this.heldItemSlot = heldItemSlot;
		this.heldItem = heldItem;
	}

	public Ref<EntityStore> getEntity() {
		return entity;
	}

	@Nullable
	public CommandBuffer<EntityStore> getCommandBuffer() {
		return commandBuffer;
	}

	@Nullable
	public ItemContainer getHeldItemContainer() {
		return heldItemContainer;
	}

	public int getHeldItemSlot() {
		return heldItemSlot;
	}

	@Nullable
	public ItemStack getHeldItem() {
		return heldItem;
	}

	/** Keeps the context's held item in step with its slot after the interaction changed it. */
	public void setHeldItem(@Nullable ItemStack heldItem) {
		this.heldItem = heldItem;
	}
}
