package com.hypixel.hytale.server.core.entity.entities.player.hud;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.LinkedHashMap;
import java.util.Map;

/** The custom HUDs one player has, by id. */
public class HudManager {

	private final PlayerRef playerRef;
	private final Map<String, CustomUIHud> huds = new LinkedHashMap<>();

	public HudManager(PlayerRef playerRef) {
		this.playerRef = playerRef;
	}

	/** Adds and shows {@code hud}, replacing another HUD of its id; adding the shown instance again does nothing. */
	public void addCustomHud(PlayerRef playerRef, CustomUIHud hud) {
		CustomUIHud previous = huds.put(hud.getId(), hud);
		if (previous == hud && hud.isShown()) return;
		if (previous != null && previous != hud) previous.hide();
		hud.show();
	}

	public void removeCustomHud(PlayerRef playerRef, String id) {
		CustomUIHud removed = huds.remove(id);
		if (removed != null) removed.hide();
	}

	public CustomUIHud getCustomHud(String id) {
		return huds.get(id);
	}
}
