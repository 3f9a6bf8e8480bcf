package com.hypixel.hytale.server.core.entity.entities.player.pages;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Map;

/** The page one player has open, and the way client events reach it. */
public class PageManager {

	private final PlayerRef playerRef;
	private CustomUIPage page;
	private boolean inventoryOpen;

	public PageManager(PlayerRef playerRef) {
		this.playerRef = playerRef;
	}

	/** Opens {@code page} in place of any open page and builds it. */
	public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, CustomUIPage page) {
		this.page = page;
		page.manager = this;
		page.ref = ref;
		page.store = store;
		page.open("opened");
	}

	public CustomUIPage getCustomPage() {
		return page;
	}

	/** Whether the player has their own inventory screen open. */
	public boolean isInventoryOpen() {
		return inventoryOpen;
	}

	/** The host reports the player opening or closing their inventory screen. */
	public void setInventoryOpen(boolean open) {
		this.inventoryOpen = open;
	}

	public void closeCustomPage() {
		if (page == null) return;
		CustomUIPage closed = page;
		page = null;
		closed.view.print("closed");
	}

	/** Sends raw event data (key to value) to the open page. */
	public void handleEvent(Map<String, String> data) {
		if (page == null) {
			System.out.println("[" + playerRef.getUsername() + "] no page open");
			return;
		}
		page.receiveEvent(data);
	}

	/**
	 * An event on the element {@code selector} of the open page: the data of its binding (bound
	 * property values as last set), then {@code values} on top.
	 */
	public void handleEvent(String selector, Map<String, String> values) {
		if (page == null) {
			System.out.println("[" + playerRef.getUsername() + "] no page open");
			return;
		}
		UIEventBuilder.Binding binding = page.view.findBinding(selector);
		if (binding == null) {
			page.view.print("no event bound to " + selector);
			return;
		}
		page.receiveEvent(page.view.eventData(binding, values));
	}

	/**
	 * The console's {@code click SELECTOR [key=value...]}: words with {@code =} are values (quote a
	 * value with spaces), the other words form the selector.
	 */
	public void click(String arguments) {
		StringBuilder selector = new StringBuilder();
		Map<String, String> values = new LinkedHashMap<>();
		for (String word : CommandManager.tokenize(arguments)) {
			int eq = word.indexOf('=');
			if (eq > 0 && !word.startsWith("#")) values.put(word.substring(0, eq), word.substring(eq + 1));
			else selector.append(selector.isEmpty() ? "" : " ").append(word);
		}
		handleEvent(selector.toString(), values);
	}
}
