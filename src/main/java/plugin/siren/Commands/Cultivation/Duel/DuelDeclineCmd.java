package plugin.siren.Commands.Cultivation.Duel;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation duel decline <player>} - turns down a pending challenge from the named
 * player and tells them so.
 */
public class DuelDeclineCmd extends AbstractCommand {
    private final RequiredArg<PlayerRef> playerArg =
        this.withRequiredArg("player", "server.commands.cultivation.duel.arg.player.desc",
            ArgTypes.PLAYER_REF);

    public DuelDeclineCmd() {
        super("decline", "server.commands.cultivation.duel.decline.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        PlayerRef self = DuelMessages.requireDuelist(context);
        if (self == null) return CompletableFuture.completedFuture(null);

        PlayerRef challenger = this.playerArg.get(context);
        if (challenger == null) {
            self.sendMessage(Text.of("server.cultivation.duel.playerMsg.targetOffline"));
            return CompletableFuture.completedFuture(null);
        }

        // The declining player is passed first and the challenger second, as in accept.
        DuelManager.Result result = DuelManager.decline(self.getUuid(), challenger.getUuid());
        if (result != DuelManager.Result.SUCCESS) {
            DuelMessages.sendError(self, result);
            return CompletableFuture.completedFuture(null);
        }

        self.sendMessage(Text.of("server.cultivation.duel.playerMsg.declined")
            .param("player", challenger.getUsername()));
        // The challenger may have left since challenging, so they are told only while online.
        if (challenger.isValid()) {
            challenger.sendMessage(Text.of("server.cultivation.duel.playerMsg.declinedByTarget")
                .param("player", self.getUsername()));
        }
        return CompletableFuture.completedFuture(null);
    }
}
