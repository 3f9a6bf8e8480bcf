package com.hypixel.hytale.protocol.packets.interaction;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Server packet telling the client to drop an interaction chain. */
public record CancelInteractionChain(int chainId, int forkedId) {
}
