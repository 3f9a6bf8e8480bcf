/*
 * Builds the Dao mastery rankings menu page. build appends the page document and nav bar, then
 * compares the server's online player count with the configured solo threshold. At or below the
 * threshold, buildPersonalBests shows the player's own DaoMasteryLeaderboard snapshot. Above it,
 * up to the top 15 leaderboard entries become rows, and the viewer's own entry uses a separate row
 * document. Nav events are forwarded to CultivationNav, and register adds the page to the
 * cultivation menu under NAV_ID.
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
import java.util.Locale;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationMenuPage;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.Utils.Dao.DaoComprehensionManager;
import plugin.siren.Utils.Dao.DaoMasteryLeaderboard;
import plugin.siren.Utils.Text;

/**
 * Dao mastery leaderboard page (see {@link DaoMasteryLeaderboard}). When the
 * online player count is at or below the configured solo threshold, the
 * player's own snapshot is shown instead.
 */
public class DaoMasteryRankingsUIPage extends InteractiveCustomUIPage<DaoMasteryRankingsUIPage.DaoMasteryRankingsEventData> {
    private static final String DOCUMENT_PATH = "Pages/Cultivation/DaoMasteryRankingsPage.ui";
    private static final String ROW_DOCUMENT_PATH = "Pages/Cultivation/DaoMasteryRankingRow.ui";
    /**
     * Used in place of the ordinary row document for the entry whose UUID matches the viewer, so
     * their own placing is styled apart.
     */
    private static final String SELF_ROW_DOCUMENT_PATH = "Pages/Cultivation/DaoMasteryRankingRowSelf.ui";
    /**
     * Passed to DaoMasteryLeaderboard.top, so no more than 15 rows are ever appended.
     */
    private static final int MAX_ROWS = 15;

    public static final String NAV_ID = "daomastery";

    public DaoMasteryRankingsUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, DaoMasteryRankingsEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder,
                      @Nonnull Store<EntityStore> store) {
        var palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());

        // Unlike the checks below, this guard only skips the nav bar. The solo and leaderboard
        // branches still run without a valid PlayerRef, in which case no row is marked as self and
        // buildPersonalBests returns early.
        if (playerRef != null && playerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, playerRef, NAV_ID, palette);
        }

        // At or below the solo threshold, show the player's own snapshot
        // instead of the leaderboard.
        int rivals = Universe.get().getPlayerCount();
        // The threshold is read from config on every build. With a threshold of 1, one online
        // player sees personal bests and two see the leaderboard.
        int threshold = Cultivation.getLeaderboardConfig().get().getSoloThreshold();
        if (rivals <= threshold) {
            buildPersonalBests(commandBuilder, store, ref);
            return;
        }

        List<DaoMasteryLeaderboard.MasteryEntry> entries = DaoMasteryLeaderboard.top(MAX_ROWS);
        // With no entries, only EmptyLabel is shown and no rows are appended.
        if (entries.isEmpty()) {
            commandBuilder.set("#EmptyLabel.Visible", true);
            return;
        }

        String rowDocument = CultivationAPI.document(palette, ROW_DOCUMENT_PATH);
        String selfRowDocument = CultivationAPI.document(palette, SELF_ROW_DOCUMENT_PATH);
        // rank is the 1-based number displayed, and i is the 0-based child index used in
        // selectors. Both advance together, so rank is always i + 1.
        int rank = 1;
        int i = 0;
        for (var entry : entries) {
            // A null playerRef makes every row ordinary instead of failing the comparison.
            boolean isSelf = playerRef != null && entry.uuid().equals(playerRef.getUuid());
            commandBuilder.append("#RankList", isSelf ? selfRowDocument : rowDocument);
            String row = "#RankList[" + i + "]";
            // The first entry shows "#1".
            commandBuilder.set(row + " #Rank.Text", "#" + rank);
            commandBuilder.set(row + " #Name.Text", entry.username());
            // heavenlyFraction is shown as a rounded percentage; for example, 0.347 becomes "35".
            commandBuilder.set(row + " #Mastery.TextSpans",
                    Text.of("server.customUI.cultivation.daoMastery.rankings.row")
                            .param("heavenly", String.valueOf(Math.round(entry.heavenlyFraction() * 100f)))
                            .param("manifested", entry.manifestedCount())
                            .param("score", formatScore(entry.compositeScore())));
            rank++;
            i++;
        }
    }

    /**
     * Solo-play alternative to the leaderboard: shows the player their own
     * snapshot fields (heavenly %, manifested count, composite score).
     */
    private void buildPersonalBests(@Nonnull UICommandBuilder commandBuilder,
                                    @Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;
        // Without a comprehension component the method returns before the card is made visible, so
        // nothing personal is shown.
        DaoComprehensionComponent comp = DaoComprehensionManager.getIfPresent(store, ref);
        if (comp == null) return;
        var snapshot = DaoMasteryLeaderboard.computeSnapshot(playerRef, comp);
        // Visibility is switched on only once a snapshot exists, so the card never appears with
        // unfilled labels.
        commandBuilder.set("#PersonalBestsCard.Visible", true);
        commandBuilder.set("#PBHeavenlyLabel.TextSpans",
                Text.of("server.customUI.cultivation.daoMastery.rankings.personalBestsHeavenly")
                        .param("heavenly", String.valueOf(Math.round(snapshot.heavenlyFraction() * 100f))));
        commandBuilder.set("#PBManifestedLabel.TextSpans",
                Text.of("server.customUI.cultivation.daoMastery.rankings.personalBestsManifested")
                        .param("count", snapshot.manifestedCount()));
        commandBuilder.set("#PBScoreLabel.TextSpans",
                Text.of("server.customUI.cultivation.daoMastery.rankings.personalBestsScore")
                        .param("score", formatScore(snapshot.compositeScore())));
    }

    @Nonnull
    private static String formatScore(float score) {
        // Locale.ROOT fixes a dot as the decimal separator with two places, so a score of 12.5
        // becomes "12.50".
        return String.format(Locale.ROOT, "%.2f", score);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull DaoMasteryRankingsEventData data) {
        // Events without a Nav value are ignored.
        if (data.nav == null) return;
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // The nav id is handed to CultivationNav.open, which chooses the page to open.
        if (playerRef != null) CultivationNav.open(store, ref, playerRef, data.nav);
    }

    public static void register() {
        // Registered with sort order 950. The open callback creates a new page for the requesting
        // player on each open.
        CultivationAPI.registerMenuPage(CultivationMenuPage.builder(NAV_ID)
                .label("server.customUI.cultivation.nav.daomastery")
                .sortOrder(950)
                .onOpen((store, ref, playerRef) ->
                        CultivationAPI.openMenuPage(store, ref, new DaoMasteryRankingsUIPage(playerRef)))
                .build());
    }

    /**
     * The event payload decoded by CODEC has one string field keyed "Nav". nav stays null when an
     * event carries no such value.
     */
    public static class DaoMasteryRankingsEventData {
        public static final BuilderCodec<DaoMasteryRankingsEventData> CODEC = BuilderCodec.builder(
                DaoMasteryRankingsEventData.class, DaoMasteryRankingsEventData::new
        ).addField(new KeyedCodec<>("Nav", Codec.STRING),
                (o, v) -> o.nav = v, o -> o.nav).build();

        private String nav;
    }
}
