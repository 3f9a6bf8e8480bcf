package com.hypixel.hytale.server.core.modules.entity.damage;

import java.util.Set;

import javax.annotation.Nonnull;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.server.core.asset.type.gameplay.DeathConfig;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/** What happens when an entity dies, i.e. gets a {@link DeathComponent}. */
public final class DeathSystems {

	private DeathSystems() {
	}

	/**
	 * Brings a dead entity back: removes its {@link DeathComponent} and fills its health. The
	 * stand-in's host calls this to respawn.
	 */
	public static void revive(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor) {
		accessor.tryRemoveComponent(ref, DeathComponent.getComponentType());
		EntityStatMap stats = accessor.getComponent(ref, EntityStatMap.getComponentType());
		if (stats != null) stats.maximizeStatValue(DefaultEntityStatTypes.getHealth());
	}

	/** Runs once when a {@link DeathComponent} is added to an entity its query matches. */
	public abstract static class OnDeathSystem extends RefChangeSystem<EntityStore, DeathComponent> {

		@Override
		public ComponentType<EntityStore, DeathComponent> componentType() {
			return DeathComponent.getComponentType();
		}

		@Override
		public abstract void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
				@Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer);

		/** A death component replaced on a dead entity is no new death. */
		@Override
		public void onComponentSet(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent oldComponent,
				@Nonnull DeathComponent newComponent, @Nonnull Store<EntityStore> store,
				@Nonnull CommandBuffer<EntityStore> commandBuffer) {
		}

		/** Removing the death component (a respawn) is no death either. */
		@Override
		public void onComponentRemoved(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
				@Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
		}
	}

	/** Copies the world's item-loss rules ({@link DeathConfig}) onto a dying player's death component. */
	public static class PlayerDropItemsConfig extends OnDeathSystem {
		@Override
		public Query<EntityStore> getQuery() {
			return Player.getComponentType();
		}

		@Override
		public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
				@Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
			DeathConfig config = DeathConfig.getDefault();
			component.setItemsLossMode(config.getItemsLossMode());
			component.setItemsAmountLossPercentage(config.getItemsAmountLossPercentage());
			component.setItemsDurabilityLossPercentage(config.getItemsDurabilityLossPercentage());
		}
	}

	/**
	 * Takes from a dead player's hotbar and storage what the death component's loss mode says:
	 * everything (ALL), or the configured percentage of each stack, rounded up (CONFIGURED).
	 * Dropped items are gone: the stand-in has no item entities to pick up.
	 */
	public static class DropPlayerDeathItems extends OnDeathSystem {
		private static final Set<Dependency<EntityStore>> DEPENDENCIES =
				Set.of(new SystemDependency<>(Order.AFTER, PlayerDropItemsConfig.class));

		@Override
		public Query<EntityStore> getQuery() {
			return Player.getComponentType();
		}

		@Override
		public Set<Dependency<EntityStore>> getDependencies() {
			return DEPENDENCIES;
		}

		@Override
		public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
				@Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
			if (component.getItemsLossMode() == DeathConfig.ItemsLossMode.NONE) return;
			InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
			InventoryComponent.Storage storage = store.getComponent(ref, InventoryComponent.Storage.getComponentType());
			if (hotbar != null) this.drop(hotbar.getInventory(), component);
			if (storage != null) this.drop(storage.getInventory(), component);
		}

		private void drop(ItemContainer container, DeathComponent component) {
			boolean all = component.getItemsLossMode() == DeathConfig.ItemsLossMode.ALL;
			float share = Math.max(0.0f, Math.min(100.0f, component.getItemsAmountLossPercentage())) / 100.0f;
			for (short s = 0; s < container.getCapacity(); s++) {
				ItemStack stack = container.getItemStack(s);
				if (stack == null) continue;
				int lost = all ? stack.getQuantity() : (int) Math.ceil(stack.getQuantity() * share);
				if (lost > 0) container.removeItemStackFromSlot(s, stack, lost);
			}
		}
	}
}
