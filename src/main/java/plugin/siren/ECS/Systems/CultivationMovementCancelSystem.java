/*
 * A delayed tick compares a meditating entity's position with the anchor stored in its
 * CultivationStateComponent. When it has drifted too far, tick fires a cancellable pre-stop event.
 * If the stop goes ahead, tick clears meditation and hands each running attempt to
 * CultivationManager or to the Retreat, Ascension or Reincarnation manager, then fires the stop
 * event. The state object is changed in place and shared with those managers, so the order of
 * these steps matters.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationEvents;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.ReincarnationComponent;
import plugin.siren.Utils.Ascension.AscensionManager;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Reincarnation.ReincarnationManager;
import plugin.siren.Utils.Retreat.RetreatManager;
import plugin.siren.Utils.Text;

/**
 * Ends the meditation of a player who walks away from the spot where they sat down. Leaving has
 * the same consequences as standing up with /cultivation meditate: a running breakthrough or
 * advancement fails, and a refinement, retreat, ascension or reincarnation attempt is abandoned.
 */
public class CultivationMovementCancelSystem extends DelayedEntitySystem<EntityStore> {
    /**
     * How far (blocks) a meditating player may drift from the anchor, so that being nudged or
     * settling into the pose does not count as leaving.
     */
    private static final double MOVE_TOLERANCE_BLOCKS = 1.0;

    /**
     * Serves both as the query and as the type tick reads the meditation state with.
     */
    private final ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType;

    /**
     * intervalSec sets how often position is checked; only the net displacement at each check
     * counts, so wandering off and back between checks goes unnoticed.
     */
    public CultivationMovementCancelSystem(float intervalSec,
                                           ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType) {
        super(intervalSec);
        this.cultivationStateComponentType = cultivationStateComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return this.cultivationStateComponentType;
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }
        CultivationStateComponent state = archetypeChunk.getComponent(index, this.cultivationStateComponentType);
        // Entities that are not meditating return here before any position is read.
        if (state == null || !state.isMeditating()) {
            return;
        }
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }
        Vector3d pos = transform.getPosition();
        double dx = pos.x - state.getAnchorX();
        double dy = pos.y - state.getAnchorY();
        double dz = pos.z - state.getAnchorZ();
        // Squared distance is compared with the squared tolerance, so no square root is needed and
        // height counts too. For example, dx 0.6 and dz 0.9 give 0.36 + 0.81 = 1.17 > 1, which
        // cancels even though neither axis moved a full block.
        if (dx * dx + dy * dy + dz * dz <= MOVE_TOLERANCE_BLOCKS * MOVE_TOLERANCE_BLOCKS) {
            return;
        }
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        // A vetoed stop keeps the player meditating where they now are, so the veto is not asked
        // again on every check.
        if (!CultivationEvents.firePreMeditationStop(new CultivationEvents.PreMeditationStopEvent(
                ref, playerRef, CultivationEvents.MeditationStopReason.MOVED))) {
            state.setAnchor(pos.x, pos.y, pos.z);
            return;
        }

        // If cultivation is null the stop still happens, but the streak record, demotion,
        // abandoned retreat, ascension or reincarnation handling and the HUD refresh are skipped.
        CultivationComponent cultivation = commandBuffer.getComponent(ref, CultivationComponent.getComponentType());
        // The streak end is recorded while the state still reads as meditating.
        if (cultivation != null) {
            CultivationManager.recordMeditationStreakEnd(commandBuffer, ref, cultivation, state);
        }
        // Set before the attempt handling below, so those managers see meditation already ended.
        state.setMeditating(false);
        CultivationManager.setMeditationAnimation(commandBuffer, ref, false);

        // The same order as standing up by command: at most one demotion, breakthrough first.
        if (cultivation != null) {
            if (state.isBreakthroughAttempting()) {
                CultivationManager.demoteStage(commandBuffer, ref, cultivation, playerRef, true);
            } else if (state.isAdvancementAttempting()) {
                CultivationManager.demoteStage(commandBuffer, ref, cultivation, playerRef, false);
            }
        }
        // Refinement only gets a message here; its progress is wiped by resetRefinementProgress
        // below.
        if (state.isRefinementAttempting()) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.abandoned"));
        }
        if (cultivation != null) {
            if (state.isRetreatAttempting()) {
                RetreatManager.onAbandonedByStanding(store, ref, cultivation, state, playerRef);
            }
            AscensionComponent ascension = commandBuffer.getComponent(ref, AscensionComponent.getComponentType());
            if (ascension != null && ascension.isAttempting()) {
                AscensionManager.onAbandonedByStanding(store, ref, cultivation, ascension, playerRef);
            }
            ReincarnationComponent reincarnation = commandBuffer.getComponent(ref, ReincarnationComponent.getComponentType());
            if (reincarnation != null && reincarnation.isAttempting()) {
                ReincarnationManager.onAbandonedByStanding(store, ref, cultivation, reincarnation, playerRef);
            }
        }
        // The ritual and both progress counters are cleared whether or not an attempt was running.
        CultivationManager.abandonBreakthroughRitual(commandBuffer, ref, state);
        state.resetAdvancementProgress();
        state.resetRefinementProgress();
        if (cultivation != null) {
            CultivationManager.refreshHud(commandBuffer, ref, cultivation);
        }
        // The stop event fires last, after every state change, so listeners see the finished
        // result.
        playerRef.sendMessage(Text.of("server.cultivation.playerMsg.meditationCancelledMoved"));
        CultivationEvents.fireMeditationStop(new CultivationEvents.MeditationStopEvent(
                ref, playerRef, CultivationEvents.MeditationStopReason.MOVED));
    }
}
