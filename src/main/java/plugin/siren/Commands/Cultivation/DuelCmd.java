/*
 * A parent command that registers seven duel subcommands, including tournament and tournament
 * open, under "duel". Running it by itself only prints a usage hint. Unlike the player commands,
 * it extends AbstractCommand and returns an already completed future. It relies on
 * DuelMessages.requireDuelist to decide whether the sender can receive the hint.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Commands.Cultivation.Duel.DuelAcceptCmd;
import plugin.siren.Commands.Cultivation.Duel.DuelChallengeCmd;
import plugin.siren.Commands.Cultivation.Duel.DuelClaimCmd;
import plugin.siren.Commands.Cultivation.Duel.DuelDeclineCmd;
import plugin.siren.Commands.Cultivation.Duel.DuelMessages;
import plugin.siren.Commands.Cultivation.Duel.DuelTournamentCmd;
import plugin.siren.Commands.Cultivation.Duel.DuelTournamentOpenCmd;
import plugin.siren.Commands.Cultivation.Duel.DuelYieldCmd;
import plugin.siren.Utils.Text;

/**
 * Parent command for the duel subcommands (challenge, accept, yield, decline,
 * claim, tournament, tournament open). Prints usage on bare invocation.
 */
public class DuelCmd extends AbstractCommand {

    public DuelCmd() {
        super("duel", "server.commands.cultivation.duel.desc");
        // Subcommands are registered in the constructor, before the permission setup, so the
        // command system can route each named child.
        this.addSubCommand(new DuelChallengeCmd());
        this.addSubCommand(new DuelAcceptCmd());
        this.addSubCommand(new DuelYieldCmd());
        this.addSubCommand(new DuelDeclineCmd());
        this.addSubCommand(new DuelClaimCmd());
        this.addSubCommand(new DuelTournamentCmd());
        this.addSubCommand(new DuelTournamentOpenCmd());
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        // requireDuelist returns null when it can't produce a PlayerRef for the sender. In that
        // case the command ends with no message sent here.
        PlayerRef self = DuelMessages.requireDuelist(context);
        if (self == null) return CompletableFuture.completedFuture(null);
        // This runs synchronously, so the completed future only signals that the command has
        // finished.
        self.sendMessage(Text.of("server.cultivation.duel.playerMsg.usage"));
        return CompletableFuture.completedFuture(null);
    }
}
