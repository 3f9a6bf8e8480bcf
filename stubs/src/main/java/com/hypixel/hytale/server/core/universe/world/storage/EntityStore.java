package com.hypixel.hytale.server.core.universe.world.storage;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.UUID;

import javax.annotation.Nullable;

/** A world's entities: owns the world's entity {@link Store}, whose external data it is. */
public class EntityStore {

	public static final ComponentRegistry<EntityStore> REGISTRY = new ComponentRegistry<>();

	private final World world;
	private final Store<EntityStore> store;

	public EntityStore(World world) {
		this.world = world;
		this.store = new Store<>(REGISTRY, this);
	}

	public World getWorld() {
		return world;
	}

	public Store<EntityStore> getStore() {
		return store;
	}

	/** The entity whose UUIDComponent holds the uuid, or null when none in this world does. */
	@Nullable
	public Ref<EntityStore> getRefFromUUID(UUID uuid) {
		for (Ref<EntityStore> ref : store.getRefs()) {
			UUIDComponent component = store.getComponent(ref, UUIDComponent.getComponentType());
			if (component != null && uuid.equals(component.getUuid())) return ref;
		}
		return null;
	}
}
