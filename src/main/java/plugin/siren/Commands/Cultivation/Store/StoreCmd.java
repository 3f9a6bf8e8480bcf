/*
 * Reports the web store benefits for the calling player and lets them force a fresh lookup. The
 * bare command prints the configured link, then marks each benefit from
 * CultivationAPI.getStoreBenefits as owned or not through WebStoreBenefits.owns. It ends with how
 * many minutes ago the player's purchases were last fetched. The recheck subcommand puts
 * WebStoreBenefits.lookUp behind three checks: the feature flag, the Allow-Recheck config switch
 * and a per-player cooldown. That cooldown lives in a static map shared by every run. Both paths
 * stop at once with the same disabled notice when the feature is off.
 */
package plugin.siren.Commands.Cultivation.Store;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.StoreBenefit;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.WebStoreConfig;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Update.WebStoreBenefits;

/**
 * {@code /cultivation store} — lists the web store benefits and which of them the player owns, as
 * of the store's last answer, with the store's link. {@code recheck} asks the store again.
 */
public class StoreCmd extends AbstractPlayerCommand {

    public StoreCmd() {
        super("store", "server.commands.cultivation.store.desc");
        addSubCommand(new RecheckCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Nothing else is read or printed while the feature is off, not even the link.
        if (!WebStoreBenefits.isEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.store.playerMsg.disabled"));
            return;
        }
        // The config is fetched on each run rather than kept in a field.
        WebStoreConfig config = Cultivation.getWebStoreConfig().get();
        playerRef.sendMessage(Text.of("server.commands.cultivation.store.playerMsg.header")
                .param("link", config.getWebStoreLink()));

        List<StoreBenefit> benefits = CultivationAPI.getStoreBenefits();
        // An empty list prints its notice but does not return, so the last-checked time and the
        // recheck hint still follow.
        if (benefits.isEmpty()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.store.playerMsg.noBenefits"));
        }
        for (StoreBenefit benefit : benefits) {
            // Ownership is asked per benefit and keyed by the player's UUID.
            playerRef.sendMessage(Text.of(WebStoreBenefits.owns(playerRef.getUuid(), benefit)
                            ? "server.commands.cultivation.store.playerMsg.owned"
                            : "server.commands.cultivation.store.playerMsg.notOwned")
                    .param("benefit", benefit.getName()));
        }

        // The same UUID keys the last-checked time that drives the minutes figure below.
        long checkedAt = WebStoreBenefits.getLastCheckedMillis(playerRef.getUuid());
        // Zero or a negative timestamp is reported as never checked, and no minutes are computed
        // for it.
        if (checkedAt <= 0L) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.store.playerMsg.neverChecked"));
        } else {
            // Whole minutes, rounded down: an answer 90 seconds old reads as 1 minute.
            long minutes = Math.max(0L, (System.currentTimeMillis() - checkedAt) / 60_000L);
            playerRef.sendMessage(Text.of("server.commands.cultivation.store.playerMsg.lastChecked")
                    .param("minutes", minutes));
        }
        // The hint appears only when the recheck subcommand would accept the request, matching the
        // switch RecheckCmd tests.
        if (config.isAllowRecheckCommand()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.store.playerMsg.recheckHint"));
        }
    }

    /**
     * {@code recheck} — asks the store for the player's purchases now, at most once every
     * Recheck-Cooldown-Seconds per player, when Allow-Recheck-Command is on.
     */
    private static final class RecheckCmd extends AbstractPlayerCommand {

        /** When each player last started a re-check, for the cooldown. Cleared with the server. */
        private static final Map<UUID, Long> LAST_RECHECK = new ConcurrentHashMap<>();

        private RecheckCmd() {
            super("recheck", "server.commands.cultivation.store.recheck.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The enabled flag is tested again because a subcommand runs without the parent
            // command's execute.
            if (!WebStoreBenefits.isEnabled()) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.store.playerMsg.disabled"));
                return;
            }
            WebStoreConfig config = Cultivation.getWebStoreConfig().get();
            // With rechecks switched off, the cooldown map is neither read nor written.
            if (!config.isAllowRecheckCommand()) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.store.playerMsg.recheckOff"));
                return;
            }
            long now = System.currentTimeMillis();
            Long last = LAST_RECHECK.get(playerRef.getUuid());
            // The seconds are widened to long before multiplying. A 60-second setting gives 60000
            // ms.
            long cooldownMillis = config.getRecheckCooldownSeconds() * 1000L;
            // A player with no map entry is never held back. Example: with a 60000 ms cooldown and
            // a recheck 59500 ms ago, the call is refused and reports (60000 - 59500 + 999) / 1000
            // = 1 second.
            if (last != null && now - last < cooldownMillis) {
                // Rounded up, so the last fraction of a second still reads as 1.
                long seconds = (cooldownMillis - (now - last) + 999L) / 1000L;
                playerRef.sendMessage(Text.of("server.commands.cultivation.store.playerMsg.recheckCooldown")
                        .param("seconds", seconds));
                return;
            }
            // The time is recorded before the lookup starts, so a lookup that fails or runs long
            // still counts against the cooldown.
            LAST_RECHECK.put(playerRef.getUuid(), now);
            // The rechecking notice is sent before lookUp, so the player sees it first.
            playerRef.sendMessage(Text.of("server.commands.cultivation.store.playerMsg.rechecking"));
            WebStoreBenefits.lookUp(playerRef, true);
        }
    }
}
