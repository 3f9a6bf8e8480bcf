/*
 * Builds and runs the server side of a tabbed identity panel where a player picks a race, equips a
 * title, views a gallery of earned titles, and uses any tabs that registered sections add. build
 * appends the page document and fills every tab's cards at once. It computes the list of visible
 * registered sections once, and both the bodies it builds and the tab states it sets are indexed
 * by that list. handleDataEvent receives each decoded click and routes it by the first field it
 * carries. A nav click opens another panel, a tab click toggles visibility, race and title clicks
 * apply the choice and resend the affected card states, and section clicks go to that section's
 * handleAction. Card positions are plain list indices, so each refresh loop must walk the same
 * source lists, in the same order and with the same filters, as the build loop that created the
 * cards.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.API.CultivationTitle;
import plugin.siren.API.IdentitySection;
import plugin.siren.API.IdentitySectionContext;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.RaceConfig;
import plugin.siren.Utils.RaceManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.TitleManager;

/**
 * The Identity panel with its Race, Titles and Gallery tabs, plus one tab per visible
 * registered {@link IdentitySection}. Every tab's content is built up front; switching
 * tabs only toggles which section is visible and sends a small update.
 *
 * Race, title and gallery cards are appended into {@code #RaceList}, {@code #TitleList}
 * and {@code #GalleryList} and addressed by index selectors ({@code #RaceList[0] ...}).
 * Selecting a race or title applies it right away, reports the result in chat, and
 * refreshes the affected cards in place.
 */
public class IdentityUIPage extends InteractiveCustomUIPage<IdentityUIPage.IdentityEventData> {

    /**
     * UI document paths. Each is resolved through CultivationAPI.document together with the
     * player's palette before it is appended, so every card and body uses the palette-specific
     * variant.
     */
    private static final String DOCUMENT_PATH      = "Pages/Cultivation/IdentityPage.ui";
    private static final String RACE_CARD_PATH     = "Pages/Cultivation/RaceCard.ui";
    private static final String TITLE_CARD_PATH    = "Pages/Cultivation/TitleCard.ui";
    private static final String GALLERY_CARD_PATH  = "Pages/Cultivation/GalleryCard.ui";
    private static final String TAB_BUTTON_PATH    = "Pages/Cultivation/IdentityTabButton.ui";
    private static final String SECTION_BODY_PATH  = "Pages/Cultivation/IdentitySectionBody.ui";
    /**
     * Containers for the registered tabs. The nth button or body appended to each is addressed as
     * "[n]", and that n is the section's position in the visible-sections list.
     */
    private static final String REGISTERED_TAB_LIST     = "#RegisteredTabList";
    private static final String REGISTERED_SECTION_LIST = "#RegisteredSectionList";

    /** Title key sent by the "no title" card; selecting it clears the equipped title. */
    private static final String NONE_KEY = "none";

    /** Id of the tab on show: one of the fixed tabs or a registered section's id. */
    private String selectedTabId = IdentityEventData.TAB_RACE;

    /**
     * Opens on the Race tab.
     */
    public IdentityUIPage(@Nonnull PlayerRef playerRef) {
        this(playerRef, IdentityEventData.TAB_RACE);
    }

    /**
     * @param showingTitles opens straight on the Titles tab instead of the Race tab
     */
    public IdentityUIPage(@Nonnull PlayerRef playerRef, boolean showingTitles) {
        // Any value other than true opens the Race tab, so this is the same as the single-argument
        // constructor when showingTitles is false.
        this(playerRef, showingTitles ? IdentityEventData.TAB_TITLES : IdentityEventData.TAB_RACE);
    }

    /** @param initialTabId which tab opens first — a fixed tab id, or a registered section's id */
    public IdentityUIPage(@Nonnull PlayerRef playerRef, @Nonnull String initialTabId) {
        // The codec turns each client event into an IdentityEventData, which then arrives in
        // handleDataEvent.
        super(playerRef, CustomPageLifetime.CanDismiss, IdentityEventData.CODEC);
        // Not checked here: an id that matches no fixed tab and no visible section is replaced by
        // the Race tab in resolveSelectedTab during build.
        this.selectedTabId = initialTabId;
    }

    /**
     * Builds the whole page in one pass: the document, the nav bar, the fixed tab bindings, the
     * contents of every tab, and finally the visibility of the selected tab.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder,
                      @Nonnull Store<EntityStore> store) {
        // The palette may be null, and it is passed unchanged to every document lookup and to
        // registered sections.
        final var palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        var playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null && playerRef.isValid()) {
            // "race" is passed as this page's nav id. Nav clicks come back with the Nav field set
            // and are handed to CultivationNav.open in handleDataEvent.
            CultivationNav.build(commandBuilder, eventBuilder, playerRef, "race", palette);
        }

        // Tab buttons
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
            "#RaceTabButton",    EventData.of(IdentityEventData.KEY_TAB, IdentityEventData.TAB_RACE));
        // Each fixed tab button sends only the Tab key, and handleDataEvent handles that case
        // before it looks at any action.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
            "#TitleTabButton",   EventData.of(IdentityEventData.KEY_TAB, IdentityEventData.TAB_TITLES));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
            "#GalleryTabButton", EventData.of(IdentityEventData.KEY_TAB, IdentityEventData.TAB_GALLERY));

        // Race cards need only the entity store, so they are built even without a valid PlayerRef.
        // Titles and Gallery need the PlayerRef for their visibility and unlock checks, so without
        // one their lists stay empty.
        buildRaceSection(commandBuilder, eventBuilder, store, ref, palette);
        if (playerRef != null && playerRef.isValid()) {
            buildTitleSection(commandBuilder, eventBuilder, store, ref, playerRef, palette);
            buildGallerySection(commandBuilder, store, ref, playerRef, palette);
        }
        // Computed once and shared by buildRegisteredSections and updateTabs, so the indices of
        // the built cells and of their Visible toggles match.
        final var registeredSections = visibleRegisteredSections(playerRef);
        buildRegisteredSections(commandBuilder, eventBuilder, store, ref, playerRef, palette, registeredSections);

        // Must run before updateTabs. Otherwise an unknown selectedTabId would leave every section
        // hidden and every tab button enabled.
        resolveSelectedTab(registeredSections);
        updateTabs(commandBuilder, registeredSections);
    }

    /** Registered sections {@code playerRef} is offered a tab for, in the order the API lists them. */
    @Nonnull
    private static List<IdentitySection> visibleRegisteredSections(@Nullable PlayerRef playerRef) {
        // Without a valid player the list is empty, so no registered tabs are built or toggled.
        final var result = new ArrayList<IdentitySection>();
        if (playerRef == null || !playerRef.isValid()) return result;
        // Keeps the API's order. Indices into #RegisteredTabList and #RegisteredSectionList come
        // from positions in this filtered list.
        for (final var section : CultivationAPI.getIdentitySections()) {
            if (isVisible(section, playerRef)) result.add(section);
        }
        return result;
    }

