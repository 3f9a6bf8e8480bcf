package plugin.siren.Utils;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import plugin.siren.API.CultivationEvents;

/**
 * On-screen titles for rank-ups. A breakthrough gets a major title naming the new realm; an
 * advancement a minor one naming the new realm and stage. The chat lines are sent where the
 * rank-up happens; these titles only add the big-screen moment.
 */
public final class CultivationNotices {

    /**
     * Static hooks only, never instantiated.
     */
    private CultivationNotices() {
    }

    /** Registers the listeners; call once from setup(). */
    public static void register() {
        CultivationEvents.onBreakthrough(event -> {
            PlayerRef player = event.player();
            // Rank-ups of entities without a player, or of players who already left, show nothing.
            if (player == null || !player.isValid()) {
                return;
            }
            EventTitleUtil.showEventTitleToPlayer(player,
                    Text.of("server.cultivation.notice.breakthrough.primary"),
                    Text.of("server.cultivation.notice.breakthrough.secondary")
                            .param("realm", Text.of(event.realm().getTranslationKey())),
                    true);
        });
        CultivationEvents.onAdvancement(event -> {
            PlayerRef player = event.player();
            if (player == null || !player.isValid()) {
                return;
            }
            EventTitleUtil.showEventTitleToPlayer(player,
                    Text.of("server.cultivation.notice.advancement.primary"),
                    Text.of("server.cultivation.notice.advancement.secondary")
                            .param("realm", Text.of(event.realm().getTranslationKey()))
                            .param("stage", Text.of(event.stage().getTranslationKey())),
                    false);
        });
    }
}
