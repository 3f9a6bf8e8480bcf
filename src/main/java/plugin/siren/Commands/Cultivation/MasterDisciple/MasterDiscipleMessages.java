package plugin.siren.Commands.Cultivation.MasterDisciple;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.Text;

/**
 * Static lookup from {@link MasterDiscipleManager.Result} to the message sent to the player. Every
 * failure has its own key; SUCCESS sends nothing. Never instantiated.
 */
public final class MasterDiscipleMessages {

    private MasterDiscipleMessages() {
    }

    public static void sendError(@Nonnull PlayerRef playerRef, @Nonnull MasterDiscipleManager.Result result) {
        // An exhaustive switch with no default: a new Result constant stops this file compiling
        // until it is given a key.
        String key = switch (result) {
            case SUCCESS -> null;
            case DISABLED -> "server.cultivation.masterDisciple.playerMsg.disabled";
            case SELF -> "server.cultivation.masterDisciple.playerMsg.self";
            case WOULD_CREATE_CYCLE -> "server.cultivation.masterDisciple.playerMsg.wouldCreateCycle";
            case TARGET_OFFLINE -> "server.cultivation.masterDisciple.playerMsg.targetOffline";
            case ALREADY_HAS_MASTER -> "server.cultivation.masterDisciple.playerMsg.alreadyHasMaster";
            case ALREADY_YOUR_DISCIPLE -> "server.cultivation.masterDisciple.playerMsg.alreadyYourDisciple";
            case REALM_GAP_TOO_SMALL -> "server.cultivation.masterDisciple.playerMsg.realmGapTooSmall";
            case MASTER_AT_CAPACITY -> "server.cultivation.masterDisciple.playerMsg.masterAtCapacity";
            case NO_OFFER -> "server.cultivation.masterDisciple.playerMsg.noOffer";
            case RECENTLY_DISSOLVED -> "server.cultivation.masterDisciple.playerMsg.recentlyDissolved";
            case NOT_BONDED -> "server.cultivation.masterDisciple.playerMsg.notBonded";
            case NOT_YOUR_DISCIPLE -> "server.cultivation.masterDisciple.playerMsg.notYourDisciple";
            case TEACH_ON_COOLDOWN -> "server.cultivation.masterDisciple.playerMsg.teachOnCooldown";
        };
        if (key != null) {
            playerRef.sendMessage(Text.of(key));
        }
    }
}
