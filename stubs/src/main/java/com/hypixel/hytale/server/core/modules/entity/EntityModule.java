package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.ServerComponentTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * Entity basics: the stat map and inventory component types (saved with the player) and the
 * spatial resources that find entities, or players, near a position.
 */
public final class EntityModule {
	private static final EntityModule INSTANCE = new EntityModule();

	private final ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> entitySpatialResourceType =
			EntityStore.REGISTRY.registerResource(SpatialResource.class,
					() -> SpatialResource.ofEntities(archetype -> true, TransformComponent.getComponentType(), TransformComponent::getPosition));
	private final ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> playerSpatialResourceType =
			EntityStore.REGISTRY.registerResource(SpatialResource.class,
					() -> SpatialResource.ofEntities(Player.getComponentType(), TransformComponent.getComponentType(),
							TransformComponent::getPosition));

	private EntityModule() {
	}

	public static EntityModule get() {
		return INSTANCE;
	}

	public ComponentType<EntityStore, EntityStatMap> getEntityStatMapComponentType() {
		return ServerComponentTypes.entity(EntityStatMap.class, "EntityStats", EntityStatMap.CODEC);
	}

	public ComponentType<EntityStore, InventoryComponent.Hotbar> getHotbarComponentType() {
		return ServerComponentTypes.entity(InventoryComponent.Hotbar.class, "Hotbar", InventoryComponent.Hotbar.CODEC);
	}

	public ComponentType<EntityStore, InventoryComponent.Storage> getStorageComponentType() {
		return ServerComponentTypes.entity(InventoryComponent.Storage.class, "Storage", InventoryComponent.Storage.CODEC);
	}

	public ComponentType<EntityStore, InventoryComponent.Armor> getArmorComponentType() {
		return ServerComponentTypes.entity(InventoryComponent.Armor.class, "Armor", InventoryComponent.Armor.CODEC);
	}

	/** Every entity with a position. */
	public ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> getEntitySpatialResourceType() {
		return this.entitySpatialResourceType;
	}

	/** The players with a position. */
	public ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> getPlayerSpatialResourceType() {
		return this.playerSpatialResourceType;
	}
}
