package plugin.siren.Utils.Heaven;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Text;

/**
 * The chat lines the Heavenly Realm sends a player: why an entry or exit was refused or failed,
 * and that the way up is opening. Each one is a single translated line.
 */
public final class HeavenlyRealmNotices {

    private static final String KEY = "server.cultivation.heaven.playerMsg.";

    /**
     * Static helpers only, never instantiated.
     */
    private HeavenlyRealmNotices() {
    }

    /** The player is already in the Heavenly Realm. */
    public static void alreadyThere(@Nonnull PlayerRef player) {
        send(player, "alreadyThere");
    }

    /** Entry is switched off in the config. */
    public static void disabled(@Nonnull PlayerRef player) {
        send(player, "disabled");
    }

    /** The player has not reached the realm the Heavenly Realm asks for. */
    public static void realmTooLow(@Nonnull PlayerRef player, @Nonnull CultivationRealm required) {
        if (!player.isValid()) {
            return;
        }
        player.sendMessage(Text.of(KEY + "realmTooLow").param("required", Text.of(required.getTranslationKey())));
    }

    /** The player has never completed an Ascension. */
    public static void notAscended(@Nonnull PlayerRef player) {
        send(player, "notAscended");
    }

    /** Entry refused while the player is in a duel. */
    public static void activeDuel(@Nonnull PlayerRef player) {
        send(player, "activeDuel");
    }

    /** The way up is opening; sent just before the player is moved. */
    public static void entering(@Nonnull PlayerRef player) {
        send(player, "entering");
    }

    /** The Heavenly Realm could not be opened; the player stays where they are. */
    public static void entryFailed(@Nonnull PlayerRef player) {
        send(player, "entryFailed");
    }

    /** A way down was asked for outside the Heavenly Realm. */
    public static void notThere(@Nonnull PlayerRef player) {
        send(player, "notThere");
    }

    /** The normal way down failed, so the player is moved to their saved spot or a spawn. */
    public static void exitFailedFallback(@Nonnull PlayerRef player) {
        send(player, "exitFailedFallback");
    }

    private static void send(@Nonnull PlayerRef player, @Nonnull String suffix) {
        if (!player.isValid()) {
            return;
        }
        player.sendMessage(Text.of(KEY + suffix));
    }
}
