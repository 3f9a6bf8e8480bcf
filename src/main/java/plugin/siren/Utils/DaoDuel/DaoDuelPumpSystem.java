package plugin.siren.Utils.DaoDuel;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * ECS {@link DelayedSystem} that drives {@link DaoDuelManager#pump()} from the server tick,
 * at most once per {@link #PUMP_INTERVAL_MS}.
 */
public class DaoDuelPumpSystem extends DelayedSystem<EntityStore> {

    /**
     * Minimum milliseconds between {@link DaoDuelManager#pump()} calls.
     */
    private static final long PUMP_INTERVAL_MS = 1000L;

    /**
     * This is static, so every instance shares it. Registering the system more than once still
     * gives at most one pump per interval.
     */
    private static volatile long lastPumpMillis = 0;

    public DaoDuelPumpSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        long now = System.currentTimeMillis();
        // This is wall-clock time. If the clock steps back, the difference goes negative and
        // pumping pauses until it catches up.
        if (now - lastPumpMillis < PUMP_INTERVAL_MS) {
            return;
        }
        lastPumpMillis = now;
        DaoDuelManager.pump();
    }
}
