package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.TechniqueBuffComponent;
import plugin.siren.Utils.TechniqueBuffManager;
import plugin.siren.Utils.Text;

/**
 * Ends the technique buffs whose time ran out: Cloud Step gives its speed back, the Hundred Trials
 * Body gives its health back, and a spent Qi Barrier is cleared. Each end is told to its bearer.
 * Iron Body and Qi Infusion need no undoing; they simply stop counting once expired.
 */
public class TechniqueBuffSystem extends EntityTickingSystem<EntityStore> {

    private final ComponentType<EntityStore, TechniqueBuffComponent> techniqueBuffComponentType;

    public TechniqueBuffSystem(@Nonnull ComponentType<EntityStore, TechniqueBuffComponent> techniqueBuffComponentType) {
        this.techniqueBuffComponentType = techniqueBuffComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(this.techniqueBuffComponentType);
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        TechniqueBuffComponent buffs = archetypeChunk.getComponent(index, this.techniqueBuffComponentType);
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (buffs == null || ref == null || !ref.isValid()) {
            return;
        }
        long now = System.currentTimeMillis();
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());

        // An expired buff still holding its value is one that has not been undone yet.
        if (!buffs.isCloudStepActive(now) && buffs.getCloudStepSpeedMultiplier() != 1.0f) {
            TechniqueBuffManager.endCloudStep(commandBuffer, ref, buffs, playerRef);
            tell(playerRef, "server.cultivation.technique.cloud_step.playerMsg.ended");
        }
        if (!buffs.isHundredTrialsActive(now) && buffs.getHundredTrialsHealthBonus() > 0f) {
            TechniqueBuffManager.endHundredTrials(commandBuffer, ref, buffs);
            tell(playerRef, "server.cultivation.technique.hundred_trials_body.playerMsg.ended");
        }
        if (buffs.getQiBarrierRemaining() > 0f && now >= buffs.getQiBarrierExpiresAtMillis()) {
            buffs.clearQiBarrier();
            tell(playerRef, "server.cultivation.technique.qi_barrier.playerMsg.faded");
        }
    }

    private static void tell(PlayerRef playerRef, @Nonnull String key) {
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of(key));
        }
    }
}
