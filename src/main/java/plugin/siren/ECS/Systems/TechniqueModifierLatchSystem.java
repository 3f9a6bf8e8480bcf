package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.Utils.TechniqueHotkeys;
import plugin.siren.Utils.TechniqueManager;

/**
 * The modifier half of the hotkeys, on every tick: the movement state each player's client
 * reports (walking for ALT, crouching for CTRL, sprinting for SHIFT) is handed to
 * {@link TechniqueHotkeys}, which arms a modifier on its press, and the snapshot of the chords the
 * player bound is refreshed for the packet thread to consult.
 */
public class TechniqueModifierLatchSystem extends EntityTickingSystem<EntityStore> {

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(PlayerRef.getComponentType(), MovementManager.getComponentType());
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        if (!TechniqueManager.isHotkeysEnabled()) {
            return;
        }
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        MovementManager movement = archetypeChunk.getComponent(index, MovementManager.getComponentType());
        if (ref == null || playerRef == null || movement == null) {
            return;
        }
        TechniqueHotkeys.observe(playerRef.getUuid(), movement.isWalking(), movement.isCrouching(),
                movement.isSprinting(), System.currentTimeMillis());
        TechniqueHotkeys.refreshBinds(playerRef.getUuid(),
                commandBuffer.getComponent(ref, TechniqueComponent.getComponentType()),
                commandBuffer.getComponent(ref, CultivationSettingsComponent.getComponentType()));
    }
}
