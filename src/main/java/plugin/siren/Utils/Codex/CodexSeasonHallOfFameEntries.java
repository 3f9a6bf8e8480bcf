/*
 * Builds the season Hall of Fame codex page: register hands CultivationAPI an entry whose body
 * callback writes the page. body writes either a disabled note or, in order, the intro paragraphs,
 * the current season stats, four ladder sections and the tournament champion list. All four ladder
 * sections are drawn from one history snapshot, which writeLadderSection filters by ladder id and
 * caps. formatRelativeTime turns stored timestamps into short "ago" strings for both ladder rows
 * and champion rows.
 */
package plugin.siren.Utils.Codex;

import com.hypixel.hytale.server.core.Message;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.Utils.DaoDuelTournament.DaoDuelTournamentData;
import plugin.siren.Utils.DaoDuelTournament.DaoDuelTournamentManager;
import plugin.siren.Utils.Season.HallOfFameEntry;
import plugin.siren.Utils.Season.SeasonConfig;
import plugin.siren.Utils.Season.SeasonManager;
import plugin.siren.Utils.Text;

/**
 * Season and Hall of Fame entries. Sections: current season meta,
 * per-ladder history, dao duel tournament champions.
 *
 * <p>Names render via SeasonManager.pathWarSideMessage when the ladder
 * is pathwar; everything else is plain text.</p>
 */
final class CodexSeasonHallOfFameEntries {

    /**
     * Every localisation key on this page is this prefix plus a suffix, e.g. KEY + "title".
     */
    private static final String KEY = "server.customUI.cultivation.codex.seasonHallOfFame.";

    /** Max rows shown per ladder section. */
    private static final int MAX_SHOWN_PER_LADDER = 10;

    private CodexSeasonHallOfFameEntries() {}

    /**
     * body is passed as a method reference, so no page content is produced here; sortOrder 1300
     * positions the entry inside the "world" category.
     */
    static void register() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:seasonHallOfFame")
            .category("world")
            .sortOrder(1300)
            .title(KEY + "title")
            .summary(KEY + "summary")
            .body(CodexSeasonHallOfFameEntries::body)
            .build());
    }

    private static void body(@Nonnull CodexPage page) {
        SeasonConfig config = Cultivation.getSeasonConfig().get();
        // With seasons disabled the page shows only the disabled note, and none of the later
        // sections are written.
        if (!config.isSeasonEnabled()) {
            page.note(KEY + "disabled");
            return;
        }

        page.paragraph(KEY + "body1")
            .paragraph(KEY + "body2");

        page.heading(KEY + "current")
            .stat(KEY + "seasonNumber", SeasonManager.currentSeasonId())
            .stat(KEY + "lengthDays", config.getSeasonLengthDays())
            .stat(KEY + "topN", config.getSeasonHallOfFameTopNPerLadder());

        // Pull the full history once and filter per ladder.
        List<HallOfFameEntry> history = SeasonManager.historySnapshot();

        // Each ladder section always gets a divider and heading, even when it has no rows;
        // writeLadderSection adds the empty note in that case.
        page.divider().heading(KEY + "pathWarHistory");
        writeLadderSection(page, history, "pathwar", KEY + "emptyPathWar");

        page.divider().heading(KEY + "cultivationHistory");
        writeLadderSection(page, history, "cultivation", KEY + "emptyCultivation");

        page.divider().heading(KEY + "daoMasteryHistory");
        writeLadderSection(page, history, "daomastery", KEY + "emptyDaoMastery");

        page.divider().heading(KEY + "sectHistory");
        writeLadderSection(page, history, "sect", KEY + "emptySect");

        page.divider().heading(KEY + "tournamentChampions");
        // Champions are shown in array order with no row cap, unlike the ladder sections.
        DaoDuelTournamentData.ChampionRecord[] champions = DaoDuelTournamentManager.getChampionHistory();
        if (champions.length == 0) {
            page.note(KEY + "emptyTournament");
        } else {
            for (DaoDuelTournamentData.ChampionRecord c : champions) {
                page.stat(
                    Text.of(KEY + "tournamentRow").param("when", formatRelativeTime(c.getTimestampMillis())),
                    Text.of(KEY + "tournamentRowValue")
                        .param("player", c.getName())
                        .param("prize", String.valueOf(c.getPrizeAwarded()))
                );
            }
        }
    }

    private static void writeLadderSection(@Nonnull CodexPage page,
                                           @Nonnull List<HallOfFameEntry> history,
                                           @Nonnull String ladderId,
                                           @Nonnull String emptyKey) {
        int rendered = 0;
        for (HallOfFameEntry h : history) {
            // The cap is checked before the ladder filter, so the loop stops as soon as ten
            // matching rows exist. Rows follow snapshot order, so the first ten matching entries
            // are the ones shown.
            if (rendered >= MAX_SHOWN_PER_LADDER) break;
            if (!ladderId.equals(h.getLadderId())) continue;

            com.hypixel.hytale.server.core.Message name;
            // Pathwar names go through pathWarSideMessage to build the displayed message, while
            // every other ladder shows the stored name verbatim.
            if ("pathwar".equals(ladderId)) {
                name = SeasonManager.pathWarSideMessage(h.getName());
            } else {
                name = Message.raw(h.getName());
            }

            page.stat(
                Text.of(KEY + "row")
                    .param("season", String.valueOf(h.getSeasonId()))
                    .param("when", formatRelativeTime(h.getTimestampMillis())),
                Text.of(KEY + "rowValue")
                    .param("name", name)
                    .param("score", CodexPage.formatNumber(h.getScore()))
            );
            rendered++;
        }
        // rendered stays 0 both when history is empty and when no entry carries this ladder id.
        if (rendered == 0) {
            page.note(emptyKey);
        }
    }

    /**
     * Compact relative time. Picks one of "Nd ago", "Nh ago", "Nm ago",
     * "just now" based on the elapsed delta. Negative deltas render as
     * "just now" rather than negative time.
     */
    @Nonnull
    private static String formatRelativeTime(long recordedMillis) {
        // Integer division drops partial seconds, and the clamp to 0 makes a timestamp in the
        // future render as "just now".
        long deltaSeconds = Math.max(0L, (System.currentTimeMillis() - recordedMillis) / 1000L);
        long days = deltaSeconds / (24L * 3600L);
        // Hours and minutes are remainders within their larger unit, but only the largest nonzero
        // unit is returned. For example, 90061 s gives 1d 1h 1m and returns "1d ago", 3700 s
        // returns "1h ago", and 59 s returns "just now".
        long hours = (deltaSeconds % (24L * 3600L)) / 3600L;
        long minutes = (deltaSeconds % 3600L) / 60L;
        if (days > 0L) return days + "d ago";
        if (hours > 0L) return hours + "h ago";
        if (minutes > 0L) return minutes + "m ago";
        return "just now";
    }
}
