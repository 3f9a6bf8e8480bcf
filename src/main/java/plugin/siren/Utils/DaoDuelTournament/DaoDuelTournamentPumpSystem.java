/*
 * A timed server system that calls DaoDuelTournamentManager.pump at most about once per second.
 * The limit holds across all instances and any tick interval, because the last-run time is a
 * shared static value.
 */
package plugin.siren.Utils.DaoDuelTournament;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class DaoDuelTournamentPumpSystem extends DelayedSystem<EntityStore> {

    // static so the throttle is shared by every instance of this system.
    private static volatile long lastPumpMillis = 0L;

    public DaoDuelTournamentPumpSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        long now = System.currentTimeMillis();
        synchronized (DaoDuelTournamentPumpSystem.class) {
            if (now - lastPumpMillis < 1000L) {
                return;
            }
            lastPumpMillis = now;
        }
        // Called outside the lock, so a slow pump does not block other ticks, which will skip it
        // anyway for the next second.
        DaoDuelTournamentManager.pump();
    }
}
