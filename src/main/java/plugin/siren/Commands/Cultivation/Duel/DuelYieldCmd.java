/*
 * Ends the caller's regular duel as a yield, settles the wager in the opponent's favour, informs
 * DaoDuelManager, and messages both players. The duel record is fetched before the duel is ended,
 * so its opponent and wager are still at hand for the payout.
 */
package plugin.siren.Commands.Cultivation.Duel;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.API.DuelEvents;
import plugin.siren.Utils.DaoDuel.DaoDuelManager;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation duel yield} — concede the active duel. Awards the wager to the
 * opponent and notifies both sides. No-op (with feedback) if not currently dueling.
 */
public class DuelYieldCmd extends AbstractCommand {

    public DuelYieldCmd() {
        super("yield", "server.commands.cultivation.duel.yield.desc");
        addAliases("forfeit");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        // A null from requireDuelist ends the command here, with no further message from this
        // method.
        PlayerRef self = DuelMessages.requireDuelist(context);
        if (self == null) return CompletableFuture.completedFuture(null);

        // Looked up by the caller's UUID; no active duel means a NOT_DUELING error, and nothing is
        // ended or paid.
        DuelManager.Duel duel = DuelManager.getDuel(self.getUuid());
        if (duel == null) {
            DuelMessages.sendError(self, DuelManager.Result.NOT_DUELING);
            return CompletableFuture.completedFuture(null);
        }

        // End first, then pay the wager out to the opponent.
        DuelManager.endDuel(self.getUuid(), DuelEvents.DuelEndReason.YIELD);
        // The opponent's UUID goes first and the yielder's second, with the wager taken from the
        // record captured before endDuel.
        DuelManager.payout(duel.opponent(), self.getUuid(), duel.wager());
        DaoDuelManager.reportYield(self.getUuid());

        self.sendMessage(Text.of("server.cultivation.duel.playerMsg.youYielded"));
        PlayerRef opponent = Universe.get().getPlayer(duel.opponent());
        // The yielder's confirmation is always sent, but the opponent only hears of it if they are
        // online with a valid ref.
        if (opponent != null && opponent.isValid()) {
            opponent.sendMessage(
                Text.of("server.cultivation.duel.playerMsg.opponentYielded").param("player", self.getUsername()));
        }
        return CompletableFuture.completedFuture(null);
    }
}
