package plugin.siren.Utils.Sea;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Text;

/**
 * The chat lines the Sea of Consciousness sends a player: why an entry or exit was refused or
 * failed, and the boundary warnings inside their Sea. Each one is a single translated line; the
 * callers decide when to send it.
 */
public final class SeaNotices {

    private static final String KEY = "server.cultivation.sea.playerMsg.";

    /**
     * Static helpers only, never instantiated.
     */
    private SeaNotices() {
    }

    /** The feature is switched off in the config. */
    public static void disabled(@Nonnull PlayerRef player) {
        send(player, "disabled");
    }

    /** The player has not reached the configured unlock realm yet. */
    public static void realmTooLow(@Nonnull PlayerRef player, @Nonnull CultivationRealm required,
                                   @Nonnull CultivationRealm current) {
        if (!player.isValid()) {
            return;
        }
        player.sendMessage(Text.of(KEY + "realmTooLow")
                .param("required", Text.of(required.getTranslationKey()))
                .param("current", Text.of(current.getTranslationKey())));
    }

    /** The player is already standing in their own Sea. */
    public static void alreadyThere(@Nonnull PlayerRef player) {
        send(player, "alreadyThere");
    }

    /** Entry refused while the player is in a duel. */
    public static void activeDuel(@Nonnull PlayerRef player) {
        send(player, "activeDuel");
    }

    /** Entry refused while the player has a Depths run going. */
    public static void activeDepthsRun(@Nonnull PlayerRef player) {
        send(player, "activeDepthsRun");
    }

    /** Entry refused while the player is in secluded retreat. */
    public static void activeRetreat(@Nonnull PlayerRef player) {
        send(player, "activeRetreat");
    }

    /** The server's cap on loaded Sea worlds is reached; the player should try again later. */
    public static void tooManyLoaded(@Nonnull PlayerRef player) {
        send(player, "tooManyLoaded");
    }

    /** The Sea could not be loaded or created; the player stays where they are. */
    public static void entryFailed(@Nonnull PlayerRef player) {
        send(player, "entryFailed");
    }

    /** An exit was asked for outside any Sea of Consciousness. */
    public static void notThere(@Nonnull PlayerRef player) {
        send(player, "notThere");
    }

    /** The normal exit failed, so the player is being moved to their return point or spawn. */
    public static void exitFailedFallback(@Nonnull PlayerRef player) {
        send(player, "exitFailedFallback");
    }

    /** The player walked past the explorable edge and was pushed back inside. */
    public static void boundaryTurnedBack(@Nonnull PlayerRef player) {
        send(player, "boundaryTurnedBack");
    }

    /** The player is nearing the explorable edge. */
    public static void boundaryWarning(@Nonnull PlayerRef player) {
        send(player, "boundaryWarning");
    }

    /** Sends one parameterless line, skipping a player who has already left. */
    private static void send(@Nonnull PlayerRef player, @Nonnull String suffix) {
        if (!player.isValid()) {
            return;
        }
        player.sendMessage(Text.of(KEY + suffix));
    }
}
