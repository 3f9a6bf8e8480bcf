/*
 * Shows the cultivation rankings page, with the misc button of the shared nav bar disabled as the
 * current page. When the online player count is at or below the configured solo threshold, it
 * shows the viewing player's own records from their cultivation and ascension components;
 * otherwise it lists up to MAX_ROWS leaderboard entries, using a separate row document for the
 * viewer's own row. Nav clicks arrive as RankingsEventData and are handed to CultivationNav.open.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.TitleManager;

public class CultivationRankingsUIPage extends InteractiveCustomUIPage<CultivationRankingsUIPage.RankingsEventData> {
    private static final String DOCUMENT_PATH = "Pages/Cultivation/CultivationRankingsPage.ui";
    private static final String ROW_DOCUMENT_PATH = "Pages/Cultivation/RankingRow.ui";
    private static final String SELF_ROW_DOCUMENT_PATH = "Pages/Cultivation/RankingRowSelf.ui";

    /**
     * Passed to CultivationLeaderboard.top, so at most 15 rows are built.
     */
    private static final int MAX_ROWS = 15;

    public CultivationRankingsUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, RankingsEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder,
                      @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        // The nav bar needs the player's PlayerRef; without a valid one the page still builds,
        // just with no bar.
        PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (navPlayerRef != null && navPlayerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, navPlayerRef, CultivationNav.MISC, palette);
        }

        // With a threshold of 3 and 3 players online, the leaderboard is skipped entirely and only
        // the personal bests card is filled.
        if (Universe.get().getPlayerCount() <= Cultivation.getLeaderboardConfig().get().getSoloThreshold()) {
            buildPersonalBests(commandBuilder, store, ref);
            return;
        }

        List<CultivationLeaderboard.Entry> top = CultivationLeaderboard.top(MAX_ROWS);
        // An empty leaderboard shows only the empty label; no rows are appended.
        if (top.isEmpty()) {
            commandBuilder.set("#EmptyLabel.Visible", true);
            return;
        }

        String row = CultivationAPI.document(palette, ROW_DOCUMENT_PATH);
        String selfRow = CultivationAPI.document(palette, SELF_ROW_DOCUMENT_PATH);
        // rank is always index + 1: index addresses the appended child in #RankList and rank is
        // the displayed position, so the first entry is #RankList[0] labelled #1.
        int rank = 1;
        int index = 0;
        for (CultivationLeaderboard.Entry entry : top) {
            // When navPlayerRef is null no row is marked as the viewer's.
            boolean self = navPlayerRef != null && entry.uuid().equals(navPlayerRef.getUuid());
            commandBuilder.append("#RankList", self ? selfRow : row);
            String selector = "#RankList[" + index + "]";
            commandBuilder.set(selector + " #Rank.Text", "#" + rank);
            commandBuilder.set(selector + " #Name.TextSpans",
                    TitleManager.nameWithTitle(entry.titleId(), entry.username()));
            commandBuilder.set(selector + " #Realm.TextSpans",
                    Text.of("server.customUI.cultivation.rankings.realm")
                            .param("realm", CultivationLeaderboard.rankLabelOf(entry))
                            .param("stage", CultivationLeaderboard.subRankLabelOf(entry)));
            rank++;
            index++;
        }
    }

    /** The few-players view: the player's own records instead of a leaderboard. */
    private void buildPersonalBests(@Nonnull UICommandBuilder commandBuilder,
                                    @Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref) {
        // Without a cultivation component nothing is set, so the personal bests card keeps
        // whatever visibility the document gives it.
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) {
            return;
        }

        commandBuilder.set("#PersonalBestsCard.Visible", true);

        commandBuilder.set("#PBRealmLabel.TextSpans",
                Text.of("server.customUI.cultivation.rankings.personalBestsRealm")
                        .param("realm", CultivationManager.getRankLabel(store, ref, cultivation))
                        .param("stage", CultivationManager.getSubRankLabel(store, ref, cultivation)));

        // A negative value selects the none text instead of a time; zero still counts as a
        // recorded time.
        float fastest = cultivation.getFastestBreakthroughSeconds();
        commandBuilder.set("#PBBreakthroughLabel.TextSpans", fastest >= 0.0f
                ? Text.of("server.customUI.cultivation.rankings.fastestBreakthrough")
                        .param("time", formatDuration(fastest))
                : Text.of("server.customUI.cultivation.rankings.fastestBreakthroughNone"));

        commandBuilder.set("#PBStreakLabel.TextSpans",
                Text.of("server.customUI.cultivation.rankings.longestStreak")
                        .param("time", formatDuration(cultivation.getLongestMeditationStreakSeconds())));

        // The ascension line stays hidden unless the player has an ascension component with at
        // least one ascension.
        AscensionComponent ascension = store.getComponent(ref, AscensionComponent.getComponentType());
        if (ascension != null && ascension.getAscensionCount() > 0) {
            commandBuilder.set("#PBAscensionsLabel.Visible", true);
            commandBuilder.set("#PBAscensionsLabel.TextSpans",
                    Text.of("server.customUI.cultivation.rankings.ascensionCount")
                            .param("count", ascension.getAscensionCount()));
        }
    }

    /**
     * Rounds to whole seconds, clamps negatives to zero, then splits into minutes and seconds:
     * 125.4 gives 125, shown as 2m 5s, while 42.6 gives 43, shown as 43s because zero minutes are
     * omitted.
     */
    private static @Nonnull String formatDuration(float totalSeconds) {
        long seconds = Math.max(0L, Math.round(totalSeconds));
        long minutes = seconds / 60L;
        long remainder = seconds % 60L;
        return minutes > 0L ? minutes + "m " + remainder + "s" : remainder + "s";
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull RankingsEventData data) {
        // Events without a nav value, or from an entity with no PlayerRef, do nothing.
        if (data.nav != null) {
            PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (navPlayerRef != null) {
                CultivationNav.open(store, ref, navPlayerRef, data.nav);
            }
        }
    }

    public static class RankingsEventData {
        /**
         * Decodes the Nav key written by CultivationNav's button bindings into nav, which stays
         * null when the event carries no such key.
         */
        public static final BuilderCodec<RankingsEventData> CODEC = BuilderCodec.builder(RankingsEventData.class, RankingsEventData::new)
                .addField(new KeyedCodec<>(CultivationNav.KEY_NAV, Codec.STRING),
                        (eventData, value) -> eventData.nav = value, eventData -> eventData.nav)
                .build();

        private String nav;
    }
}
