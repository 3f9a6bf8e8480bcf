package com.hypixel.hytale.component.system;

// Stand-in for the game server class of this name (see stubs/README.md).
/** An event dispatched through a store's event systems ({@code Store.invoke}). */
public abstract class EcsEvent {
}
