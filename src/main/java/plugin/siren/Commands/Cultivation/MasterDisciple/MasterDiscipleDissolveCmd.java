package plugin.siren.Commands.Cultivation.MasterDisciple;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.Text;

/**
 * {@code /md dissolve <player>} – end a bond voluntarily.
 *
 * <p>The command accepts a {@link PlayerRef}, which requires the partner to be
 * online; a dedicated {@code offline} sub-command lets a player dissolve a bond
 * with someone who is not online.
 */
public class MasterDiscipleDissolveCmd extends AbstractCommand {

    private final RequiredArg<PlayerRef> playerArg =
        withRequiredArg("player",
            "server.commands.cultivation.masterDisciple.arg.player.desc",
            ArgTypes.PLAYER_REF);

    public MasterDiscipleDissolveCmd() {
        super("dissolve",
            "server.commands.cultivation.masterDisciple.dissolve.desc");
        addSubCommand(new OfflineCmd());
        requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        // Non-player senders are dropped without a reply, because the bond is looked up by the
        // sender's UUID.
        if (!context.isPlayer()) {
            return CompletableFuture.completedFuture(null);
        }
        PlayerRef self = context.senderAs(PlayerRef.class);
        if (self == null || !self.isValid()) {
            return CompletableFuture.completedFuture(null);
        }
        PlayerRef other = playerArg.get(context);
        // A null argument is reported to the caller as the target being offline, without
        // consulting the manager.
        if (other == null) {
            self.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.targetOffline"));
            return CompletableFuture.completedFuture(null);
        }
        // The resolved reference is also passed as otherOnline, so the partner can be told
        // directly.
        doDissolve(self, other.getUuid(), other.getUsername(), other);
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Offline dissolve fallback: accepts a player name or UUID and severs the
     * bond if the target is currently bonded with the caller. Useful when the
     * other half of the master/disciple pair is offline and therefore not a
     * selectable {@link PlayerRef}.
     */
    private static final class OfflineCmd extends AbstractCommand {
        private final RequiredArg<String> targetArg =
            withRequiredArg("player",
                "server.commands.cultivation.masterDisciple.arg.offlinePlayer.desc",
                ArgTypes.STRING);

        private OfflineCmd() {
            super("offline",
                "server.commands.cultivation.masterDisciple.dissolve.offline.desc");
            requirePermission("cultivation");
            setPermissionGroups(new String[]{"hytale:None"});
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            if (!context.isPlayer()) {
                return CompletableFuture.completedFuture(null);
            }
            PlayerRef self = context.senderAs(PlayerRef.class);
            if (self == null || !self.isValid()) {
                return CompletableFuture.completedFuture(null);
            }
            String raw = targetArg.get(context);
            // A missing argument and a name or UUID the manager cannot resolve against the caller
            // both end up reported as NOT_BONDED.
            UUID other = raw == null ? null
                : MasterDiscipleManager.resolveBondPartyByNameOrUuid(self.getUuid(), raw);
            if (other == null) {
                MasterDiscipleMessages.sendError(self,
                    MasterDiscipleManager.Result.NOT_BONDED);
                return CompletableFuture.completedFuture(null);
            }
            // A partner named by text may still be online. If so, they are shown by username and
            // notified. Otherwise their UUID string is used as the name and no one else is
            // messaged.
            PlayerRef otherOnline = Universe.get().getPlayer(other);
            String name = otherOnline != null && otherOnline.isValid()
                ? otherOnline.getUsername()
                : other.toString();
            doDissolve(self, other, name, otherOnline);
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Performs the dissolve and notifies both sides. When the other party is
     * currently online, they receive a direct message.
     */
    private static void doDissolve(@Nonnull PlayerRef self,
        @Nonnull UUID other, @Nonnull String otherName,
        @Nullable PlayerRef otherOnline) {
        // Nothing is sent to anyone until the manager reports SUCCESS. Any other result goes to
        // the caller alone, and the partner hears nothing.
        MasterDiscipleManager.Result result =
            MasterDiscipleManager.dissolve(self.getUuid(), other);
        if (result != MasterDiscipleManager.Result.SUCCESS) {
            MasterDiscipleMessages.sendError(self, result);
            return;
        }
        self.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.dissolved")
            .param("player", otherName));
        // otherOnline is null for an offline partner and may have become invalid since it was
        // looked up, so both cases are checked before notifying.
        if (otherOnline != null && otherOnline.isValid()) {
            otherOnline.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.dissolvedByTarget")
                .param("player", self.getUsername()));
        }
    }
}
