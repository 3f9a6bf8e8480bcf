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
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.WorldBossComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Boss.WorldBossEncounter;
import plugin.siren.Utils.Boss.WorldBossManager;
import plugin.siren.Utils.Text;

/**
 * The damage and death hooks of the world bosses (the Calamity Beast and the Event World Bosses):
 * contribution credit for the players who wound the boss, the Boss-Lethal guard, and the victory
 * on the boss's death.
 */
public final class WorldBossCombatSystems {

    private WorldBossCombatSystems() {
    }

    /**
     * The player behind a blow: the attacker itself, or the owner of an attacking spirit beast.
     * Null for any other source.
     */
    @Nullable
    static PlayerRef resolveAttackingPlayer(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
        if (!(damage.getSource() instanceof Damage.EntitySource source)) {
            return null;
        }
        Ref<EntityStore> attacker = source.getRef();
        if (attacker == null || !attacker.isValid()) {
            return null;
        }
        BeastOwnerComponent owner = commandBuffer.getComponent(attacker, BeastOwnerComponent.getComponentType());
        if (owner != null) {
            attacker = owner.getOwnerRef();
            if (attacker == null || !attacker.isValid()) {
                return null;
            }
        }
        PlayerRef player = commandBuffer.getComponent(attacker, PlayerRef.getComponentType());
        return player != null && player.isValid() ? player : null;
    }

    /**
     * Caps {@code damage} on a player so it leaves at least one point of health above the
     * minimum: health 10 with minimum 0 allows at most 9.
     */
    static void capToNonLethal(@Nullable EntityStatMap statMap, @Nonnull Damage damage) {
        EntityStatValue health = statMap == null ? null : statMap.get(DefaultEntityStatTypes.getHealth());
        if (health == null) {
            return;
        }
        float allowed = Math.max(0f, health.get() - health.getMin() - 1f);
        if (damage.getAmount() > allowed) {
            damage.setAmount(allowed);
        }
    }

    /** The live encounter a tagged boss belongs to, or null for a tag left from an older one. */
    @Nullable
    private static WorldBossEncounter encounterOf(@Nullable WorldBossComponent tag) {
        WorldBossEncounter encounter = WorldBossManager.getCurrent();
        if (tag == null || encounter == null || !encounter.getId().equals(tag.getEncounterId())) {
            return null;
        }
        return encounter;
    }

    /**
     * Credits every blow that lands on the boss to the player behind it. An Event World Boss
     * withholds credit (not damage) from players below its realm gate, telling each of them once.
     */
    public static final class ContributionSystem extends DamageEventSystem {

        private static final Query<EntityStore> QUERY = Query.and(WorldBossComponent.getComponentType());

        @Nullable
        @Override
        public SystemGroup<EntityStore> getGroup() {
            // Inspect: only damage that actually went through counts.
            return DamageModule.get().getInspectDamageGroup();
        }

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return QUERY;
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull Damage damage) {
            if (damage.isCancelled() || damage.getAmount() <= 0f) {
                return;
            }
            WorldBossEncounter encounter = encounterOf(
                    archetypeChunk.getComponent(index, WorldBossComponent.getComponentType()));
            if (encounter == null || encounter.getPhase() != WorldBossEncounter.Phase.ACTIVE) {
                return;
            }
            PlayerRef player = resolveAttackingPlayer(commandBuffer, damage);
            if (player == null) {
                return;
            }
            int minRealm = encounter.getMinContributionRealm();
            if (minRealm > 0) {
                Ref<EntityStore> playerRef = player.getReference();
                CultivationComponent cultivation = playerRef == null || !playerRef.isValid() ? null
                        : commandBuffer.getComponent(playerRef, CultivationComponent.getComponentType());
                // Realm numbers are 1-based: with a gate of 3, realms 1 and 2 earn no credit.
                int realmNumber = cultivation == null ? 0 : cultivation.getRealm().ordinal() + 1;
                if (realmNumber < minRealm) {
                    if (encounter.noticeRealmGateOnce(player.getUuid())) {
                        CultivationRealm required = CultivationRealm.get(minRealm - 1);
                        player.sendMessage(Text.of("server.cultivation.boss.playerMsg.realmGated")
                                .param("realm", Text.of(required.getTranslationKey())));
                    }
                    return;
                }
            }
            encounter.addContribution(player.getUuid(), damage.getAmount());
        }
    }

    /** While Boss-Lethal is off, a world boss's blow never kills a player. */
    public static final class LethalityGuardSystem extends DamageEventSystem {

        private static final Query<EntityStore> QUERY =
                Query.and(PlayerRef.getComponentType(), EntityStatMap.getComponentType());
        /** After the main damage scaling, so the cap sees the final amount. */
        private static final Set<Dependency<EntityStore>> DEPENDENCIES = Set.of(
                new SystemDependency<>(Order.AFTER, CultivationDamageSystem.class));

        @Nullable
        @Override
        public SystemGroup<EntityStore> getGroup() {
            return DamageModule.get().getFilterDamageGroup();
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return DEPENDENCIES;
        }

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return QUERY;
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull Damage damage) {
            if (Cultivation.getWorldBossConfig().get().isBossLethal()) {
                return;
            }
            if (damage.isCancelled() || damage.getAmount() <= 0f) {
                return;
            }
            if (!(damage.getSource() instanceof Damage.EntitySource source)) {
                return;
            }
            Ref<EntityStore> attacker = source.getRef();
            if (attacker == null || !attacker.isValid()
                    || commandBuffer.getComponent(attacker, WorldBossComponent.getComponentType()) == null) {
                return;
            }
            capToNonLethal(archetypeChunk.getComponent(index, EntityStatMap.getComponentType()), damage);
        }
    }

    /** The boss's death wins its encounter and pays its contributors. */
    public static final class KillSystem extends DeathSystems.OnDeathSystem {

        private static final Query<EntityStore> QUERY = Query.and(WorldBossComponent.getComponentType());

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return QUERY;
        }

        @Override
        public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
                                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            WorldBossEncounter encounter = encounterOf(store.getComponent(ref, WorldBossComponent.getComponentType()));
            if (encounter == null) {
                return;
            }
            // resolveVictory itself routes a force-stopped encounter to the no-reward outcome.
            WorldBossManager.resolveVictory(encounter);
        }
    }
}
