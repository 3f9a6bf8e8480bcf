/*
 * Serves the cultivation leaderboard command and its Dao mastery and path war sub-boards. execute
 * compares the number of players online with the configured solo threshold. Above the threshold it
 * prints the top rows of CultivationLeaderboard; at or below it, it prints the caller's own realm,
 * stage, level and personal records from their CultivationComponent. Whichever branch runs,
 * execute then opens the rankings page through CultivationAPI. Both chat paths fall back to the
 * same empty message when there is nothing to show.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.TitleManager;
import plugin.siren.Utils.UI.CultivationRankingsUIPage;

/**
 * /cultivation top prints the cultivation leaderboard (ascensions, then level, then Qi) and opens
 * the rankings page. With no more players online than the solo threshold it prints the player's
 * own standing instead, as the page does. "top dao" and "top war" are the Dao mastery and path
 * war boards.
 */
public class TopCmd extends AbstractPlayerCommand {

    /** Rows printed in chat; the page shows its own number. */
    private static final int MAX_ROWS = 10;

    /**
     * Registers the Dao mastery and path war boards as subcommands and "leaderboard" as an alias,
     * and requires the cultivation permission like the other cultivation commands.
     */
    public TopCmd() {
        super("top", "server.commands.cultivation.top.desc");
        addAliases("leaderboard");
        addSubCommand(new DaoMasteryTopCmd());
        addSubCommand(new PathWarTopCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    /**
     * Chat output comes first and the rankings page opens afterwards. An early return inside
     * either chat path does not stop the page from opening.
     */
    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // A player count at or below the threshold selects the personal view. With a threshold of
        // 3, three players online still see their own standing, and a fourth player switches
        // everyone to the ranked board.
        if (Universe.get().getPlayerCount() <= Cultivation.getLeaderboardConfig().get().getSoloThreshold()) {
            sendOwnStanding(store, ref, playerRef);
        } else {
            sendBoard(playerRef);
        }
        CultivationAPI.openMenuPage(store, ref, new CultivationRankingsUIPage(playerRef));
    }

    /**
     * Prints at most MAX_ROWS leaderboard rows. Each rank number comes from the entry's position
     * in the returned list, not from a stored field.
     */
    private static void sendBoard(@Nonnull PlayerRef playerRef) {
        // The leaderboard is asked for at most MAX_ROWS entries and is assumed to return them best
        // first. With fewer entries, fewer rows are printed and nothing pads the list.
        List<CultivationLeaderboard.Entry> top = CultivationLeaderboard.top(MAX_ROWS);
        if (top.isEmpty()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.top.playerMsg.empty"));
            return;
        }
        playerRef.sendMessage(Text.of("server.commands.cultivation.top.playerMsg.header")
                .bold(true).color("#F6D77B"));
        // Ranks count from 1 in list order, so the first entry prints as rank 1 and the tenth as
        // rank 10.
        int rank = 1;
        for (CultivationLeaderboard.Entry entry : top) {
            // The caller's own row, matched by UUID, gets the brighter green colour. Every other
            // row uses the default parchment tone.
            boolean self = entry.uuid().equals(playerRef.getUuid());
            playerRef.sendMessage(Text.of("server.commands.cultivation.top.playerMsg.entry")
                    .param("rank", rank)
                    .param("player", TitleManager.nameWithTitle(entry.titleId(), entry.username()))
                    .param("realm", CultivationLeaderboard.rankLabelOf(entry))
                    .param("stage", CultivationLeaderboard.subRankLabelOf(entry))
                    .param("ascensions", entry.ascensionCount())
                    .color(self ? "#7DFFC2" : "#E4D6B0"));
            rank++;
        }
    }

    /** The few-players view: where the player stands, without ranking them against anyone. */
    private static void sendOwnStanding(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                        @Nonnull PlayerRef playerRef) {
        // The figures come from the live component rather than from the leaderboard. A player
        // without the component gets the same empty message the board uses, and nothing else is
        // printed.
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.top.playerMsg.empty"));
            return;
        }
        playerRef.sendMessage(Text.of("server.commands.cultivation.top.playerMsg.soloHeader")
                .bold(true).color("#F6D77B"));
        playerRef.sendMessage(Text.of("server.commands.cultivation.top.playerMsg.soloRealm")
                .param("realm", CultivationManager.getRankLabel(store, ref, cultivation))
                .param("stage", CultivationManager.getSubRankLabel(store, ref, cultivation))
                .param("level", CultivationManager.getGlobalLevel(store, ref, cultivation))
                .color("#E4D6B0"));
        // A negative value is read as "no breakthrough recorded" and selects the none message.
        // Otherwise the seconds are rounded to the nearest whole number, so 12.6 shows as 13.
        float fastest = cultivation.getFastestBreakthroughSeconds();
        playerRef.sendMessage((fastest >= 0f
                ? Text.of("server.commands.cultivation.top.playerMsg.soloFastest").param("seconds", Math.round(fastest))
                : Text.of("server.commands.cultivation.top.playerMsg.soloFastestNone"))
                .color("#E4D6B0"));
        // The longest meditation streak is rounded the same way but has no "none" case, so a zero
        // streak prints as 0 seconds.
        playerRef.sendMessage(Text.of("server.commands.cultivation.top.playerMsg.soloStreak")
                .param("seconds", Math.round(cultivation.getLongestMeditationStreakSeconds()))
                .color("#E4D6B0"));
    }
}
