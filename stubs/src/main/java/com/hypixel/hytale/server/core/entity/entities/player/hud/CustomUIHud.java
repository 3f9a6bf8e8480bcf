package com.hypixel.hytale.server.core.entity.entities.player.hud;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.server.core.ui.UiView;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/**
 * An overlay drawn over the game view, added through {@link HudManager} under its id. Showing it
 * runs {@link #build}; {@link #update} then sends changed values while it is shown.
 */
public abstract class CustomUIHud {

	private final PlayerRef playerRef;
	private final String id;
	private final UiView view;
	private boolean shown;

	protected CustomUIHud(PlayerRef playerRef, String id) {
		this.playerRef = playerRef;
		this.id = id;
		this.view = new UiView(playerRef, "hud " + id);
	}

	protected abstract void build(UICommandBuilder commandBuilder);

	public PlayerRef getPlayerRef() {
		return playerRef;
	}

	public String getId() {
		return id;
	}

	/** What the player sees of this HUD. */
	public UiView getView() {
		return view;
	}

	public boolean isShown() {
		return shown;
	}

	/** Builds the HUD from scratch and shows it. */
	public void show() {
		UICommandBuilder commands = new UICommandBuilder();
		build(commands);
		view.reset();
		shown = true;
		view.apply("shown", commands, null, true);
	}

	/** Sends changed values; {@code clear} drops what the HUD showed first. Ignored while not shown. */
	public void update(boolean clear, UICommandBuilder commandBuilder) {
		if (!shown) return;
		if (clear) view.reset();
		view.apply("update", commandBuilder, null, clear);
	}

	void hide() {
		shown = false;
		view.print("removed");
	}
}
