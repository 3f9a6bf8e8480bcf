package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.HallOfFame.HallOfFameFoundationManager;
import plugin.siren.Utils.Season.SeasonManager;

/**
 * Server-wide season pump. Ticks the season manager at most once a second
 * (rate-limited internally) so season transitions fire even when nobody is
 * interacting.
 */
public class SeasonPumpSystem extends DelayedSystem<EntityStore> {

    /**
     * Static state is shared by every instance and world store, so the one-second limit applies
     * server-wide. A starting value of 0 lets the first tick pump immediately.
     */
    private static volatile long lastPumpMillis = 0L;

    public SeasonPumpSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        // Make sure the Hall of Fame markers exist for this world.
        HallOfFameFoundationManager.ensureMarkersForWorld(store);
        // Marker creation runs every tick, before the rate limit, so it is not throttled.
        long now = System.currentTimeMillis();
        if (now - lastPumpMillis < 1000L) {
            return;
        }
        lastPumpMillis = now;
        SeasonManager.tick(true);
    }
}
