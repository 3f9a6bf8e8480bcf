package com.hypixel.hytale.component.dependency;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.system.ISystem;

/** An ordering constraint of a system relative to the systems it {@link #matches}. */
public abstract class Dependency<ECS_TYPE> {

	private final Order order;

	protected Dependency(Order order) {
		this.order = order;
	}

	/** Whether the owning system runs BEFORE or AFTER the matched systems. */
	public Order getOrder() {
		return order;
	}

	public abstract boolean matches(ISystem<ECS_TYPE> system);
}
