package com.hypixel.hytale.server.core.modules.entity.damage;

import javax.annotation.Nonnull;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * A step of the damage pipeline ({@link DamageSystems#executeDamage}): sees the damage an entity
 * its query matches is about to take. Place it with a {@link DamageModule} group.
 */
public abstract class DamageEventSystem extends EntityEventSystem<EntityStore, Damage> {

	protected DamageEventSystem() {
		super(Damage.class);
	}

	/** Whether this system sees {@code event}; by default only damage nothing has cancelled. */
	@Override
	protected boolean shouldProcessEvent(@Nonnull Damage event) {
		return !event.isCancelled();
	}
}
