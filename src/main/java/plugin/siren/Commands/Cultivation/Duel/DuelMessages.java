package plugin.siren.Commands.Cultivation.Duel;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Text;

/**
 * Shared reply helpers for the plain duel commands: resolves the sender as a duelist and turns a
 * {@link DuelManager.Result} into a message. Never instantiated.
 */
public final class DuelMessages {

    private DuelMessages() {
    }

    /**
     * The sender as a player who may duel right now, or null. A non-player sender and an invalid
     * player are dropped without a reply; a player is told when duels are disabled.
     */
    @Nullable
    public static PlayerRef requireDuelist(@Nonnull CommandContext context) {
        if (!context.isPlayer()) {
            return null;
        }
        PlayerRef self = context.senderAs(PlayerRef.class);
        if (self == null || !self.isValid()) {
            return null;
        }
        if (!DuelManager.isEnabled()) {
            self.sendMessage(Text.of("server.cultivation.duel.playerMsg.disabled"));
            return null;
        }
        return self;
    }

    /**
     * Callers check for SUCCESS first; SUCCESS itself sends nothing.
     */
    public static void sendError(@Nonnull PlayerRef playerRef, @Nonnull DuelManager.Result result) {
        String key = switch (result) {
            case SUCCESS -> null;
            case DISABLED -> "server.cultivation.duel.playerMsg.disabled";
            case SELF -> "server.cultivation.duel.playerMsg.self";
            case ALREADY_DUELING -> "server.cultivation.duel.playerMsg.alreadyDueling";
            case TARGET_DUELING -> "server.cultivation.duel.playerMsg.targetDueling";
            case WAGER_TOO_HIGH -> "server.cultivation.duel.playerMsg.wagerTooHigh";
            case NO_CHALLENGE -> "server.cultivation.duel.playerMsg.noChallenge";
            case NOT_DUELING -> "server.cultivation.duel.playerMsg.notDueling";
        };
        if (key != null) {
            playerRef.sendMessage(Text.of(key));
        }
    }
}
