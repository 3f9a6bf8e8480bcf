package com.hypixel.hytale.server.core.inventory.transaction;

import javax.annotation.Nullable;

import com.hypixel.hytale.server.core.inventory.ItemStack;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Result of adding or removing a stack anywhere in a container. */
public class ItemStackTransaction {
	private final boolean succeeded;
	@Nullable
	private final ItemStack query;
	@Nullable
	private final ItemStack remainder;

	public ItemStackTransaction(boolean succeeded, @Nullable ItemStack query, @Nullable ItemStack remainder) {
		this.succeeded = succeeded;
		this.query = query;
		this.remainder = remainder;
	}

	public boolean succeeded() {
		return this.succeeded;
	}

	/** The stack that was asked for. */
	@Nullable
	public ItemStack getQuery() {
		return this.query;
	}

	/** What did not fit (or could not be removed); null when the whole query went through. */
	@Nullable
	public ItemStack getRemainder() {
		return this.remainder;
	}

	@Override
	public String toString() {
		return "ItemStackTransaction[succeeded=" + this.succeeded + ", query=" + this.query + ", remainder=" + this.remainder + "]";
	}
}
