package com.hypixel.hytale.protocol;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Data carried by an interaction chain update (the hotbar slot a swap targets). */
public class InteractionChainData {

	public int targetSlot = -1;

	public InteractionChainData() {
	}

	public InteractionChainData(int targetSlot) {
		this.targetSlot = targetSlot;
	}
}
