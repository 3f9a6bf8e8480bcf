package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;

/**
 * Once a second for every player with Meridian Injury state: heals carried injuries at the idle
 * rate while the player is not meditating (the meditation system heals meditating players at its
 * own rates), spills Qi held above a cracked dantian's ceiling, and sends the periodic reminder.
 */
public class MeridianInjurySystem extends DelayedEntitySystem<EntityStore> {
    private static final float TICK_INTERVAL_SECONDS = 1.0f;

    private final ComponentType<EntityStore, MeridianInjuryComponent> meridianInjuryComponentType;

    public MeridianInjurySystem(ComponentType<EntityStore, MeridianInjuryComponent> meridianInjuryComponentType) {
        super(TICK_INTERVAL_SECONDS);
        this.meridianInjuryComponentType = meridianInjuryComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return meridianInjuryComponentType;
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
        MeridianInjuryComponent injuries = archetypeChunk.getComponent(index, meridianInjuryComponentType);
        if (injuries == null) {
            return;
        }
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (!MeridianInjuryManager.isEnabled()) {
            // Switched off: nothing heals or spills, but a spill already shown is stopped.
            if (injuries.isSpilling()) {
                injuries.setSpillRatePerSecond(0f);
            }
            return;
        }
        CultivationStateComponent state = commandBuffer.getComponent(ref, CultivationStateComponent.getComponentType());
        if (state == null || !state.isMeditating()) {
            MeridianInjuryManager.tickRecovery(commandBuffer, ref, playerRef, dt, false, false, null);
        }
        MeridianInjuryManager.tickUpkeep(commandBuffer, ref, playerRef, injuries, dt);
    }
}
