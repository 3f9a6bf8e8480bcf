package plugin.siren.Events;

import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import plugin.siren.Utils.Depths.DepthsManager;

/// Forfeits the Depths run of a leaving player: the escrow is lost and the run's instance is
/// closed, so nobody rejoins into a half-finished floor.
public class DepthsDisconnectEventM {

    /**
     * With no PlayerRef there is no run to look up. A player without a run is left alone.
     */
    public static void onPlayerDisconnectEvent(PlayerDisconnectEvent event) {
        PlayerRef playerRef = event.getPlayerRef();
        if (playerRef == null) return;
        DepthsManager.forfeit(playerRef.getUuid());
    }
}
