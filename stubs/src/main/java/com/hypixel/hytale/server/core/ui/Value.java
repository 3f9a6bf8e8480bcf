package com.hypixel.hytale.server.core.ui;

// Stand-in for the game server class of this name (see stubs/README.md).

/** A UI property value (a size or offset in UI units). */
public final class Value<T> {

	private final T value;

	private Value(T value) {
		this.value = value;
	}

	public static Value<Integer> of(int value) {
		return new Value<>(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
