/*
 * Builds the page where a player picks one elemental spiritual root, and handles that page's
 * clicks. build reads the palette, the player's DaoComponent and the Dao config. It then writes
 * the current-root, hint and affinity labels and appends one button per element into a classic row
 * and, when mutant roots are enabled, a shadow row. handleDataEvent decodes DaoEventData and
 * checks the fields in a fixed order: a nav tab, then a link action, then an element choice that
 * goes through DaoManager.choose. After a choice it reopens the page through CultivationNav so
 * build runs again; the page keeps no state of its own between events.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Text;

/** Dao / spiritual root selection page. */
public class DaoUIPage extends InteractiveCustomUIPage<DaoUIPage.DaoEventData> {

    /**
     * Neither path is appended raw; each goes through CultivationAPI.document with the palette
     * first.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/DaoPage.ui";
    private static final String ELEMENT_BUTTON_PATH = "Pages/Cultivation/DaoElementButton.ui";

    /**
     * DaoEventData.CODEC decodes the payloads that the bindings made in build and
     * appendElementButton send back.
     */
    public DaoUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, DaoEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        // The page document must be appended before any set call below, because those calls target
        // selectors inside it.
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (navPlayerRef != null && navPlayerRef.isValid()) {
            // Tabs are only built for a valid player component; otherwise the page renders without
            // them.
            CultivationNav.build(commandBuilder, eventBuilder, navPlayerRef, "dao", palette);
        }

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // Unlike cultivation, dao is used below without a null check, since it comes from
        // getOrCreate.
        DaoComponent dao = DaoManager.getOrCreate(store, ref);
        // Read once here; this one flag drives both the shadow row visibility and whether shadow
        // buttons are appended.
        boolean mutantRootsEnabled = Cultivation.getDaoConfig().get().isMutantRootsEnabled();

        DaoElement chosen = dao.getChosenElement();
        if (chosen != null) {
            // A chosen root fills TextSpans with a parameterised message, while the no-root case
            // sets plain Text.
            commandBuilder.set("#CurrentDaoLabel.TextSpans", Text
                    .of("server.customUI.cultivation.spiritualroot.current")
                    .param("element", Text.of(chosen.getTranslationKey())));
        } else {
            commandBuilder.set("#CurrentDaoLabel.Text",
                    Text.of("server.customUI.cultivation.spiritualroot.none"));
        }

        // Switch hint with the qi cost and cooldown (in hours) of changing the root.
        if (cultivation != null) {
            // The cost is cast to int, which truncates, so a cost of 12.9 shows as 12; the
            // cooldown hours are rounded, so 1.5 shows as 2.
            commandBuilder.set("#HintLabel.TextSpans", Text
                    .of("server.customUI.cultivation.spiritualroot.hint")
                    .param("cost", (int) DaoManager.getSwitchQiCost(cultivation))
                    .param("cooldown", Math.round(
                            Cultivation.getDaoConfig().get().getDaoSwitchCooldownHours())));
        }

        // One button per element, per ring row. The Shadow ring row below is not built at all
        // until mutant roots are enabled. The currently chosen element's button is disabled, not
        // hidden, so "this is your root" always reads at a glance.
        String elementButtonDocument = CultivationAPI.document(palette, ELEMENT_BUTTON_PATH);
        // The index counts only CLASSIC elements, so button selectors run #ClassicRow[0], [1], …
        // without gaps even if enum constants of other rings sit between them.
        int classicIndex = 0;
        for (DaoElement element : DaoElement.values()) {
            if (element.getRing() == DaoElement.Ring.CLASSIC) {
                appendElementButton(commandBuilder, eventBuilder, elementButtonDocument, "#ClassicRow", classicIndex++,
                        element, chosen);
            }
        }

