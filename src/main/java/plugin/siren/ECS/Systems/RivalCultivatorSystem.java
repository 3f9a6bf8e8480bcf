package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.ECS.Components.RivalCultivatorComponent;
import plugin.siren.Utils.Rival.RivalEncounter;
import plugin.siren.Utils.Rival.RivalManager;
import plugin.siren.Utils.Text;

/**
 * Drives the wandering rival cultivators of a world. Each check runs the rival spawn schedule
 * ({@link RivalManager#tick}) and then looks for challengers who fled: a challenger who went
 * offline, left the rival's world, or walked more than {@link #FLEE_DISTANCE_BLOCKS} from it has
 * fled, the rival leaves, and the nemesis escalation runs.
 *
 * <p>The nested systems settle the other endings: {@link KillSystem} the rival's death (a win),
 * {@link PlayerDeathSystem} the challenger's death (a loss), {@link VanishSystem} the rival being
 * unloaded.
 */
public class RivalCultivatorSystem extends DelayedSystem<EntityStore> {

    /** How far a challenger may stray from the rival they challenged before it counts as fleeing. */
    private static final double FLEE_DISTANCE_BLOCKS = 48.0;

    /**
     * @param intervalSec how often to check, in seconds
     */
    public RivalCultivatorSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        if (world == null) return;
        RivalManager.tick(store, world, System.currentTimeMillis());
        if (!RivalManager.isEnabled()) return;

        // Collected first and settled after the walk, so no entity is removed mid-iteration.
        List<RivalEncounter> fled = new ArrayList<>();
        store.forEachChunk(RivalCultivatorComponent.getComponentType(), (chunk, commandBuffer) -> {
            for (int i = 0; i < chunk.size(); i++) {
                RivalCultivatorComponent tag = chunk.getComponent(i, RivalCultivatorComponent.getComponentType());
                RivalEncounter encounter = tag == null ? null : RivalManager.getEncounter(tag.getEncounterId());
                if (encounter == null || encounter.getPhase() != RivalEncounter.Phase.CHALLENGED) continue;
                if (hasFled(store, chunk.getReferenceTo(i), encounter)) {
                    fled.add(encounter);
                }
            }
        });
        for (RivalEncounter encounter : fled) {
            Ref<EntityStore> npcRef = encounter.getNpcRef();
            if (npcRef.isValid()) {
                store.removeEntity(npcRef, RemoveReason.REMOVE);
            }
            RivalManager.resolveNoContest(encounter, RivalEncounter.Result.FLED);
            PlayerRef challenger = challengerOf(encounter);
            if (challenger != null) {
                challenger.sendMessage(Text.of("server.cultivation.rival.playerMsg.fled"));
            }
        }
    }

    /** Offline, in another world, or beyond the flee distance from the rival. */
    private static boolean hasFled(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> rivalRef,
                                   @Nonnull RivalEncounter encounter) {
        PlayerRef challenger = challengerOf(encounter);
        if (challenger == null) return true;
        Ref<EntityStore> challengerRef = challenger.getReference();
        // A ref held by another store belongs to another world.
        if (challengerRef == null || !challengerRef.isValid() || challengerRef.getStore() != store) return true;
        TransformComponent rivalAt = store.getComponent(rivalRef, TransformComponent.getComponentType());
        TransformComponent challengerAt = store.getComponent(challengerRef, TransformComponent.getComponentType());
        // Without both positions the distance cannot be judged, so the duel goes on.
        if (rivalAt == null || challengerAt == null) return false;
        Vector3d a = rivalAt.getPosition();
        Vector3d b = challengerAt.getPosition();
        return a.distanceSquared(b) > FLEE_DISTANCE_BLOCKS * FLEE_DISTANCE_BLOCKS;
    }

    @Nullable
    private static PlayerRef challengerOf(@Nonnull RivalEncounter encounter) {
        UUID uuid = encounter.getChallengerUuid();
        PlayerRef player = uuid == null ? null : Universe.get().getPlayer(uuid);
        return player != null && player.isValid() ? player : null;
    }

    /**
     * Settles an encounter whose rival was unloaded with its chunk: a challenged rival counts as
     * fled from, a roaming one as despawned. Removals made on purpose are ignored.
     */
    public static final class VanishSystem extends RefSystem<EntityStore> {

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return RivalCultivatorComponent.getComponentType();
        }

        @Override
        public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                                  @Nonnull Store<EntityStore> store,
                                  @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            // Rivals are tagged when spawned; there is nothing to do when one is added.
        }

        @Override
        public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                                   @Nonnull Store<EntityStore> store,
                                   @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            if (reason != RemoveReason.UNLOAD) return;
            RivalCultivatorComponent tag = commandBuffer.getComponent(ref, RivalCultivatorComponent.getComponentType());
            RivalEncounter encounter = tag == null ? null : RivalManager.getEncounter(tag.getEncounterId());
            if (encounter == null || encounter.getPhase() == RivalEncounter.Phase.RESOLVED) return;
            RivalManager.resolveNoContest(encounter, encounter.getPhase() == RivalEncounter.Phase.CHALLENGED
                    ? RivalEncounter.Result.FLED : RivalEncounter.Result.DESPAWNED);
        }
    }

    /** The rival's death is a win for whoever brought it down, or for its challenger. */
    public static final class KillSystem extends DeathSystems.OnDeathSystem {

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return RivalCultivatorComponent.getComponentType();
        }

        @Override
        public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
                                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            RivalEncounter encounter = RivalManager.getEncounterForNpc(store, ref);
            if (encounter == null || encounter.getPhase() == RivalEncounter.Phase.RESOLVED) return;
            Damage deathInfo = component.getDeathInfo();
            Ref<EntityStore> killerRef = deathInfo.getSource() instanceof Damage.EntitySource source ? source.getRef() : null;
            PlayerRef winner = RivalManager.resolveKiller(store, killerRef, encounter);
            Ref<EntityStore> winnerRef = winner == null ? null : winner.getReference();
            if (winner == null || !winner.isValid() || winnerRef == null || !winnerRef.isValid()) {
                // Slain with nobody to credit: the rival is simply gone.
                RivalManager.resolveNoContest(encounter, RivalEncounter.Result.DESPAWNED);
                return;
            }
            // The rewards touch the winner's components and inventory, so they wait until the
            // death systems are done.
            commandBuffer.run(s -> RivalManager.resolveWin(s, encounter, winnerRef, winner));
        }
    }

    /**
     * A challenger who dies while challenging has lost: the encounter ends with no reward and no
     * penalty, and the victorious rival moves on.
     */
    public static final class PlayerDeathSystem extends DeathSystems.OnDeathSystem {

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return Player.getComponentType();
        }

        @Override
        public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
                                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef == null) return;
            RivalEncounter encounter = RivalManager.getActiveEncounterByChallenger(playerRef.getUuid());
            if (encounter == null) return;
            RivalManager.resolveNoContest(encounter, RivalEncounter.Result.LOST);
            Ref<EntityStore> npcRef = encounter.getNpcRef();
            if (npcRef.isValid()) {
                if (npcRef.getStore() == store) {
                    commandBuffer.removeEntity(npcRef, RemoveReason.REMOVE);
                } else {
                    // The rival lives in another world, so it is removed on that world's thread.
                    World npcWorld = npcRef.getStore().getExternalData().getWorld();
                    if (npcWorld != null) {
                        npcWorld.execute(() -> {
                            if (npcRef.isValid()) {
                                npcRef.getStore().removeEntity(npcRef, RemoveReason.REMOVE);
                            }
                        });
                    }
                }
            }
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.rival.playerMsg.lost"));
            }
        }
    }
}
