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
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.Utils.Config.MeridianConfig;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;

/**
 * A heavy blow in combat can wound the meridians: a hit from another entity that deals at least
 * the configured share of max health rolls the combat injury chance. Runs in the inspect-damage
 * group after the hit animation, so only the damage that landed counts.
 */
public class MeridianInjuryCombatSystem extends DamageEventSystem {
    private static final Set<Dependency<EntityStore>> DEPENDENCIES =
            Set.of(new SystemDependency<>(Order.AFTER, DamageSystems.HitAnimation.class));

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getInspectDamageGroup();
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return DEPENDENCIES;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(MeridianInjuryComponent.getComponentType(), Query.not(DeathComponent.getComponentType()));
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
        MeridianConfig config = Cultivation.getMeridianConfig().get();
        if (!config.isEnabled() || !config.isCombatInjuryEnabled()) {
            return;
        }
        if (damage.isCancelled() || damage.getAmount() <= 0f) {
            return;
        }
        // Only combat counts: falls, drowning and other sourceless damage never wound the
        // meridians, and neither do the player's own blows.
        if (!(damage.getSource() instanceof Damage.EntitySource entitySource)) {
            return;
        }
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid() || ref.equals(entitySource.getRef())) {
            return;
        }
        EntityStatValue health = getHealth(commandBuffer, ref);
        if (health == null || health.getMax() <= 0f) {
            return;
        }
        // A blow that kills is left to the death handling.
        if (health.get() - damage.getAmount() <= health.getMin()) {
            return;
        }
        // For example, at a 30% threshold a 35 damage hit on 100 max health qualifies.
        if (damage.getAmount() / health.getMax() * 100f < config.getCombatInjuryMinDamagePercentOfMaxHealth()) {
            return;
        }
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        MeridianInjuryManager.roll(commandBuffer, ref, playerRef, MeridianInjuryManager.InjuryPool.COMBAT,
                config.getCombatInjuryChance(), "combat");
    }

    /**
     * The health stat, or null when the entity has no stat map or no health stat.
     */
    @Nullable
    private static EntityStatValue getHealth(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref) {
        EntityStatMap statMap = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        return statMap == null ? null : statMap.get(DefaultEntityStatTypes.getHealth());
    }
}