        // Visibility is set on every build in both directions, so the page stays consistent if the
        // config flag changes between opens.
        commandBuilder.set("#ShadowRingHeading.Visible", mutantRootsEnabled);
        commandBuilder.set("#ShadowRow.Visible", mutantRootsEnabled);
        commandBuilder.set("#MutantLockedLabel.Visible", !mutantRootsEnabled);
        if (mutantRootsEnabled) {
            int shadowIndex = 0;
            for (DaoElement element : DaoElement.values()) {
                if (element.getRing() == DaoElement.Ring.SHADOW) {
                    appendElementButton(commandBuilder, eventBuilder, elementButtonDocument, "#ShadowRow",
                            shadowIndex++, element, chosen);
                }
            }
        } else {
            // Explains the lock instead of leaving a blank panel where the Shadow ring row would
            // be.
            commandBuilder.set("#MutantLockedLabel.Text",
                    Text.of("server.customUI.cultivation.spiritualroot.mutantLocked"));
        }

        // Affinity breakdown, omitted while no affinity has been gained yet so a fresh character
        // does not read an empty row.
        StringBuilder affinitySummary = new StringBuilder();
        // Elements with zero affinity are skipped. Names are enum names, and values are truncated:
        // FIRE 12.7 and WATER 3 give "FIRE 12  WATER 3", and an affinity of 0.5 still appears as
        // "X 0".
        for (DaoElement element : DaoElement.values()) {
            float affinity = dao.getAffinity(element);
            if (affinity > 0F) {
                if (affinitySummary.length() > 0) {
                    affinitySummary.append("  ");
                }
                affinitySummary.append(element.name()).append(' ').append((int) affinity);
            }
        }
        if (affinitySummary.length() > 0) {
            commandBuilder.set("#AffinityLabel.TextSpans", Text
                    .of("server.customUI.cultivation.spiritualroot.affinities")
                    .param("affinities", affinitySummary.toString()));
        }

