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
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.DungeonBossComponent;
import plugin.siren.Utils.Dungeon.DungeonBossEncounter;
import plugin.siren.Utils.Dungeon.DungeonManager;

/**
 * The damage and death hooks of the dungeon bosses: contribution credit for the players who wound
 * the boss, and the victory on its death. Each dungeon runs in its own instance world, so the
 * encounter is looked up by the world the boss stands in.
 */
public final class DungeonBossCombatSystems {

    private DungeonBossCombatSystems() {
    }

    /** The world's live encounter the tagged boss belongs to, or null for a stale tag. */
    @Nullable
    private static DungeonBossEncounter encounterOf(@Nonnull Store<EntityStore> store, @Nullable DungeonBossComponent tag) {
        World world = store.getExternalData().getWorld();
        if (tag == null || world == null) {
            return null;
        }
        DungeonBossEncounter encounter = DungeonManager.getEncounterForWorld(world.getName());
        if (encounter == null || !encounter.getId().equals(tag.getEncounterId())) {
            return null;
        }
        return encounter;
    }

    /** Credits every blow that lands on the boss to the player (or spirit beast owner) behind it. */
    public static final class ContributionSystem extends DamageEventSystem {

        private static final Query<EntityStore> QUERY = Query.and(DungeonBossComponent.getComponentType());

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
            DungeonBossEncounter encounter = encounterOf(store,
                    archetypeChunk.getComponent(index, DungeonBossComponent.getComponentType()));
            if (encounter == null || encounter.getPhase() != DungeonBossEncounter.Phase.ACTIVE) {
                return;
            }
            PlayerRef player = WorldBossCombatSystems.resolveAttackingPlayer(commandBuffer, damage);
            if (player == null) {
                return;
            }
            encounter.addContribution(player.getUuid(), damage.getAmount());
        }
    }

    /** The boss's death wins the run and pays its contributors. */
    public static final class KillSystem extends DeathSystems.OnDeathSystem {

        private static final Query<EntityStore> QUERY = Query.and(DungeonBossComponent.getComponentType());

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return QUERY;
        }

        @Override
        public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
                                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            DungeonBossEncounter encounter = encounterOf(store,
                    store.getComponent(ref, DungeonBossComponent.getComponentType()));
            if (encounter == null || encounter.getPhase() == DungeonBossEncounter.Phase.RESOLUTION) {
                return;
            }
            DungeonManager.resolveVictory(encounter);
        }
    }
}
