package com.hypixel.hytale.server.core.asset.type.item.config.metadata;

import javax.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.server.core.Message;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * Per-stack display name and description. The codec stores both as their rendered text, so a
 * decoded copy holds raw messages.
 */
public class ItemDisplayMetadata {
	public static final Codec<ItemDisplayMetadata> CODEC = new Codec<>() {
		@Override
		public ItemDisplayMetadata decode(JsonElement json) {
			ItemDisplayMetadata meta = new ItemDisplayMetadata();
			if (json != null && json.isJsonObject()) {
				JsonObject obj = json.getAsJsonObject();
				if (obj.has("Name")) meta.setName(Message.raw(obj.get("Name").getAsString()));
				if (obj.has("Description")) meta.setDescription(Message.raw(obj.get("Description").getAsString()));
			}
			return meta;
		}

		@Override
		public JsonElement encode(ItemDisplayMetadata meta) {
			JsonObject obj = new JsonObject();
			if (meta.name != null) obj.addProperty("Name", meta.name.toPlainText());
			if (meta.description != null) obj.addProperty("Description", meta.description.toPlainText());
			return obj;
		}
	};

	@Nullable
	private Message name;
	@Nullable
	private Message description;

	@Nullable
	public Message getName() {
		return this.name;
	}

	public void setName(@Nullable Message name) {
		this.name = name;
	}

	@Nullable
	public Message getDescription() {
		return this.description;
	}

	public void setDescription(@Nullable Message description) {
		this.description = description;
	}
}
