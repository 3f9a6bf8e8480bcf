/*
 * Runs active Inner Demon trials on a fixed interval. It adds the elapsed dt to each trial's
 * progress and calls InnerDemonManager to strike whenever progress crosses a pulse boundary. A
 * strike that reports failure ends the trial through failInnerDemonTrial. Otherwise, reaching the
 * configured duration completes it. Progress lives in CultivationStateComponent, and the HUD is
 * refreshed after every outcome, so the displayed progress follows each tick.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.Config.InnerDemonConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.InnerDemon.InnerDemonManager;

/**
 * Advances every active Inner Demon trial once per polling interval, striking
 * at each pulse and completing or failing the trial.
 */
public class InnerDemonSystem extends DelayedEntitySystem<EntityStore> {
    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
    private final ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType;

    public InnerDemonSystem(float intervalSec,
                            ComponentType<EntityStore, CultivationComponent> cultivationComponentType,
                            ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
        this.cultivationStateComponentType = cultivationStateComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Both components are needed, because progress is kept in the state component and the HUD
        // refresh and trial outcomes read the cultivation data.
        return Query.and(cultivationComponentType, cultivationStateComponentType);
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

        CultivationStateComponent state = archetypeChunk.getComponent(index, cultivationStateComponentType);
        if (state == null || !state.isInnerDemonAttempting()) {
            return;
        }

        CultivationComponent data = archetypeChunk.getComponent(index, cultivationComponentType);
        if (data == null) {
            return;
        }

        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (player == null || playerRef == null || !playerRef.isValid()) {
            return;
        }

        World world = player.getWorld();
        if (world == null) {
            return;
        }

        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }
        Vector3d pos = transform.getPosition();

        InnerDemonConfig config = Cultivation.getInnerDemonConfig().get();
        // When the feature is turned off in the config, any attempting player's progress is reset
        // and the HUD refreshed on each tick, with no strikes or completion.
        if (!config.isInnerDemonEnabled()) {
            state.resetInnerDemonProgress();
            CultivationManager.refreshHud(commandBuffer, ref, data);
            return;
        }

        float previous = state.getInnerDemonProgressSeconds();
        // The value before and after the add are both kept, so crossedInterval can tell whether
        // this tick passed a pulse boundary.
        float current = state.addInnerDemonProgress(dt);

        // The interval is clamped to at least 0.5 seconds, so a zero or negative config value
        // cannot make pulses fire on every tick or divide by zero.
        float interval = Math.max(0.5f, config.getInnerDemonPulseIntervalSeconds());
        if (crossedInterval(previous, current, interval)) {
            // The pulse number is the count of whole intervals elapsed. Example: interval 2,
            // previous 3.9, current 4.1 gives pulse 2.
            int pulse = (int) (current / interval);
            boolean failed = InnerDemonManager.strikeInnerDemon(commandBuffer, ref, state, playerRef, pos, pulse);
            if (failed) {
                InnerDemonManager.failInnerDemonTrial(commandBuffer, ref, data, state, playerRef);
                CultivationManager.refreshHud(commandBuffer, ref, data);
                // Returns right after a failed strike, so the completion check below cannot also
                // run in the same tick.
                return;
            }
        }

        // Completion is checked after any strike, so a trial can survive its final pulse and
        // complete in the same tick.
        if (current >= config.getInnerDemonDurationSeconds()) {
            InnerDemonManager.completeInnerDemonTrial(store, commandBuffer, ref, data, state, playerRef);
        }

        CultivationManager.refreshHud(commandBuffer, ref, data);
    }

    /**
     * Reports whether previous and current fall in different interval buckets. Example: interval
     * 2, previous 3.9 is bucket 1 and current 4.1 is bucket 2, so it returns true. A dt long
     * enough to span several boundaries still returns true only once, so only one strike happens
     * per tick.
     */
    private static boolean crossedInterval(float previous, float current, float interval) {
        if (interval <= 0f) {
            return false;
        }
        int before = (int) (previous / interval);
        int after = (int) (current / interval);
        return before != after;
    }
}
