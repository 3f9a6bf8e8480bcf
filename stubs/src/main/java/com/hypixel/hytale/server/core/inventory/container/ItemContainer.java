package com.hypixel.hytale.server.core.inventory.container;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * Numbered slots holding item stacks. Adding tops up matching stacks first, then fills empty
 * slots, each up to the item's max stack; removing takes from the lowest slots first. Slots have
 * no filters in the stand-in.
 */
public abstract class ItemContainer {

	public abstract short getCapacity();

	/** The stack in {@code slot}, or null when the slot is empty or out of range. */
	@Nullable
	public abstract ItemStack getItemStack(short slot);

	/** Puts {@code stack} (null or empty clears) in {@code slot}. */
	protected abstract void setSlot(short slot, @Nullable ItemStack stack);

	public synchronized ItemStackTransaction addItemStack(@Nonnull ItemStack stack) {
		return this.addItemStack(stack, false, false, true);
	}

	/**
	 * @param allOrNothing add nothing unless the whole stack fits
	 * @param fullStacks   only use empty slots, leaving partial stacks alone
	 * @param filter       honour slot filters (the stand-in's slots have none)
	 */
	public synchronized ItemStackTransaction addItemStack(@Nonnull ItemStack stack, boolean allOrNothing, boolean fullStacks,
			boolean filter) {
		if (stack.isEmpty()) return new ItemStackTransaction(true, stack, null);
		int max = stack.getMaxStack();
		int room = 0;
		for (short s = 0; s < this.getCapacity(); s++) {
			ItemStack current = this.getItemStack(s);
			if (current == null) room += max;
			else if (!fullStacks && current.isStackableWith(stack)) room += Math.max(0, max - current.getQuantity());
		}
		int wanted = stack.getQuantity();
		if (allOrNothing && room < wanted) return new ItemStackTransaction(false, stack, stack);
		int left = wanted;
		if (!fullStacks) {
			for (short s = 0; s < this.getCapacity() && left > 0; s++) {
				ItemStack current = this.getItemStack(s);
				if (current == null || !current.isStackableWith(stack)) continue;
				int put = Math.min(left, max - current.getQuantity());
				if (put <= 0) continue;
				this.setSlot(s, current.withQuantity(current.getQuantity() + put));
				left -= put;
			}
		}
		for (short s = 0; s < this.getCapacity() && left > 0; s++) {
			if (this.getItemStack(s) != null) continue;
			int put = Math.min(left, max);
			this.setSlot(s, stack.withQuantity(put));
			left -= put;
		}
		return new ItemStackTransaction(left < wanted, stack, stack.withQuantity(left));
	}

	/** Removes {@code stack}'s quantity of its item id, all or nothing. */
	public synchronized ItemStackTransaction removeItemStack(@Nonnull ItemStack stack) {
		int wanted = stack.getQuantity();
		if (this.countItemStacks(s -> s.getItemId().equals(stack.getItemId())) < wanted) {
			return new ItemStackTransaction(false, stack, stack);
		}
		int left = wanted;
		for (short s = 0; s < this.getCapacity() && left > 0; s++) {
			ItemStack current = this.getItemStack(s);
			if (current == null || !current.getItemId().equals(stack.getItemId())) continue;
			int take = Math.min(left, current.getQuantity());
			this.setSlot(s, current.withQuantity(current.getQuantity() - take));
			left -= take;
		}
		return new ItemStackTransaction(true, stack, null);
	}

	/** Empties {@code slot}. */
	public synchronized ItemStackSlotTransaction removeItemStackFromSlot(short slot) {
		ItemStack before = this.getItemStack(slot);
		if (before == null) return new ItemStackSlotTransaction(false, slot, null, null, null);
		this.setSlot(slot, null);
		return new ItemStackSlotTransaction(true, slot, before, null, before);
	}

	/** Takes {@code quantity} from {@code slot}, provided it still holds items like {@code expected}. */
	public synchronized ItemStackSlotTransaction removeItemStackFromSlot(short slot, @Nonnull ItemStack expected, int quantity) {
		ItemStack before = this.getItemStack(slot);
		if (before == null || quantity <= 0 || !before.isStackableWith(expected) || before.getQuantity() < quantity) {
			return new ItemStackSlotTransaction(false, slot, before, before, null);
		}
		ItemStack after = before.withQuantity(before.getQuantity() - quantity);
		this.setSlot(slot, after);
		return new ItemStackSlotTransaction(true, slot, before, after, before.withQuantity(quantity));
	}

	/** Swaps {@code replacement} into {@code slot}, provided the slot still holds exactly {@code expected}. */
	public synchronized ItemStackSlotTransaction replaceItemStackInSlot(short slot, @Nullable ItemStack expected,
			@Nullable ItemStack replacement) {
		ItemStack before = this.getItemStack(slot);
		if (slot < 0 || slot >= this.getCapacity() || !java.util.Objects.equals(before, expected)) {
			return new ItemStackSlotTransaction(false, slot, before, before, null);
		}
		ItemStack after = replacement == null || replacement.isEmpty() ? null : replacement;
		this.setSlot(slot, after);
		return new ItemStackSlotTransaction(true, slot, before, after, before);
	}

	/** Puts {@code stack} in {@code slot} whatever it held. */
	public synchronized ItemStackSlotTransaction setItemStackForSlot(short slot, @Nullable ItemStack stack) {
		ItemStack before = this.getItemStack(slot);
		if (slot < 0 || slot >= this.getCapacity()) return new ItemStackSlotTransaction(false, slot, before, before, null);
		ItemStack after = stack == null || stack.isEmpty() ? null : stack;
		this.setSlot(slot, after);
		return new ItemStackSlotTransaction(true, slot, before, after, before);
	}

	/** Total quantity of the stacks {@code filter} accepts. */
	public synchronized int countItemStacks(@Nonnull Predicate<ItemStack> filter) {
		int total = 0;
		for (short s = 0; s < this.getCapacity(); s++) {
			ItemStack current = this.getItemStack(s);
			if (current != null && filter.test(current)) total += current.getQuantity();
		}
		return total;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (short s = 0; s < this.getCapacity(); s++) {
			ItemStack current = this.getItemStack(s);
			if (current == null) continue;
			if (sb.length() > 1) sb.append(", ");
			sb.append(s).append(": ").append(current);
		}
		return sb.append(']').toString();
	}
}
