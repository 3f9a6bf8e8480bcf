package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.ECS.Components.SwordFlightComponent;
import plugin.siren.Utils.SwordFlightManager;
import plugin.siren.Utils.SwordMountManager;

/**
 * Lands a player who dies in sword flight: flight is taken away and the sword removed, so the
 * player respawns on foot and no riderless sword is left behind.
 */
public class SwordFlightDeathSystem extends DeathSystems.OnDeathSystem {

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return SwordFlightComponent.getComponentType();
    }

    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> ref,
                                 @Nonnull DeathComponent component,
                                 @Nonnull Store<EntityStore> store,
                                 @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        SwordFlightComponent flight = store.getComponent(ref, SwordFlightComponent.getComponentType());
        if (flight == null) {
            return;
        }
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (flight.isFlying() && playerRef != null) {
            // Restores the movement settings and removes the sword, unless a listener vetoes it.
            SwordFlightManager.stopFlight(commandBuffer, ref, playerRef, TechniqueEvents.FlightStopReason.DEATH);
            return;
        }
        // No player to restore movement for, or a sword left behind by a flight already over.
        flight.setFlying(false);
        SwordMountManager.despawn(commandBuffer, flight.getMountRef());
        flight.setMountRef(null);
    }
}
