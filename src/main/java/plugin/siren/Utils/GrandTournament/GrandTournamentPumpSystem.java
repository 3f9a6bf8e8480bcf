package plugin.siren.Utils.GrandTournament;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Heartbeat for {@link GrandTournamentManager} (registration close, match-start
 * attempts, the deadline watchdog). Duel results arrive via
 * {@link plugin.siren.API.DuelEvents#onDuelEnd DuelEvents} and are drained inside
 * {@link GrandTournamentManager#pump()}.
 *
 * <p>A static millisecond watermark lets {@link GrandTournamentManager#pump()} run
 * at most once per second, however often {@link #delayedTick} fires.
 */
public class GrandTournamentPumpSystem extends DelayedSystem<EntityStore> {

    /**
     * Static, so every instance of this system shares one watermark.
     */
    private static volatile long lastPumpMillis = 0L;

    public GrandTournamentPumpSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        long now = System.currentTimeMillis();
        // Throttles to one pump per second. With a 0.25 s interval, about every fourth tick pumps.
        if (now - lastPumpMillis < 1000L) return;
        lastPumpMillis = now;
        GrandTournamentManager.pump();
    }
}
