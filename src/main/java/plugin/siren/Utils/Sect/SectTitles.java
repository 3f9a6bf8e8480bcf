package plugin.siren.Utils.Sect;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.API.SectEvents;
import plugin.siren.Utils.Text;

/**
 * On-screen titles for sect membership: joining (or founding) a sect gets a major title naming it,
 * leaving one a minor title that says how. The chat lines are sent by the sect commands; these
 * titles only add the big-screen moment.
 */
public final class SectTitles {

    /**
     * Static hooks only, never instantiated.
     */
    private SectTitles() {
    }

    /** Registers the listeners; call once from setup(). */
    public static void register() {
        SectEvents.onSectMemberJoin(event -> {
            PlayerRef player = online(event.member());
            // Members who are offline when they are admitted see nothing.
            if (player == null) {
                return;
            }
            EventTitleUtil.showEventTitleToPlayer(player,
                    Text.of("server.cultivation.sect.notice.joined.primary"),
                    Text.of("server.cultivation.sect.notice.joined.secondary")
                            .param("sect", event.sect().getName()),
                    true);
        });
        SectEvents.onSectMemberLeave(event -> {
            PlayerRef player = online(event.member());
            if (player == null) {
                return;
            }
            // The secondary line says whether they left, were expelled, or saw the sect dissolve.
            Message secondary = Text.of(switch (event.reason()) {
                case LEFT -> "server.cultivation.sect.notice.left.secondary";
                case KICKED -> "server.cultivation.sect.notice.kicked.secondary";
                case DISBANDED -> "server.cultivation.sect.notice.disbanded.secondary";
            }).param("sect", event.sect().getName());
            EventTitleUtil.showEventTitleToPlayer(player,
                    Text.of("server.cultivation.sect.notice.left.primary"), secondary, false);
        });
    }

    private static PlayerRef online(@Nonnull UUID uuid) {
        PlayerRef player = Universe.get().getPlayer(uuid);
        return player != null && player.isValid() ? player : null;
    }
}
