package com.hypixel.hytale.component;

// Stand-in for the game server class of this name (see stubs/README.md).

import java.util.function.Supplier;

/** Names a per-store resource; each store creates its own instance on first use. */
public final class ResourceType<ECS_TYPE, T> {

	private final Class<? super T> typeClass;
	private final Supplier<T> supplier;

	ResourceType(Class<? super T> typeClass, Supplier<T> supplier) {
		this.typeClass = typeClass;
		this.supplier = supplier;
	}

	public Class<? super T> getTypeClass() {
		return typeClass;
	}

	public T newInstance() {
		return supplier.get();
	}
}
