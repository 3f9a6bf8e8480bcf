/*
 * Lets a player withdraw a heir confirmation toward a benefactor by calling
 * DaoInheritanceManager.unconfirmHeir with the caller's UUID first and the benefactor's UUID
 * second. The main command takes the benefactor as a player reference. The nested "offline"
 * subcommand takes a raw UUID string instead, so the benefactor does not have to be resolvable as
 * an online player. Both paths report any non-SUCCESS result through
 * InheritanceMessages.sendError. On success, both send the heirUnconfirmed message with the
 * benefactor's name as the "player" parameter.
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
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Utils.DaoInheritance.DaoInheritanceManager;
import plugin.siren.Utils.Text;

public class InheritanceHouseUnconfirmCmd extends AbstractPlayerCommand {
    /**
     * Resolved as a player reference. The execute method treats a null or invalid reference as the
     * benefactor being offline.
     */
    private final RequiredArg<PlayerRef> benefactorArg = this.withRequiredArg("benefactor", "server.commands.cultivation.inheritance.house.unconfirm.arg.benefactor.desc", ArgTypes.PLAYER_REF);

    public InheritanceHouseUnconfirmCmd() {
        super("unconfirm", "server.commands.cultivation.inheritance.house.unconfirm.desc");
        // Registering the subcommand here makes "unconfirm offline <uuid>" available next to the
        // player-argument form, which gives a route for a benefactor who cannot be picked by name.
        this.addSubCommand(new OfflineCmd());
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        PlayerRef benefactor = benefactorArg.get(commandContext);
        // A missing or invalid reference goes straight to the targetOffline message, so
        // unconfirmHeir is never called without a usable benefactor.
        if (benefactor != null && benefactor.isValid()) {
            // The caller's UUID goes first and the benefactor's second, the same order the offline
            // subcommand uses.
            DaoInheritanceManager.Result result = DaoInheritanceManager.unconfirmHeir(playerRef.getUuid(), benefactor.getUuid());
            if (result != DaoInheritanceManager.Result.SUCCESS) {
                InheritanceMessages.sendError(playerRef, result);
            } else {
                playerRef.sendMessage(Text.of("server.cultivation.daoInheritance.playerMsg.heirUnconfirmed")
                        .param("player", benefactor.getUsername()));
            }
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.daoInheritance.playerMsg.targetOffline"));
        }
    }

    private static final class OfflineCmd extends AbstractCommand {
        private final RequiredArg<String> benefactorUuidArg =
                this.withRequiredArg("benefactor",
                        "server.commands.cultivation.inheritance.house.unconfirm.offline.arg.benefactor.desc",
                        ArgTypes.STRING);

        OfflineCmd() {
            super("offline", "server.commands.cultivation.inheritance.house.unconfirm.offline.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            // Non-player senders get no reply at all. The future simply completes.
            if (!context.isPlayer()) return CompletableFuture.completedFuture(null);
            PlayerRef self = context.senderAs(PlayerRef.class);
            // A sender that cannot be read as a valid player reference also ends silently, before
            // any argument is parsed.
            if (self == null || !self.isValid()) return CompletableFuture.completedFuture(null);

            String raw = benefactorUuidArg.get(context);
            // Parsing trims the input first, so a UUID typed with surrounding spaces still parses,
            // while text that is not a UUID yields null.
            UUID benefactorUuid = parseUuidOrNull(raw);
            if (benefactorUuid == null) {
                // An unparseable UUID is reported with the NOT_CONFIRMED message.
                InheritanceMessages.sendError(self, DaoInheritanceManager.Result.NOT_CONFIRMED);
                return CompletableFuture.completedFuture(null);
            }

            DaoInheritanceManager.Result result = DaoInheritanceManager.unconfirmHeir(self.getUuid(), benefactorUuid);
            if (result != DaoInheritanceManager.Result.SUCCESS) {
                InheritanceMessages.sendError(self, result);
                return CompletableFuture.completedFuture(null);
            }

            // Best-effort: if the benefactor is online, show their current name.
            PlayerRef benefactorOnline = Universe.get().getPlayer(benefactorUuid);
            // When the benefactor is offline or the lookup returns an invalid reference, the
            // message falls back to the UUID text the player supplied, so a name is always filled
            // in.
            String benefactorName = (benefactorOnline != null && benefactorOnline.isValid())
                    ? benefactorOnline.getUsername()
                    : benefactorUuid.toString();

            self.sendMessage(Text.of("server.cultivation.daoInheritance.playerMsg.heirUnconfirmed")
                    .param("player", benefactorName));
            return CompletableFuture.completedFuture(null);
        }

        /**
         * Wraps UUID.fromString so that the IllegalArgumentException it throws on malformed text
         * becomes a null result for the caller to check.
         */
        private static UUID parseUuidOrNull(@Nonnull String raw) {
            try {
                return UUID.fromString(raw.trim());
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }
}
