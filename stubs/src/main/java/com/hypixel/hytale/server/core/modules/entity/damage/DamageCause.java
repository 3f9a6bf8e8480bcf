package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.assetstore.map.IndexedAssetMap;

// Stand-in for the game server class of this name (see stubs/README.md).
/** A kind of damage, an asset by id; unknown ids become plain causes. */
public class DamageCause {
	private static final IndexedAssetMap<String, DamageCause> ASSET_MAP = new IndexedAssetMap<>(DamageCause::new);

	public static final DamageCause PHYSICAL = register("Physical");
	public static final DamageCause PROJECTILE = register("Projectile");
	public static final DamageCause FALL = register("Fall");
	public static final DamageCause DROWNING = register("Drowning");
	public static final DamageCause ENVIRONMENT = register("Environment");
	public static final DamageCause COMMAND = register("Command");

	private final String id;

	public DamageCause(String id) {
		this.id = id;
	}

	private static DamageCause register(String id) {
		DamageCause cause = new DamageCause(id);
		ASSET_MAP.put(id, cause);
		return cause;
	}

	public static IndexedAssetMap<String, DamageCause> getAssetMap() {
		return ASSET_MAP;
	}

	public String getId() {
		return this.id;
	}

	@Override
	public String toString() {
		return "DamageCause[" + this.id + "]";
	}
}
