package plugin.siren.Commands.Cultivation.Admin;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Utils.HallOfFame.HallOfFameFoundationManager;
import plugin.siren.Utils.Text;

/**
 * {@code halloffame ...} — admin controls for the Hall Of Fame. A single subcommand,
 * {@code clear}, wipes the Hall Of Fame foundation via
 * {@link HallOfFameFoundationManager#clear()}.
 */
public class HallOfFameCmd extends AbstractCommand {

    public HallOfFameCmd() {
        super("halloffame", "server.commands.cultivation.admin.hallOfFame.desc");
        addSubCommand(new ClearCmd());
        requirePermission("cultivation.admin");
    }

    /**
     * The bare root replies with nothing and completes at once.
     */
    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        // The bare root does nothing itself; the real work is under a subcommand.
        return CompletableFuture.completedFuture(null);
    }

    private static final class ClearCmd extends AbstractCommand {

        private ClearCmd() {
            super("clear", "server.commands.cultivation.admin.hallOfFame.clear.desc");
            requirePermission("cultivation.admin");
            setPermissionGroups(new String[0]);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            // A false result means there was nothing to clear, which picks the "none to clear"
            // message.
            boolean cleared = HallOfFameFoundationManager.clear();
            // The caller always gets exactly one reply, whichever way the clear went.
            context.sendMessage(Text.of(cleared
                    ? "server.cultivation.hallOfFame.playerMsg.foundationCleared"
                    : "server.cultivation.hallOfFame.playerMsg.foundationNoneToClear"));
            return CompletableFuture.completedFuture(null);
        }
    }
}
