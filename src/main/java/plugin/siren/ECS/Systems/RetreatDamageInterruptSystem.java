/*
 * Watches damage events on entities that carry both cultivation components and have no death
 * marker, and passes each landed hit on a player in a retreat attempt to
 * RetreatManager.onInterruptedByDamage. The constructor fixes the two component types and an
 * ordering rule. getGroup, getDependencies and getQuery tell the damage module when and on whom
 * handle runs. handle rejects in a fixed order: first the damage itself, then the retreat state,
 * then the entity's ref, and last its PlayerRef. All changes are left to the manager.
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
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.Retreat.RetreatManager;

/**
 * Breaks a closed-door retreat when the secluded cultivator is hurt: any hit that lands (not
 * cancelled, more than zero damage) loses the retreat's progress. Meditation itself goes on. Runs
 * in the inspect-damage group, after the hit animation, so only damage that went through counts.
 */
public class RetreatDamageInterruptSystem extends DamageEventSystem {
    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
    private final ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType;
    /**
     * Built once in the constructor, so every getDependencies call returns the same immutable set
     * rather than a new one.
     */
    private final Set<Dependency<EntityStore>> dependencies;

    public RetreatDamageInterruptSystem(@Nonnull ComponentType<EntityStore, CultivationComponent> cultivationComponentType,
                                        @Nonnull ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType) {
        this.cultivationComponentType = cultivationComponentType;
        this.cultivationStateComponentType = cultivationStateComponentType;
        // Ordering after HitAnimation only affects systems inside the same group; the group itself
        // comes from getGroup.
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
        // A killing blow is left to the death handling.
        return Query.and(this.cultivationComponentType, this.cultivationStateComponentType,
                Query.not(DeathComponent.getComponentType()));
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
        // A cancelled hit, or an amount of 0 or less, returns here, so a blow reduced to exactly
        // 0f never breaks the retreat.
        if (damage.isCancelled() || damage.getAmount() <= 0f) {
            return;
        }
        CultivationStateComponent state = archetypeChunk.getComponent(index, this.cultivationStateComponentType);
        // The retreat flag is checked before the ref and player lookups, so entities that are not
        // attempting a retreat return early with the least work.
        if (state == null || !state.isRetreatAttempting()) {
            return;
        }
        CultivationComponent cultivation = archetypeChunk.getComponent(index, this.cultivationComponentType);
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        // A ref that is no longer valid returns here, so the manager is never handed a stale
        // entity.
        if (cultivation == null || ref == null || !ref.isValid()) {
            return;
        }
        // The PlayerRef is read through the command buffer. Any matching entity without one is
        // skipped, because the manager needs a player.
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) {
            return;
        }
        // The command buffer is passed on, so the manager works through the same buffered access
        // as this system and not straight on the store.
        RetreatManager.onInterruptedByDamage(commandBuffer, ref, cultivation, state, playerRef);
    }
}
