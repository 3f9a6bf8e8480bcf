/*
 * Scales direct bare-handed damage by the attacker's fist multiplier while damage is still being
 * filtered. handle skips cancelled, non-positive or disabled cases, resolves the attacker from the
 * damage through FistManager, confirms the blow was bare-handed, then multiplies the amount in
 * place so systems that run later see the scaled value.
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
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.FistManager;

/**
 * Bare-handed blows hit harder the further a cultivator has climbed the fist ladder and their
 * realms ({@link FistManager#getDamageMultiplier}). Fist techniques apply the same multiplier
 * themselves, so only direct blows are scaled here. Runs in the filter-damage group.
 */
public class FistCombatSystem extends DamageEventSystem {

    /**
     * Any entity with a stat map can be the victim here; the query says nothing about the
     * attacker, who is resolved from the damage itself.
     */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getFilterDamageGroup();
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
        // The enabled switch is checked together with the cheap damage checks, before any
        // component lookup or attacker resolution.
        if (damage.isCancelled() || damage.getAmount() <= 0f || !FistManager.isEnabled()) {
            return;
        }
        Ref<EntityStore> attackerRef = FistManager.attackerOf(damage);
        if (attackerRef == null || !FistManager.isBareHandedBlow(commandBuffer, attackerRef, damage)) {
            return;
        }
        // Multiplies in place: a 4.0 blow with a multiplier of 1.5 leaves 6.0 on the damage for
        // everything after this system.
        damage.setAmount(damage.getAmount() * FistManager.getDamageMultiplier(commandBuffer, attackerRef));
    }
}
