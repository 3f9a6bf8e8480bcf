package com.hypixel.hytale.server.core.event.events.ecs;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.ItemStack;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Sent to an entity using (interacting with) a block. */
public abstract class UseBlockEvent extends CancellableEcsEvent {
	@Nullable
	private final ItemStack itemInHand;
	private final Vector3i targetBlock;
	private final BlockType blockType;

	protected UseBlockEvent(@Nullable ItemStack itemInHand, @Nonnull Vector3i targetBlock, @Nonnull BlockType blockType) {
		this.itemInHand = itemInHand;
		this.targetBlock = targetBlock;
		this.blockType = blockType;
	}

	@Nullable
	public ItemStack getItemInHand() {
		return this.itemInHand;
	}

	@Nonnull
	public Vector3i getTargetBlock() {
		return this.targetBlock;
	}

	@Nonnull
	public BlockType getBlockType() {
		return this.blockType;
	}

	/** Before the use happens; cancelling it stops the use. */
	public static class Pre extends UseBlockEvent {
		public Pre(@Nullable ItemStack itemInHand, @Nonnull Vector3i targetBlock, @Nonnull BlockType blockType) {
			super(itemInHand, targetBlock, blockType);
		}
	}
}
