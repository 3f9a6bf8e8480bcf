package com.hypixel.hytale.server.core.inventory.container;

import java.util.List;

import javax.annotation.Nullable;

import com.hypixel.hytale.server.core.inventory.ItemStack;

// Stand-in for the game server's combined item container (see stubs/README.md).
/** Several containers seen as one: their slots follow each other in the given order. */
public class CombinedItemContainer extends ItemContainer {
	private final List<ItemContainer> parts;

	public CombinedItemContainer(List<ItemContainer> parts) {
		this.parts = List.copyOf(parts);
	}

	@Override
	public short getCapacity() {
		int total = 0;
		for (ItemContainer part : this.parts) total += part.getCapacity();
		return (short) total;
	}

	@Nullable
	@Override
	public ItemStack getItemStack(short slot) {
		for (ItemContainer part : this.parts) {
			if (slot < part.getCapacity()) return slot < 0 ? null : part.getItemStack(slot);
			slot -= part.getCapacity();
		}
		return null;
	}

	@Override
	protected void setSlot(short slot, @Nullable ItemStack stack) {
		for (ItemContainer part : this.parts) {
			if (slot < part.getCapacity()) {
				part.setSlot(slot, stack);
				return;
			}
			slot -= part.getCapacity();
		}
	}
}
