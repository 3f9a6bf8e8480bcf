package com.hypixel.hytale.server.core.modules.entity.damage;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.Intangible;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Dealing damage, and the built-in steps of the damage pipeline. */
public final class DamageSystems {

	private DamageSystems() {
	}

	/**
	 * Deals {@code damage} to {@code ref}: the damage event systems whose query matches the entity
	 * see it in system order (group, then dependencies), each unless its
	 * {@link DamageEventSystem#shouldProcessEvent} refuses; then, unless cancelled, the amount is
	 * taken from the entity's health, and a living entity brought to its minimum health gets a
	 * {@link DeathComponent}, which runs the death systems.
	 */
	public static void executeDamage(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor,
			@Nonnull Damage damage) {
		if (ref == null || !ref.isValid()) return;
		DamageModule module = DamageModule.get();
		ref.getStore().invoke(ref, damage);
		if (damage.isCancelled() || damage.getAmount() <= 0.0f || !ref.isValid()) return;

		EntityStatMap stats = accessor.getComponent(ref, EntityStatMap.getComponentType());
		if (stats == null) return;
		int health = DefaultEntityStatTypes.getHealth();
		float left = stats.subtractStatValue(health, damage.getAmount());
		EntityStatValue value = stats.get(health);
		if (value != null && left <= value.getMin()
				&& accessor.getComponent(ref, module.getDeathComponentType()) == null) {
			accessor.putComponent(ref, module.getDeathComponentType(), new DeathComponent(damage));
		}
	}

	/** Whether the damage's source is a player other than the victim. */
	static boolean isFromOtherPlayer(Damage damage, Ref<EntityStore> victim, Store<EntityStore> store) {
		if (!(damage.getSource() instanceof Damage.EntitySource source)) return false;
		Ref<EntityStore> attacker = source.getRef();
		return attacker.isValid() && !attacker.equals(victim) && store.getComponent(attacker, Player.getComponentType()) != null;
	}

	/** Base of the built-in steps: a damage event system in a given group. */
	abstract static class BuiltIn extends DamageEventSystem {
		private final SystemGroup<EntityStore> group;
		private final Supplier<Query<EntityStore>> query;

		/** The query is looked up on each use: component types change when the host resets the registry. */
		BuiltIn(SystemGroup<EntityStore> group, Supplier<Query<EntityStore>> query) {
			this.group = group;
			this.query = query;
		}

		@Override
		public SystemGroup<EntityStore> getGroup() {
			return this.group;
		}

		@Override
		public Query<EntityStore> getQuery() {
			return this.query.get();
		}
	}

	/** Cancels damage to dead, invulnerable or intangible entities, and to ones an effect makes invulnerable. */
	public static class FilterUnkillable extends BuiltIn {
		public FilterUnkillable(SystemGroup<EntityStore> group) {
			super(group, () -> archetype -> true);
		}

		@Override
		public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
				@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
			Archetype<EntityStore> archetype = chunk.getArchetype();
			EffectControllerComponent effects = chunk.getComponent(index, EffectControllerComponent.getComponentType());
			if (archetype.contains(DeathComponent.getComponentType()) || archetype.contains(Invulnerable.getComponentType())
					|| archetype.contains(Intangible.getComponentType()) || (effects != null && effects.isInvulnerable())) {
				damage.setCancelled(true);
			}
		}
	}

	/** Cancels damage to players who are in creative mode or still spawn-protected. */
	public static class PlayerDamageFilterSystem extends BuiltIn {
		public PlayerDamageFilterSystem(SystemGroup<EntityStore> group) {
			super(group, Player::getComponentType);
		}

		@Override
		public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
				@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
			Player player = chunk.getComponent(index, Player.getComponentType());
			if (player != null && (player.getGameMode() == GameMode.Creative || player.hasSpawnProtection())) {
				damage.setCancelled(true);
			}
		}
	}

	/**
	 * Applies the world's rules to damage against players: none at all when the world disables
	 * incoming player damage, none from other players when its PvP is off.
	 */
	public static class FilterPlayerWorldConfig extends BuiltIn {
		public FilterPlayerWorldConfig(SystemGroup<EntityStore> group) {
			super(group, Player::getComponentType);
		}

		@Override
		public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
				@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
			World world = store.getExternalData().getWorld();
			if (world == null) return;
			if (world.getGameplayConfig().getCombatConfig().isPlayerIncomingDamageDisabled()
					|| (!world.getWorldConfig().isPvpEnabled() && isFromOtherPlayer(damage, chunk.getReferenceTo(index), store))) {
				damage.setCancelled(true);
			}
		}
	}

	/** Plays the hit animation of damage that went through; the stand-in only counts the hits. */
	public static class HitAnimation extends BuiltIn {
		private int hits;

		public HitAnimation(SystemGroup<EntityStore> group) {
			super(group, EntityStatMap::getComponentType);
		}

		@Override
		public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
				@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
			this.hits++;
		}

		public int getHits() {
			return this.hits;
		}
	}

}
