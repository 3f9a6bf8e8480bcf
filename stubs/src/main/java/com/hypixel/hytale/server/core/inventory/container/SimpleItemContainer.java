package com.hypixel.hytale.server.core.inventory.container;

import javax.annotation.Nullable;

import com.hypixel.hytale.server.core.inventory.ItemStack;

// Stand-in for the game server's plain item container (see stubs/README.md).
/** A container with its own fixed number of slots. */
public class SimpleItemContainer extends ItemContainer {
	private final ItemStack[] slots;

	public SimpleItemContainer(short capacity) {
		this.slots = new ItemStack[capacity];
	}

	@Override
	public short getCapacity() {
		return (short) this.slots.length;
	}

	@Nullable
	@Override
	public synchronized ItemStack getItemStack(short slot) {
		return slot >= 0 && slot < this.slots.length ? this.slots[slot] : null;
	}

	@Override
	protected synchronized void setSlot(short slot, @Nullable ItemStack stack) {
		this.slots[slot] = stack == null || stack.isEmpty() ? null : stack;
	}

	/** A container with the same content. */
	public synchronized SimpleItemContainer copy() {
		SimpleItemContainer copy = new SimpleItemContainer(this.getCapacity());
		System.arraycopy(this.slots, 0, copy.slots, 0, this.slots.length);
		return copy;
	}
}
