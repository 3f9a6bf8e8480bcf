/*
 * Turns each landed hit on a living tempered entity into Body Tempering XP. Cancelled hits, hits
 * below the configured minimum and hits dealing nothing earn nothing. Hits smaller than a
 * configured share of maximum health count as chip damage and are rate-limited by a timestamp kept
 * on the tempering component. The XP scales with the armour-based protection score and is handed
 * to BodyTemperingManager together with the player reference.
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
import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.Utils.BodyTemperingManager;
import plugin.siren.Utils.Config.BodyTemperingConfig;

/**
 * Earns Body Tempering XP from the damage that actually lands, in the inspect-damage group after
 * the hit animation, so every reduction (tempering included) has already been applied.
 */
public class BodyTemperingXpSystem extends DamageEventSystem {
    /**
     * The ordering rule is built once; Set.of makes it immutable, so handing the same instance out
     * on every getDependencies call cannot let a caller alter it.
     */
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
        // Entities carrying a DeathComponent are left out, so the dead earn no XP from further
        // hits.
        return Query.and(BodyTemperingComponent.getComponentType(), Query.not(DeathComponent.getComponentType()));
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
        BodyTemperingConfig config = Cultivation.getBodyTemperingConfig().get();
        // Cancelled damage never landed, so it earns nothing even if its amount is positive.
        if (!config.isBodyTemperingEnabled() || damage.isCancelled()) {
            return;
        }
        float amount = damage.getAmount();
        // Hits below the minimum earn nothing; a minimum of 0 still skips hits that dealt nothing.
        if (amount <= 0f || amount < config.getMinDamageForXp()) {
            return;
        }
        BodyTemperingComponent tempering = archetypeChunk.getComponent(index, BodyTemperingComponent.getComponentType());
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (tempering == null || ref == null || !ref.isValid()) {
            return;
        }

        // Chip damage earns XP at most once per attrition interval. Without a health stat no hit
        // counts as chip damage.
        float maxHealth = getMaxHealth(commandBuffer, ref);
        // For example, with 100 max health and a 5% threshold, a 3 damage hit is 3% and counts as
        // chip damage, while a 6 damage hit skips the interval check entirely and neither reads
        // nor resets the timestamp.
        if (maxHealth > 0f && amount / maxHealth * 100f < config.getAttritionMinDamagePercentOfMaxHealth()) {
            long now = System.currentTimeMillis();
            // Fractional seconds are truncated to whole milliseconds, so 2.5 s becomes 2500.
            long intervalMillis = (long) (config.getAttritionXpIntervalSeconds() * 1000f);
            if (now - tempering.getLastAttritionXpMillis() < intervalMillis) {
                return;
            }
            // Stamped before the XP is granted, so another chip hit inside the interval is refused
            // even within the same tick.
            tempering.setLastAttritionXpMillis(now);
        }

        // The protection score also sets the damage cut in the protection system, so the armour
        // worn changes both the damage taken and the XP it earns.
        float score = BodyTemperingManager.getProtectionScore(commandBuffer, ref);
        // For example, 10 damage at 1 XP per damage on bare skin (multiplier 2) earns 20 XP.
        float xp = amount * config.getXpPerDamageTaken() * BodyTemperingManager.getXpMultiplier(score);
        // An entity without a PlayerRef passes null here, and addXp receives it as given.
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        BodyTemperingManager.addXp(commandBuffer, ref, playerRef, tempering, xp);
    }

    /**
     * Returns 0 when the entity has no stat map or no health stat.
     */
    private static float getMaxHealth(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref) {
        EntityStatMap statMap = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        if (statMap == null) {
            return 0f;
        }
        EntityStatValue health = statMap.get(DefaultEntityStatTypes.getHealth());
        // The maximum, not the current health, is the base, so the chip threshold stays fixed as
        // the entity is hurt.
        return health == null ? 0f : health.getMax();
    }
}
