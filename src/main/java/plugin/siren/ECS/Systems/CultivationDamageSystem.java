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

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.SkillTreeManager;

/**
 * The cultivation half of every hit. A cultivator's blows are scaled by their cultivation damage
 * multiplier (level curve, race, skill tree and breakthrough quality, see
 * {@link CultivationManager#getDamageMultiplier}) and by the celestial path multiplier of a Blood
 * Moon; a cultivator struck takes less by the damage reduction of their skill tree.
 *
 * <p>While Endless Leveling owns outgoing damage, the attacker's multiplier is left to it so the
 * two do not stack; the skill tree's reduction still applies. Runs in the filter-damage group, so
 * the pvp allowance systems decide cancellation first.</p>
 */
public class CultivationDamageSystem extends DamageEventSystem {

    /** Any entity with a stat map can be struck; the attacker is checked in handle. */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

    /** The skill tree can soften a blow by at most this much, so nothing becomes immune. */
    private static final float MAX_REDUCTION_PERCENT = 80f;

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
        if (damage.isCancelled() || damage.getAmount() <= 0f) return;
        float amount = damage.getAmount();

        if (damage.getSource() instanceof Damage.EntitySource entitySource && !handsOffDamage()) {
            Ref<EntityStore> attackerRef = entitySource.getRef();
            if (attackerRef != null && attackerRef.isValid()) {
                CultivationComponent attacker = commandBuffer.getComponent(attackerRef,
                        CultivationComponent.getComponentType());
                if (attacker != null) {
                    // For example a multiplier of 1.45 and a Blood Moon devil bonus of 1.25 turn 10
                    // damage into 18.1.
                    amount *= CultivationManager.getDamageMultiplier(commandBuffer, attackerRef, attacker);
                    amount *= CelestialManager.pathCombatMultiplier(CultivationAPI.getPath(commandBuffer, attackerRef));
                }
            }
        }

        Ref<EntityStore> victimRef = archetypeChunk.getReferenceTo(index);
        SkillTreeComponent victimSkills = victimRef == null ? null
                : commandBuffer.getComponent(victimRef, SkillTreeComponent.getComponentType());
        if (victimSkills != null) {
            float reduction = Math.max(0f, Math.min(MAX_REDUCTION_PERCENT,
                    SkillTreeManager.getDamageReductionPercent(victimSkills)));
            amount *= 1f - reduction / 100f;
        }

        damage.setAmount(Math.max(0f, amount));
    }

    /** True while Endless Leveling is present and configured to own outgoing damage. */
    private static boolean handsOffDamage() {
        return Cultivation.ifEndlessLeveling() && Cultivation.getEndlessLevelingConfig().get().isHandoffDamage();
    }
}
