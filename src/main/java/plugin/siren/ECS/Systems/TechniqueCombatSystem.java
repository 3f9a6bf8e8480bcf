/*
 * Adjusts one hit's amount in a fixed order and writes it back once at the end: the attacker's
 * percentage bonus first, then the defender's percentage cut, then the barrier's flat soak. The
 * barrier therefore absorbs the already reduced amount, so Iron Body makes a barrier last longer.
 * The only state changed besides the damage is the defender's buff component, whose barrier
 * shrinks as it absorbs.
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

import plugin.siren.ECS.Components.TechniqueBuffComponent;
import plugin.siren.Utils.FistManager;
import plugin.siren.Utils.Text;

/**
 * The technique buffs in a hit: the attacker's Qi Infusion adds its damage bonus, then the
 * defender's Iron Body takes its share off and a Qi Barrier soaks up what it can. A barrier that
 * breaks tells its bearer so. Runs in the filter-damage group.
 */
public class TechniqueCombatSystem extends DamageEventSystem {

    /**
     * Only entities with a stat map reach handle, so a hit on anything without stats is left
     * untouched.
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
        // A cancelled or non-positive hit returns early, so it never draws down a barrier.
        if (damage.isCancelled() || damage.getAmount() <= 0f) {
            return;
        }
        long now = System.currentTimeMillis();
        float amount = damage.getAmount();

        Ref<EntityStore> attackerRef = FistManager.attackerOf(damage);
        if (attackerRef != null) {
            TechniqueBuffComponent attackerBuffs = commandBuffer.getComponent(attackerRef, TechniqueBuffComponent.getComponentType());
            if (attackerBuffs != null && attackerBuffs.isQiInfusionActive(now)) {
                // A bonus of 25 turns a hit of 10 into 10 × 1.25 = 12.5.
                amount *= 1f + attackerBuffs.getQiInfusionDamageBonusPercent() / 100f;
            }
        }

        Ref<EntityStore> defenderRef = archetypeChunk.getReferenceTo(index);
        TechniqueBuffComponent buffs = defenderRef == null ? null
                : commandBuffer.getComponent(defenderRef, TechniqueBuffComponent.getComponentType());
        if (buffs != null) {
            if (buffs.isIronBodyActive(now)) {
                // The reduction is clamped to 0–90, so a setting of 120 counts as 90 and turns
                // 12.5 into 1.25, and a negative setting reduces nothing.
                amount *= 1f - Math.max(0f, Math.min(90f, buffs.getIronBodyReductionPercent())) / 100f;
            }
            if (buffs.isQiBarrierActive(now) && amount > 0f) {
                // Whatever absorbQiBarrier returns is taken off the hit.
                amount -= buffs.absorbQiBarrier(amount);
                // An emptied barrier is cleared in the same hit, and its bearer is told.
                if (buffs.getQiBarrierRemaining() <= 0f) {
                    buffs.clearQiBarrier();
                    PlayerRef defender = commandBuffer.getComponent(defenderRef, PlayerRef.getComponentType());
                    if (defender != null && defender.isValid()) {
                        defender.sendMessage(Text.of("server.cultivation.technique.qi_barrier.playerMsg.shattered"));
                    }
                }
            }
        }
        // The floor at zero keeps the written amount from going negative.
        damage.setAmount(Math.max(0f, amount));
    }
}
