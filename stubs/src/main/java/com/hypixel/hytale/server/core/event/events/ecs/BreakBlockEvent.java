package com.hypixel.hytale.server.core.event.events.ecs;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.ItemStack;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Sent to the entity that is about to break a block. Cancelling it stops the change. */
public class BreakBlockEvent extends CancellableEcsEvent {
	@Nullable
	private final ItemStack itemInHand;
	private final Vector3i targetBlock;
	private final BlockType blockType;

	public BreakBlockEvent(@Nullable ItemStack itemInHand, @Nonnull Vector3i targetBlock, @Nonnull BlockType blockType) {
		this.itemInHand = itemInHand;
		this.targetBlock = targetBlock;
		this.blockType = blockType;
	}

	/** What the entity holds, or null for an empty hand. */
	@Nullable
	public ItemStack getItemInHand() {
		return this.itemInHand;
	}

	@Nonnull
	public Vector3i getTargetBlock() {
		return this.targetBlock;
	}

	/** The block being broken. */
	@Nonnull
	public BlockType getBlockType() {
		return this.blockType;
	}

	@Override
	public String toString() {
		return "BreakBlockEvent[" + this.blockType.getId() + " at " + this.targetBlock + (this.isCancelled() ? ", cancelled" : "") + "]";
	}
}
