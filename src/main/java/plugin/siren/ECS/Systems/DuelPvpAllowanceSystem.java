package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.Intangible;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.DuelConfig;
import plugin.siren.Utils.Duel.DuelManager;

/**
 * Bypasses world PVP restrictions during active duels.
 *
 * <p>Hypixel's {@code PlayerDamageFilterSystem} runs in
 * {@link DamageModule#getFilterDamageGroup()} and cancels player damage
 * when the world has PVP disabled. This system runs after it,
 * un-cancels the event for active-duel participants, and lets
 * our combat pipeline (CultivationDamageSystem, DaoCombatSystem,
 * SpiritBeastCombatSystem, ...) apply the actual rules.
 *
 * <p>Gated by {@code duelConfig.duelOverridesWorldPvp}: when the flag
 * is off the system short-circuits, leaving Hypixel's filter to do its
 * thing.
 *
 * <p>Registered in {@link DamageModule#getFilterDamageGroup()} and
 * ordered after Hypixel's filters.
 */
public class DuelPvpAllowanceSystem extends DamageEventSystem {

    /**
     * Only entities with a Player component are victims here. Damage to non-players never reaches
     * handle.
     */
    private static final Query<EntityStore> QUERY = Player.getComponentType();

    /**
     * Order matters both ways. Running before the filters would let them cancel again afterward.
     * Running after the combat systems would leave them to process a cancelled event.
     */
    private static final Set<Dependency<EntityStore>> DEPENDENCIES = Set.of(
        // Run after the base damage pipeline's filters so we see the
        // final cancelled-or-not state before flipping cancel back off.
        new SystemDependency<>(Order.AFTER, DamageSystems.PlayerDamageFilterSystem.class),
        new SystemDependency<>(Order.AFTER, DamageSystems.FilterUnkillable.class),
        new SystemDependency<>(Order.AFTER, DamageSystems.FilterPlayerWorldConfig.class),
        // Run BEFORE the cultivation combat systems so they see the
        // un-cancelled event.
        new SystemDependency<>(Order.BEFORE, CultivationDamageSystem.class),
        new SystemDependency<>(Order.BEFORE, DaoCombatSystem.class),
        new SystemDependency<>(Order.BEFORE, SpiritBeastCombatSystem.class),
        new SystemDependency<>(Order.BEFORE, LifeBoundCombatSystem.class),
        new SystemDependency<>(Order.BEFORE, TechniqueCombatSystem.class),
        new SystemDependency<>(Order.BEFORE, CultivationModifierCombatSystem.class)
    );

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        // Runs inside the filter group, where cancellation is decided, not with the
        // damage-applying systems.
        return DamageModule.get().getFilterDamageGroup();
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return DEPENDENCIES;
    }

    @Override
    protected boolean shouldProcessEvent(@Nonnull Damage event) {
        // We want to run even when something else cancelled the event
        // (the whole point is to UNcancel world-PVP cancellations).
        return true;
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Damage damage) {
        // Only intervene in cancellations we're authorized to undo.
        if (!damage.isCancelled()) return;

        // Server-wide kill switch. When false we never intervene and
        // Hypixel's filter behaves unchanged.
        if (!Cultivation.getDuelConfig().get().isDuelOverridesWorldPvp()) return;
        // Duels disabled at runtime means no duel pairs can exist, so nothing is undone.
        if (!DuelManager.isEnabled()) return;

        // Skip when world PVP is on (the cancellation isn't a world-PVP one)
        // or when incoming player damage is disabled by the gameplay config.
        World world = store.getExternalData().getWorld();
        // With world PVP on, the cancellation came from some other filter and must stand.
        if (world.getWorldConfig().isPvpEnabled()) return;
        // A gameplay config that disables incoming player damage takes precedence over duels.
        if (world.getGameplayConfig().getCombatConfig().isPlayerIncomingDamageDisabled()) return;

        // We're being asked to undo a world-PVP cancellation. Only do
        // it when the (attacker, victim) pair is an active duel pair.
        Player victim = archetypeChunk.getComponent(index, Player.getComponentType());
        if (victim == null) return;
        // Spawn protection wins over a duel.
        if (victim.hasSpawnProtection()) return;

        // Never undo a cancellation caused by invulnerability, death or
        // intangibility.
        EffectControllerComponent effects = archetypeChunk.getComponent(
            index, EffectControllerComponent.getComponentType());
        // Effect-based invulnerability counts as well as the Invulnerable component checked below.
        if (effects != null && effects.isInvulnerable()) return;
        Archetype<EntityStore> archetype = archetypeChunk.getArchetype();
        if (archetype.contains(DeathComponent.getComponentType())) return;
        if (archetype.contains(Invulnerable.getComponentType())) return;
        if (archetype.contains(Intangible.getComponentType())) return;

        // Active-duel pair check — the attacker must be the victim's
        // current duel opponent, so a third player can't ride on someone
        // else's duel.
        if (!isDuelBetween(index, archetypeChunk, commandBuffer, damage)) {
            return;
        }

        // This is the only change this system makes. Every earlier return leaves the event
        // cancelled.
        damage.setCancelled(false);
    }

    /**
     * Returns true iff the event's attacker is the opponent in this
     * victim's active duel, as tracked by {@link DuelManager}.
     */
    private static boolean isDuelBetween(int index,
                                         @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                                         @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                         @Nonnull Damage damage) {
        // Environmental and other non-entity damage never counts as duel damage.
        if (!(damage.getSource() instanceof Damage.EntitySource entitySource)) return false;
        Ref<EntityStore> attackerRef = entitySource.getRef();
        if (attackerRef == null || !attackerRef.isValid()) return false;
        PlayerRef attackerPlayerRef = commandBuffer.getComponent(
            attackerRef, PlayerRef.getComponentType());
        PlayerRef victimPlayerRef = archetypeChunk.getComponent(
            index, PlayerRef.getComponentType());
        // Either side lacking a PlayerRef, for example a mob attacker, means no duel pair.
        if (attackerPlayerRef == null || victimPlayerRef == null) return false;

        // The duel is looked up from the victim's side only, and the attacker must be exactly the
        // recorded opponent.
        DuelManager.Duel duel = DuelManager.getDuel(victimPlayerRef.getUuid());
        return duel != null && duel.opponent().equals(attackerPlayerRef.getUuid());
    }
}