    /**
     * Asks a registered section whether to offer its tab. A section that throws here is
     * logged and hidden rather than breaking the whole page.
     */
    private static boolean isVisible(@Nonnull IdentitySection section, @Nonnull PlayerRef playerRef) {
        try {
            // Catching Throwable also catches errors as well as exceptions, so one faulty section
            // cannot stop the page from opening.
            return section.isVisible(playerRef);
        } catch (Throwable throwable) {
            Cultivation.LOGGER.atWarning().withCause(throwable).log(
                "IdentitySection '%s' threw while deciding whether to show itself - hiding it.", section.getId());
            return false;
        }
    }

    /**
     * Appends a tab button and a body container per registered section, with contents
     * filled in up front so switching to a registered tab only needs a Visible toggle in
     * {@link #updateTabs}.
     */
    private static void buildRegisteredSections(@Nonnull UICommandBuilder commandBuilder,
                                                 @Nonnull UIEventBuilder eventBuilder,
                                                 @Nonnull Store<EntityStore> store,
                                                 @Nonnull Ref<EntityStore> ref,
                                                 @Nullable PlayerRef playerRef,
                                                 @Nullable CultivationPalette palette,
                                                 @Nonnull List<IdentitySection> registeredSections) {
        // With no sections, or no player to give to the context, nothing is appended and
        // updateTabs has no registered rows to toggle.
        if (registeredSections.isEmpty() || playerRef == null) return;
        // Both documents are resolved once and reused for every section.
        final var tabButtonDocument = CultivationAPI.document(palette, TAB_BUTTON_PATH);
        final var sectionBodyDocument = CultivationAPI.document(palette, SECTION_BODY_PATH);
        int index = 0;
        for (final var section : registeredSections) {
            // The selector is computed before the append because the button about to be appended
            // becomes child number index of a list that grows by one each time through the loop.
            final var buttonSelector = REGISTERED_TAB_LIST + "[" + index + "]";
            commandBuilder.append(REGISTERED_TAB_LIST, tabButtonDocument);
            // Text must be set after the append, since the selector points at the child the append
            // just created.
            UiText.setText(commandBuilder, buttonSelector + ".Text", section.getLabel());
            // The button sends the section's id as its Tab value, which handleDataEvent treats
            // like any fixed tab id.
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, buttonSelector,
                EventData.of(IdentityEventData.KEY_TAB, section.getId()));

            final var bodySelector = REGISTERED_SECTION_LIST + "[" + index + "]";
            // The body is appended before section.build runs, so the section can write into
            // bodySelector through its context.
            commandBuilder.append(REGISTERED_SECTION_LIST, sectionBodyDocument);
            // If build throws, the body stays empty but its tab button remains. Index still
            // advances, so later sections keep their matching cells.
            try {
                final var context = new IdentitySectionContext(
                    commandBuilder, eventBuilder, store, ref, playerRef, palette, bodySelector, section.getId());
                section.build(context);
            } catch (Throwable throwable) {
                Cultivation.LOGGER.atWarning().withCause(throwable).log(
                    "IdentitySection '%s' threw while building its Identity-tab content - leaving it empty.", section.getId());
            }
            index++;
        }
    }

    /** Drops back to the Race tab if the selected tab is neither a fixed tab nor a visible registered section. */
    private void resolveSelectedTab(@Nonnull List<IdentitySection> registeredSections) {
        // The three fixed tabs are always valid and need no lookup.
        if (IdentityEventData.TAB_RACE.equals(selectedTabId)
            || IdentityEventData.TAB_TITLES.equals(selectedTabId)
            || IdentityEventData.TAB_GALLERY.equals(selectedTabId)) return;

        for (final var section : registeredSections) {
            // A registered id counts only if its section is in the visible list given here. A
            // section that has become hidden makes the page fall back to Race.
            if (section.getId().equals(selectedTabId)) return;
        }
        selectedTabId = IdentityEventData.TAB_RACE;
    }

    /** Shows only the section matching {@link #selectedTabId} and disables its tab button. */
    private void updateTabs(@Nonnull UICommandBuilder commandBuilder,
                             @Nonnull List<IdentitySection> registeredSections) {
        // At most one of these three flags is true, and all are false when a registered tab is
        // selected.
        final var onRace    = IdentityEventData.TAB_RACE.equals(selectedTabId);
        final var onTitles  = IdentityEventData.TAB_TITLES.equals(selectedTabId);
        final var onGallery = IdentityEventData.TAB_GALLERY.equals(selectedTabId);

        // Visibility and Disabled are set together: the tab on show has its button disabled and
        // every other tab's button is enabled.
        commandBuilder.set("#RaceSection.Visible", onRace);
        commandBuilder.set("#TitleSection.Visible", onTitles);
        commandBuilder.set("#GallerySection.Visible", onGallery);
        commandBuilder.set("#RaceTabButton.Disabled", onRace);
        commandBuilder.set("#TitleTabButton.Disabled", onTitles);
        commandBuilder.set("#GalleryTabButton.Disabled", onGallery);

        // Runs over the same list used to build the registered rows, so each index points at a
        // cell that was appended.
        for (int index = 0; index < registeredSections.size(); index++) {
            final var onThisSection = registeredSections.get(index).getId().equals(selectedTabId);
            commandBuilder.set(REGISTERED_TAB_LIST + "[" + index + "].Disabled", onThisSection);
            // With the Race tab selected, every registered body is hidden and every registered
            // button is enabled.
            commandBuilder.set(REGISTERED_SECTION_LIST + "[" + index + "].Visible", onThisSection);
        }
    }


    /**
     * Fills the Race tab: the status line, then one card per race in PlayerRace.all() order. That
     * order sets the card indices that selectRace uses later when it refreshes the cards in place.
     */
    private void buildRaceSection(@Nonnull UICommandBuilder commandBuilder,
                                   @Nonnull UIEventBuilder eventBuilder,
                                   @Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nullable CultivationPalette palette) {
        // Left unchanged when the player has no RaceComponent.
        updateRaceStatusLabel(commandBuilder, ref, store);

        final var cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        final var raceComponent = store.getComponent(ref, RaceComponent.getComponentType());
        // With no RaceComponent, currentRace is null, so no card shows as selected.
        final var currentRace = raceComponent != null ? raceComponent.getRace() : null;
        // Resolved once and reused for every card.
        final var cardDocument = CultivationAPI.document(palette, RACE_CARD_PATH);

        int index = 0;
        for (final var race : PlayerRace.all()) {
            buildRaceCard(commandBuilder, eventBuilder, index, race, cultivation, currentRace, cardDocument);
            index++;
        }
    }

    /**
     * Sets {@code #RaceStatusLabel} to the current race and the number of race changes
     * left. Does nothing when the player has no race component.
     */
    private static void updateRaceStatusLabel(@Nonnull UICommandBuilder commandBuilder,
                                               @Nonnull Ref<EntityStore> ref,
                                               @Nonnull Store<EntityStore> store) {
        var raceComponent = store.getComponent(ref, RaceComponent.getComponentType());
        if (raceComponent == null) return;

        // Any count of zero or below shows the no-choices text. A count of 2 shows the
        // choicesAvailable text with count 2.
        final var changesAvailable = raceComponent.getRaceChangesAvailable();
        commandBuilder.set("#RaceStatusLabel.TextSpans",
            Text.of("server.customUI.cultivation.race.status")
                .param("race", raceComponent.getRace().toMessage())
                .param("choices",
                    changesAvailable <= 0
                        ? Text.of("server.customUI.cultivation.race.noChoicesAvailable")
                        : Text.of("server.customUI.cultivation.race.choicesAvailable")
                            .param("count", changesAvailable)));
    }

    /**
     * Fills one race card: name, description, stat bonuses, eligibility line, select
     * button state, and the per-index selectRace binding.
     */
    private static void buildRaceCard(@Nonnull UICommandBuilder commandBuilder,
                                       @Nonnull UIEventBuilder eventBuilder,
                                       int index,
                                       @Nonnull PlayerRace race,
                                       @Nullable CultivationComponent cultivation,
                                       @Nullable PlayerRace currentRace,
                                       @Nonnull String cardDocument) {
        commandBuilder.append("#RaceList", cardDocument);
        // Cards are appended to an empty list in order, so the card just added is at position
        // index.
        final var card = "#RaceList[" + index + "]";
        final var config = Cultivation.getRaceConfig(race);

        commandBuilder.set(card + " #NameLabel.Text", race.toMessage());
        commandBuilder.set(card + " #DescriptionLabel.Text", config.getDescription());

        // Health, damage and qi gain go through formatPercent, which adds a sign and a percent
        // mark. Breakthrough speed is only rounded. For example, a 12.6 health bonus shows "+13%",
        // while a 24.7 duration reduction passes 25.
        commandBuilder.set(card + " #StatsLabel.TextSpans",
            Text.of("server.customUI.cultivation.race.stats")
                .param("health", formatPercent(config.getHealthBonusPercent()))
                .param("damage", formatPercent(config.getDamageBonusPercent()))
                .param("qiGain", formatPercent(config.getQiGainRatePercentBonus()))
                .param("breakthroughSpeed", Math.round(config.getBreakthroughDurationPercentReduction())));

        // Recomputed with the same helper in selectRace, so the build and the refresh show the
        // same text.
        commandBuilder.set(card + " #EligibilityLabel.TextSpans", eligibilityText(config, cultivation, race));

        updateRaceSelectButton(commandBuilder, card, race, cultivation, currentRace);

        // The binding carries the race id rather than the index. selectRace looks the race up by
        // id, so a click reaches the right race even if card order differed.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, card + " #SelectButton",
            new EventData()
                .append(IdentityEventData.KEY_ACTION, IdentityEventData.ACTION_SELECT_RACE)
                .append(IdentityEventData.KEY_RACE, race.getId()));
    }

    /** The select button's label and disabled state for one race card: selected
     * (disabled) for the current race, locked (disabled) when not eligible,
     * otherwise select (active). */
    private static void updateRaceSelectButton(@Nonnull UICommandBuilder commandBuilder,
                                                @Nonnull String card,
                                                @Nonnull PlayerRace race,
                                                @Nullable CultivationComponent cultivation,
                                                @Nullable PlayerRace currentRace) {
        // Compared by reference. currentRace must be the same instance that PlayerRace.all()
        // yields for the card to show as selected.
        final var isCurrent = race == currentRace;
        // The current race counts as eligible whatever RaceManager says, so it shows "selected"
        // rather than "locked". With no CultivationComponent, every other race is locked.
        final var eligible = isCurrent || (cultivation != null
            && RaceManager.isEligibleForRaceSelection(cultivation, race));

        final String labelKey;
        if (isCurrent)      labelKey = "server.customUI.cultivation.race.selectedButton";
        else if (!eligible) labelKey = "server.customUI.cultivation.race.lockedButton";
        else                labelKey = "server.customUI.cultivation.race.selectButton";

        commandBuilder.set(card + " #SelectButton.Text", Text.of(labelKey));
        // The button is active only for an eligible race that is not the current one.
        commandBuilder.set(card + " #SelectButton.Disabled", isCurrent || !eligible);
    }

    /**
     * Builds the eligibility line of a race card: empty with no CultivationComponent, the eligible
     * text when RaceManager allows selection, and otherwise the not-eligible text naming the realm
     * that unlocks the race.
     */
    private static Message eligibilityText(RaceConfig config, @Nullable CultivationComponent cultivation, PlayerRace race) {
        if (cultivation == null) return Message.raw("");
        if (RaceManager.isEligibleForRaceSelection(cultivation, race)) {
            return Text.of("server.customUI.cultivation.race.eligible");
        }

        // The config's unlock realm is matched against the known realms by name. If nothing
        // matches, the raw configured string is shown as it is, untranslated.
        final var unlockRealm = CultivationRealm.fromName(config.getUnlockRealm());
        final var realmName = unlockRealm != null
            ? Text.of(unlockRealm.getTranslationKey())
            : Message.raw(config.getUnlockRealm());
        return Text.of("server.customUI.cultivation.race.notEligible")
            .param("realm", realmName);
    }

    /**
     * Rounds to a whole number and adds "+" when the value is zero or more. For example, 12.6
     * gives "+13%", 0 gives "+0%", and -5.4 gives "-5%" because the minus sign comes from the
     * number itself.
     */
    private static String formatPercent(float percent) {
        return (percent >= 0 ? "+" : "") + Math.round(percent) + "%";
    }


    /**
     * Builds the Titles section: a "None" card first, then one card per visible
     * {@link CultivationTitle} in the order the API lists them. A section caption is
     * shown only where the section key differs from the previous title's.
     */
    private void buildTitleSection(@Nonnull UICommandBuilder commandBuilder,
                                    @Nonnull UIEventBuilder eventBuilder,
                                    @Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull PlayerRef playerRef,
                                    @Nullable CultivationPalette palette) {
        updateTitleStatusLabel(commandBuilder, ref, store);

        // Read once, so every card in this pass compares against the same equipped id.
        final var currentTitleId = currentTitleId(store, ref);
        final var cardDocument = CultivationAPI.document(palette, TITLE_CARD_PATH);
        int index = 0;

        // The none card always takes index 0, so title cards start at index 1. refreshTitleStates
        // relies on this same offset.
        buildNoneCard(commandBuilder, eventBuilder, index, cardDocument, currentTitleId);
        index++;

        String lastSection = null;
        for (final var title : CultivationAPI.getTitles()) {
            // A hidden title is skipped before index advances, so card indices count only visible
            // titles.
            if (!title.isVisibleTo(playerRef)) continue;
            // With sections A, A, none, A in turn, captions show on the first card, not the
            // second, not on the none-section card, and again on the last. A null key resets
            // lastSection to null.
            final var showSectionCaption = title.getSectionKey() != null && !title.getSectionKey().equals(lastSection);
            lastSection = title.getSectionKey();

            buildTitleCard(commandBuilder, eventBuilder, index, title, playerRef, store, ref, currentTitleId,
                cardDocument, showSectionCaption);
            index++;
        }
    }

    /** The equipped title's id, or null when the player has no settings component. */
    @Nullable
    private static String currentTitleId(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        var settingsComponent = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        // Returns null when there is no settings component, and the component's own value
        // otherwise. Callers treat null and empty alike as no title.
        return settingsComponent != null ? settingsComponent.getTitleId() : null;
    }

    /** Sets {@code #TitleStatusLabel} to the equipped title's name, or the "none equipped" text. */
    private static void updateTitleStatusLabel(@Nonnull UICommandBuilder commandBuilder,
                                                @Nonnull Ref<EntityStore> ref,
                                                @Nonnull Store<EntityStore> store) {
        final var currentTitleId = currentTitleId(store, ref);
        // A null or empty id skips the lookup. An id the API no longer knows gives a null title,
        // which also shows the "none equipped" text.
        final var currentTitle = currentTitleId != null && !currentTitleId.isEmpty()
            ? CultivationAPI.getTitle(currentTitleId)
            : null;
        final var currentTitleName = currentTitle != null
            ? currentTitle.getName()
            : Text.of("server.customUI.cultivation.title.noneEquipped");
        commandBuilder.set("#TitleStatusLabel.TextSpans",
            Text.of("server.customUI.cultivation.title.status")
                .param("title", currentTitleName));
    }

    /** Fills the always-present "no title" card; selecting it clears the equipped title. */
    private static void buildNoneCard(@Nonnull UICommandBuilder commandBuilder,
                                       @Nonnull UIEventBuilder eventBuilder,
                                       int index,
                                       @Nonnull String cardDocument,
                                       @Nullable String currentTitleId) {
        commandBuilder.append("#TitleList", cardDocument);
        final var card = "#TitleList[" + index + "]";

        // The none card never shows a caption or a hint, whatever the title cards around it show.
        commandBuilder.set(card + " #SectionCaption.Visible", false);
        commandBuilder.set(card + " #Card #NameLabel.TextSpans", Text.of("server.customUI.cultivation.title.noTitleCard"));
        commandBuilder.set(card + " #Card #HintLabel.Visible", false);

        // The none card is the current one exactly when no title id is set, whether null or empty.
        final var isCurrent = currentTitleId == null || currentTitleId.isEmpty();
        // unlocked is always true here, so the none card shows either "selected" or "select" and
        // is never locked.
        updateTitleSelectButton(commandBuilder, index, isCurrent, true);

        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, card + " #Card #SelectButton",
            new EventData()
                .append(IdentityEventData.KEY_ACTION, IdentityEventData.ACTION_SELECT_TITLE)
                .append(IdentityEventData.KEY_TITLE, NONE_KEY));
    }

    /** Fills one title's card: its name, and for a locked title its hint when it has one. */
    private static void buildTitleCard(@Nonnull UICommandBuilder commandBuilder,
                                        @Nonnull UIEventBuilder eventBuilder,
                                        int index,
                                        @Nonnull CultivationTitle title,
                                        @Nonnull PlayerRef playerRef,
                                        @Nonnull Store<EntityStore> store,
                                        @Nonnull Ref<EntityStore> ref,
                                        @Nullable String currentTitleId,
                                        @Nonnull String cardDocument,
                                        boolean showSectionCaption) {
        commandBuilder.append("#TitleList", cardDocument);
        final var card = "#TitleList[" + index + "]";

        // Visible is always set, so the card shows no leftover caption when there is none.
        commandBuilder.set(card + " #SectionCaption.Visible", showSectionCaption);
        if (showSectionCaption) {
            commandBuilder.set(card + " #SectionCaption #SectionLabel.TextSpans", Text.of(title.getSectionKey()));
        }

        commandBuilder.set(card + " #Card #NameLabel.TextSpans", title.getName());

        // Written as getKey().equals so that a null currentTitleId simply gives false.
        final var isCurrent = title.getKey().equals(currentTitleId);
        // The equipped title counts as unlocked even if isUnlockedFor would now say no, so it
        // shows "selected" instead of "locked".
        final var unlocked = isCurrent || title.isUnlockedFor(store, ref, playerRef);

        final var hint = title.getHint();
        // Unlocked titles never show a hint. A locked title with a null hint shows none.
        final var showHint = !unlocked && hint != null;
        commandBuilder.set(card + " #Card #HintLabel.Visible", showHint);
        if (showHint) {
            commandBuilder.set(card + " #Card #HintLabel.TextSpans", hint);
        }

        updateTitleSelectButton(commandBuilder, index, isCurrent, unlocked);

        // The binding carries the title key rather than the index. TitleManager resolves the key,
        // so a click stays correct even if the listing changed.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, card + " #Card #SelectButton",
            new EventData()
                .append(IdentityEventData.KEY_ACTION, IdentityEventData.ACTION_SELECT_TITLE)
                .append(IdentityEventData.KEY_TITLE, title.getKey()));
    }

    /**
     * A title card's select button: selected (disabled) for the equipped title, locked
     * (disabled) when not unlocked, otherwise select (active).
     */
    private static void updateTitleSelectButton(@Nonnull UICommandBuilder commandBuilder,
                                                 int index,
                                                 boolean isCurrent,
                                                 boolean unlocked) {
        // The button selector depends only on the index, so build and refresh can both use this
        // method without holding a card selector.
        final var button = "#TitleList[" + index + "] #Card #SelectButton";
        final String labelKey;
        if (isCurrent)      labelKey = "server.customUI.cultivation.title.selectedButton";
        else if (!unlocked) labelKey = "server.customUI.cultivation.title.lockedButton";
        else                labelKey = "server.customUI.cultivation.title.selectButton";

        commandBuilder.set(button + ".Text", Text.of(labelKey));
        // The button is active only for an unlocked title that is not equipped.
        commandBuilder.set(button + ".Disabled", isCurrent || !unlocked);
    }


    /**
     * Builds the Gallery tab: one card per visible title, each showing its earned or
     * locked state, plus the earned/total count.
     */
    private void buildGallerySection(@Nonnull UICommandBuilder commandBuilder,
                                      @Nonnull Store<EntityStore> store,
                                      @Nonnull Ref<EntityStore> ref,
                                      @Nonnull PlayerRef playerRef,
                                      @Nullable CultivationPalette palette) {
        // Read once per build pass, so earned and total are counted against a single equipped id.
        final var currentTitleId = currentTitleId(store, ref);

        final var cardDocument = CultivationAPI.document(palette, GALLERY_CARD_PATH);
        int earned = 0;
        int total = 0;
        int index = 0;
        String lastSection = null;
        for (final var title : CultivationAPI.getTitles()) {
            if (!title.isVisibleTo(playerRef)) continue;
            // total counts every visible title. earned counts the unlocked ones plus the equipped
            // one. For example, 5 visible titles with 2 unlocked and 1 more equipped show 3 of 5.
            total++;

            final var isCurrent = title.getKey().equals(currentTitleId);
            final var unlocked = isCurrent || title.isUnlockedFor(store, ref, playerRef);
            if (unlocked) earned++;
            // Same caption rule as the Titles tab. Gallery has no none card, so its indices start
            // at 0.
            final var showSectionCaption = title.getSectionKey() != null && !title.getSectionKey().equals(lastSection);
            lastSection = title.getSectionKey();

            buildGalleryCard(commandBuilder, index, title, unlocked, isCurrent, cardDocument, showSectionCaption);
            index++;
        }

        commandBuilder.set("#GalleryStatusLabel.TextSpans",
            Text.of("server.customUI.cultivation.gallery.status")
                .param("earned", earned)
                .param("total", total));
    }

    /** Appends one gallery card and fills its section caption and state. */
    private static void buildGalleryCard(@Nonnull UICommandBuilder commandBuilder,
                                          int index,
                                          @Nonnull CultivationTitle title,
                                          boolean unlocked,
                                          boolean isCurrent,
                                          @Nonnull String cardDocument,
                                          boolean showSectionCaption) {
        commandBuilder.append("#GalleryList", cardDocument);
        // Appended in order, so this card sits at position index of #GalleryList.
        final var card = "#GalleryList[" + index + "]";
        commandBuilder.set(card + " #GallerySectionCaption.Visible", showSectionCaption);
        if (showSectionCaption) {
            commandBuilder.set(card + " #GallerySectionLabel.TextSpans", Text.of(title.getSectionKey()));
        }
        updateGalleryCardState(commandBuilder, card, title, unlocked, isCurrent);
    }

    /**
     * Shows exactly one of a gallery card's two state containers: earned shows the
     * title's name, plus the "worn" label when it is equipped; locked shows only a
     * generic locked label, never the title's name.
     */
    private static void updateGalleryCardState(@Nonnull UICommandBuilder commandBuilder,
                                                @Nonnull String card,
                                                @Nonnull CultivationTitle title,
                                                boolean unlocked,
                                                boolean isCurrent) {
        // The two containers take opposite values, so exactly one of them is shown.
        commandBuilder.set(card + " #GalleryEarned.Visible", unlocked);
        commandBuilder.set(card + " #GalleryLocked.Visible", !unlocked);

        if (unlocked) {
            commandBuilder.set(card + " #GalleryNameLabel.TextSpans", title.getName());
            // Visible is set on every call, so a title that is no longer equipped loses its worn
            // label when refreshed.
            commandBuilder.set(card + " #GalleryWornLabel.Visible", isCurrent);
            if (isCurrent) commandBuilder.set(card + " #GalleryWornLabel.TextSpans", Text.of("server.customUI.cultivation.gallery.worn"));
        } else {
            commandBuilder.set(card + " #GalleryLockedLabel.TextSpans", Text.of("server.customUI.cultivation.gallery.lockedName"));
        }
    }

    /**
     * Called after a race or title selection: updates every already-built gallery
     * card's state and the earned/total count in place.
     */
    private static void refreshGalleryStates(@Nonnull UICommandBuilder commandBuilder,
                                              @Nonnull Store<EntityStore> store,
                                              @Nonnull Ref<EntityStore> ref,
                                              @Nonnull PlayerRef playerRef) {
        // Must walk getTitles with the same visibility filter as buildGallerySection so each index
        // reaches the card built for that title.
        final var currentTitleId = currentTitleId(store, ref);
        int earned = 0;
        int total = 0;
        int index = 0;
        for (final var title : CultivationAPI.getTitles()) {
            if (!title.isVisibleTo(playerRef)) continue;
            total++;
            final var isCurrent = title.getKey().equals(currentTitleId);
            final var unlocked = isCurrent || title.isUnlockedFor(store, ref, playerRef);
            if (unlocked) earned++;
            // Only the state containers are updated. Captions set during build stay as they are.
            updateGalleryCardState(commandBuilder, "#GalleryList[" + index + "]", title, unlocked, isCurrent);
            index++;
        }
        commandBuilder.set("#GalleryStatusLabel.TextSpans",
            Text.of("server.customUI.cultivation.gallery.status")
                .param("earned", earned)
                .param("total", total));
    }

    /**
     * Handles one decoded client event by checking its fields in a fixed order: nav, then tab,
     * then the player check, then race, then title, then section action. The first match returns,
     * so an event with both Tab and Action set is treated only as a tab switch.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                 @Nonnull Store<EntityStore> store,
                                 @Nonnull IdentityEventData data) {
        // May be null. The nav and tab branches run before the validity check below, and the tab
        // branch can cope with a null player.
        final var playerRef = store.getComponent(ref, PlayerRef.getComponentType());

        // Shared nav bar - opens another panel instead of this page.
        if (data.nav != null) {
            // With no PlayerRef the nav click is dropped, and it still returns, so nothing else
            // handles it.
            if (playerRef != null) CultivationNav.open(store, ref, playerRef, data.nav);
            return;
        }

        // Tab switch — just swap which section and button show.
        if (data.tab != null) {
            // The raw client value is stored first and then checked. An unknown or now-hidden id
            // falls back to Race.
            selectedTabId = data.tab;
            // Computed fresh here rather than kept from build. With a null player it is empty, so
            // any registered tab id falls back to Race.
            final var registeredSections = visibleRegisteredSections(playerRef);
            resolveSelectedTab(registeredSections);
            final var updateCommand = new UICommandBuilder();
            updateTabs(updateCommand, registeredSections);
            // The update carries only the visibility and Disabled commands. No event builder is
            // passed, so the bindings made at build are kept.
            sendUpdate(updateCommand, (UIEventBuilder) null, false);
            return;
        }

        // Race, title and section actions all need a valid player for chat messages and unlock
        // checks.
        if (playerRef == null || !playerRef.isValid()) return;

        // Both the action name and its payload must be present. An action without a race falls
        // through to the later checks.
        if (IdentityEventData.ACTION_SELECT_RACE.equals(data.action) && data.race != null) {
            selectRace(ref, store, playerRef, data.race);
            return;
        }

        if (IdentityEventData.ACTION_SELECT_TITLE.equals(data.action) && data.title != null) {
            selectTitle(ref, store, playerRef, data.title);
            return;
        }

        // Anything else is a route to a registered third-party section (carries SectionId etc.)
        if (data.sectionId != null && data.sectionAction != null) {
            handleSectionAction(store, ref, playerRef, data.sectionId, data.sectionAction, data.sectionValue);
        }
    }

    /**
     * Routes one interaction to the right registered section's
     * {@link IdentitySection#handleAction}, then sends any page changes it queued.
     * An unknown or hidden section id is a silent no-op. A throw from the section is
     * caught and logged, and nothing is sent.
     */
    private void handleSectionAction(@Nonnull Store<EntityStore> store,
                                      @Nonnull Ref<EntityStore> ref,
                                      @Nonnull PlayerRef playerRef,
                                      @Nonnull String sectionId,
                                      @Nonnull String action,
                                      @Nullable String value) {
        // An id unknown to the API is ignored with no message.
        final var section = CultivationAPI.getIdentitySection(sectionId);
        if (section == null) return;

        // Find which #RegisteredSectionList cell belongs to this section.
        final var registeredSections = visibleRegisteredSections(playerRef);
        // -1 stays when the section is registered but not visible to this player, and that action
        // is dropped.
        int index = -1;
        for (int i = 0; i < registeredSections.size(); i++) {
            if (registeredSections.get(i).getId().equals(sectionId)) {
                index = i;
                break;
            }
        }
        if (index < 0) return;

        // The index comes from the list computed now, which matches the built cell only while
        // visibility and order are the same as when the page was built.
        final var selector = REGISTERED_SECTION_LIST + "[" + index + "]";
        final var commandBuilder = new UICommandBuilder();
        final var eventBuilder = new UIEventBuilder();
        try {
            final var context = new IdentitySectionContext(
                commandBuilder, eventBuilder, store, ref, playerRef,
                CultivationAPI.getPalette(store, ref), selector, sectionId);
            section.handleAction(context, action, value);
        } catch (Throwable throwable) {
            Cultivation.LOGGER.atWarning().withCause(throwable).log(
                "IdentitySection '%s' threw while handling action '%s' - ignoring it.", sectionId, action);
            // Returning here drops anything the section queued before it threw, so a partial
            // change never reaches the client.
            return;
        }

        // Unlike the other updates, this one sends the event builder, so a section can bind new
        // events in the cells it changes.
        sendUpdate(commandBuilder, eventBuilder, false);
    }


    /**
     * Applies a race selection right away, reports the result in chat, then updates
     * the Race tab's status line, every race card's eligibility and select button, and
     * the Titles and Gallery states in place.
     */
    private void selectRace(@Nonnull Ref<EntityStore> ref,
                             @Nonnull Store<EntityStore> store,
                             @Nonnull PlayerRef playerRef,
                             @Nonnull String raceId) {
        // Resolved from the id in the event and handed to RaceManager, which decides the outcome.
        final var newRace = PlayerRace.get(raceId);

        var cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        var raceComponent = store.getComponent(ref, RaceComponent.getComponentType());
        // Without either component the click does nothing: there is no chat message and no
        // refresh.
        if (cultivation == null || raceComponent == null) return;

        // Every result, handled or not, still reaches the refresh below, so the cards always match
        // the components after the call.
        final var result = RaceManager.selectRace(store, ref, raceComponent, cultivation, newRace);
        switch (result) {
            case SUCCESS ->
                playerRef.sendMessage(Text.of("server.cultivation.race.playerMsg.chosen").param("race", newRace.toMessage()));
            case NOT_ELIGIBLE ->
                playerRef.sendMessage(Text.of("server.cultivation.race.playerMsg.notEligible"));
            case NO_CHANGES_LEFT ->
                playerRef.sendMessage(Text.of("server.cultivation.race.playerMsg.noChoicesLeft"));
            case SAME_RACE ->
                playerRef.sendMessage(Text.of("server.cultivation.race.playerMsg.alreadyThatRace"));
            default -> {
            }
        }

        var commandBuilder = new UICommandBuilder();
        updateRaceStatusLabel(commandBuilder, ref, store);

        // Read after RaceManager.selectRace, so it reflects whatever that call left in the
        // component, whether or not the race changed.
        final var currentRace = raceComponent.getRace();
        int index = 0;
        // Walks PlayerRace.all() in the same order as buildRaceSection, so each index reaches the
        // card built for that race.
        for (final var race : PlayerRace.all()) {
            final var config = Cultivation.getRaceConfig(race);
            final var card = "#RaceList[" + index + "]";
            // Only eligibility and the button change. Name, description and stats are left as
            // built.
            commandBuilder.set(card + " #EligibilityLabel.TextSpans", eligibilityText(config, cultivation, race));
            updateRaceSelectButton(commandBuilder, card, race, cultivation, currentRace);
            index++;
        }

        // Titles and Gallery are recomputed as well, because their unlock checks read the same
        // entity store the race change wrote to.
        refreshTitleStates(commandBuilder, store, ref, playerRef);
        refreshGalleryStates(commandBuilder, store, ref, playerRef);

        // The race refresh, title refresh and gallery refresh are sent together in a single
        // update.
        sendUpdate(commandBuilder, (UIEventBuilder) null, false);
    }

    /**
     * Equips or clears a title right away via {@link TitleManager}, reports the result
     * in chat, then refreshes the Titles and Gallery states in place.
     */
    private void selectTitle(@Nonnull Ref<EntityStore> ref,
                              @Nonnull Store<EntityStore> store,
                              @Nonnull PlayerRef playerRef,
                              @Nonnull String titleKey) {
        // NONE_KEY becomes null, which TitleManager.equip takes as a request to clear the title.
        final var requested = NONE_KEY.equals(titleKey) ? null : titleKey;
        final var result = TitleManager.equip(store, ref, playerRef, requested);
        switch (result) {
            case SUCCESS -> {
                // If the API cannot resolve the key, the chat message falls back to the raw
                // requested key.
                final var equippedTitle = CultivationAPI.getTitle(requested);
                playerRef.sendMessage(Text.of("server.cultivation.title.playerMsg.equipped")
                    .param("title", equippedTitle != null ? equippedTitle.getName() : Message.raw(requested)));
            }
            case CLEARED ->
                playerRef.sendMessage(Text.of("server.cultivation.title.playerMsg.cleared"));
            case NOT_EARNED ->
                playerRef.sendMessage(Text.of("server.cultivation.title.playerMsg.notEarned"));
            case NOT_FOUND ->
                playerRef.sendMessage(Text.of("server.cultivation.title.playerMsg.unknown"));
            default -> {
            }
        }

        // The refresh runs whatever the result, so a rejected choice also resets the buttons to
        // their true state.
        var commandBuilder = new UICommandBuilder();
        refreshTitleStates(commandBuilder, store, ref, playerRef);
        refreshGalleryStates(commandBuilder, store, ref, playerRef);
        sendUpdate(commandBuilder, (UIEventBuilder) null, false);
    }

    /**
     * Called after a race or title selection: updates the title status line and every
     * already-built title card's select button in place.
     */
    private static void refreshTitleStates(@Nonnull UICommandBuilder commandBuilder,
                                            @Nonnull Store<EntityStore> store,
                                            @Nonnull Ref<EntityStore> ref,
                                            @Nonnull PlayerRef playerRef) {
        updateTitleStatusLabel(commandBuilder, ref, store);

        final var currentTitleId = currentTitleId(store, ref);
        int index = 0;
        // The none card at index 0 is refreshed first with the same rule as buildNoneCard, and the
        // title cards follow from index 1.
        updateTitleSelectButton(commandBuilder, index, currentTitleId == null || currentTitleId.isEmpty(), true);
        index++;
        // Must use the same source, order and visibility filter as buildTitleSection so each index
        // reaches its card.
        for (final var title : CultivationAPI.getTitles()) {
            if (!title.isVisibleTo(playerRef)) continue;
            // Objects.equals here stands in for the getKey().equals used at build, and gives the
            // same result when currentTitleId is null.
            final var isCurrent = Objects.equals(title.getKey(), currentTitleId);
            final var unlocked = isCurrent || title.isUnlockedFor(store, ref, playerRef);
            updateTitleSelectButton(commandBuilder, index, isCurrent, unlocked);
            index++;
        }
    }


    /**
     * One decoded client event. Each field stays null unless the event carried its key, and
     * handleDataEvent uses null to mean the field was not sent.
     */
    public static class IdentityEventData {
        /**
         * Keys shared by the codec and the EventData bindings made in build, so renaming one side
         * breaks the match.
         */
        static final String KEY_ACTION        = "Action";
        static final String KEY_RACE          = "Race";
        static final String KEY_TITLE         = "Title";
        static final String KEY_TAB           = "Tab";

        /**
         * Values of the Action key that handleDataEvent recognises. Any other value reaches only
         * the section-action branch.
         */
        static final String ACTION_SELECT_RACE  = "selectRace";
        static final String ACTION_SELECT_TITLE = "selectTitle";

        /**
         * Fixed tab ids. Registered sections use their own ids in the same Tab field.
         */
        static final String TAB_RACE    = "race";
        static final String TAB_TITLES  = "titles";
        static final String TAB_GALLERY = "gallery";

        /**
         * Each KeyedCodec maps one event key to a String field through the setter and getter
         * lambdas given next to it.
         */
        public static final BuilderCodec<IdentityEventData> CODEC = BuilderCodec.builder(IdentityEventData.class, IdentityEventData::new)
            .addField(new KeyedCodec<>(KEY_ACTION,  Codec.STRING), (d, s) -> d.action  = s, d -> d.action)
            .addField(new KeyedCodec<>(KEY_RACE,    Codec.STRING), (d, s) -> d.race    = s, d -> d.race)
            .addField(new KeyedCodec<>(KEY_TITLE,   Codec.STRING), (d, s) -> d.title   = s, d -> d.title)
            .addField(new KeyedCodec<>(KEY_TAB,     Codec.STRING), (d, s) -> d.tab     = s, d -> d.tab)
            .addField(new KeyedCodec<>("Nav", Codec.STRING), (d, s) -> d.nav = s, d -> d.nav)
            // Fields for clicks inside a registered section; handled by that section's
            // handleAction, not by the built-in race/title/tab branches.
            .addField(new KeyedCodec<>("SectionId",     Codec.STRING), (d, s) -> d.sectionId     = s, d -> d.sectionId)
            .addField(new KeyedCodec<>("SectionAction", Codec.STRING), (d, s) -> d.sectionAction = s, d -> d.sectionAction)
            .addField(new KeyedCodec<>("@SectionValue", Codec.STRING), (d, s) -> d.sectionValue  = s, d -> d.sectionValue)
            .build();

        /**
         * Action name. It is used only together with race or title.
         */
        private String action;
        private String race;
        private String title;
        /**
         * Tab id from a tab button. When set, it takes priority over every field below except nav.
         */
        private String tab;
        /**
         * Nav target, passed unchanged to CultivationNav.open.
         */
        private String nav;
        /**
         * Section routing fields. sectionId and sectionAction are both required, and sectionValue
         * may be null.
         */
        private String sectionId;
        private String sectionAction;
        private String sectionValue;
    }
}
