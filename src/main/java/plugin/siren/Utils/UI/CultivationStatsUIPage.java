/*
 * Builds the dismissable cultivation overview from the viewer's components. build appends the page
 * document, adds the nav bar when the PlayerRef is valid, and stops after a single label if there
 * is no CultivationComponent. Otherwise buildProgress, buildIdentity and buildBonuses each fill
 * their own labels. The last of these appends rows through appendRow with one counter shared by
 * skill-tree totals and modifier bonuses, then joins the trait lines into one label. Values are
 * read at build time; handleDataEvent only forwards nav clicks decoded by StatsEventData.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationBonus;
import plugin.siren.API.CultivationPalette;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.SkillTree.SkillTreeStat;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.CultivationModifiers;
import plugin.siren.Utils.SkillTreeManager;
import plugin.siren.Utils.Text;

/**
 * The cultivation overview, the first entry of the nav bar and what /cultivation opens: realm and
 * stage, Qi toward the next rank, purity, difficulty and breakthrough quality, level, race and
 * unspent skill points, then one row per bonus bending the cultivator's progress (skill tree
 * totals and every modifier source's bonuses) and the sources' trait lines.
 */
public class CultivationStatsUIPage extends InteractiveCustomUIPage<CultivationStatsUIPage.StatsEventData> {

    /**
     * Page root; it is appended first, so the labels set by the three build helpers resolve
     * against it.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/CultivationStatsPage.ui";
    private static final String BONUS_ROW_PATH = "Pages/Cultivation/BonusRow.ui";
    /**
     * Container for bonus rows and the prefix of the indexed selectors that address each appended
     * row.
     */
    private static final String BONUS_LIST = "#BonusList";

