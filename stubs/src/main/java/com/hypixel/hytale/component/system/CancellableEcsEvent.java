package com.hypixel.hytale.component.system;

// Stand-in for the game server class of this name (see stubs/README.md).
/** An event a system can cancel; later systems still run and read {@link #isCancelled()}. */
public abstract class CancellableEcsEvent extends EcsEvent implements ICancellableEcsEvent {

	private boolean cancelled;

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
