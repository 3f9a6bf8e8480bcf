package com.hypixel.hytale.event;

// Stand-in for the game server's event marker (see stubs/README.md).

/**
 * An event fired through {@link EventBus}. {@code KeyType} is what the event is keyed by
 * ({@code Void} for unkeyed events); the stand-in fires every event without a key, so keyed
 * and global listeners both receive it.
 */
public interface IBaseEvent<KeyType> {
}
