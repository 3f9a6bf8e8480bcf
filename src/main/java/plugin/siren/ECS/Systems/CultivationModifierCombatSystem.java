package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.CultivationModifiers;

/**
 * Applies the combat channels of the registered cultivation modifier sources (races, capstones,
 * nourishment and add-ons): a victim immune to the hit's damage cause takes nothing, otherwise the
 * amount is multiplied by the attacker's outgoing-damage channel (and their unarmed channel when
 * they strike bare-handed) and by the victim's incoming-damage channel.
 *
 * <p>With no source registered the system does nothing. Runs in the filter-damage group.</p>
 */
public class CultivationModifierCombatSystem extends DamageEventSystem {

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
        if (CultivationModifiers.isEmpty()) return;
        if (damage.isCancelled() || damage.getAmount() <= 0f) return;
        Ref<EntityStore> victimRef = archetypeChunk.getReferenceTo(index);
        if (victimRef == null || !victimRef.isValid()) return;

        DamageCause cause = damage.getCause();
        if (cause != null && CultivationModifiers.isImmuneTo(commandBuffer, victimRef, cause.getId())) {
            damage.setCancelled(true);
            return;
        }

        float amount = damage.getAmount();
        if (damage.getSource() instanceof Damage.EntitySource entitySource) {
            Ref<EntityStore> attackerRef = entitySource.getRef();
            if (attackerRef != null && attackerRef.isValid()) {
                amount *= CultivationModifiers.damageDealt(commandBuffer, attackerRef);
                if (isUnarmed(commandBuffer, attackerRef)) {
                    amount *= CultivationModifiers.unarmedDamage(commandBuffer, attackerRef);
                }
            }
        }
        amount *= CultivationModifiers.damageTaken(commandBuffer, victimRef);
        damage.setAmount(Math.max(0f, amount));
    }

    /** An attacker with a hotbar and nothing in the active slot strikes bare-handed. */
    private static boolean isUnarmed(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref) {
        InventoryComponent.Hotbar hotbar = commandBuffer.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        return hotbar != null && hotbar.getActiveItem() == null;
    }
}
