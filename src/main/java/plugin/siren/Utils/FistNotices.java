package plugin.siren.Utils;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;

/**
 * Tells a fighter their fist art rose: a chat line with the new level and, when the rise reached
 * the top of the ladder, a title for the moment.
 */
public final class FistNotices {

    private FistNotices() {
    }

    /**
     * Announces a rise to {@code level} after gaining {@code levelsGained} levels at once. An
     * invalid player is told nothing.
     */
    public static void announceLevelUp(@Nonnull PlayerRef playerRef, int level, int levelsGained) {
        if (!playerRef.isValid() || levelsGained <= 0) {
            return;
        }
        boolean atMax = level >= FistManager.getMaxLevel();
        playerRef.sendMessage(Text.of(levelsGained > 1
                        ? "server.cultivation.fist.playerMsg.levelUpMany"
                        : "server.cultivation.fist.playerMsg.levelUp")
                .param("level", level)
                .param("levels", levelsGained)
                .param("bonus", Math.round(ladderBonusPercent(level))));
        // Only the ladder's share is named; the realm share of the bonus did not change here.
        if (atMax) {
            EventTitleUtil.showEventTitleToPlayer(playerRef,
                    Text.of("server.cultivation.fist.notice.maxLevel.primary"),
                    Text.of("server.cultivation.fist.notice.maxLevel.secondary").param("level", level),
                    true);
        }
    }

    /** The fist ladder's damage bonus at {@code level}: level 1 adds nothing, the top adds the full amount. */
    private static float ladderBonusPercent(int level) {
        int max = FistManager.getMaxLevel();
        float fraction = max <= 1 ? 1f : Math.max(0f, Math.min(1f, (level - 1) / (float) (max - 1)));
        return Cultivation.getFistConfig().get().getDamageBonusPercentAtMax() * fraction;
    }
}
