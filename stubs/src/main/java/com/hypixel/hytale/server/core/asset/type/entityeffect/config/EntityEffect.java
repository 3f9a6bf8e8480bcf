package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

import javax.annotation.Nullable;

import com.hypixel.hytale.assetstore.map.IndexedAssetMap;

// Stand-in for the game server class of this name (see stubs/README.md).
/** An entity effect asset. Unknown ids become plain effects that change no model. */
public class EntityEffect {
	private static final IndexedAssetMap<String, EntityEffect> ASSET_MAP = new IndexedAssetMap<>(EntityEffect::new);

	private final String id;
	@Nullable
	private final String modelChange;

	public EntityEffect(String id) {
		this(id, null);
	}

	public EntityEffect(String id, @Nullable String modelChange) {
		this.id = id;
		this.modelChange = modelChange;
	}

	public static IndexedAssetMap<String, EntityEffect> getAssetMap() {
		return ASSET_MAP;
	}

	public String getId() {
		return this.id;
	}

	/** Model asset id the effect puts on the entity, or null when it keeps the model. */
	@Nullable
	public String getModelChange() {
		return this.modelChange;
	}

	@Override
	public String toString() {
		return "EntityEffect[" + this.id + "]";
	}
}
