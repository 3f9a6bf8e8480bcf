package com.hypixel.hytale.server.core.entity.entities.player.pages;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.UiView;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

/**
 * A full-screen page built by the plugin. {@link PageManager#openCustomPage} calls
 * {@link #build}; the page then sends updates, rebuilds or closes itself while it is open.
 */
public abstract class CustomUIPage {

	protected final PlayerRef playerRef;
	protected CustomPageLifetime lifetime;
	final UiView view;
	PageManager manager;
	Ref<EntityStore> ref;
	Store<EntityStore> store;

	protected CustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime) {
		this.playerRef = playerRef;
		this.lifetime = lifetime;
		this.view = new UiView(playerRef, "page " + getClass().getSimpleName());
	}

	public abstract void build(Ref<EntityStore> ref, UICommandBuilder commandBuilder, UIEventBuilder eventBuilder,
			Store<EntityStore> store);

	/** What the player sees of this page. */
	public UiView getView() {
		return view;
	}

	/** Whether this page is the one its player has open. */
	public boolean isOpen() {
		return manager != null && manager.getCustomPage() == this;
	}

	/** Sends changed values and new bindings to the open page; {@code clear} drops what it showed first. */
	protected void sendUpdate(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, boolean clear) {
		if (!isOpen()) return;
		if (clear) view.reset();
		view.apply("update", commandBuilder, eventBuilder, clear);
	}

	protected void sendUpdate(UICommandBuilder commandBuilder, boolean clear) {
		sendUpdate(commandBuilder, null, clear);
	}

	/** Builds the open page again from scratch. */
	protected void rebuild() {
		if (isOpen()) open("rebuilt");
	}

	protected void close() {
		if (isOpen()) manager.closeCustomPage();
	}

	/** Runs {@link #build} with fresh builders and shows the result. */
	void open(String headline) {
		UICommandBuilder commands = new UICommandBuilder();
		UIEventBuilder events = new UIEventBuilder();
		view.reset();
		build(ref, commands, events, store);
		view.apply(headline, commands, events, true);
	}

	/** An event from the client; plain pages take none. */
	void receiveEvent(Map<String, String> data) {
		view.print("takes no events, ignored " + data);
	}
}
