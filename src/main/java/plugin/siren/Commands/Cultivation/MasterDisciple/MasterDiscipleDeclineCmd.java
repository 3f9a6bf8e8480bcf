/*
 * Handles the disciple's side of turning down a bond offer. It resolves the named master, asks
 * MasterDiscipleManager to drop the offer, and on success tells the caller and, if still
 * connected, the master. Every failure, including an argument that did not resolve, is turned into
 * text by MasterDiscipleMessages, so each Result has exactly one message.
 */
package plugin.siren.Commands.Cultivation.MasterDisciple;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.Text;

/**
 * {@code /md decline <master>} – turn down a pending bond offer.
 *
 * <p>Not gated on the feature toggle, like the manager's decline, so a pending offer can still be
 * cleared while the feature is off.
 */
public class MasterDiscipleDeclineCmd extends AbstractPlayerCommand {

    private final RequiredArg<PlayerRef> playerArg =
        withRequiredArg("player",
            "server.commands.cultivation.masterDisciple.arg.player.desc",
            ArgTypes.PLAYER_REF);

    public MasterDiscipleDeclineCmd() {
        super("decline", "server.commands.cultivation.masterDisciple.decline.desc");
        requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext,
        @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef playerRef, @Nonnull World world) {
        PlayerRef master = playerArg.get(commandContext);
        // An unresolved player argument is reported with the manager's TARGET_OFFLINE result, so
        // its wording comes from the same Result-to-message table as the manager's own failures.
        if (master == null) {
            MasterDiscipleMessages.sendError(playerRef,
                MasterDiscipleManager.Result.TARGET_OFFLINE);
            return;
        }

        // The caller's UUID goes first and the master's second. The returned Result alone decides
        // what follows, and neither player gets a confirmation unless it is SUCCESS.
        MasterDiscipleManager.Result result =
            MasterDiscipleManager.decline(playerRef.getUuid(), master.getUuid());
        if (result != MasterDiscipleManager.Result.SUCCESS) {
            MasterDiscipleMessages.sendError(playerRef, result);
            return;
        }

        playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.declinedOffer")
            .param("player", master.getUsername()));
        // The master may have disconnected since the argument was resolved. The caller is told
        // regardless, and the master only while their reference is still valid.
        if (master.isValid()) {
            master.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.offerDeclinedByTarget")
                .param("player", playerRef.getUsername()));
        }
    }
}
