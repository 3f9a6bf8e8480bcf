/*
 * Lets an admin open tournament registration and echoes the manager's Result as a message to
 * whoever ran it. Unlike the player commands, it works from a plain CommandContext and takes no
 * player store or ref.
 */
package plugin.siren.Commands.Cultivation.Duel;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Utils.DaoDuelTournament.DaoDuelTournamentManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation opentournament} — admin opener for the Dao Duel Tournament.
 * Opens the registration window; fails if disabled or a tournament is already running.
 */
public class DuelTournamentOpenCmd extends AbstractCommand {

    public DuelTournamentOpenCmd() {
        super("opentournament", "server.commands.cultivation.duel.opentournament.desc");
        requirePermission("cultivation.admin");
        // Called with no groups, unlike the player commands, which pass hytale:None.
        setPermissionGroups();
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        DaoDuelTournamentManager.Result result = DaoDuelTournamentManager.openRegistration();
        String key = switch (result) {
            case SUCCESS -> "server.cultivation.daoduel.tournament.playerMsg.openedByAdmin";
            case DISABLED -> "server.cultivation.daoduel.tournament.playerMsg.disabled";
            case ALREADY_RUNNING -> "server.cultivation.daoduel.tournament.playerMsg.alreadyRunning";
            // Only SUCCESS, DISABLED and ALREADY_RUNNING get specific messages; any other result
            // falls back to the generic duel usage key.
            default -> "server.cultivation.duel.playerMsg.usage";
        };
        context.sendMessage(Text.of(key));
        // The work above is synchronous, so an already completed future is returned.
        return CompletableFuture.completedFuture(null);
    }
}
