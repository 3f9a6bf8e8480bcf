/*
 * Shows Dao mastery standings in chat, then opens the rankings UI page on every path. When few
 * players are online, it shows the caller's own snapshot. Otherwise it fetches the top entries
 * from DaoMasteryLeaderboard and prints them in rank order. formatScore formats every composite
 * score the same way.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.Utils.Dao.DaoComprehensionManager;
import plugin.siren.Utils.Dao.DaoMasteryLeaderboard;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.DaoMasteryRankingsUIPage;

// /cultivation top dao — personal bests when the online player count is at or
// below the solo threshold, otherwise the top ladder. Also opens the rankings UI page.
public class DaoMasteryTopCmd extends AbstractPlayerCommand {

    /**
     * This caps the chat ladder at ten rows. The UI page is built without this limit.
     */
    private static final int MAX_ROWS = 10;

    public DaoMasteryTopCmd() {
        super("dao", "server.commands.cultivation.top.dao.desc");
        requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Example: with a solo threshold of 1 and one player online, the personal-bests branch
        // runs. With two players online, the ladder is used.
        if (Universe.get().getPlayerCount() <= Cultivation.getLeaderboardConfig().get().getSoloThreshold()) {
            sendPersonalBests(store, ref, playerRef);
            openRankingsPage(store, ref, playerRef);
            return;
        }

        List<DaoMasteryLeaderboard.MasteryEntry> top = DaoMasteryLeaderboard.top(MAX_ROWS);
        // An empty ladder still opens the rankings page after the "empty" message.
        if (top.isEmpty()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.top.dao.playerMsg.empty"));
            openRankingsPage(store, ref, playerRef);
            return;
        }

        playerRef.sendMessage(Text.of("server.commands.cultivation.top.dao.playerMsg.header")
                .color("#F6D77B").bold(true));
        // Ranks follow the order of the list returned by top(), starting at 1 for the first entry.
        int rank = 1;
        for (DaoMasteryLeaderboard.MasteryEntry e : top) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.top.dao.playerMsg.entry")
                    .param("rank", String.valueOf(rank))
                    .param("player", e.username())
                    .param("heavenly", String.valueOf(Math.round(e.heavenlyFraction() * 100f)))
                    .param("manifested", e.manifestedCount())
                    .param("score", formatScore(e.compositeScore()))
                    .color("#E4D6B0"));
            rank++;
        }
        openRankingsPage(store, ref, playerRef);
    }

    private static void sendPersonalBests(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                           @Nonnull PlayerRef playerRef) {
        // getIfPresent is used, so a player with no Dao component gets the "empty" message rather
        // than a zero snapshot.
        DaoComprehensionComponent comp = DaoComprehensionManager.getIfPresent(store, ref);
        if (comp == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.top.dao.playerMsg.empty"));
            return;
        }
        // The snapshot is computed live from the player's component, so it reflects current
        // progress rather than a stored ladder entry.
        DaoMasteryLeaderboard.MasteryEntry e = DaoMasteryLeaderboard.computeSnapshot(playerRef, comp);
        playerRef.sendMessage(Text.of("server.commands.cultivation.top.dao.playerMsg.soloHeader")
                .color("#F6D77B").bold(true));
        playerRef.sendMessage(Text.of("server.commands.cultivation.top.dao.playerMsg.soloHeavenly")
                .param("heavenly", String.valueOf(Math.round(e.heavenlyFraction() * 100f)))
                .color("#E4D6B0"));
        playerRef.sendMessage(Text.of("server.commands.cultivation.top.dao.playerMsg.soloManifested")
                .param("count", e.manifestedCount())
                .color("#E4D6B0"));
        playerRef.sendMessage(Text.of("server.commands.cultivation.top.dao.playerMsg.soloScore")
                .param("score", formatScore(e.compositeScore()))
                .color("#E4D6B0"));
    }

    @Nonnull
    private static String formatScore(float score) {
        // Locale.ROOT keeps the dot as the decimal separator whatever the server locale is, so
        // 3.14159 always formats as "3.14".
        return String.format(Locale.ROOT, "%.2f", score);
    }

    private static void openRankingsPage(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                          @Nonnull PlayerRef playerRef) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // Without a Player component there is no page manager, so the UI step is skipped silently.
        if (player == null) return;
        player.getPageManager().openCustomPage(ref, store,
                new DaoMasteryRankingsUIPage(playerRef));
    }
}
