package com.hypixel.hytale.server.core.asset.type.gameplay;

// Stand-in for the game server class of this name (see stubs/README.md).
/** A world's rules for what a player loses on death. */
public class DeathConfig {
	/** The rules worlds use unless the host sets others. */
	private static volatile DeathConfig defaultConfig = new DeathConfig(ItemsLossMode.NONE, 0.0f, 0.0f);

	private final ItemsLossMode itemsLossMode;
	private final float itemsAmountLossPercentage;
	private final float itemsDurabilityLossPercentage;

	public DeathConfig(ItemsLossMode itemsLossMode, float itemsAmountLossPercentage, float itemsDurabilityLossPercentage) {
		this.itemsLossMode = itemsLossMode;
		this.itemsAmountLossPercentage = itemsAmountLossPercentage;
		this.itemsDurabilityLossPercentage = itemsDurabilityLossPercentage;
	}

	public static DeathConfig getDefault() {
		return defaultConfig;
	}

	public static void setDefault(DeathConfig config) {
		defaultConfig = config;
	}

	public ItemsLossMode getItemsLossMode() {
		return this.itemsLossMode;
	}

	public float getItemsAmountLossPercentage() {
		return this.itemsAmountLossPercentage;
	}

	public float getItemsDurabilityLossPercentage() {
		return this.itemsDurabilityLossPercentage;
	}

	/** NONE keeps everything, ALL drops everything, CONFIGURED drops the configured share of each stack. */
	public enum ItemsLossMode {
		NONE, ALL, CONFIGURED
	}
}
