/*
 * Lets a player name another online player as their heir, or remove that choice with the clear
 * subcommand. Both paths require a live player sender and silently do nothing for console or
 * invalid senders. The designate path also checks that the legacy feature is enabled and that the
 * target is valid. Each then delegates to the legacy manager and reports its result. Every path
 * returns an already completed future, so all work happens synchronously.
 */
package plugin.siren.Commands.Cultivation.Legacy;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Legacy.LegacyManager;
import plugin.siren.Utils.Text;

/**
 * {@code heir <player> | clear} — the sender names an heir, or clears the designation.
 */
public class LegacyDesignateHeirCmd extends AbstractCommand {

    /**
     * PLAYER_REF resolves the argument to a player reference. The validity check in execute
     * handles a target that is missing or no longer valid.
     */
    private final RequiredArg<PlayerRef> playerArg = withRequiredArg(
            "player", "server.commands.cultivation.legacy.arg.player.desc", ArgTypes.PLAYER_REF);

    public LegacyDesignateHeirCmd() {
        super("heir", "server.commands.cultivation.legacy.heir.desc");
        addSubCommand(new ClearCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        // A console or other non-player sender gets no reply, and the completed future simply ends
        // the command.
        if (!context.isPlayer()) return CompletableFuture.completedFuture(null);
        PlayerRef sender = context.senderAs(PlayerRef.class);
        // An invalid sender reference has no one to message, so the command stops without output.
        if (sender == null || !sender.isValid()) return CompletableFuture.completedFuture(null);

        if (!LegacyManager.isEnabled()) {
            sender.sendMessage(Text.of("server.cultivation.legacy.playerMsg.disabled"));
            return CompletableFuture.completedFuture(null);
        }

        PlayerRef targetRef = playerArg.get(context);
        // A target that is null or invalid is reported to the sender as offline, and the manager
        // is never called.
        if (targetRef == null || !targetRef.isValid()) {
            sender.sendMessage(Text.of("server.cultivation.legacy.playerMsg.targetOffline"));
            return CompletableFuture.completedFuture(null);
        }

        // Heir designation is keyed by UUID, so it refers to the account rather than the username.
        // SELF gets its own message. SUCCESS names the target. Any other result is reported with
        // the disabled message.
        LegacyManager.Result res = LegacyManager.designateHeir(sender.getUuid(), targetRef.getUuid());
        if (res == LegacyManager.Result.SELF) {
            sender.sendMessage(Text.of("server.cultivation.legacy.playerMsg.cannotDesignateSelf"));
            return CompletableFuture.completedFuture(null);
        }
        if (res == LegacyManager.Result.SUCCESS) {
            sender.sendMessage(Text.of("server.cultivation.legacy.playerMsg.heirSet").param("player", targetRef.getUsername()));
        } else {
            sender.sendMessage(Text.of("server.cultivation.legacy.playerMsg.disabled"));
        }
        return CompletableFuture.completedFuture(null);
    }

    /** {@code heir clear} */
    private static final class ClearCmd extends AbstractCommand {

        /**
         * The clear subcommand performs the same sender checks as designation. It does not check
         * whether the feature is enabled before calling the manager.
         */
        ClearCmd() {
            super("clear", "server.commands.cultivation.legacy.heir.clear.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            if (!context.isPlayer()) return CompletableFuture.completedFuture(null);
            PlayerRef sender = context.senderAs(PlayerRef.class);
            if (sender == null || !sender.isValid()) return CompletableFuture.completedFuture(null);

            // The returned flag decides the reply: true means an heir was removed, and false means
            // there was none to remove.
            boolean had = LegacyManager.clearHeir(sender.getUuid());
            sender.sendMessage(Text.of(had ? "server.cultivation.legacy.playerMsg.heirCleared"
                    : "server.cultivation.legacy.playerMsg.noHeirToClear"));
            return CompletableFuture.completedFuture(null);
        }
    }
}
