package com.hypixel.hytale.component;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Handle to one entity of a store; it stays valid until the entity is removed. */
public final class Ref<ECS_TYPE> {

	private final Store<ECS_TYPE> store;
	private final int index;
	private boolean valid;

	Ref(Store<ECS_TYPE> store, int index) {
		this.store = store;
		this.index = index;
	}

	public Store<ECS_TYPE> getStore() {
		return store;
	}

	/** The entity's index in its store, never reused for another entity. */
	public int getIndex() {
		return index;
	}

	public boolean isValid() {
		return valid;
	}

	void setValid(boolean valid) {
		this.valid = valid;
	}

	@Override
	public String toString() {
		return "Ref{" + index + (valid ? "" : ", invalid") + "}";
	}
}
