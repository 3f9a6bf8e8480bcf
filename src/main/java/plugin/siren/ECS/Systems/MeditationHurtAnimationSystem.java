/*
 * Puts a struck, still-meditating player back into the seated pose. It runs in the inspect-damage
 * group, ordered after the engine's hit animation. For each damaged entity that has cultivation
 * state and is not dead, it skips hits that were cancelled or dealt nothing, then re-applies the
 * meditation animation through the command buffer. The meditating flag is only read here, never
 * changed.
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
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.CultivationManager;

/**
 * The hit animation of a player who is struck while meditating knocks them out of the seated
 * pose, though they are still meditating. Runs right after the hit animation and puts the
 * meditation pose back.
 */
public class MeditationHurtAnimationSystem extends DamageEventSystem {
    /**
     * Given by the constructor; it both narrows the query and reads the meditating flag out of the
     * chunk.
     */
    private final ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType;
    private final Set<Dependency<EntityStore>> dependencies;

    public MeditationHurtAnimationSystem(@Nonnull ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType) {
        this.cultivationStateComponentType = cultivationStateComponentType;
        // Without this ordering the engine's hit animation could run after this system and
        // override the restored pose again.
        this.dependencies = Set.of(new SystemDependency<>(Order.AFTER, DamageSystems.HitAnimation.class));
    }

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        // By the inspect stage the damage amount is settled, so the zero check in handle sees what
        // actually landed.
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
        // A dead player has no pose to keep.
        return Query.and(this.cultivationStateComponentType, Query.not(DeathComponent.getComponentType()));
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
        // Only a hit that landed played the hit animation.
        if (damage.isCancelled() || damage.getAmount() <= 0f) {
            return;
        }
        // Read from the chunk rather than the command buffer, since the query guarantees the
        // component on this archetype.
        CultivationStateComponent state = archetypeChunk.getComponent(index, this.cultivationStateComponentType);
        if (state == null || !state.isMeditating()) {
            return;
        }
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        // A removed entity can still be iterated in this pass, so its reference is checked before
        // anything is written against it.
        if (ref == null || !ref.isValid()) {
            return;
        }
        // Only the pose is restored; meditation itself was never interrupted, so no other state
        // needs resetting.
        CultivationManager.setMeditationAnimation(commandBuffer, ref, true);
    }
}
