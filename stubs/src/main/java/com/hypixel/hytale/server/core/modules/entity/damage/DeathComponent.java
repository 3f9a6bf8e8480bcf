package com.hypixel.hytale.server.core.modules.entity.damage;

import javax.annotation.Nonnull;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.gameplay.DeathConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * Marks a dead entity: added by the damage pipeline on a killing blow, which runs the death
 * systems. Carries the killing damage and what the player loses.
 */
public class DeathComponent implements Component<EntityStore> {
	private final Damage deathInfo;
	private DeathConfig.ItemsLossMode itemsLossMode = DeathConfig.ItemsLossMode.NONE;
	private float itemsAmountLossPercentage;
	private float itemsDurabilityLossPercentage;

	public DeathComponent(@Nonnull Damage deathInfo) {
		this.deathInfo = deathInfo;
	}

	public static ComponentType<EntityStore, DeathComponent> getComponentType() {
		return DamageModule.get().getDeathComponentType();
	}

	/** The damage that killed the entity. */
	@Nonnull
	public Damage getDeathInfo() {
		return this.deathInfo;
	}

	public DeathConfig.ItemsLossMode getItemsLossMode() {
		return this.itemsLossMode;
	}

	public void setItemsLossMode(DeathConfig.ItemsLossMode itemsLossMode) {
		this.itemsLossMode = itemsLossMode;
	}

	public float getItemsAmountLossPercentage() {
		return this.itemsAmountLossPercentage;
	}

	public void setItemsAmountLossPercentage(float percentage) {
		this.itemsAmountLossPercentage = percentage;
	}

	public float getItemsDurabilityLossPercentage() {
		return this.itemsDurabilityLossPercentage;
	}

	public void setItemsDurabilityLossPercentage(float percentage) {
		this.itemsDurabilityLossPercentage = percentage;
	}

	@Override
	public DeathComponent clone() {
		DeathComponent copy = new DeathComponent(this.deathInfo);
		copy.itemsLossMode = this.itemsLossMode;
		copy.itemsAmountLossPercentage = this.itemsAmountLossPercentage;
		copy.itemsDurabilityLossPercentage = this.itemsDurabilityLossPercentage;
		return copy;
	}
}
