package com.hypixel.hytale.server.core.universe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Part of the game server stand-in (see stubs/README.md): not a class of the game server.
/**
 * Registers the server's own components in {@link EntityStore#REGISTRY} / {@link ChunkStore#REGISTRY}
 * on first use, so each {@code getComponentType()} can be called at any time. Like the host's own, these
 * types last as long as the process: {@link #reset()} (from {@link Universe#reset()}, which the host
 * calls whenever it clears the registries) registers the same types again.
 */
public final class ServerComponentTypes {

	private static final Map<Class<?>, ComponentType<?, ?>> TYPES = new ConcurrentHashMap<>();

	private ServerComponentTypes() {
	}

	/** An entity component that is not saved (made by the supplier when ensured). */
	@SuppressWarnings("unchecked")
	public static synchronized <T extends Component<EntityStore>> ComponentType<EntityStore, T> entity(Class<T> type,
			Supplier<T> supplier) {
		return (ComponentType<EntityStore, T>) TYPES.computeIfAbsent(type,
				c -> EntityStore.REGISTRY.registerComponent(type, supplier));
	}

	/** An entity component saved with the player through its codec. */
	@SuppressWarnings("unchecked")
	public static synchronized <T extends Component<EntityStore>> ComponentType<EntityStore, T> entity(Class<T> type,
			String id, BuilderCodec<T> codec) {
		return (ComponentType<EntityStore, T>) TYPES.computeIfAbsent(type,
				c -> EntityStore.REGISTRY.registerComponent(type, id, codec));
	}

	/** A chunk-store component (chunk columns and sections). */
	@SuppressWarnings("unchecked")
	public static synchronized <T extends Component<ChunkStore>> ComponentType<ChunkStore, T> chunk(Class<T> type,
			Supplier<T> supplier) {
		ComponentRegistry<ChunkStore> registry = ChunkStore.REGISTRY;
		return (ComponentType<ChunkStore, T>) TYPES.computeIfAbsent(type, c -> registry.registerComponent(type, supplier));
	}

	@SuppressWarnings("unchecked")
	public static synchronized void reset() {
		// Only entity components are saved (have an id); the others need no registry entry.
		for (ComponentType<?, ?> type : TYPES.values()) {
			if (type.getId() != null) EntityStore.REGISTRY.registerComponent((ComponentType<EntityStore, ?>) type);
		}
	}
}
