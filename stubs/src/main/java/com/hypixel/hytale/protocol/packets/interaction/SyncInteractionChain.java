package com.hypixel.hytale.protocol.packets.interaction;

import com.hypixel.hytale.protocol.InteractionChainData;
import com.hypixel.hytale.protocol.InteractionType;

// Stand-in for the game server class of this name (see stubs/README.md).
/** One interaction chain update sent by the client. */
public class SyncInteractionChain {

	public int chainId;
	public int forkedId;
	public int activeHotbarSlot;
	public InteractionType interactionType;
	public InteractionChainData data;

	public SyncInteractionChain() {
	}

	public SyncInteractionChain(int chainId, int forkedId, int activeHotbarSlot, InteractionType interactionType,
			InteractionChainData data) {
		this.chainId = chainId;
		this.forkedId = forkedId;
		this.activeHotbarSlot = activeHotbarSlot;
		this.interactionType = interactionType;
		this.data = data;
	}
}
