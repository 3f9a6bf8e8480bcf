package com.hypixel.hytale.component.dependency;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.system.ISystem;

/** Orders a system before or after every registered system of the given class (or a subclass). */
public class SystemDependency<ECS_TYPE, T> extends Dependency<ECS_TYPE> {

	private final Class<T> systemClass;

	public SystemDependency(Order order, Class<T> systemClass) {
		super(order);
		this.systemClass = systemClass;
	}

	@Override
	public boolean matches(ISystem<ECS_TYPE> system) {
		return systemClass.isInstance(system);
	}
}
