package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Celestial.CelestialManager;

/**
 * Paces the celestial schedule: on every check it lets {@link CelestialManager} end an event whose
 * time is up or start the next one once the jittered wait has passed. The manager is server-wide
 * and reads the wall clock, so every world's check may run it; only the first one due acts.
 */
public class CelestialScheduleSystem extends DelayedSystem<EntityStore> {

    public CelestialScheduleSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        CelestialManager.tick();
    }
}
