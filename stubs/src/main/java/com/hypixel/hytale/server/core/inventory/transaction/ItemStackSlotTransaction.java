package com.hypixel.hytale.server.core.inventory.transaction;

import javax.annotation.Nullable;

import com.hypixel.hytale.server.core.inventory.ItemStack;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Result of changing one slot: its content before and after. */
public class ItemStackSlotTransaction {
	private final boolean succeeded;
	private final short slot;
	@Nullable
	private final ItemStack slotBefore;
	@Nullable
	private final ItemStack slotAfter;
	@Nullable
	private final ItemStack output;

	public ItemStackSlotTransaction(boolean succeeded, short slot, @Nullable ItemStack slotBefore,
			@Nullable ItemStack slotAfter, @Nullable ItemStack output) {
		this.succeeded = succeeded;
		this.slot = slot;
		this.slotBefore = slotBefore;
		this.slotAfter = slotAfter;
		this.output = output;
	}

	public boolean succeeded() {
		return this.succeeded;
	}

	public short getSlot() {
		return this.slot;
	}

	@Nullable
	public ItemStack getSlotBefore() {
		return this.slotBefore;
	}

	/** The slot's content afterwards; null when it is empty. */
	@Nullable
	public ItemStack getSlotAfter() {
		return this.slotAfter;
	}

	/** The items taken out of the slot, if any. */
	@Nullable
	public ItemStack getOutput() {
		return this.output;
	}

	@Override
	public String toString() {
		return "ItemStackSlotTransaction[succeeded=" + this.succeeded + ", slot=" + this.slot + ", before=" + this.slotBefore
				+ ", after=" + this.slotAfter + "]";
	}
}
