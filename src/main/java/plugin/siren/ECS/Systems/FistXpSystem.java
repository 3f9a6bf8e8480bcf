/*
 * Grants fist XP to players from the settled damage of their bare-handed blows and announces
 * level-ups. handle drops cancelled, non-positive and disabled cases, self-inflicted damage and
 * attackers without a PlayerRef, then turns the amount into XP through FistManager.getXpForDamage.
 * That XP is added to the attacker's fist component, which is created on first use, and a single
 * notice follows whenever addXp reports levels gained.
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
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.FistComponent;
import plugin.siren.Utils.FistManager;
import plugin.siren.Utils.FistNotices;

/**
 * Awards fist XP for the damage a player's bare-handed blows actually deal. Runs in the
 * inspect-damage group, after every modifier has settled the amount.
 */
public class FistXpSystem extends DamageEventSystem {

    /**
     * Any entity with a stat map can be the victim; the attacker is resolved from the damage, not
     * from this query.
     */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        // Inspect group, so XP is computed from the amount after filter systems such as
        // FistCombatSystem have already scaled it.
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
        if (damage.isCancelled() || damage.getAmount() <= 0f || !FistManager.isEnabled()) {
            return;
        }
        Ref<EntityStore> attackerRef = FistManager.attackerOf(damage);
        // The victim is the entity this event is handled for, so a player hitting themselves earns
        // nothing.
        if (attackerRef == null || attackerRef.equals(archetypeChunk.getReferenceTo(index))) {
            return;
        }
        // Only players train the fist ladder; a creature's claws earn nothing.
        PlayerRef playerRef = commandBuffer.getComponent(attackerRef, PlayerRef.getComponentType());
        if (playerRef == null || !FistManager.isBareHandedBlow(commandBuffer, attackerRef, damage)) {
            return;
        }
        // The component is fetched or created before addXp because addXp updates it and the
        // announcement reads its level afterwards.
        FistComponent fist = FistManager.getOrCreate(commandBuffer, attackerRef);
        int levelsGained = FistManager.addXp(commandBuffer, attackerRef, fist, playerRef,
                FistManager.getXpForDamage(damage.getAmount()));
        // addXp returns the number of levels crossed, so one heavy blow that crosses two levels
        // sends one notice carrying 2, not two notices.
        if (levelsGained > 0) {
            FistNotices.announceLevelUp(playerRef, fist.getLevel(), levelsGained);
        }
    }
}
