/*
 * Manages rivalries between Path Houses. The parent command and its list subcommand both print the
 * sender's rivalries through the shared static sendList. The declare and withdraw subcommands each
 * pass a house name to DaoInheritanceRivalryManager and report either the error or a confirmation.
 * The subcommands extend AbstractCommand rather than the player base class, so they check for
 * themselves that the sender is a valid player. All of them finish their work before returning an
 * already completed future.
 */
package plugin.siren.Commands.Cultivation.DaoInheritance;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Utils.DaoInheritance.DaoInheritanceRivalryManager;
import plugin.siren.Utils.Text;

/**
 * /cultivation inheritance house rival — manage house-level rivalry declarations.
 *
 * Lists rivalries by default, or manages rivalries via subcommands:
 *   /cultivation inheritance house rival — list rivalries
 *   /cultivation inheritance house rival declare &lt;house&gt; — declare a rivalry with a Path House
 *   /cultivation inheritance house rival withdraw &lt;house&gt; — withdraw a declared rivalry
 *   /cultivation inheritance house rival list — list rivalries
 */
public class InheritanceHouseRivalCmd extends AbstractPlayerCommand {
    /**
     * Called with no subcommand, this command prints the same list as the list subcommand.
     */
    public InheritanceHouseRivalCmd() {
        super("rival", "server.commands.cultivation.inheritance.house.rival.desc");
        this.addSubCommand(new DeclareCmd());
        this.addSubCommand(new WithdrawCmd());
        this.addSubCommand(new ListCmd());
        this.requirePermission("cultivation");
        this.setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext c, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef sender, @Nonnull World world) {
        sendList(sender);
    }

    /**
     * An empty list sends one message saying there are no rivals. Otherwise one header carries the
     * count and each house gets its own line, so two rivals give three messages in total.
     */
    private static void sendList(@Nonnull PlayerRef sender) {
        List<String> rivals = DaoInheritanceRivalryManager.listRivalHouseNamesFor(sender.getUuid());
        if (rivals.isEmpty()) {
            sender.sendMessage(Text.of("server.cultivation.daoInheritance.house.playerMsg.noRivals"));
            return;
        }
        sender.sendMessage(Text.of("server.cultivation.daoInheritance.house.playerMsg.rivalsHeader")
            .param("count", String.valueOf(rivals.size())));
        for (String h : rivals) {
            sender.sendMessage(Text.of("server.cultivation.daoInheritance.house.playerMsg.rivalEntry")
                .param("house", h));
        }
    }

    // --- declare ---

    private static final class DeclareCmd extends AbstractCommand {
        /**
         * The house is a single required string; both declare and withdraw use the same
         * description key for it.
         */
        private final RequiredArg<String> houseArg =
            this.withRequiredArg("house",
                "server.commands.cultivation.inheritance.house.rival.arg.house.desc",
                ArgTypes.STRING);

        DeclareCmd() {
            super("declare",
                "server.commands.cultivation.inheritance.house.rival.declare.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups(new String[]{"hytale:None"});
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext c) {
            // When the sender is not a player, or the player reference is missing or invalid, the
            // command ends without sending any message.
            if (!c.isPlayer()) return CompletableFuture.completedFuture(null);
            PlayerRef sender = c.senderAs(PlayerRef.class);
            if (sender == null || !sender.isValid()) return CompletableFuture.completedFuture(null);
            // The raw argument goes to the manager, while the confirmation below repeats it
            // trimmed, so " Jade " is reported as "Jade".
            String house = this.houseArg.get(c);
            DaoInheritanceRivalryManager.Result r =
                DaoInheritanceRivalryManager.declareHouseRivalry(sender.getUuid(), house);
            // On failure only the error message is sent, and the future is still completed
            // normally.
            if (r != DaoInheritanceRivalryManager.Result.SUCCESS) {
                InheritanceMessages.sendError(sender, r);
                return CompletableFuture.completedFuture(null);
            }
            sender.sendMessage(Text.of("server.cultivation.daoInheritance.house.playerMsg.rivalryDeclared")
                .param("house", house.trim()));
            return CompletableFuture.completedFuture(null);
        }
    }

    // --- withdraw ---

    private static final class WithdrawCmd extends AbstractCommand {
        private final RequiredArg<String> houseArg =
            this.withRequiredArg("house",
                "server.commands.cultivation.inheritance.house.rival.arg.house.desc",
                ArgTypes.STRING);

        WithdrawCmd() {
            super("withdraw",
                "server.commands.cultivation.inheritance.house.rival.withdraw.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups(new String[]{"hytale:None"});
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext c) {
            // Withdraw runs the same sender checks as declare before doing anything.
            if (!c.isPlayer()) return CompletableFuture.completedFuture(null);
            PlayerRef sender = c.senderAs(PlayerRef.class);
            if (sender == null || !sender.isValid()) return CompletableFuture.completedFuture(null);
            // The house name goes to withdrawHouseRivalry unmodified, and the manager alone
            // decides whether a rivalry with that name exists to withdraw.
            String house = this.houseArg.get(c);
            DaoInheritanceRivalryManager.Result r =
                DaoInheritanceRivalryManager.withdrawHouseRivalry(sender.getUuid(), house);
            if (r != DaoInheritanceRivalryManager.Result.SUCCESS) {
                InheritanceMessages.sendError(sender, r);
                return CompletableFuture.completedFuture(null);
            }
            sender.sendMessage(
                Text.of("server.cultivation.daoInheritance.house.playerMsg.rivalryWithdrawn")
                    .param("house", house.trim()));
            return CompletableFuture.completedFuture(null);
        }
    }

    // --- list ---

    private static final class ListCmd extends AbstractCommand {
        ListCmd() {
            super("list",
                "server.commands.cultivation.inheritance.house.rival.list.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups(new String[]{"hytale:None"});
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext c) {
            // The list subcommand needs these checks because, unlike the parent command, it is not
            // handed a PlayerRef.
            if (!c.isPlayer()) return CompletableFuture.completedFuture(null);
            PlayerRef sender = c.senderAs(PlayerRef.class);
            if (sender == null || !sender.isValid()) return CompletableFuture.completedFuture(null);
            // It delegates to the same method as the parent command, so both paths always print
            // identical output.
            InheritanceHouseRivalCmd.sendList(sender);
            return CompletableFuture.completedFuture(null);
        }
    }
}
