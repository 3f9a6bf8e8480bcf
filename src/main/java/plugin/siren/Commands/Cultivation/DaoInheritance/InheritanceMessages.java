/*
 * Turns result codes from the inheritance and rivalry managers into translation keys, and sends
 * each as a single message to the player. The overload that runs is chosen by the static type of
 * the result enum. Any value without its own case falls back to the generic disabled key, so every
 * call sends some message.
 */
package plugin.siren.Commands.Cultivation.DaoInheritance;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

import plugin.siren.Utils.DaoInheritance.DaoInheritanceManager;
import plugin.siren.Utils.DaoInheritance.DaoInheritanceRivalryManager;
import plugin.siren.Utils.Text;

public final class InheritanceMessages {
    private InheritanceMessages() {
    }

    public static void sendError(@Nonnull PlayerRef playerRef, @Nonnull DaoInheritanceManager.Result result) {
        // ON_COOLDOWN maps to the confirmOnCooldown key, so this overload's cooldown text is
        // written for confirmation rather than for rivalry actions.
        String key = switch (result) {
            case DISABLED -> "server.cultivation.daoInheritance.playerMsg.disabled";
            case NOT_NAMED_HEIR -> "server.cultivation.daoInheritance.playerMsg.notNamedHeir";
            case ALREADY_CONFIRMED -> "server.cultivation.daoInheritance.playerMsg.alreadyConfirmed";
            case NOT_CONFIRMED -> "server.cultivation.daoInheritance.playerMsg.notConfirmed";
            case ON_COOLDOWN -> "server.cultivation.daoInheritance.playerMsg.confirmOnCooldown";
            // Unlisted values, such as SUCCESS if it were passed here, still produce the disabled
            // message rather than no reply.
            default -> "server.cultivation.daoInheritance.playerMsg.disabled";
        };
        playerRef.sendMessage(Text.of(key));
    }
    
    /**
     * Rivalry results use house-specific keys, except DISABLED, which shares the inheritance-wide
     * disabled key with the other overload.
     */
    public static void sendError(@Nonnull PlayerRef playerRef, @Nonnull DaoInheritanceRivalryManager.Result result) {
        String key = switch (result) {
            case DISABLED -> "server.cultivation.daoInheritance.playerMsg.disabled";
            case INVALID_NAME -> "server.cultivation.daoInheritance.house.playerMsg.invalidName";
            case NO_HOUSE -> "server.cultivation.daoInheritance.house.playerMsg.noHouse";
            case SELF -> "server.cultivation.daoInheritance.house.playerMsg.self";
            case NO_SUCH_HOUSE -> "server.cultivation.daoInheritance.house.playerMsg.noSuchHouse";
            case ALREADY_RIVALS -> "server.cultivation.daoInheritance.house.playerMsg.alreadyRivals";
            case NOT_RIVALS -> "server.cultivation.daoInheritance.house.playerMsg.notRivals";
            case WITHDRAW_ON_COOLDOWN -> "server.cultivation.daoInheritance.house.playerMsg.withdrawOnCooldown";
            case RENAME_ON_COOLDOWN -> "server.cultivation.daoInheritance.house.playerMsg.renameOnCooldown";
            // Unmatched rivalry results fall back to the same disabled key as the inheritance
            // overload.
            default -> "server.cultivation.daoInheritance.playerMsg.disabled";
        };
        playerRef.sendMessage(Text.of(key));
    }
}
