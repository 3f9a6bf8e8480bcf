package com.hypixel.hytale.server.core.event.events.player;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.event.IBaseEvent;
import com.hypixel.hytale.event.ICancellable;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.List;

/**
 * Fired by the host when a player sends a chat line that is not a command. Listeners may change
 * the content or the recipients, or cancel the message; the host delivers it afterwards unless
 * cancelled.
 */
public class PlayerChatEvent implements IBaseEvent<String>, ICancellable {

	private final PlayerRef sender;
	private List<PlayerRef> targets;
	private String content;
	private boolean cancelled;

	public PlayerChatEvent(PlayerRef sender, List<PlayerRef> targets, String content) {
		this.sender = sender;
		this.targets = new ArrayList<>(targets);
		this.content = content;
	}

	public PlayerRef getSender() {
		return sender;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/** Who receives the message. */
	public List<PlayerRef> getTargets() {
		return targets;
	}

	public void setTargets(List<PlayerRef> targets) {
		this.targets = new ArrayList<>(targets);
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
