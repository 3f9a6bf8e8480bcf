package com.hypixel.hytale.server.core.modules.entity.component;

// Part of the game server stand-in (see stubs/README.md): the model an entity shows.
/** A model by its asset id. */
public record Model(String modelAssetId, float scale) {

	public Model(String modelAssetId) {
		this(modelAssetId, 1.0f);
	}

	public String getModelAssetId() {
		return modelAssetId;
	}

	public float getScale() {
		return scale;
	}
}
