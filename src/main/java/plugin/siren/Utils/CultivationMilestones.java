package plugin.siren.Utils;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Realms.CultivationRealm;

/**
 * Server-wide one-time milestones for the cultivation system.
 * The first cultivator to reach {@link CultivationRealm#NASCENT_SOUL}
 * gets an event title, a chat line and a server-wide announcement.
 *
 * <p>Milestones are tracked via a game flag; once raised, the
 * milestone does not fire again.</p>
 */
public final class CultivationMilestones {

    /** Game flag under which the milestone's one-shot state is stored. */
    private static final String FIRST_NASCENT_SOUL_FLAG =
            "cultivation_first_nascent_soul";

    /** The realm the milestone targets. */
    private static final CultivationRealm FIRST_NASCENT_SOUL_TARGET =
            CultivationRealm.NASCENT_SOUL;

    /**
     * Static hooks only, so no instances.
     */
    private CultivationMilestones() {}

    /**
     * Hook called when a player reaches a realm. Returns immediately
     * for any realm other than the milestone's target.
     *
     * @param newRealm   realm the player just reached
     * @param playerRef  the player who reached it; may be null, in which
     *                   case the flag is raised but nothing is shown
     */
    public static void onRealmReached(@Nonnull CultivationRealm newRealm,
                                       @Nullable PlayerRef playerRef) {
        // Every realm except the target returns before the flag is read.
        if (newRealm != FIRST_NASCENT_SOUL_TARGET) {
            return;
        }
        // Any positive flag value counts as achieved.
        if (GameFlagsManager.getFlag(FIRST_NASCENT_SOUL_FLAG) > 0) {
            // Already achieved by an earlier player.
            return;
        }

        // Raise the flag before celebrating so the milestone fires once.
        GameFlagsManager.raiseFlag(FIRST_NASCENT_SOUL_FLAG, 1);

        // The flag is already raised at this point. A null or invalid player therefore uses up the
        // milestone without any title or announcement.
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        // The username is inserted as raw text and is not translated.
        Message playerName = Message.raw(playerRef.getUsername());
        Message realmLabel = Text.of(newRealm.getTranslationKey());

        // Personal celebration: event title plus a chat line.
        EventTitleUtil.showEventTitleToPlayer(
                playerRef,
                Text.of("server.cultivation.milestone.title.firstToRealm"),
                Text.of("server.cultivation.milestone.title.firstToRealmSub")
                        .param("realm", realmLabel),
                true);
        playerRef.sendMessage(
                Text.of("server.cultivation.milestone.playerMsg.firstToRealm")
                        .param("realm", realmLabel));

        // Server-wide broadcast.
        Message broadcast = Text.of(
                "server.cultivation.milestone.broadcast.firstToRealm")
                .param("player", playerName)
                .param("realm", realmLabel);
        // The broadcast also reaches the achiever, who gets both the personal chat line and this
        // message.
        announce(broadcast);
    }

    /**
     * Whether the milestone has already fired on this server.
     */
    public static boolean isFirstNascentSoulAchieved() {
        // This uses the same "greater than zero" test as onRealmReached.
        return GameFlagsManager.getFlag(FIRST_NASCENT_SOUL_FLAG) > 0;
    }

    /** Sends {@code message} to every connected, valid player. */
    private static void announce(@Nonnull Message message) {
        Universe universe = Universe.get();
        // Without a universe, nothing is announced and no error is raised.
        if (universe == null) return;
        for (PlayerRef viewer : universe.getPlayers()) {
            if (viewer != null && viewer.isValid()) {
                viewer.sendMessage(message);
            }
        }
    }
}