        // Links that open the mastery rankings / inheritance pages in place
        // (CultivationAPI.openMenuPage).
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#DaoMasteryLinkButton",
                new EventData().append(DaoEventData.KEY_ACTION, DaoEventData.ACTION_OPEN_MASTERY));
        // These two bindings send only an Action value, which handleDataEvent checks before the
        // element branch.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#DaoInheritanceLinkButton",
                new EventData().append(DaoEventData.KEY_ACTION, DaoEventData.ACTION_OPEN_INHERITANCE));
    }

    /**
     * Appends one copy of the button document into the row and then addresses it as row[index].
     * Callers must pass, as index, the number of buttons already appended to that row in this
     * build; otherwise the set calls hit a different child.
     */
    private void appendElementButton(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
            @Nonnull String elementButtonDocument, @Nonnull String rowSelector, int index,
            @Nonnull DaoElement element, @Nullable DaoElement chosen) {
        String buttonSelector = rowSelector + "[" + index + "]";
        commandBuilder.append(rowSelector, elementButtonDocument);
        commandBuilder.set(buttonSelector + ".Text", Text.of(element.getTranslationKey()));
        commandBuilder.set(buttonSelector + ".TooltipText", Text
                .of("server.customUI.cultivation.spiritualroot.elementTooltip")
                .param("overcomes", Text.of(element.overcomes().getTranslationKey()))
                .param("overcomeBy", Text.of(element.overcomeBy().getTranslationKey())));
        // The chosen element's button gets no event binding, so pressing it sends nothing back to
        // handleDataEvent.
        if (chosen == element) {
            commandBuilder.set(buttonSelector + ".Disabled", true);
        } else {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, buttonSelector,
                    new EventData().append(DaoEventData.KEY_ELEMENT, element.name()));
        }
    }

    /**
     * Each binding in this class sends a single key, and the checks run nav, then action, then
     * element, each returning early. If one payload carried several keys, only the first matching
     * branch would run.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
            @Nonnull DaoEventData data) {
        // Navigation tab pressed: route to the selected page.
        if (data.nav != null) {
            PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (navPlayerRef != null) {
                CultivationNav.open(store, ref, navPlayerRef, data.nav);
            }
            return;
        }

        // Open the ranking / inheritance pages in place rather than falling through to the
        // switch-element logic below.
        if (DaoEventData.ACTION_OPEN_MASTERY.equals(data.action)) {
            openLinkedPage(ref, store, DaoMasteryRankingsUIPage::new);
            return;
        }
        if (DaoEventData.ACTION_OPEN_INHERITANCE.equals(data.action)) {
            openLinkedPage(ref, store, DaoInheritanceUIPage::new);
            return;
        }

        // A payload with neither nav, a known action nor an element is ignored without rebuilding
        // the page.
        if (data.element == null) {
            return;
        }

        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // Names that fromName cannot map come back null and are dropped by the check below, before
        // any state changes.
        DaoElement element = DaoElement.fromName(data.element);
        if (playerRef == null
                || !playerRef.isValid() || cultivation == null
                || element == null) {
            return;
        }

        DaoComponent dao = DaoManager.getOrCreate(store, ref);
        // Each failure result maps to its own message. The default branch sends nothing, but the
        // page is still reopened below.
        DaoManager.ChooseResult result = DaoManager.choose(store, ref, dao, cultivation, element);
        switch (result) {
            case SUCCESS -> playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.chosen")
                    .param("element", Text.of(element.getTranslationKey())));
            case DISABLED -> playerRef
                    .sendMessage(Text.of("server.cultivation.dao.playerMsg.disabled"));
            case ROOT_DISABLED -> playerRef
                    .sendMessage(Text.of("server.cultivation.dao.playerMsg.rootDisabled"));
            case REALM_TOO_LOW -> playerRef
                    .sendMessage(Text.of("server.cultivation.dao.playerMsg.realmTooLow"));
            case SWITCH_DISABLED -> playerRef
                    .sendMessage(Text.of("server.cultivation.dao.playerMsg.switchDisabled"));
            case ON_COOLDOWN -> playerRef
                    .sendMessage(Text.of("server.cultivation.dao.playerMsg.onCooldown"));
            case NOT_ENOUGH_QI -> playerRef
                    .sendMessage(Text.of("server.cultivation.dao.playerMsg.notEnoughQi")
                            .param("cost", String
                                    .valueOf((int) DaoManager.getSwitchQiCost(cultivation))));
            default -> {
            }
        }

        // Rebuild the page so the current-element label and hint reflect the new state.
        CultivationNav.open(store, ref, playerRef, "dao");
    }

    /**
     * Builds the linked page only after the player is confirmed valid, passing the PlayerRef to
     * the factory, for example DaoMasteryRankingsUIPage::new.
     */
    private static void openLinkedPage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
            @Nonnull Function<PlayerRef, CustomUIPage> factory) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        CultivationAPI.openMenuPage(store, ref, factory.apply(playerRef));
    }

    /**
     * Carries three optional string fields, filled from the Element, Nav and Action keys. No
     * binding in this class appends the Nav key.
     */
    public static class DaoEventData {

        static final String KEY_ELEMENT = "Element";
        static final String KEY_ACTION = "Action";
        static final String ACTION_OPEN_MASTERY = "openDaoMastery";
        static final String ACTION_OPEN_INHERITANCE = "openDaoInheritance";

        public static final BuilderCodec<DaoEventData> CODEC = BuilderCodec
                .builder(DaoEventData.class,
                        DaoEventData::new)
                .addField(new KeyedCodec<>(KEY_ELEMENT, Codec.STRING), (e, s) -> e.element = s,
                        e -> e.element)
                .addField(new KeyedCodec<>("Nav", Codec.STRING), (e, s) -> e.nav = s,
                        e -> e.nav)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (e, s) -> e.action = s,
                        e -> e.action)
                .build();

        private String element;
        private String nav;
        private String action;
    }

}
