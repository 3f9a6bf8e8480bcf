package com.hypixel.hytale.server.core.entity.entities.player.pages;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

/**
 * A page whose bound elements send data back: the key/value pairs are decoded through the page's
 * codec into {@code T} and passed to {@link #handleDataEvent}.
 */
public abstract class InteractiveCustomUIPage<T> extends CustomUIPage {

	protected final BuilderCodec<T> eventDataCodec;

	protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> eventDataCodec) {
		super(playerRef, lifetime);
		this.eventDataCodec = eventDataCodec;
	}

	public abstract void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data);

	@Override
	void receiveEvent(Map<String, String> data) {
		JsonObject json = new JsonObject();
		data.forEach(json::addProperty);
		T decoded;
		try {
			decoded = eventDataCodec.decode(json);
		} catch (RuntimeException e) {
			view.print("cannot decode event data " + data + ": " + e.getMessage());
			return;
		}
		view.print("event " + data);
		handleDataEvent(ref, store, decoded);
	}
}
