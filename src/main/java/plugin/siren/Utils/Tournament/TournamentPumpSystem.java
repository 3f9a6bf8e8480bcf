package plugin.siren.Utils.Tournament;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Heartbeat for {@link TournamentManager}: settles queued duel results, starts ready matches,
 * watches match deadlines and runs the automatic schedule.
 *
 * <p>A static millisecond watermark lets {@link TournamentManager#pump()} run at most once per
 * second, however often {@link #delayedTick} fires and however many worlds tick this system.
 */
public class TournamentPumpSystem extends DelayedSystem<EntityStore> {

    /**
     * Static, so every instance of this system shares one watermark.
     */
    private static volatile long lastPumpMillis = 0L;

    public TournamentPumpSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        long now = System.currentTimeMillis();
        synchronized (TournamentPumpSystem.class) {
            if (now - lastPumpMillis < 1000L) return;
            lastPumpMillis = now;
        }
        TournamentManager.pump();
    }
}
