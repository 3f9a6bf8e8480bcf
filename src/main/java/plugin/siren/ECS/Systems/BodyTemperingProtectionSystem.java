package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.Utils.BodyTemperingManager;

/**
 * Cuts the damage a tempered body takes by its Body Tempering reduction, which depends on the
 * tempering level and on how much armour is worn. Runs in the filter-damage group; the cut is a
 * plain multiplier, so its place among the other multiplying systems does not change the result.
 */
public class BodyTemperingProtectionSystem extends DamageEventSystem {

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getFilterDamageGroup();
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Looked up on each use: the component type is registered by the plugin's setup.
        return Query.and(BodyTemperingComponent.getComponentType(), Query.not(DeathComponent.getComponentType()));
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
        if (damage.isCancelled() || damage.getAmount() <= 0f) {
            return;
        }
        if (!Cultivation.getBodyTemperingConfig().get().isBodyTemperingEnabled()) {
            return;
        }
        BodyTemperingComponent tempering = archetypeChunk.getComponent(index, BodyTemperingComponent.getComponentType());
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (tempering == null || ref == null || !ref.isValid()) {
            return;
        }
        float score = BodyTemperingManager.getProtectionScore(commandBuffer, ref);
        float reduction = BodyTemperingManager.getDamageReductionPercent(tempering, score);
        if (reduction <= 0f) {
            return;
        }
        // For example, a 20 damage hit at a 12.5% reduction lands as 17.5.
        damage.setAmount(damage.getAmount() * (1f - reduction / 100f));
    }
}
