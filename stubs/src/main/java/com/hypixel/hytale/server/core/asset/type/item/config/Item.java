package com.hypixel.hytale.server.core.asset.type.item.config;

import javax.annotation.Nullable;

import com.hypixel.hytale.assetstore.map.IndexedAssetMap;
import com.hypixel.hytale.server.core.Message;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * An item asset. The stand-in ships no item files: an unknown id becomes a plain item (not a
 * weapon, no categories, stacks to {@link #DEFAULT_MAX_STACK}, named by its translation key
 * {@code server.items.<id>.name}).
 */
public class Item {
	public static final int DEFAULT_MAX_STACK = 100;

	private static final IndexedAssetMap<String, Item> ASSET_MAP = new IndexedAssetMap<>(Item::new);

	private final String id;
	private final int maxStack;
	@Nullable
	private final Weapon weapon;
	@Nullable
	private final String[] categories;

	public Item(String id) {
		this(id, DEFAULT_MAX_STACK, null, null);
	}

	public Item(String id, int maxStack, @Nullable Weapon weapon, @Nullable String[] categories) {
		this.id = id;
		this.maxStack = maxStack;
		this.weapon = weapon;
		this.categories = categories;
	}

	public static IndexedAssetMap<String, Item> getAssetMap() {
		return ASSET_MAP;
	}

	public String getId() {
		return this.id;
	}

	public int getMaxStack() {
		return this.maxStack;
	}

	public String getTranslationKey() {
		return "server.items." + this.id + ".name";
	}

	public Message getTranslationMessage() {
		return Message.translation(this.getTranslationKey());
	}

	/** The weapon part of the item, or null for items that are no weapon. */
	@Nullable
	public Weapon getWeapon() {
		return this.weapon;
	}

	@Nullable
	public String[] getCategories() {
		return this.categories;
	}

	@Override
	public String toString() {
		return "Item[" + this.id + "]";
	}

	/** Marks an item as a weapon. */
	public static class Weapon {
	}
}
