package com.hypixel.hytale.protocol.packets.interaction;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Client packet carrying interaction chain updates. */
public class SyncInteractionChains {

	public SyncInteractionChain[] updates;

	public SyncInteractionChains() {
		this.updates = new SyncInteractionChain[0];
	}

	public SyncInteractionChains(SyncInteractionChain[] updates) {
		this.updates = updates;
	}
}
