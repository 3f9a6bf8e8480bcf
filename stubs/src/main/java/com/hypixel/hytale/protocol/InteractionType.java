package com.hypixel.hytale.protocol;

// Stand-in for the game server class of this name (see stubs/README.md).
public enum InteractionType {

	Primary, Secondary, Use, Drop, SwapSet, SwapFrom, SwapTo;
}
