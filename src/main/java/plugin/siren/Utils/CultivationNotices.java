package plugin.siren.Utils;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.EventTitleUtil;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.UI.SkillTreeUIPage;

/**
 * On-screen notices (CultivationConfig's Notice settings). With Notice-Titles-Enabled, a
 * breakthrough gets a major title naming the new realm, and players within
 * Breakthrough-Title-Radius-Chunks a smaller one naming who broke through; an advancement and a
 * demotion get a minor title naming the realm and stage. With Notice-Notifications-Enabled, a skill
 * node unlocked and a ritual starting get a corner notification, as do a Life-Bound treasure
 * levelling and a respec through {@link #sendNotification}. The chat lines are sent where each
 * happens; these notices only add to them.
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
            if (player == null || !player.isValid() || !config().isNoticeTitlesEnabled()) {
                return;
            }
            Message realm = Text.of(event.realm().getTranslationKey());
            EventTitleUtil.showEventTitleToPlayer(player,
                    Text.of("server.cultivation.notice.breakthrough.primary"),
                    Text.of("server.cultivation.notice.breakthrough.secondary").param("realm", realm),
                    true);
            // Radius 0 keeps the breakthrough private to the cultivator.
            double reach = config().getBreakthroughTitleRadiusChunks() * (double) ChunkUtil.SIZE;
            if (reach <= 0.0) {
                return;
            }
            Vector3d at = player.getTransform().getPosition();
            for (PlayerRef other : Universe.get().getPlayers()) {
                if (!other.isValid() || other.getUuid().equals(player.getUuid())
                        || !player.getWorldUuid().equals(other.getWorldUuid())) {
                    continue;
                }
                Vector3d pos = other.getTransform().getPosition();
                double dx = pos.x - at.x;
                double dz = pos.z - at.z;
                if (dx * dx + dz * dz <= reach * reach) {
                    EventTitleUtil.showEventTitleToPlayer(other,
                            Text.of("server.cultivation.notice.breakthrough.nearbyPrimary")
                                    .param("player", player.getUsername()),
                            Text.of("server.cultivation.notice.breakthrough.nearbySecondary").param("realm", realm),
                            false);
                }
            }
        });
        CultivationEvents.onAdvancement(event -> {
            PlayerRef player = event.player();
            if (player == null || !player.isValid() || !config().isNoticeTitlesEnabled()) {
                return;
            }
            EventTitleUtil.showEventTitleToPlayer(player,
                    Text.of("server.cultivation.notice.advancement.primary"),
                    Text.of("server.cultivation.notice.advancement.secondary")
                            .param("realm", Text.of(event.realm().getTranslationKey()))
                            .param("stage", Text.of(event.stage().getTranslationKey())),
                    false);
        });
        CultivationEvents.onDemotion(event -> {
            PlayerRef player = event.player();
            // A failure at the first stage keeps the stage: nothing was lost to show.
            if (player == null || !player.isValid() || !config().isNoticeTitlesEnabled()
                    || event.fromStage() == event.toStage()) {
                return;
            }
            EventTitleUtil.showEventTitleToPlayer(player,
                    Text.of("server.cultivation.notice.demotion.primary"),
                    Text.of("server.cultivation.notice.demotion.secondary")
                            .param("realm", Text.of(event.realm().getTranslationKey()))
                            .param("stage", Text.of(event.toStage().getTranslationKey())),
                    false);
        });
        CultivationEvents.onSkillUnlock(event -> sendNotification(event.player(),
                Text.of("server.cultivation.notice.skillUnlocked"), SkillTreeUIPage.nodeName(event.node())));
        CultivationEvents.onRitualStart(event -> sendNotification(event.player(),
                Text.of("server.cultivation.notice.ritual.primary"), Text.of(switch (event.type()) {
                    case BREAKTHROUGH -> "server.cultivation.notice.ritual.breakthrough";
                    case ADVANCEMENT -> "server.cultivation.notice.ritual.advancement";
                    case REFINEMENT -> "server.cultivation.notice.ritual.refinement";
                })));
    }

    /** A corner notification for {@code player}, when Notice-Notifications-Enabled is on. */
    public static void sendNotification(@Nullable PlayerRef player, @Nonnull Message primary,
                                        @Nullable Message secondary) {
        if (player == null || !player.isValid() || !config().isNoticeNotificationsEnabled()) {
            return;
        }
        NotificationUtil.sendNotification(player.getPacketHandler(), primary, secondary, null, null, null);
    }

    @Nonnull
    private static CultivationConfig config() {
        return Cultivation.getCultivationConfig().get();
    }
}
