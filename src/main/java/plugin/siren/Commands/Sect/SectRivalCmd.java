/*
 * Registers a player command with two subcommands that turn a typed sect name into a call on
 * AllianceManager, either to declare a rivalry or to withdraw one. Each subcommand trims the
 * argument, passes the caller's UUID, and reports any result other than SUCCESS through
 * SectMessages.sendAllianceError. On success nothing is sent from here. The parent command on its
 * own only echoes its description text.
 */
package plugin.siren.Commands.Sect;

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

import plugin.siren.Utils.Sect.AllianceManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * {@code /sect rival ...} — declare or withdraw a rivalry.
 *
 * <ul>
 *   <li>{@code declare <sect>} — declares a rivalry against the named sect</li>
 *   <li>{@code withdraw <sect>} — withdraws a rivalry against the named sect</li>
 * </ul>
 */
public class SectRivalCmd extends AbstractPlayerCommand {

    public SectRivalCmd() {
        super("rival", "server.commands.sect.rival.desc");
        this.addSubCommand(new DeclareCmd());
        this.addSubCommand(new WithdrawCmd());
        // The parent and both subcommands each set the same permission node and group, so a change
        // to access has to be made in all three places.
        this.requirePermission("cultivation.sect");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Runs only when no subcommand is given and acts as a usage hint: it shows the localised
        // description and changes nothing.
        playerRef.sendMessage(Text.of("server.commands.sect.rival.desc"));
    }

    private static final class DeclareCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> sectArg =
                this.withRequiredArg("sect", "server.commands.sect.rival.declare.arg.sect.desc", ArgTypes.STRING);

        private DeclareCmd() {
            super("declare", "server.commands.sect.rival.declare.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The caller's own sect is found from their UUID. Without one, the command stops with
            // NOT_IN_SECT before the alliance layer is called.
            Sect declarer = SectManager.getSectOf(playerRef.getUuid());
            if (declarer == null) {
                SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
                return;
            }

            // Trimming removes surrounding whitespace, so a name typed as ' Jade ' is passed as
            // 'Jade'. The declarer's sect name, not the Sect object, is what goes to
            // AllianceManager.
            String targetName = this.sectArg.get(commandContext).trim();
            AllianceManager.Result result = AllianceManager.declareRivalry(playerRef.getUuid(), declarer.getName(), targetName);
            if (result != AllianceManager.Result.SUCCESS) {
                SectMessages.sendAllianceError(playerRef, result);
            }
        }
    }

    private static final class WithdrawCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> sectArg =
                this.withRequiredArg("sect", "server.commands.sect.rival.withdraw.arg.sect.desc", ArgTypes.STRING);

        private WithdrawCmd() {
            super("withdraw", "server.commands.sect.rival.withdraw.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Unlike declare, no local sect lookup happens here. Only the caller's UUID and the
            // trimmed target name reach withdrawRivalry, and whatever it rejects comes back only
            // as its Result.
            AllianceManager.Result result = AllianceManager.withdrawRivalry(playerRef.getUuid(), this.sectArg.get(commandContext).trim());
            if (result != AllianceManager.Result.SUCCESS) {
                SectMessages.sendAllianceError(playerRef, result);
            }
        }
    }
}
