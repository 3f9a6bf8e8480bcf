/*
 * Builds the admin command tree. Bare, it opens the admin page for a player caller. bypass flips
 * the caller's admin bypass by UUID. The test group's enter and reset act on a named player's test
 * profile through AdminTestCommand, which resolves the target on its world thread and then calls
 * their run. Each command defined here requires an admin permission:
 * CultivationNav.ADMIN_PERMISSION, or for the test commands the one set by the AdminTestCommand
 * constructor.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Commands.Cultivation.Admin.AdminTarget;
import plugin.siren.Commands.Cultivation.Admin.GrantTechniqueCmd;
import plugin.siren.Commands.Cultivation.Admin.HallOfFameCmd;
import plugin.siren.Commands.Cultivation.Admin.ResetCmd;
import plugin.siren.Commands.Cultivation.Admin.SetRaceCmd;
import plugin.siren.Commands.Cultivation.Admin.Test.AdminTestCommand;
import plugin.siren.Commands.Cultivation.Admin.Test.AdminTestQiCmd;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.CultivationAdminUIPage;
import plugin.siren.Utils.UI.CultivationNav;

/**
 * /cultivation admin, for holders of the admin permission. Bare it opens the admin page (config
 * editor and online players). Its subcommands:
 * <ul>
 *   <li>{@code reset}, {@code granttechnique}, {@code setrace}, {@code halloffame} - see their own classes;</li>
 *   <li>{@code bypass} - switches the caller's admin bypass of realm, point and protection gates;</li>
 *   <li>{@code test enter <minutes> <player>}, {@code test reset <player>},
 *       {@code test qi <n> <player>} - work on another player's throw-away test profile.</li>
 * </ul>
 */
public class AdminCmd extends AbstractCommand {

    /**
     * Registers six subcommands; the test group carries its own three.
     */
    public AdminCmd() {
        super("admin", "server.commands.cultivation.admin.desc");
        addSubCommand(new ResetCmd());
        addSubCommand(new GrantTechniqueCmd());
        addSubCommand(new SetRaceCmd());
        addSubCommand(new HallOfFameCmd());
        addSubCommand(new BypassCmd());
        addSubCommand(new TestCmd());
        // The bypass and test group commands below set this same permission on themselves.
        requirePermission(CultivationNav.ADMIN_PERMISSION);
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        // The page needs a player; the console is pointed at the subcommands.
        if (!context.isPlayer()) {
            // This reply takes the place of onSelf's general player-only message for the console.
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.useSubcommand"));
            return CompletableFuture.completedFuture(null);
        }
        // By here the caller is a player. onSelf still re-checks their ref on their world thread
        // and reads their PlayerRef, and the page is built for that PlayerRef.
        return AdminTarget.onSelf(context, (c, store, ref, self, targetingSelf) ->
                CultivationAPI.openMenuPage(store, ref, new CultivationAdminUIPage(self)));
    }

    /** {@code bypass} - flips the caller's session-long admin bypass. */
    private static final class BypassCmd extends AbstractCommand {
        private BypassCmd() {
            super("bypass", "server.commands.cultivation.admin.bypass.desc");
            requirePermission(CultivationNav.ADMIN_PERMISSION);
            setPermissionGroups(new String[0]);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            return AdminTarget.onSelf(context, (c, store, ref, self, targetingSelf) -> {
                // toggle returns the new state, keyed by the caller's UUID, and that state picks
                // between the on and off messages.
                boolean active = AdminBypass.toggle(self.getUuid());
                c.sendMessage(Text.of(active
                        ? "server.commands.cultivation.admin.playerMsg.bypassOn"
                        : "server.commands.cultivation.admin.playerMsg.bypassOff"));
            });
        }
    }

    /** {@code test} - groups the test-profile commands; bare it lists them. */
    private static final class TestCmd extends AbstractCommand {
        private TestCmd() {
            super("test", "server.commands.cultivation.admin.test.desc");
            // Enter and reset are defined below; the qi command has its own class.
            addSubCommand(new EnterCmd());
            addSubCommand(new TestResetCmd());
            addSubCommand(new AdminTestQiCmd());
            requirePermission(CultivationNav.ADMIN_PERMISSION);
            setPermissionGroups(new String[0]);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            // The bare group only prints usage, so it resolves no target.
            context.sendMessage(Text.of("server.commands.cultivation.admin.test.playerMsg.usage"));
            return CompletableFuture.completedFuture(null);
        }
    }

    /** {@code test enter <minutes> <player>} - puts the player in a test profile for that long. */
    private static final class EnterCmd extends AdminTestCommand {
        /**
         * Initialized before playerArg, so minutes is registered ahead of the player argument.
         */
        private final RequiredArg<Integer> minutesArg = withRequiredArg(
                "minutes", "server.commands.cultivation.profile.arg.minutes.desc", ArgTypes.INTEGER);
        private final RequiredArg<PlayerRef> playerArg = withRequiredArg(
                "player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        private EnterCmd() {
            super("enter", "server.commands.cultivation.admin.test.enter.desc");
            setPermissionGroups(new String[0]);
        }

        /**
         * Hands AdminTestCommand's execute the argument it resolves the target from. Each subclass
         * keeps its own field because withRequiredArg registers the argument on the command that
         * calls it.
         */
        @Override
        protected RequiredArg<PlayerRef> playerArg() {
            return playerArg;
        }

        @Override
        protected void run(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef target) {
            // Unlike reset, enter does not call requireTestActive; ProfileManager reports its
            // refusals through the result.
            int minutes = minutesArg.get(context);
            // Negative minutes clamp to 0. Widening to long before multiplying keeps large values
            // from overflowing int: 36,000 minutes is 2,160,000,000 ms, past Integer.MAX_VALUE,
            // and 30 minutes is 1,800,000 ms.
            ProfileManager.Result result = ProfileManager.enterTest(store, ref, target,
                    Math.max(0L, minutes) * 60_000L);
            // On any failure only the caller hears the reason, through sendError, and the target
            // is told nothing.
            if (result != ProfileManager.Result.SUCCESS) {
                sendError(context, result);
                return;
            }
            target.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.testEntered")
                    .param("minutes", minutes));
            // The caller's confirmation comes after the target's own notice and names the target.
            context.sendMessage(Text.of("server.commands.cultivation.admin.test.playerMsg.enterConfirm")
                    .param("player", target.getUsername())
                    .param("minutes", minutes));
        }
    }

    /** {@code test reset <player>} - wipes the player's test cultivator; they stay inside it. */
    private static final class TestResetCmd extends AdminTestCommand {
        private final RequiredArg<PlayerRef> playerArg = withRequiredArg(
                "player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        private TestResetCmd() {
            super("reset", "server.commands.cultivation.admin.test.reset.desc");
            setPermissionGroups(new String[0]);
        }

        @Override
        protected RequiredArg<PlayerRef> playerArg() {
            return playerArg;
        }

        @Override
        protected void run(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef target) {
            // requireTestActive has already told the caller why, so the command just stops.
            if (!requireTestActive(context, store, ref, target)) return;
            ProfileManager.Result result = ProfileManager.resetTest(store, ref, target);
            if (result != ProfileManager.Result.SUCCESS) {
                sendError(context, result);
                return;
            }
            // Both players are told only after a successful reset.
            target.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.testReset"));
            context.sendMessage(Text.of("server.commands.cultivation.admin.test.playerMsg.resetConfirm")
                    .param("player", target.getUsername()));
        }
    }
}
