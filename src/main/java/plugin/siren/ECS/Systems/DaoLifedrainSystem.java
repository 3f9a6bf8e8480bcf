/*
 * handle keeps only hits that are not cancelled, are positive and come from an entity source whose
 * valid attacker is not the victim, and only when Dao is enabled. It then checks the attacker's
 * Yin lean through DaoManager and adds health to the attacker's stat map, scaled by their meridian
 * injury heal multiplier.
 */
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
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;

/**
 * A Yin-leaning cultivator drains the life of what they strike: after a blow has landed, the
 * attacker heals DaoConfig's Yin-Lifedrain-Percent of the damage it finally dealt. Runs in the
 * inspect-damage group, so the drain is taken from the settled amount.
 */
public class DaoLifedrainSystem extends DamageEventSystem {

    /**
     * Every struck entity with a stat map is visited; whether to drain is decided from the
     * attacker's components in handle.
     */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getInspectDamageGroup();
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Damage damage) {
        // Cancelled or non-positive hits drain nothing, and nothing runs while Dao is disabled.
        if (damage.isCancelled() || damage.getAmount() <= 0f || !DaoManager.isEnabled()) {
            return;
        }
        if (!(damage.getSource() instanceof Damage.EntitySource source)) {
            return;
        }
        Ref<EntityStore> attackerRef = source.getRef();
        Ref<EntityStore> defenderRef = archetypeChunk.getReferenceTo(index);
        // A self-inflicted hit never heals. A null victim ref does not stop the drain, because
        // equals(null) is false.
        if (attackerRef == null || !attackerRef.isValid() || attackerRef.equals(defenderRef)) {
            return;
        }
        DaoComponent dao = commandBuffer.getComponent(attackerRef, DaoComponent.getComponentType());
        CultivationComponent cultivation = commandBuffer.getComponent(attackerRef, CultivationComponent.getComponentType());
        if (dao == null || cultivation == null || !DaoManager.isYinLeaning(dao, cultivation)) {
            return;
        }
        // For example, 40 damage at 15 percent drains 6 health; with a meridian heal multiplier of
        // 0.5 the attacker gains 3.
        float drained = damage.getAmount() * Cultivation.getDaoConfig().get().getYinLifedrainPercent() / 100f;
        EntityStatMap stats = commandBuffer.getComponent(attackerRef, EntityStatMap.getComponentType());
        // A zero or negative percent gives drained <= 0, so no health is added; an attacker
        // without a stat map is skipped too.
        if (drained > 0f && stats != null) {
            stats.addStatValue(DefaultEntityStatTypes.getHealth(),
                    drained * MeridianInjuryManager.getHealMultiplier(commandBuffer, attackerRef));
        }
    }
}
