/*
 * Gives the player who opened a punish window on a defender a percentage bonus on their next
 * qualifying hit on that defender, then closes the window. Each hit is filtered in turn: config
 * flag, uncancelled positive amount, an entity attacker with a valid PlayerRef, a window on the
 * defender, and a match of that attacker as opener at the current time. Running ahead of the
 * technique and Dao combat systems in the filter group means those systems receive the raised
 * amount.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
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
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.PunishWindowComponent;
import plugin.siren.Utils.Config.CombatDepthConfig;

/**
 * Drains the one-shot punish window: when the player who opened a
 * punish window hits the defender again, adds the window's % damage
 * bonus, then consumes the window.
 *
 * Runs in the filter-damage group, before TechniqueCombatSystem and
 * DaoCombatSystem.
 */
public class PunishWindowCombatSystem extends DamageEventSystem {
    /**
     * Any entity with a stat map can be a defender, players or not.
     */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());
    private static final Set<Dependency<EntityStore>> DEPENDENCIES = Set.of(
        new SystemDependency<>(Order.BEFORE, TechniqueCombatSystem.class),
        new SystemDependency<>(Order.BEFORE, DaoCombatSystem.class));

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getFilterDamageGroup();
    }

    @Override
    public @Nonnull Set<Dependency<EntityStore>> getDependencies() {
        return DEPENDENCIES;
    }

    @Override
    public @Nonnull Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(
        int index,
        @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
        @Nonnull Store<EntityStore> store,
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Damage damage
    ) {
        CombatDepthConfig config = Cultivation.getCombatDepthConfig().get();
        if (!config.isPunishWindowEnabled()) return;
        // A cancelled or non-positive hit leaves the window open for a later hit.
        if (damage.isCancelled() || damage.getAmount() <= 0f) return;
        if (!(damage.getSource() instanceof Damage.EntitySource entitySource)) return;

        Ref<EntityStore> attackerRef = entitySource.getRef();
        if (attackerRef == null || !attackerRef.isValid()) return;

        // Only an attacker with a valid PlayerRef can drain a window, since the opener is matched
        // by player UUID.
        PlayerRef attackerPlayer = commandBuffer.getComponent(attackerRef, PlayerRef.getComponentType());
        if (attackerPlayer == null || !attackerPlayer.isValid()) return;

        Ref<EntityStore> defenderRef = archetypeChunk.getReferenceTo(index);
        PunishWindowComponent window =
            commandBuffer.getComponent(defenderRef, PunishWindowComponent.getComponentType());
        if (window == null) return;

        long now = System.currentTimeMillis();
        // isOpener takes the current time and the attacker's UUID. On false the window is left as
        // it was, for example when a different player lands the hit.
        if (!window.isOpener(now, attackerPlayer.getUuid())) return;

        // The bonus is read before consume, so it is the value the window held when this hit
        // matched.
        float bonusPercent = window.getBonusPercent();
        window.consume(); // one-shot regardless of the outcome below

        if (bonusPercent > 0f) {
            // A bonus of 25 scales 40 damage by 1.25, to 50. A bonus of 0 or below leaves the
            // amount unchanged, though the window is still used up.
            damage.setAmount(damage.getAmount() * (1f + bonusPercent / 100f));
        }
    }
}