    public CultivationStatsUIPage(@Nonnull PlayerRef playerRef) {
        // Only the nav field is decoded for this page, through StatsEventData.CODEC; CanDismiss
        // lets the player close it.
        super(playerRef, CustomPageLifetime.CanDismiss, StatsEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder,
                      @Nonnull Store<EntityStore> store) {
        // The palette is fetched once and passed on to the page document, the nav bar and
        // buildBonuses, where it picks the row document and the row colours.
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (navPlayerRef != null && navPlayerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, navPlayerRef, CultivationNav.OVERVIEW, palette);
        }

        // Without a CultivationComponent only the realm label gets a no-cultivation message and
        // building stops, so the progress, identity and bonus labels are left unset and no rows
        // are appended.
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) {
            commandBuilder.set("#RealmLabel.Text", Text.of("server.customUI.cultivation.stats.noCultivation"));
            return;
        }
        // Each helper writes its own labels; buildBonuses is the only one that appends children,
        // and its row counter starts at 0 inside it.
        buildProgress(commandBuilder, store, ref, cultivation);
        buildIdentity(commandBuilder, store, ref, cultivation);
        buildBonuses(commandBuilder, store, ref, palette);
    }

    /** Realm, Qi bar, purity, difficulty and breakthrough quality. */
    private static void buildProgress(@Nonnull UICommandBuilder commandBuilder, @Nonnull Store<EntityStore> store,
                                      @Nonnull Ref<EntityStore> ref, @Nonnull CultivationComponent cultivation) {
        // Realm and stage are resolved by CultivationManager from the entity and the component and
        // nested as message parameters.
        commandBuilder.set("#RealmLabel.TextSpans", Text.of("server.customUI.cultivation.stats.realm")
                .param("realm", CultivationManager.getRankLabel(store, ref, cultivation))
                .param("stage", CultivationManager.getSubRankLabel(store, ref, cultivation)));

        // At the maximum level no requirement is queried; the label switches to the max message
        // and the bar is pinned full.
        if (CultivationManager.isMaxLevel(store, ref, cultivation)) {
            commandBuilder.set("#QiLabel.Text", Text.of("server.customUI.cultivation.stats.qiMax"));
            commandBuilder.set("#QiBar.Value", 1f);
        } else {
            float qi = CultivationManager.getQi(store, ref, cultivation);
            float required = CultivationManager.getQiRequiredForNext(store, ref, cultivation);
            // Qi numbers are truncated for display, not rounded: 149.9 of 200.7 shows as 149 of
            // 200. The bar uses the unrounded ratio clamped to 0..1, so 250 of 200 fills it to
            // exactly 1.
            commandBuilder.set("#QiLabel.TextSpans", Text.of("server.customUI.cultivation.stats.qi")
                    .param("qi", (int) qi)
                    .param("required", (int) required));
            // A non-positive requirement shows a full bar rather than dividing by zero.
            commandBuilder.set("#QiBar.Value", required <= 0f ? 1f : Math.max(0f, Math.min(1f, qi / required)));
        }

        // Purity is rounded to the nearest whole percent, so 72.5 shows as 73 and 72.4 as 72.
        commandBuilder.set("#PurityLabel.TextSpans", Text.of("server.customUI.cultivation.stats.purity")
                .param("purity", Math.round(CultivationManager.getCurrentQiPurityPercent(cultivation))));
        // The difficulty name is a translated message from difficultyKey nested as a parameter,
        // while its strength is rounded to a whole percent.
        commandBuilder.set("#DifficultyLabel.TextSpans", Text.of("server.customUI.cultivation.stats.difficulty")
                .param("difficulty", Text.of(difficultyKey(store, ref)))
                .param("percent", Math.round(cultivation.getDifficultyStrengthPercent())));
        // Each of the four breakthrough factors is formatted as a signed percent, and net comes
        // from getBreakthroughQualityNetPercent rather than being summed here.
        commandBuilder.set("#QualityLabel.TextSpans", Text.of("server.customUI.cultivation.stats.quality")
                .param("location", CultivationManager.formatSignedPercent(cultivation.getLocationStrengthPercent()))
                .param("tribulation", CultivationManager.formatSignedPercent(cultivation.getTribulationPerformancePercent()))
                .param("timing", CultivationManager.formatSignedPercent(cultivation.getAuspiciousTimingPercent()))
                .param("sacrifice", CultivationManager.formatSignedPercent(cultivation.getSacrificePenaltyPercent()))
                .param("net", CultivationManager.formatSignedPercent(
                        CultivationManager.getBreakthroughQualityNetPercent(cultivation))));
    }

    /** Level, race and unspent skill points. */
    private static void buildIdentity(@Nonnull UICommandBuilder commandBuilder, @Nonnull Store<EntityStore> store,
                                      @Nonnull Ref<EntityStore> ref, @Nonnull CultivationComponent cultivation) {
        // The global level is shown against the configured maximum from getMaxGlobalLevel.
        commandBuilder.set("#LevelLabel.TextSpans", Text.of("server.customUI.cultivation.stats.level")
                .param("level", CultivationManager.getGlobalLevel(store, ref, cultivation))
                .param("max", CultivationManager.getMaxGlobalLevel()));

        RaceComponent race = store.getComponent(ref, RaceComponent.getComponentType());
        // A missing RaceComponent and a component whose race is null both fall back to the
        // raceNone message.
        PlayerRace playerRace = race == null ? null : race.getRace();
        commandBuilder.set("#RaceLabel.TextSpans", Text.of("server.customUI.cultivation.stats.race")
                .param("race", playerRace == null
                        ? Text.of("server.customUI.cultivation.stats.raceNone")
                        : playerRace.toMessage()));

        SkillTreeComponent skills = store.getComponent(ref, SkillTreeComponent.getComponentType());
        // Without a SkillTreeComponent the unspent points show as 0.
        commandBuilder.set("#SkillPointsLabel.TextSpans", Text.of("server.customUI.cultivation.stats.skillPoints")
                .param("points", skills == null ? 0 : skills.getAvailablePoints()));
    }

    /** One row per skill-tree stat total and per modifier-source bonus, then the traits. */
    private static void buildBonuses(@Nonnull UICommandBuilder commandBuilder, @Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref, @Nullable CultivationPalette palette) {
        // The row document and both colours are resolved once and shared by every row; each row's
        // value takes one of the two colours by its sign.
        String rowDocument = CultivationAPI.document(palette, BONUS_ROW_PATH);
        String positive = CultivationPalette.hex(palette, CultivationPalette.Semantic.POSITIVE, "#7DFFC2");
        String negative = CultivationPalette.hex(palette, CultivationPalette.Semantic.NEGATIVE, "#E88A7A");
        // One counter runs across both loops, so modifier rows continue after the skill-tree rows,
        // and its final value tells whether any row was added.
        int index = 0;

        SkillTreeComponent skills = store.getComponent(ref, SkillTreeComponent.getComponentType());
        if (skills != null) {
            for (Map.Entry<SkillTreeStat, Float> total : SkillTreeManager.sumAllStats(skills).entrySet()) {
                float amount = total.getValue();
                // Zero totals are skipped, while negative totals still get a row, coloured
                // negative.
                if (amount == 0f) continue;
                // Skill-tree rows share one source label, take their stat name from the stat's
                // translation key and their value from the stat's own formatting of the total.
                appendRow(commandBuilder, rowDocument, index++,
                        Text.of("server.customUI.cultivation.stats.skillTreeSource"),
                        Text.of(total.getKey().getTranslationKey()),
                        total.getKey().format(amount), amount > 0f ? positive : negative);
            }
        }
        // Every modifier bonus gets a row with no zero filter, and its colour follows
        // bonus.isPositive() rather than a sign test done here.
        for (CultivationBonus bonus : CultivationModifiers.bonuses(store, ref)) {
            appendRow(commandBuilder, rowDocument, index++, bonus.getSource(),
                    Text.of(bonus.getStatLabelKey()), bonus.formatValue(),
                    bonus.isPositive() ? positive : negative);
        }
        // index is 0 only when neither loop appended a row, for example with no SkillTreeComponent
        // and no modifier bonuses.
        commandBuilder.set("#NoBonusesLabel.Visible", index == 0);

        List<Message> traits = CultivationModifiers.traits(store, ref);
        commandBuilder.set("#TraitsLabel.Visible", !traits.isEmpty());
        // Traits are chained into one message with raw newlines between them, so three traits end
        // up in a single label as trait, newline, trait, newline, trait.
        if (!traits.isEmpty()) {
            Message joined = traits.get(0);
            for (int i = 1; i < traits.size(); i++) {
                joined = Message.join(joined, Message.raw("\n"), traits.get(i));
            }
            commandBuilder.set("#TraitsLabel.TextSpans", joined);
        }
    }

    /**
     * Appends one row and fills its three cells; callers pass indices 0, 1, 2 and so on in append
     * order, since the selector expects the new row at that index.
     */
    private static void appendRow(@Nonnull UICommandBuilder commandBuilder, @Nonnull String rowDocument, int index,
                                  @Nonnull Message source, @Nonnull Message stat, @Nonnull String value,
                                  @Nonnull String colour) {
        // The row must be appended before its indexed selector resolves.
        commandBuilder.append(BONUS_LIST, rowDocument);
        String selector = BONUS_LIST + "[" + index + "]";
        commandBuilder.set(selector + " #Source.TextSpans", source);
        commandBuilder.set(selector + " #Stat.TextSpans", stat);
        // Only the value cell is coloured, and it is a raw pre-formatted string rather than a
        // translation key.
        commandBuilder.set(selector + " #Value.TextSpans", Message.raw(value).color(colour));
    }

    @Nonnull
    private static String difficultyKey(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // A switch over the three difficulties that reuses the settings translation keys for each
        // one.
        return switch (CultivationManager.getCurrentDifficulty(store, ref)) {
            case SIMPLE -> "server.customUI.cultivation.settings.difficultySimple";
            case DIFFICULT -> "server.customUI.cultivation.settings.difficultyDifficult";
            case DEFAULT -> "server.customUI.cultivation.settings.difficultyDefault";
        };
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull StatsEventData data) {
        // Nav clicks are the only events this page takes.
        if (data.nav != null) {
            // The PlayerRef is checked for presence only, not validity, before navigating.
            PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (navPlayerRef != null) {
                CultivationNav.open(store, ref, navPlayerRef, data.nav);
            }
        }
    }

    /** Decodes the "Nav" field of the nav bar's button events. */
    public static class StatsEventData {
        /**
         * Binds the CultivationNav.KEY_NAV string to nav; it is the only field this page decodes.
         */
        public static final BuilderCodec<StatsEventData> CODEC = BuilderCodec.builder(StatsEventData.class, StatsEventData::new)
                .addField(new KeyedCodec<>(CultivationNav.KEY_NAV, Codec.STRING),
                        (eventData, value) -> eventData.nav = value, eventData -> eventData.nav)
                .build();

        /**
         * Null unless the event carried a Nav field; handleDataEvent ignores the event in that
         * case.
         */
        private String nav;
    }
}
