package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Commands.Cultivation.Rival.RivalNemesisCmd;
import plugin.siren.Utils.Text;

/**
 * Parent command for the rival system, {@code /rival}. It runs no logic of its own; its subcommands
 * ({@link plugin.siren.Commands.Cultivation.Rival.RivalNemesisCmd}) are the actions.
 */
public class RivalCmd extends AbstractCommand {

    public RivalCmd() {
        super("rival", "server.commands.cultivation.rival.desc");

        addSubCommand(new RivalNemesisCmd());

        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    /** With no subcommand, just tell the player the usage. */
    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        // A sender that is not a player gets no reply, and the command still completes normally.
        if (context.isPlayer()) {
            PlayerRef playerRef = context.senderAs(PlayerRef.class);
            // The sender is cast, then checked for null and validity before any message is sent.
            if (playerRef != null && playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.rival.playerMsg.usage"));
            }
        }
        // There is no asynchronous work, so an already completed future is returned.
        return CompletableFuture.completedFuture(null);
    }
}
