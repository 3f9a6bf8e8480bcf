/*
 * Reports a player's legacy state in up to three messages. It shows the current heir, any active
 * inheritance buff read from the player's cultivation component, and the number of grants held for
 * them. The command's execute only forwards to the public static sendStatus, which can also be
 * called without running the command.
 */
package plugin.siren.Commands.Cultivation.Legacy;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Legacy.LegacyManager;
import plugin.siren.Utils.Text;

/**
 * {@code status} — show your heir, active inheritance buff, and pending grant count.
 */
@SuppressWarnings("NullableProblems")
public class LegacyStatusCmd extends AbstractPlayerCommand {

    public LegacyStatusCmd() {
        super("status", "server.commands.cultivation.legacy.status.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // All the work lives in sendStatus, so the same report can be produced from other code
        // given a store, ref and player.
        sendStatus(store, ref, playerRef);
    }

    public static void sendStatus(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef) {
        // Heir line
        UUID heir = LegacyManager.getHeir(playerRef.getUuid());
        if (heir != null) {
            // The heir may be offline. The lookup falls back to the UUID string when no valid
            // player reference is found, so a line is sent either way.
            PlayerRef heirRef = Universe.get().getPlayer(heir);
            String heirName = heirRef != null && heirRef.isValid() ? heirRef.getUsername() : heir.toString();
            playerRef.sendMessage(Text.of("server.cultivation.legacy.playerMsg.statusHeir").param("player", heirName));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.legacy.playerMsg.statusNoHeir"));
        }

        // Active inheritance buff
        CultivationComponent cult = store.getComponent(ref, CultivationComponent.getComponentType());
        long now = System.currentTimeMillis();
        // A buff counts as active only if its expiry is later than now and its percent is above
        // zero. An expired buff or a zero percent both produce the no-buff message.
        if (cult != null && cult.getLegacyBuffExpiresAtMillis() > now
                && cult.getLegacyBuffReductionPercent() > 0f) {
            // Remaining time is floored to whole hours and clamped to at least 1. For example,
            // 5,400,000 ms left divides to 1 hour, and 1,800,000 ms left divides to 0, which is
            // raised to 1.
            long hoursLeft = Math.max(1L, (cult.getLegacyBuffExpiresAtMillis() - now) / 3_600_000L);
            playerRef.sendMessage(Text.of("server.cultivation.legacy.playerMsg.statusActiveBuff")
                    .param("percent", String.valueOf(cult.getLegacyBuffReductionPercent()))
                    .param("hours", String.valueOf(hoursLeft)));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.legacy.playerMsg.statusNoBuff"));
        }

        // Held grants
        int pending = LegacyManager.pendingGrantCountFor(playerRef.getUuid());
        // A count of zero sends no message, so the grants line appears only when something is
        // held.
        if (pending > 0) {
            // Only the number of held grants is reported, not their contents.
            playerRef.sendMessage(Text.of("server.cultivation.legacy.playerMsg.statusPendingGrants")
                    .param("count", String.valueOf(pending)));
        }
    }
}
