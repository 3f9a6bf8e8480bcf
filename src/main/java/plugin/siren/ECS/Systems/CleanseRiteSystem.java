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

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.Config.CleanseRiteConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Meridian.CleanseRiteManager;

/**
 * Advances every active Marrow-Cleansing Rite once per polling interval: a composure pulse at
 * each pulse interval, a failure when composure breaks, and the cure once the full duration is
 * held.
 */
public class CleanseRiteSystem extends DelayedEntitySystem<EntityStore> {
    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
    private final ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType;

    public CleanseRiteSystem(float intervalSec,
                             ComponentType<EntityStore, CultivationComponent> cultivationComponentType,
                             ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
        this.cultivationStateComponentType = cultivationStateComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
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
        if (state == null || !state.isCleanseRiteAttempting()) {
            return;
        }

        CultivationComponent data = archetypeChunk.getComponent(index, cultivationComponentType);
        if (data == null) {
            return;
        }

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }
        Vector3d pos = transform.getPosition();

        CleanseRiteConfig config = Cultivation.getCleanseRiteConfig().get();
        // With the rite switched off mid-attempt, the attempt is dropped without a cure, an injury
        // or a cooldown, and its pending target is cleared so no login resolves it later.
        if (!config.isCleanseEnabled()) {
            CleanseRiteManager.abandonCleanseRite(commandBuffer, ref, state);
            CultivationManager.refreshHud(commandBuffer, ref, data);
            return;
        }

        float previous = state.getCleanseRiteProgressSeconds();
        float current = state.addCleanseRiteProgress(dt);

        // The pulse interval is floored at 0.5 seconds, and at most one pulse runs per tick.
        float interval = Math.max(0.5f, config.getCleansePulseIntervalSeconds());
        if ((int) (previous / interval) != (int) (current / interval)) {
            // The pulse number is the count of whole intervals elapsed: 12 seconds at interval 5
            // gives pulse 2.
            int pulse = (int) (current / interval);
            boolean broken = CleanseRiteManager.strikeCleanseRite(commandBuffer, ref, data, state, playerRef, pos, pulse);
            // A break on the final pulse wins over completion.
            if (broken) {
                CleanseRiteManager.failCleanseRite(commandBuffer, ref, state, playerRef);
                CultivationManager.refreshHud(commandBuffer, ref, data);
                return;
            }
        }

        if (current >= config.getCleanseDurationSeconds()) {
            CleanseRiteManager.completeCleanseRite(commandBuffer, ref, state, playerRef);
        }

        CultivationManager.refreshHud(commandBuffer, ref, data);
    }
}
