package com.hypixel.hytale.component.system;

// Stand-in for the game server class of this name (see stubs/README.md).
public interface ICancellableEcsEvent {

	boolean isCancelled();

	void setCancelled(boolean cancelled);
}
