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
import plugin.siren.ECS.Components.RiftGuardComponent;
import plugin.siren.Utils.Rift.RiftPhase;
import plugin.siren.Utils.Rift.VoidRiftManager;

/**
 * The damage hooks of the Void Rift: contribution credit for the players who wound its guardians
 * and its Warden, and the Rift-Lethal guard. Kill credit and the Warden's death are handled by the
 * rift system's own sweep.
 */
public final class RiftCombatSystems {

    private RiftCombatSystems() {
    }

    /** Credits every blow on a rift guardian or the Warden to the player behind it. */
    public static final class ContributionSystem extends DamageEventSystem {

        private static final Query<EntityStore> QUERY = Query.and(RiftGuardComponent.getComponentType());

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
            RiftGuardComponent tag = archetypeChunk.getComponent(index, RiftGuardComponent.getComponentType());
            if (tag == null) {
                return;
            }
            VoidRiftManager.RiftInstance instance = VoidRiftManager.getActive(tag.getRiftId());
            // A sealed or collapsed rift takes no more credit.
            if (instance == null || instance.getPhase() == RiftPhase.SEALED || instance.getPhase() == RiftPhase.COLLAPSED) {
                return;
            }
            PlayerRef player = WorldBossCombatSystems.resolveAttackingPlayer(commandBuffer, damage);
            if (player == null) {
                return;
            }
            instance.addContribution(player.getUuid(), damage.getAmount());
        }
    }

    /** While Rift-Lethal is off, a rift guardian's or the Warden's blow never kills a player. */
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
            if (Cultivation.getRiftConfig().get().isRiftLethal()) {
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
                    || commandBuffer.getComponent(attacker, RiftGuardComponent.getComponentType()) == null) {
                return;
            }
            WorldBossCombatSystems.capToNonLethal(archetypeChunk.getComponent(index, EntityStatMap.getComponentType()), damage);
        }
    }
}
