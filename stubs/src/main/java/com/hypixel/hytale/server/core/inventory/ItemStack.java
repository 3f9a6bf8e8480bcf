package com.hypixel.hytale.server.core.inventory;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * An immutable stack of one item id: quantity plus metadata, a JSON object of entries each
 * written by its own codec. Any item id is accepted.
 */
public class ItemStack {
	public static final String EMPTY_ID = "Empty";

	/** JSON form {@code {"Id": ..., "Quantity": ..., "Metadata": {...}}}. */
	public static final Codec<ItemStack> CODEC = new Codec<>() {
		@Override
		public ItemStack decode(JsonElement json) {
			if (json == null || !json.isJsonObject()) return null;
			JsonObject obj = json.getAsJsonObject();
			String id = obj.get("Id").getAsString();
			int quantity = obj.has("Quantity") ? obj.get("Quantity").getAsInt() : 1;
			JsonObject metadata = obj.has("Metadata") && obj.get("Metadata").isJsonObject()
					? obj.getAsJsonObject("Metadata") : null;
			return new ItemStack(id, quantity, metadata);
		}

		@Override
		public JsonElement encode(ItemStack stack) {
			JsonObject obj = new JsonObject();
			obj.addProperty("Id", stack.itemId);
			obj.addProperty("Quantity", stack.quantity);
			if (stack.metadata != null) obj.add("Metadata", stack.metadata.deepCopy());
			return obj;
		}
	};

	private final String itemId;
	private final int quantity;
	@Nullable
	private final JsonObject metadata;

	public ItemStack(@Nonnull String itemId) {
		this(itemId, 1, null);
	}

	public ItemStack(@Nonnull String itemId, int quantity) {
		this(itemId, quantity, null);
	}

	public ItemStack(@Nonnull String itemId, int quantity, @Nullable JsonObject metadata) {
		this.itemId = Objects.requireNonNull(itemId, "itemId");
		this.quantity = quantity;
		this.metadata = metadata == null || metadata.size() == 0 ? null : metadata.deepCopy();
	}

	@Nonnull
	public String getItemId() {
		return this.itemId;
	}

	public int getQuantity() {
		return this.quantity;
	}

	public boolean isEmpty() {
		return this.quantity <= 0 || EMPTY_ID.equals(this.itemId);
	}

	/** The item asset of this id (a plain one for ids without an asset). */
	public Item getItem() {
		return Item.getAssetMap().getAsset(this.itemId);
	}

	public int getMaxStack() {
		Item item = this.getItem();
		return item == null ? Item.DEFAULT_MAX_STACK : Math.max(1, item.getMaxStack());
	}

	/** A copy with another quantity; null for a quantity of zero or less. */
	@Nullable
	public ItemStack withQuantity(int quantity) {
		if (quantity <= 0) return null;
		return quantity == this.quantity ? this : new ItemStack(this.itemId, quantity, this.metadata);
	}

	/** A copy whose metadata entry {@code key} holds {@code value} written by {@code codec}; null removes it. */
	@Nonnull
	public <T> ItemStack withMetadata(@Nonnull String key, @Nonnull Codec<T> codec, @Nullable T value) {
		JsonObject copy = this.metadata == null ? new JsonObject() : this.metadata.deepCopy();
		if (value == null) copy.remove(key);
		else copy.add(key, codec.encode(value));
		return new ItemStack(this.itemId, this.quantity, copy);
	}

	@Nullable
	public <T> T getFromMetadataOrNull(@Nonnull String key, @Nonnull Codec<T> codec) {
		if (this.metadata == null) return null;
		JsonElement element = this.metadata.get(key);
		return element == null || element.isJsonNull() ? null : codec.decode(element);
	}

	@Nullable
	public <T> T getFromMetadataOrNull(@Nonnull KeyedCodec<T> keyedCodec) {
		return this.getFromMetadataOrNull(keyedCodec.getKey(), keyedCodec.getChildCodec());
	}

	/** Same item id and same metadata, so the two can share a slot. */
	public boolean isStackableWith(@Nullable ItemStack other) {
		return other != null && this.itemId.equals(other.itemId) && Objects.equals(this.metadata, other.metadata);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ItemStack other && this.quantity == other.quantity && this.isStackableWith(other);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.itemId, this.quantity, this.metadata);
	}

	@Override
	public String toString() {
		return this.quantity + "x " + this.itemId + (this.metadata == null ? "" : " " + this.metadata);
	}
}
