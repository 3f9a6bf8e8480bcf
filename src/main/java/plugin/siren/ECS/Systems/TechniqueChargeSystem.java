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

import plugin.siren.ECS.Components.TechniqueChargeComponent;
import plugin.siren.Utils.TechniqueChargeManager;

/**
 * Keeps every charge in progress moving on each tick: the Qi that holds it drains, a caster who
 * strays scatters it, and it releases on its own at its end or when the Qi runs dry (see
 * {@link TechniqueChargeManager#tick}).
 */
public class TechniqueChargeSystem extends EntityTickingSystem<EntityStore> {

    private final ComponentType<EntityStore, TechniqueChargeComponent> techniqueChargeComponentType;

    public TechniqueChargeSystem(@Nonnull ComponentType<EntityStore, TechniqueChargeComponent> techniqueChargeComponentType) {
        this.techniqueChargeComponentType = techniqueChargeComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(this.techniqueChargeComponentType);
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        TechniqueChargeComponent charge = archetypeChunk.getComponent(index, this.techniqueChargeComponentType);
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (charge == null || !charge.isCharging() || ref == null || !ref.isValid()) {
            return;
        }
        TechniqueChargeManager.tick(commandBuffer, ref, charge,
                commandBuffer.getComponent(ref, PlayerRef.getComponentType()));
    }
}
