package com.hypixel.hytale.server.core.modules.entity.damage;

import java.util.List;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.universe.ServerComponentTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * The damage pipeline: its system groups, in run order gather (work out the damage), filter
 * (cancel it), inspect (react to damage that goes through); its built-in systems; and the death
 * component. The built-in systems are (re-)registered in {@link EntityStore#REGISTRY} whenever
 * the registry lacks them, e.g. after the host cleared it between boots.
 */
public final class DamageModule {
	private static final DamageModule INSTANCE = new DamageModule();

	private final SystemGroup<EntityStore> gatherDamageGroup;
	private final SystemGroup<EntityStore> filterDamageGroup;
	private final SystemGroup<EntityStore> inspectDamageGroup;
	private final List<ISystem<EntityStore>> builtInSystems;

	private DamageModule() {
		this.gatherDamageGroup = new SystemGroup<>("GatherDamage");
		this.filterDamageGroup = new SystemGroup<>("FilterDamage");
		this.inspectDamageGroup = new SystemGroup<>("InspectDamage");
		this.builtInSystems = List.of(
				new DamageSystems.FilterUnkillable(this.filterDamageGroup),
				new DamageSystems.PlayerDamageFilterSystem(this.filterDamageGroup),
				new DamageSystems.FilterPlayerWorldConfig(this.filterDamageGroup),
				new DamageSystems.HitAnimation(this.inspectDamageGroup),
				new DeathSystems.PlayerDropItemsConfig(),
				new DeathSystems.DropPlayerDeathItems());
	}

	/** The module, with its built-in systems registered. */
	public static DamageModule get() {
		INSTANCE.ensureRegistered();
		return INSTANCE;
	}

	private synchronized void ensureRegistered() {
		List<ISystem<EntityStore>> registered = EntityStore.REGISTRY.getSortedSystems();
		for (ISystem<EntityStore> system : this.builtInSystems) {
			if (!registered.contains(system)) EntityStore.REGISTRY.registerSystem(system);
		}
	}

	public SystemGroup<EntityStore> getGatherDamageGroup() {
		return this.gatherDamageGroup;
	}

	public SystemGroup<EntityStore> getFilterDamageGroup() {
		return this.filterDamageGroup;
	}

	public SystemGroup<EntityStore> getInspectDamageGroup() {
		return this.inspectDamageGroup;
	}

	public ComponentType<EntityStore, DeathComponent> getDeathComponentType() {
		return ServerComponentTypes.entity(DeathComponent.class, () -> new DeathComponent(new Damage(Damage.NULL_SOURCE, DamageCause.PHYSICAL, 0.0f)));
	}
}
