package com.hypixel.hytale.event;

// Stand-in for the game server's cancellable event contract (see stubs/README.md).

/** An event a listener can cancel; the host checks {@link #isCancelled()} after dispatch. */
public interface ICancellable {

	boolean isCancelled();

	void setCancelled(boolean cancelled);
}
