package plugin.siren.Events;

import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import plugin.siren.Cultivation;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritVoice;

/// Clears a leaving player's weapon-spirit session state and prunes devotion
/// throttle entries whose cooldown window has passed.
public class WeaponSpiritDisconnectEventM {

    /**
     * With no PlayerRef there is no session to forget, and the ledger pruning is skipped as well.
     */
    public static void onPlayerDisconnectEvent(PlayerDisconnectEvent event) {
        PlayerRef playerRef = event.getPlayerRef();
        if (playerRef == null) return;
        // Drop the per-session voice state for this player.
        WeaponSpiritVoice.forgetSession(playerRef.getUuid());
        // Prune devotion throttle entries older than the longer of the two cooldowns.
        long idleHorizonMillis = (long) (Math.max(
                Cultivation.getWeaponSpiritConfig().get().getWeaponSpiritDevotionDuelCooldownMinutes(),
                Cultivation.getWeaponSpiritConfig().get().getWeaponSpiritDevotionNearDeathCooldownMinutes()) * 60_000f);
        // The horizon is the larger cooldown in milliseconds; for example, 30 and 10 minutes give
        // 30 × 60,000 = 1,800,000 ms. Pruning covers the whole ledger, not just the leaving
        // player.
        plugin.siren.Utils.WeaponSpirit.WeaponSpiritDevotionLedger.pruneExpiredThrottled(idleHorizonMillis);
    }
}
