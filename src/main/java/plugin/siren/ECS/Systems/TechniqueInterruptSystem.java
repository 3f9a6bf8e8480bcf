/*
 * Ends a charging technique when the charging entity takes one hit that reaches a configured share
 * of its maximum health. The system runs in the damage module's inspect group, and only for
 * entities that have the charge component and no death component. Each hit passes a fixed chain of
 * early exits: positive damage, the feature switch, an active charge, a valid ref, a positive
 * percentage and a known maximum health. A hit that also meets the threshold fires a cancellable
 * pre-event. If the pre-event allows it, the hit ends the charge, opens a punish window for a
 * player attacker and fires a post-event.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CombatDepthEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.TechniqueChargeComponent;
import plugin.siren.Utils.CombatDepth.PunishWindowManager;
import plugin.siren.Utils.Config.CombatDepthConfig;
import plugin.siren.Utils.TechniqueChargeManager;

public class TechniqueInterruptSystem extends DamageEventSystem {
    private final ComponentType<EntityStore, TechniqueChargeComponent> techniqueChargeComponentType;
    private final Set<Dependency<EntityStore>> dependencies;

    public TechniqueInterruptSystem(@Nonnull ComponentType<EntityStore, TechniqueChargeComponent> techniqueChargeComponentType) {
        this.techniqueChargeComponentType = techniqueChargeComponentType;
        // Inside the inspect group, this system is ordered to run after the hit-animation damage
        // system.
        this.dependencies = Set.of(new SystemDependency<>(Order.AFTER, DamageSystems.HitAnimation.class));
    }

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getInspectDamageGroup();
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return this.dependencies;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Dead entities are excluded, so a killing blow never reaches the interrupt logic.
        return Query.and(this.techniqueChargeComponentType, Query.not(DeathComponent.getComponentType()));
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
        // Hits of zero or less never interrupt, whatever the threshold settings are.
        if (damage.getAmount() <= 0.0F) {
            return;
        }

        CombatDepthConfig config = Cultivation.getCombatDepthConfig().get();
        if (!config.isTechniqueInterruptEnabled()) {
            return;
        }

        TechniqueChargeComponent chargeComponent = archetypeChunk.getComponent(index, this.techniqueChargeComponentType);
        if (chargeComponent == null || !chargeComponent.isCharging()) {
            return;
        }

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        float minPercent = config.getTechniqueInterruptMinDamagePercentOfMaxHealth();
        // A percentage of zero or less turns the check off entirely; it does not mean that every
        // hit interrupts.
        if (minPercent <= 0.0F) {
            return;
        }

        float maxHealth = getMaxHealth(commandBuffer, ref);
        // Zero here means the entity has no stat map or no health stat, so the threshold cannot be
        // worked out and the hit is ignored.
        if (maxHealth <= 0.0F) {
            return;
        }

        // With 200 max health and 15 percent, the threshold is 30: a 29.9 hit is ignored and a 30
        // hit interrupts.
        float interruptThreshold = maxHealth * (minPercent / 100.0F);
        if (damage.getAmount() < interruptThreshold) {
            return;
        }

        // For a non-player entity this is null, and it is passed on unchanged to the events and to
        // the charge manager.
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        CombatDepthEvents.PreTechniqueInterruptEvent preEvent = new CombatDepthEvents.PreTechniqueInterruptEvent(ref, playerRef, damage.getAmount());
        // A false result vetoes the interrupt: the charge continues, no punish window opens and no
        // post-event fires.
        if (!CombatDepthEvents.firePreTechniqueInterrupt(preEvent)) {
            return;
        }

        TechniqueChargeManager.end(commandBuffer, ref, playerRef, TechniqueChargeManager.EndReason.INTERRUPTED);

        // Only damage from a valid entity whose player ref is valid opens a punish window, keyed
        // by the attacker's UUID; any other source still interrupts but opens none.
        if (damage.getSource() instanceof Damage.EntitySource entitySource) {
            Ref<EntityStore> attackerRef = entitySource.getRef();
            if (attackerRef != null && attackerRef.isValid()) {
                PlayerRef attackerPlayerRef = commandBuffer.getComponent(attackerRef, PlayerRef.getComponentType());
                if (attackerPlayerRef != null && attackerPlayerRef.isValid()) {
                    PunishWindowManager.openFromInterrupt(commandBuffer, ref, attackerPlayerRef.getUuid());
                }
            }
        }

        // The reported amount is read back from the pre-event, not from the damage object.
        CombatDepthEvents.fireTechniqueInterrupt(new CombatDepthEvents.TechniqueInterruptEvent(ref, playerRef, preEvent.damageAmount()));
    }

    /**
     * Returns 0 when either the stat map or the health stat is missing, which handle treats as a
     * reason to skip.
     */
    private static float getMaxHealth(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref) {
        EntityStatMap statMap = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        if (statMap == null) {
            return 0.0F;
        }

        EntityStatValue health = statMap.get(DefaultEntityStatTypes.getHealth());
        return health == null ? 0.0F : health.getMax();
    }
}
