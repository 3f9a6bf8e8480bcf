package com.hypixel.hytale.server.core.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/** An entity's inventory sections, each a component holding one item container. */
public abstract class InventoryComponent implements Component<EntityStore> {
	/** Slot contents as a JSON array, empty slots as null. */
	static final Codec<ItemStack[]> SLOTS_CODEC = new Codec<>() {
		@Override
		public ItemStack[] decode(JsonElement json) {
			JsonArray array = json.getAsJsonArray();
			ItemStack[] slots = new ItemStack[array.size()];
			for (int i = 0; i < slots.length; i++) {
				JsonElement e = array.get(i);
				slots[i] = e == null || e.isJsonNull() ? null : ItemStack.CODEC.decode(e);
			}
			return slots;
		}

		@Override
		public JsonElement encode(ItemStack[] slots) {
			JsonArray array = new JsonArray();
			for (ItemStack stack : slots) array.add(stack == null ? JsonNull.INSTANCE : ItemStack.CODEC.encode(stack));
			return array;
		}
	};

	protected SimpleItemContainer inventory;

	protected InventoryComponent(short capacity) {
		this.inventory = new SimpleItemContainer(capacity);
	}

	@Override
	public abstract InventoryComponent clone();

	public ItemContainer getInventory() {
		return this.inventory;
	}

	ItemStack[] getSlots() {
		ItemStack[] slots = new ItemStack[this.inventory.getCapacity()];
		for (short s = 0; s < slots.length; s++) slots[s] = this.inventory.getItemStack(s);
		return slots;
	}

	void setSlots(ItemStack[] slots) {
		for (short s = 0; s < this.inventory.getCapacity(); s++) {
			this.inventory.setItemStackForSlot(s, s < slots.length ? slots[s] : null);
		}
	}

	/**
	 * One container over the sections of {@code ref} named by {@code types}, in that order;
	 * sections the entity lacks are left out.
	 */
	@Nonnull
	@SafeVarargs
	public static ItemContainer getCombined(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
			@Nonnull ComponentType<EntityStore, ?>... types) {
		List<ItemContainer> parts = new ArrayList<>();
		for (ComponentType<EntityStore, ?> type : types) {
			if (accessor.getComponent(ref, type) instanceof InventoryComponent section) parts.add(section.getInventory());
		}
		return new CombinedItemContainer(parts);
	}

	/**
	 * Gives {@code stack} to {@code ref}: into the hotbar first, then storage. Returns what did
	 * not fit, or null when everything was placed.
	 */
	@Nullable
	public static ItemStack give(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
			@Nonnull ItemStack stack) {
		ItemStack left = stack;
		for (ComponentType<EntityStore, ? extends InventoryComponent> type : List.of(Hotbar.getComponentType(),
				Storage.getComponentType())) {
			InventoryComponent section = accessor.getComponent(ref, type);
			if (section == null || left == null) continue;
			left = section.getInventory().addItemStack(left).getRemainder();
		}
		return left;
	}

	/** The hotbar: 9 slots, one of them active (held). */
	public static class Hotbar extends InventoryComponent {
		public static final short CAPACITY = 9;
		public static final BuilderCodec<Hotbar> CODEC = BuilderCodec.<Hotbar>builder(Hotbar.class, Hotbar::new)
				.append(new KeyedCodec<>("Items", SLOTS_CODEC), (c, v) -> c.setSlots(v), c -> c.getSlots()).add()
				.append(new KeyedCodec<>("ActiveSlot", Codec.INTEGER), (c, v) -> c.activeSlot = v.byteValue(),
						c -> (int) c.activeSlot).add()
				.build();

		private byte activeSlot;

		public Hotbar() {
			super(CAPACITY);
		}

		public static ComponentType<EntityStore, Hotbar> getComponentType() {
			return EntityModule.get().getHotbarComponentType();
		}

		public byte getActiveSlot() {
			return this.activeSlot;
		}

		public void setActiveSlot(byte activeSlot) {
			if (activeSlot < 0 || activeSlot >= CAPACITY) throw new IllegalArgumentException("slot " + activeSlot);
			this.activeSlot = activeSlot;
		}

		/** The stack in the active slot, or null for an empty hand. */
		@Nullable
		public ItemStack getActiveItem() {
			return this.inventory.getItemStack(this.activeSlot);
		}

		@Override
		public Hotbar clone() {
			Hotbar copy = new Hotbar();
			copy.inventory = this.inventory.copy();
			copy.activeSlot = this.activeSlot;
			return copy;
		}
	}

	/** The backpack storage: 36 slots. */
	public static class Storage extends InventoryComponent {
		public static final short CAPACITY = 36;
		public static final BuilderCodec<Storage> CODEC = BuilderCodec.<Storage>builder(Storage.class, Storage::new)
				.append(new KeyedCodec<>("Items", SLOTS_CODEC), (c, v) -> c.setSlots(v), c -> c.getSlots()).add()
				.build();

		public Storage() {
			super(CAPACITY);
		}

		public static ComponentType<EntityStore, Storage> getComponentType() {
			return EntityModule.get().getStorageComponentType();
		}

		@Override
		public Storage clone() {
			Storage copy = new Storage();
			copy.inventory = this.inventory.copy();
			return copy;
		}
	}

	/** The worn armour: 4 slots (head, chest, hands, legs); an empty slot is bare skin. */
	public static class Armor extends InventoryComponent {
		public static final short CAPACITY = 4;
		public static final BuilderCodec<Armor> CODEC = BuilderCodec.<Armor>builder(Armor.class, Armor::new)
				.append(new KeyedCodec<>("Items", SLOTS_CODEC), (c, v) -> c.setSlots(v), c -> c.getSlots()).add()
				.build();

		public Armor() {
			super(CAPACITY);
		}

		public static ComponentType<EntityStore, Armor> getComponentType() {
			return EntityModule.get().getArmorComponentType();
		}

		@Override
		public Armor clone() {
			Armor copy = new Armor();
			copy.inventory = this.inventory.copy();
			return copy;
		}
	}
}
