package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationMeditationAura;
import plugin.siren.API.CultivationPalette;
import plugin.siren.API.CultivationPaletteLock;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.CultivationDifficulty;
import plugin.siren.ECS.HudPosition;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.SpiritSenseRange;
import plugin.siren.Utils.SpiritSenseStage;
import plugin.siren.Utils.Text;

/**
 * The cultivation Settings page — the per-player HUD, spirit-sense and aura
 * switches, HUD placement, and the theme, meditation-aura and difficulty pickers.
 *
 * <p>Each change is written to this player's {@link CultivationSettingsComponent}
 * right away; HUD changes add, remove or refresh the {@link CultivationHud} for
 * THIS player.</p>
 */
public class CultivationSettingsUIPage
        extends InteractiveCustomUIPage<CultivationSettingsUIPage.SettingsEventData> {

    /**
     * This path goes through CultivationAPI.document together with the player's palette, rather
     * than being appended directly.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/CultivationSettingsPage.ui";

    // Dropdown entry cap: the default entry plus available entries up to this
    // count; the currently-worn entry is always listed even past the cap.
    private static final int THEME_ENTRY_CAP = 14;

    /**
     * Event payload posted by the page's toggles, dropdowns and buttons. Each
     * field is {@code null} unless its control fired.
     */
    public static class SettingsEventData {
        /**
         * Keys starting with @ are filled from a control's .Value at event time. HudPosition,
         * Nudge and Action carry fixed strings set when the binding is made.
         */
        static final String KEY_HUD_ENABLED = "@HudEnabled";
        static final String KEY_SENSE_ENABLED = "@SenseEnabled";
        static final String KEY_LINE_QI_FLOW = "@LineQiFlow";
        static final String KEY_LINE_READINESS = "@LineReadiness";
        static final String KEY_LINE_SENSE = "@LineSense";
        static final String KEY_LINE_SECT = "@LineSect";
        static final String KEY_LINE_QUEST = "@LineQuest";
        static final String KEY_LINE_INJURY = "@LineInjury";
        static final String KEY_AURA_ENABLED = "@AuraEnabled";
        static final String KEY_AURA_SELF = "@AuraSelf";
        static final String KEY_AURA_OTHERS = "@AuraOthers";
        static final String KEY_MASTERY_AURA_ENABLED = "@MasteryAuraEnabled";
        static final String KEY_TRANSCENDENT_AURA_ENABLED = "@TranscendentAuraEnabled";
        static final String KEY_GRAND_DAO_AURA_ENABLED = "@GrandDaoAuraEnabled";
        static final String KEY_HUD_POSITION = "HudPosition";
        static final String KEY_NUDGE = "Nudge";
        static final String KEY_THEME = "@Theme";
        static final String KEY_MEDITATION_AURA = "@MeditationAura";
        static final String KEY_DIFFICULTY = "@Difficulty";
        /**
         * These values must match the cases in handleNudge; any other string is ignored there.
         */
        static final String NUDGE_IN = "in";
        static final String NUDGE_OUT = "out";
        static final String NUDGE_UP = "up";
        static final String NUDGE_DOWN = "down";
        static final String NUDGE_RESET = "reset";
        /**
         * Action values are compared at the top of handleDataEvent. An unknown action falls
         * through to the later branches.
         */
        static final String KEY_ACTION = "Action";
        static final String ACTION_OPEN_PROFILES = "openProfiles";
        static final String ACTION_OPEN_KEYBINDS = "openKeybinds";

        /** The HUD-enabled toggle state as posted; {@code null} when absent. */
        private Boolean hudEnabled;
        /** The spirit-sense master toggle. */
        private Boolean senseEnabled;
        /** Per-line HUD toggles; {@code null} when absent. */
        private Boolean lineQiFlow;
        private Boolean lineReadiness;
        private Boolean lineSense;
        private Boolean lineSect;
        private Boolean lineQuest;
        private Boolean lineInjury;
        /** Aura toggles; {@code null} when absent. */
        private Boolean auraEnabled;
        private Boolean auraSelf;
        private Boolean auraOthers;
        /** Mastery, transcendent and grand-dao aura toggles; {@code null} when absent. */
        private Boolean masteryAuraEnabled;
        private Boolean transcendentAuraEnabled;
        private Boolean grandDaoAuraEnabled;
        /** The HUD nudge direction posted by an arrow click; {@code null} when not a nudge. */
        private String nudge;
        /** The chosen corner name posted by a corner button; {@code null} when not a corner click. */
        private String hudPosition;
        /** The theme dropdown's current value when it changes. */
        private String theme;
        private String meditationAura;
        private String difficulty;
        /** The navigation target the player clicked; {@code null} on other events. */
        private String nav;
        private String action;

        /**
         * Fields absent from a payload stay null. Every null check in handleDataEvent relies on
         * that.
         */
        public static final BuilderCodec<SettingsEventData> CODEC = BuilderCodec.<SettingsEventData>builder(
                        SettingsEventData.class, SettingsEventData::new)
                .addField(new KeyedCodec<>(KEY_HUD_ENABLED, Codec.BOOLEAN),
                        (entry, b) -> entry.hudEnabled = b, entry -> entry.hudEnabled)
                .addField(new KeyedCodec<>(KEY_SENSE_ENABLED, Codec.BOOLEAN),
                        (entry, b) -> entry.senseEnabled = b, entry -> entry.senseEnabled)
                .addField(new KeyedCodec<>(KEY_LINE_QI_FLOW, Codec.BOOLEAN),
                        (entry, b) -> entry.lineQiFlow = b, entry -> entry.lineQiFlow)
                .addField(new KeyedCodec<>(KEY_LINE_READINESS, Codec.BOOLEAN),
                        (entry, b) -> entry.lineReadiness = b, entry -> entry.lineReadiness)
                .addField(new KeyedCodec<>(KEY_LINE_SENSE, Codec.BOOLEAN),
                        (entry, b) -> entry.lineSense = b, entry -> entry.lineSense)
                .addField(new KeyedCodec<>(KEY_LINE_SECT, Codec.BOOLEAN),
                        (entry, b) -> entry.lineSect = b, entry -> entry.lineSect)
                .addField(new KeyedCodec<>(KEY_LINE_QUEST, Codec.BOOLEAN),
                        (entry, b) -> entry.lineQuest = b, entry -> entry.lineQuest)
                .addField(new KeyedCodec<>(KEY_LINE_INJURY, Codec.BOOLEAN),
                        (entry, b) -> entry.lineInjury = b, entry -> entry.lineInjury)
                .addField(new KeyedCodec<>(KEY_AURA_ENABLED, Codec.BOOLEAN),
                        (entry, b) -> entry.auraEnabled = b, entry -> entry.auraEnabled)
                .addField(new KeyedCodec<>(KEY_AURA_SELF, Codec.BOOLEAN),
                        (entry, b) -> entry.auraSelf = b, entry -> entry.auraSelf)
                .addField(new KeyedCodec<>(KEY_AURA_OTHERS, Codec.BOOLEAN),
                        (entry, b) -> entry.auraOthers = b, entry -> entry.auraOthers)
                .addField(new KeyedCodec<>(KEY_MASTERY_AURA_ENABLED, Codec.BOOLEAN),
                        (entry, b) -> entry.masteryAuraEnabled = b, entry -> entry.masteryAuraEnabled)
                .addField(new KeyedCodec<>(KEY_TRANSCENDENT_AURA_ENABLED, Codec.BOOLEAN),
                        (entry, b) -> entry.transcendentAuraEnabled = b, entry -> entry.transcendentAuraEnabled)
                .addField(new KeyedCodec<>(KEY_GRAND_DAO_AURA_ENABLED, Codec.BOOLEAN),
                        (entry, b) -> entry.grandDaoAuraEnabled = b, entry -> entry.grandDaoAuraEnabled)
                .addField(new KeyedCodec<>(KEY_NUDGE, Codec.STRING),
                        (entry, s) -> entry.nudge = s, entry -> entry.nudge)
                .addField(new KeyedCodec<>(KEY_HUD_POSITION, Codec.STRING),
                        (entry, s) -> entry.hudPosition = s, entry -> entry.hudPosition)
                .addField(new KeyedCodec<>(KEY_THEME, Codec.STRING),
                        (entry, s) -> entry.theme = s, entry -> entry.theme)
                .addField(new KeyedCodec<>(KEY_MEDITATION_AURA, Codec.STRING),
                        (entry, s) -> entry.meditationAura = s, entry -> entry.meditationAura)
                .addField(new KeyedCodec<>(KEY_DIFFICULTY, Codec.STRING),
                        (entry, s) -> entry.difficulty = s, entry -> entry.difficulty)
                .addField(new KeyedCodec<>("Nav", Codec.STRING),
                        (entry, s) -> entry.nav = s, entry -> entry.nav)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                        (entry, s) -> entry.action = s, entry -> entry.action)
                .build();
    }

    public CultivationSettingsUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, SettingsEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder,
                      @Nonnull Store<EntityStore> store) {
        CultivationSettingsComponent settings = store.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        // A player without a settings component sees every toggle on. The same null-means-on rule
        // applies to each checkbox below.
        boolean hudEnabled = settings == null || settings.isHudEnabled();
        // The player's current palette styles the page document.
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);

        // The document is appended before any set, so the selectors targeted below exist on the
        // page.
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        buildThemeRow(commandBuilder, eventBuilder, store, ref, palette);
        buildMeditationAuraRow(commandBuilder, eventBuilder, store, ref);
        buildDifficultyRow(commandBuilder, eventBuilder, store, ref);

        // Initial toggle state — painted before the value-changed binding fires.
        commandBuilder.set("#HudToggle #CheckBox.Value", hudEnabled);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#HudToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_HUD_ENABLED,
                        "#HudToggle #CheckBox.Value"),
                false);

        // Spirit-sense master switch, before the per-line toggles.
        commandBuilder.set("#SenseToggle #CheckBox.Value",
                settings == null || settings.isSenseEnabled());
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#SenseToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_SENSE_ENABLED,
                        "#SenseToggle #CheckBox.Value"),
                false);
        // Spirit-sense hint — explains the radius + whether it goes precise.
        buildSenseHint(commandBuilder, store, ref);

        // Initial per-line toggle state — painted before the value-changed binding fires.
        commandBuilder.set("#HudQiFlowToggle #CheckBox.Value",
                settings == null || settings.isHudQiFlowEnabled());
        commandBuilder.set("#HudReadinessToggle #CheckBox.Value",
                settings == null || settings.isHudReadinessEnabled());
        commandBuilder.set("#HudSenseLineToggle #CheckBox.Value",
                settings == null || settings.isHudSenseEnabled());
        commandBuilder.set("#HudSectLineToggle #CheckBox.Value",
                settings == null || settings.isHudSectEnabled());
        commandBuilder.set("#HudQuestLineToggle #CheckBox.Value",
                settings == null || settings.isHudQuestEnabled());
        commandBuilder.set("#HudInjuryLineToggle #CheckBox.Value",
                settings == null || settings.isHudInjuryEnabled());
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#HudQiFlowToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_LINE_QI_FLOW,
                        "#HudQiFlowToggle #CheckBox.Value"),
                false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#HudReadinessToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_LINE_READINESS,
                        "#HudReadinessToggle #CheckBox.Value"),
                false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#HudSenseLineToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_LINE_SENSE,
                        "#HudSenseLineToggle #CheckBox.Value"),
                false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#HudSectLineToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_LINE_SECT,
                        "#HudSectLineToggle #CheckBox.Value"),
                false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#HudQuestLineToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_LINE_QUEST,
                        "#HudQuestLineToggle #CheckBox.Value"),
                false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#HudInjuryLineToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_LINE_INJURY,
                        "#HudInjuryLineToggle #CheckBox.Value"),
                false);

        // Initial aura toggle state — painted before the value-changed bindings fire.
        commandBuilder.set("#AuraToggle #CheckBox.Value",
                settings == null || settings.isAuraEnabled());
        commandBuilder.set("#AuraSelfToggle #CheckBox.Value",
                settings == null || settings.isAuraSelfEnabled());
        commandBuilder.set("#AuraOthersToggle #CheckBox.Value",
                settings == null || settings.isAuraOthersEnabled());
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#AuraToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_AURA_ENABLED,
                        "#AuraToggle #CheckBox.Value"),
                false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#AuraSelfToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_AURA_SELF,
                        "#AuraSelfToggle #CheckBox.Value"),
                false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#AuraOthersToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_AURA_OTHERS,
                        "#AuraOthersToggle #CheckBox.Value"),
                false);
        buildAuraHint(commandBuilder, store, ref);

        // Mastery, transcendent and grand-dao aura toggles, below the core aura switches.
        commandBuilder.set("#MasteryAuraToggle #CheckBox.Value",
                settings == null || settings.isMasteryAuraEnabled());
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#MasteryAuraToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_MASTERY_AURA_ENABLED,
                        "#MasteryAuraToggle #CheckBox.Value"),
                false);
        commandBuilder.set("#TranscendentAuraToggle #CheckBox.Value",
                settings == null || settings.isTranscendentAuraEnabled());
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#TranscendentAuraToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_TRANSCENDENT_AURA_ENABLED,
                        "#TranscendentAuraToggle #CheckBox.Value"),
                false);
        commandBuilder.set("#GrandDaoAuraToggle #CheckBox.Value",
                settings == null || settings.isGrandDaoAuraEnabled());
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#GrandDaoAuraToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_GRAND_DAO_AURA_ENABLED,
                        "#GrandDaoAuraToggle #CheckBox.Value"),
                false);

        // HUD nudge arrows — each click moves this player's HUD one step; the
        // offset label tracks the current {@code (x, y)}.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#HudNudgeInButton",
                EventData.of(SettingsEventData.KEY_NUDGE, SettingsEventData.NUDGE_IN));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#HudNudgeOutButton",
                EventData.of(SettingsEventData.KEY_NUDGE, SettingsEventData.NUDGE_OUT));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#HudNudgeUpButton",
                EventData.of(SettingsEventData.KEY_NUDGE, SettingsEventData.NUDGE_UP));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#HudNudgeDownButton",
                EventData.of(SettingsEventData.KEY_NUDGE, SettingsEventData.NUDGE_DOWN));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#HudNudgeResetButton",
                EventData.of(SettingsEventData.KEY_NUDGE, SettingsEventData.NUDGE_RESET));
        // The label is painted at build time so it shows the saved offset before any nudge.
        updateOffsetLabel(commandBuilder, settings);

        // HUD corner picker — four buttons, one per corner. The current corner's
        // button is rendered {@code Disabled} (non-clickable).
        HudPosition hudPosition = settings != null
                ? settings.getHudPosition() : HudPosition.TOP_RIGHT;
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                "#HudPositionTopLeftButton",
                EventData.of(SettingsEventData.KEY_HUD_POSITION, HudPosition.TOP_LEFT.name()));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                "#HudPositionTopRightButton",
                EventData.of(SettingsEventData.KEY_HUD_POSITION, HudPosition.TOP_RIGHT.name()));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                "#HudPositionBottomLeftButton",
                EventData.of(SettingsEventData.KEY_HUD_POSITION, HudPosition.BOTTOM_LEFT.name()));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                "#HudPositionBottomRightButton",
                EventData.of(SettingsEventData.KEY_HUD_POSITION, HudPosition.BOTTOM_RIGHT.name()));
        updateHudPositionButtons(commandBuilder, hudPosition);

        // Profiles / Keybinds — links to the sibling pages.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ProfilesButton",
                EventData.of(SettingsEventData.KEY_ACTION, SettingsEventData.ACTION_OPEN_PROFILES));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#KeybindsButton",
                EventData.of(SettingsEventData.KEY_ACTION, SettingsEventData.ACTION_OPEN_KEYBINDS));

        // Wire the navigation links for the player.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        CultivationNav.build(commandBuilder, eventBuilder, playerRef, "settings", palette);
    }

    /**
     * Opens a sibling page as a fresh menu page, but only while the player
     * reference is still valid.
     */
    private static void openLinkedPage(@Nonnull Ref<EntityStore> ref,
                                       @Nonnull Store<EntityStore> store,
                                       @Nonnull Function<PlayerRef, CustomUIPage> factory) {
        // The factory runs only after the validity check, so no page is constructed for a missing
        // or invalid player.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        CultivationAPI.openMenuPage(store, ref, factory.apply(playerRef));
    }

    /**
     * Applies a new palette pick. Saves the
     * {@link CultivationSettingsComponent#setPaletteId palette id}, then reopens
     * this page so it renders with the new theme. A player under an active
     * palette lock can't change the theme, so their choice is ignored.
     */
    private void handleThemeChange(@Nonnull Ref<EntityStore> ref,
                                   @Nonnull Store<EntityStore> store,
                                   @Nonnull String chosenKey) {
        CultivationSettingsComponent settings = store.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (settings == null || playerRef == null || !playerRef.isValid()) {
            return;
        }
        // An active palette lock freezes the selection — ignore the choice.
        if (CultivationAPI.resolveActivePaletteLock(store, ref) != null) {
            return;
        }
        // "cultivation:default" is the dropdown value for the built-in theme. It is stored as a
        // null palette id, never as a key.
        boolean toDefault = "cultivation:default"
                .equals(chosenKey);
        CultivationPalette chosen = toDefault
                ? null : CultivationAPI.getPalette(chosenKey);
        // Only a real, player-entitled palette (or the default) may be saved.
        if (!toDefault && (chosen == null || !chosen.isAvailableTo(playerRef))) {
            return;
        }
        settings.setPaletteId(toDefault ? null : chosen.getKey());
        // Tear the HUD down and re-add it so it is painted with the new palette
        // (only when the HUD is currently on).
        if (settings.isHudEnabled()) {
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player != null) {
                // The old HUD is removed by its id before a new instance is added, so the old one
                // does not stay registered next to the replacement. The corner handler and the HUD
                // switch use the same id string.
                player.getHudManager().removeCustomHud(playerRef, "plugin.siren:cultivation_hud");
                CultivationHud hud = new CultivationHud(playerRef);
                player.getHudManager().addCustomHud(playerRef, hud);
                CultivationComponent cultivation = store.getComponent(ref,
                        CultivationComponent.getComponentType());
                // Without a CultivationComponent the new HUD is added but not refreshed.
                if (cultivation != null) {
                    hud.refresh(store, ref, cultivation,
                            store.getComponent(ref, CultivationStateComponent.getComponentType()));
                }
            }
        }
        // A full rebuild is used here, unlike the other handlers, because build() passes the
        // palette into the page document itself.
        openLinkedPage(ref, store, CultivationSettingsUIPage::new);
    }

    /**
     * Applies a meditation-aura pick through {@link CultivationAPI#setMeditationAura},
     * which rejects an unknown or ineligible key. On success the dropdown value
     * and hint are updated in place, without rebuilding the page.
     */
    private void handleMeditationAuraChange(@Nonnull Ref<EntityStore> ref,
                                            @Nonnull Store<EntityStore> store,
                                            @Nonnull String chosenKey) {
        // The meditation default sentinel is passed on as null, not as a key.
        boolean toDefault = "cultivation:meditationAuraDefault"
                .equals(chosenKey);
        // A false return means the key was refused, and nothing is repainted.
        if (!CultivationAPI.setMeditationAura(store, ref, toDefault ? null : chosenKey)) {
            return;
        }
        // The aura is resolved only after a successful set. A null here selects the default hint
        // wording.
        CultivationMeditationAura chosen = toDefault
                ? null : CultivationAPI.getMeditationAura(chosenKey);
        UICommandBuilder commandBuilder = new UICommandBuilder();
        // This echoes the key the client posted, including the default sentinel.
        commandBuilder.set("#MeditationAuraSelect #Input.Value", chosenKey);
        buildMeditationAuraHint(commandBuilder, chosen);
        // This is a partial update: only the dropdown value and the hint change, and the rest of
        // the page stays as built.
        sendUpdate(commandBuilder, null, false);
    }

    /**
     * Applies a difficulty pick: saves the
     * {@link CultivationSettingsComponent#setDifficulty difficulty tier}, then
     * updates the dropdown value and hint in place.
     */
    private void handleDifficultyChange(@Nonnull Ref<EntityStore> ref,
                                        @Nonnull Store<EntityStore> store,
                                        @Nonnull String chosenKey) {
        CultivationSettingsComponent settings = store.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        if (settings == null) {
            return;
        }
        // The dropdown posts enum names, as built in buildDifficultyRow. The value echoed below is
        // chosen.name() of the parsed tier.
        CultivationDifficulty chosen = CultivationDifficulty.fromName(chosenKey);
        settings.setDifficulty(chosen);
        UICommandBuilder commandBuilder = new UICommandBuilder();
        commandBuilder.set("#DifficultySelect #Input.Value", chosen.name());
        buildDifficultyHint(commandBuilder, chosen);
        sendUpdate(commandBuilder, null, false);
    }

    /**
     * Disables the active corner's button via {@code <CornerButton>.Disabled},
     * so it renders as non-clickable while the other three corners stay active.
     */
    private static void updateHudPositionButtons(@Nonnull UICommandBuilder commandBuilder,
                                                 @Nonnull HudPosition current) {
        commandBuilder.set("#HudPositionTopLeftButton.Disabled",
                current == HudPosition.TOP_LEFT);
        commandBuilder.set("#HudPositionTopRightButton.Disabled",
                current == HudPosition.TOP_RIGHT);
        commandBuilder.set("#HudPositionBottomLeftButton.Disabled",
                current == HudPosition.BOTTOM_LEFT);
        commandBuilder.set("#HudPositionBottomRightButton.Disabled",
                current == HudPosition.BOTTOM_RIGHT);
    }

    /**
     * Exactly one branch runs per event. The first non-null field wins, in this order: action,
     * nav, theme, meditation aura, difficulty, corner, nudge, per-line toggles, aura toggles,
     * sense, HUD. A payload carrying several of these is handled only by the earliest one, so
     * reordering the checks changes which control wins.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull SettingsEventData data) {
        // Profiles / Keybinds buttons (Action carries the intent).
        if (SettingsEventData.ACTION_OPEN_PROFILES.equals(data.action)) {
            openLinkedPage(ref, store, ProfilesUIPage::new);
            return;
        }
        if (SettingsEventData.ACTION_OPEN_KEYBINDS.equals(data.action)) {
            openLinkedPage(ref, store, TechniqueKeybindsUIPage::new);
            return;
        }
        // Navigation buttons — open a sibling page.
        if (data.nav != null) {
            PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (navPlayerRef != null) {
                CultivationNav.open(store, ref, navPlayerRef, data.nav);
            }
            return;
        }
        if (data.theme != null) {
            handleThemeChange(ref, store, data.theme);
            return;
        }
        if (data.meditationAura != null) {
            handleMeditationAuraChange(ref, store, data.meditationAura);
            return;
        }
        if (data.difficulty != null) {
            handleDifficultyChange(ref, store, data.difficulty);
            return;
        }
        // Corner picker — re-anchor this player's HUD to a corner. An unknown
        // name is ignored.
        if (data.hudPosition != null) {
            // A null from fromName means the posted name matched no corner.
            HudPosition position = HudPosition.fromName(data.hudPosition);
            if (position == null) {
                return;
            }
            CultivationSettingsComponent positionSettings = store.getComponent(ref,
                    CultivationSettingsComponent.getComponentType());
            if (positionSettings == null) {
                return;
            }
            // The corner is saved first, independent of whether a live HUD is found below.
            positionSettings.setHudPosition(position);
            // Refresh the live HUD so it picks up the new corner.
            Player player = store.getComponent(ref, Player.getComponentType());
            PlayerRef positionPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (player != null && positionPlayerRef != null && positionPlayerRef.isValid()) {
                CustomUIHud hud =
                        player.getHudManager().getCustomHud("plugin.siren:cultivation_hud");
                // The instanceof test also fails when the lookup yields null, as when the HUD is
                // switched off, so only a live cultivation HUD is refreshed.
                if (hud instanceof CultivationHud cultivationHud) {
                    CultivationComponent cultivation = store.getComponent(ref,
                            CultivationComponent.getComponentType());
                    CultivationStateComponent state = store.getComponent(ref,
                            CultivationStateComponent.getComponentType());
                    if (cultivation != null) {
                        cultivationHud.refresh(store, ref, cultivation, state);
                    }
                }
            }
            // Re-style the corner buttons so the new corner is the disabled one.
            UICommandBuilder commandBuilder = new UICommandBuilder();
            updateHudPositionButtons(commandBuilder, position);
            sendUpdate(commandBuilder, null, false);
            return;
        }
        // Nudge first — a nudge event must not fall through to the per-line /
        // toggle branches below.
        if (data.nudge != null) {
            handleNudge(store, ref, data.nudge);
            return;
        }
        // Per-line HUD toggles — every missing line is left unchanged.
        if (data.lineQiFlow != null || data.lineReadiness != null
                || data.lineSense != null || data.lineSect != null
                || data.lineQuest != null || data.lineInjury != null) {
            CultivationSettingsComponent lineSettings = store.getComponent(ref,
                    CultivationSettingsComponent.getComponentType());
            if (lineSettings != null) {
                if (data.lineQiFlow != null) {
                    lineSettings.setHudQiFlowEnabled(data.lineQiFlow);
                }
                if (data.lineReadiness != null) {
                    lineSettings.setHudReadinessEnabled(data.lineReadiness);
                }
                if (data.lineSense != null) {
                    lineSettings.setHudSenseEnabled(data.lineSense);
                }
                if (data.lineSect != null) {
                    lineSettings.setHudSectEnabled(data.lineSect);
                }
                if (data.lineQuest != null) {
                    lineSettings.setHudQuestEnabled(data.lineQuest);
                }
                if (data.lineInjury != null) {
                    lineSettings.setHudInjuryEnabled(data.lineInjury);
                }
                // Repaint live so a hidden line disappears as soon as its toggle fires.
                refreshHudFor(store, ref);
            }
            return;
        }
        // Aura toggles — every missing switch is left unchanged.
        if (data.auraEnabled != null || data.auraSelf != null
                || data.auraOthers != null || data.masteryAuraEnabled != null
                || data.transcendentAuraEnabled != null
                || data.grandDaoAuraEnabled != null) {
            CultivationSettingsComponent auraSettings = store.getComponent(ref,
                    CultivationSettingsComponent.getComponentType());
            if (auraSettings != null) {
                if (data.auraEnabled != null) {
                    auraSettings.setAuraEnabled(data.auraEnabled);
                }
                if (data.auraSelf != null) {
                    auraSettings.setAuraSelfEnabled(data.auraSelf);
                }
                if (data.auraOthers != null) {
                    auraSettings.setAuraOthersEnabled(data.auraOthers);
                }
                if (data.masteryAuraEnabled != null) {
                    auraSettings.setMasteryAuraEnabled(data.masteryAuraEnabled);
                }
                if (data.transcendentAuraEnabled != null) {
                    auraSettings.setTranscendentAuraEnabled(data.transcendentAuraEnabled);
                }
                if (data.grandDaoAuraEnabled != null) {
                    auraSettings.setGrandDaoAuraEnabled(data.grandDaoAuraEnabled);
                }
            }
            return;
        }
        // Spirit-sense master toggle — turning it off clears any held reading so
        // the HUD drops it at once.
        if (data.senseEnabled != null) {
            CultivationSettingsComponent senseSettings = store.getComponent(ref,
                    CultivationSettingsComponent.getComponentType());
            if (senseSettings != null) {
                senseSettings.setSenseEnabled(data.senseEnabled);
                CultivationStateComponent senseState = store.getComponent(ref,
                        CultivationStateComponent.getComponentType());
                // Only turning sense off touches the state component. Turning it on leaves the
                // state as it is.
                if (!data.senseEnabled && senseState != null) {
                    senseState.clearSenseReading();
                }
                CultivationComponent senseCultivation = store.getComponent(ref,
                        CultivationComponent.getComponentType());
                if (senseCultivation != null) {
                    // The HUD is refreshed even when the state component is absent.
                    CultivationManager.refreshHud(store, ref, senseCultivation);
                }
            }
            return;
        }
        // This is the last branch. An event with none of the known fields ends here without
        // changes.
        if (data.hudEnabled == null) {
            return;
        }
        CultivationSettingsComponent settings = store.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        if (settings == null) {
            return;
        }
        // The switch is saved before the player checks, so it persists even when the HUD cannot be
        // added or removed right now.
        settings.setHudEnabled(data.hudEnabled);

        // On flip-on, add the HUD and refresh it right away so it doesn't sit at
        // default values; on flip-off, just remove it.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null || playerRef == null || !playerRef.isValid()) {
            return;
        }
        // data.hudEnabled is non-null here, so this is true exactly when the box was checked.
        if (Boolean.TRUE.equals(data.hudEnabled)) {
            CultivationComponent cultivation = store.getComponent(ref,
                    CultivationComponent.getComponentType());
            CultivationStateComponent state = store.getComponent(ref,
                    CultivationStateComponent.getComponentType());
            // A fresh HUD instance is created each time the switch is turned on.
            CultivationHud hud = new CultivationHud(playerRef);
            player.getHudManager().addCustomHud(playerRef, hud);
            if (cultivation != null) {
                hud.refresh(store, ref, cultivation, state);
            }
        } else {
            player.getHudManager().removeCustomHud(playerRef, "plugin.siren:cultivation_hud");
        }
    }

    /**
     * Applies one nudge step: edits the player's HUD offset on
     * {@link CultivationSettingsComponent}, refreshes the HUD via
     * {@link #refreshHudFor}, then repaints the offset label. {@code IN} / {@code OUT}
     * move the HUD horizontally; {@code UP} / {@code DOWN} step vertically — inverted
     * on the bottom-anchored corners.
     */
    private void handleNudge(@Nonnull Store<EntityStore> store,
                             @Nonnull Ref<EntityStore> ref,
                             @Nonnull String nudge) {
        CultivationSettingsComponent settings = store.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        if (settings == null) {
            return;
        }
        // Each click moves the offset by 20 on one axis. RESET sets both axes back to 0.
        int step = 20;
        // Bottom corners anchor the HUD's bottom edge, so a +y offset drives it up —
        // invert the vertical step there to keep UP/DOWN matching the screen.
        int ySign = settings.getHudPosition().isBottomAnchored() ? 1 : -1;
        switch (nudge) {
            case SettingsEventData.NUDGE_IN -> settings.setHudOffsetX(settings.getHudOffsetX() + step);
            case SettingsEventData.NUDGE_OUT -> settings.setHudOffsetX(settings.getHudOffsetX() - step);
            // Worked example from (0, 0). On a top corner, UP gives y = -20 and DOWN gives y =
            // +20. On a bottom corner, UP gives y = +20. IN and OUT ignore the corner, so IN twice
            // gives x = 40.
            case SettingsEventData.NUDGE_UP -> settings.setHudOffsetY(settings.getHudOffsetY() + ySign * step);
            case SettingsEventData.NUDGE_DOWN -> settings.setHudOffsetY(settings.getHudOffsetY() - ySign * step);
            case SettingsEventData.NUDGE_RESET -> {
                settings.setHudOffsetX(0);
                settings.setHudOffsetY(0);
            }
            // An unrecognised direction returns before the HUD refresh and the label repaint, so
            // nothing is saved or sent back.
            default -> { return; }
        }
        refreshHudFor(store, ref);
        // The HUD is not part of this page, so only the offset label needs repainting.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        updateOffsetLabel(commandBuilder, settings);
        sendUpdate(commandBuilder, null, false);
    }

    /** Paints the HUD offset line under the arrows (a "none" text when both axes are 0). */
    private void updateOffsetLabel(@Nonnull UICommandBuilder commandBuilder,
                                   @Nullable CultivationSettingsComponent settings) {
        // Missing settings read as offset (0, 0), which shows the "none" text.
        int x = settings == null ? 0 : settings.getHudOffsetX();
        int y = settings == null ? 0 : settings.getHudOffsetY();
        commandBuilder.set("#HudOffsetLabel.TextSpans", (x == 0 && y == 0)
                ? Text.of("server.customUI.cultivation.settings.offsetNone")
                : Text.of("server.customUI.cultivation.settings.offset")
                        .param("x", x)
                        .param("y", y));
    }

    /**
     * Refreshes the cultivation HUD through {@link CultivationManager#refreshHud}
     * so it reflects the saved settings. No-op when the entity has no
     * {@link CultivationComponent}.
     */
    private static void refreshHudFor(@Nonnull Store<EntityStore> store,
                                      @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = store.getComponent(ref,
                CultivationComponent.getComponentType());
        if (cultivation != null) {
            CultivationManager.refreshHud(store, ref, cultivation);
        }
    }

    /**
     * Builds the theme dropdown's entry list (default + every player-available
     * palette), sets the initial value to the player's worn pick (or the default
     * key when none), and binds {@code ValueChanged} to the
     * {@link SettingsEventData#KEY_THEME} field. A player under an active
     * palette lock gets the locked palette as the single option;
     * {@link #handleThemeChange}'s guard is the real authority.
     */
    private void buildThemeRow(@Nonnull UICommandBuilder commandBuilder,
                               @Nonnull UIEventBuilder eventBuilder,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nullable CultivationPalette worn) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // An active palette lock overrides the saved id — the dropdown shows the
        // locked palette as its single option.
        CultivationPaletteLock activeLock =
                CultivationAPI.resolveActivePaletteLock(store, ref);
        if (activeLock != null) {
            // The locked key can differ from the saved palette id. It is shown as the value but
            // never saved.
            String lockedKey = activeLock.lockedPaletteKey(store, ref);
            CultivationPalette lockedPalette = CultivationAPI.getPalette(lockedKey);
            // An unresolvable key falls through to the normal list.
            if (lockedPalette != null) {
                commandBuilder.set("#ThemeSelect #Input.Entries", List.of(
                        new DropdownEntryInfo(paletteLabel(lockedPalette), lockedKey)));
                commandBuilder.set("#ThemeSelect #Input.Value", lockedKey);
                String reasonKey = activeLock.reasonKey();
                commandBuilder.set("#ThemeHint.TextSpans", reasonKey != null
                        ? Text.of(reasonKey)
                        : Text.of("server.customUI.cultivation.settings.themeLocked"));
                // Still bind it — the handler's lock guard rejects the change.
                eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                        "#ThemeSelect #Input",
                        new EventData().append(SettingsEventData.KEY_THEME,
                                "#ThemeSelect #Input.Value"),
                        true);
                return;
            }
        }
        // With no worn palette, the default sentinel is the selected value.
        String wornKey = worn == null
                ? "cultivation:default" : worn.getKey();

        List<DropdownEntryInfo> entries = new ArrayList<>();
        entries.add(new DropdownEntryInfo(
                LocalizableString.fromMessageId("server.customUI.cultivation.settings.themeDefault"),
                "cultivation:default"));

        // Count palettes left out by the cap so the hint can mention them. The
        // worn palette is exempt from the cap so the select's current value
        // always has a labeled entry.
        int hidden = 0;
        for (CultivationPalette candidate : CultivationAPI.getPalettes()) {
            // A palette registered under the default sentinel key is skipped so the default entry
            // is not listed twice.
            if ("cultivation:default".equals(candidate.getKey())) {
                continue;
            }
            // With no PlayerRef the availability filter is skipped, and every palette is a
            // candidate.
            if (playerRef != null && !candidate.isAvailableTo(playerRef)) {
                continue;
            }
            boolean isWorn = candidate.getKey().equals(wornKey);
            // entries already holds the default entry, so the cap admits 13 palettes besides it.
            // Example: with 20 available palettes and the worn one 18th in order, the list is
            // default + 13 + worn = 15 entries and hidden = 6. The exemption is tested per
            // candidate, so only the worn entry can push the list past the cap.
            if (entries.size() >= THEME_ENTRY_CAP && !isWorn) {
                hidden++;
                continue;
            }
            entries.add(new DropdownEntryInfo(paletteLabel(candidate), candidate.getKey()));
        }

        commandBuilder.set("#ThemeSelect #Input.Entries", entries);
        commandBuilder.set("#ThemeSelect #Input.Value", wornKey);
        // The capped hint replaces the plain one whenever at least one palette was left out.
        commandBuilder.set("#ThemeHint.TextSpans", hidden > 0
                ? Text.of("server.customUI.cultivation.settings.themeHintCapped").param("hidden", hidden)
                : Text.of("server.customUI.cultivation.settings.themeHint"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#ThemeSelect #Input",
                new EventData().append(SettingsEventData.KEY_THEME,
                        "#ThemeSelect #Input.Value"),
                true);
    }

    /**
     * Falls back to the palette's raw key when {@code nameKey} is null — the
     * dropdown still has a unique handle even if it isn't a friendly label.
     */
    @Nonnull
    private static LocalizableString paletteLabel(@Nonnull CultivationPalette palette) {
        String nameKey = palette.getNameKey();
        return nameKey != null
                ? LocalizableString.fromMessageId(nameKey)
                : LocalizableString.fromString(palette.getKey());
    }

    /**
     * Builds the meditation-aura dropdown. Same cap + hidden-count pattern as
     * {@link #buildThemeRow}; the currently-worn aura is exempt from the cap so
     * the select always has a labeled entry for its current value.
     */
    private void buildMeditationAuraRow(@Nonnull UICommandBuilder commandBuilder,
                                        @Nonnull UIEventBuilder eventBuilder,
                                        @Nonnull Store<EntityStore> store,
                                        @Nonnull Ref<EntityStore> ref) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        CultivationMeditationAura worn = CultivationAPI.getMeditationAura(store, ref);
        String wornKey = worn == null
                ? "cultivation:meditationAuraDefault" : worn.getKey();

        List<DropdownEntryInfo> entries = new ArrayList<>();
        entries.add(new DropdownEntryInfo(
                LocalizableString.fromMessageId("server.customUI.cultivation.settings.meditationAuraDefault"),
                "cultivation:meditationAuraDefault"));

        int hidden = 0;
        for (CultivationMeditationAura candidate : CultivationAPI.getMeditationAuras()) {
            if ("cultivation:meditationAuraDefault".equals(candidate.getKey())) {
                continue;
            }
            if (playerRef != null && !candidate.isAvailableTo(playerRef)) {
                continue;
            }
            boolean isChosen = candidate.getKey().equals(wornKey);
            // This shares THEME_ENTRY_CAP with the theme row, so changing the cap changes both
            // dropdowns. The same example holds: default + 13 auras, plus the worn one if it came
            // later.
            if (entries.size() >= THEME_ENTRY_CAP && !isChosen) {
                hidden++;
                continue;
            }
            entries.add(new DropdownEntryInfo(meditationAuraLabel(candidate), candidate.getKey()));
        }

        commandBuilder.set("#MeditationAuraSelect #Input.Entries", entries);
        commandBuilder.set("#MeditationAuraSelect #Input.Value", wornKey);
        buildMeditationAuraHint(commandBuilder, worn, hidden);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#MeditationAuraSelect #Input",
                new EventData().append(SettingsEventData.KEY_MEDITATION_AURA,
                        "#MeditationAuraSelect #Input.Value"),
                false);
    }

    /**
     * This uses the same fallback as paletteLabel: the aura's raw key when it has no name key.
     */
    @Nonnull
    private static LocalizableString meditationAuraLabel(@Nonnull CultivationMeditationAura aura) {
        String nameKey = aura.getNameKey();
        return nameKey != null
                ? LocalizableString.fromMessageId(nameKey)
                : LocalizableString.fromString(aura.getKey());
    }

    /** Paints the meditation-aura hint, optionally naming the picked aura. */
    private void buildMeditationAuraHint(@Nonnull UICommandBuilder commandBuilder,
                                         @Nullable CultivationMeditationAura chosen) {
        // This passes hidden = 0, so after a pick the hint names the chosen aura even if the
        // dropdown was capped at build time.
        buildMeditationAuraHint(commandBuilder, chosen, 0);
    }

    private void buildMeditationAuraHint(@Nonnull UICommandBuilder commandBuilder,
                                         @Nullable CultivationMeditationAura chosen,
                                         int hidden) {
        // A non-zero hidden count takes precedence over naming the chosen aura.
        if (hidden > 0) {
            // Some auras didn't fit the dropdown's cap — say how many are hidden.
            commandBuilder.set("#MeditationAuraHint.TextSpans", Text.of(
                    "server.customUI.cultivation.settings.meditationAuraHintCapped").param("hidden", hidden));
            return;
        }
        commandBuilder.set("#MeditationAuraHint.TextSpans", chosen == null
                ? Text.of("server.customUI.cultivation.settings.meditationAuraHintDefault")
                : Text.of("server.customUI.cultivation.settings.meditationAuraHintChosen")
                        .param("aura", chosen.getName()));
    }

    /**
     * Builds the difficulty dropdown with the three tiers; the hint names the
     * chosen tier's effect as percentages from config.
     */
    private void buildDifficultyRow(@Nonnull UICommandBuilder commandBuilder,
                                    @Nonnull UIEventBuilder eventBuilder,
                                    @Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref) {
        CultivationSettingsComponent settings = store.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        // With no settings component, DEFAULT is shown as the current tier.
        CultivationDifficulty chosen = settings == null
                ? CultivationDifficulty.DEFAULT : settings.getDifficulty();
        // Entry values are the enum names that handleDifficultyChange parses back with fromName.
        // The list order is SIMPLE, DEFAULT, DIFFICULT.
        List<DropdownEntryInfo> entries = List.of(
                new DropdownEntryInfo(
                        LocalizableString.fromMessageId("server.customUI.cultivation.settings.difficultySimple"),
                        CultivationDifficulty.SIMPLE.name()),
                new DropdownEntryInfo(
                        LocalizableString.fromMessageId("server.customUI.cultivation.settings.difficultyDefault"),
                        CultivationDifficulty.DEFAULT.name()),
                new DropdownEntryInfo(
                        LocalizableString.fromMessageId("server.customUI.cultivation.settings.difficultyDifficult"),
                        CultivationDifficulty.DIFFICULT.name()));
        commandBuilder.set("#DifficultySelect #Input.Entries", entries);
        commandBuilder.set("#DifficultySelect #Input.Value", chosen.name());
        buildDifficultyHint(commandBuilder, chosen);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#DifficultySelect #Input",
                new EventData().append(SettingsEventData.KEY_DIFFICULTY,
                        "#DifficultySelect #Input.Value"),
                false);
    }

    private void buildDifficultyHint(@Nonnull UICommandBuilder commandBuilder,
                                     @Nonnull CultivationDifficulty chosen) {
        // One effect line per tier, naming the cost / strength percentages from config.
        CultivationConfig config = Cultivation.getCultivationConfig().get();
        // This is a switch expression over all three tiers with no default. A new tier will not
        // compile here until it gets its own hint key.
        String key = switch (chosen) {
            case SIMPLE -> "server.customUI.cultivation.settings.difficultyHintSimple";
            case DEFAULT -> "server.customUI.cultivation.settings.difficultyHintDefault";
            case DIFFICULT -> "server.customUI.cultivation.settings.difficultyHintDifficult";
        };
        // The DEFAULT hint takes no cost or strength params, so the percent lookups below are
        // skipped for it.
        if (chosen == CultivationDifficulty.DEFAULT) {
            commandBuilder.set("#DifficultyHint.TextSpans", Text.of(key));
            return;
        }
        // Magnitudes for display — the direction already reads off the tier's
        // hint wording, and config can carry a negative percent.
        int costPercent = Math.round(Math.abs(chosen == CultivationDifficulty.SIMPLE
                ? config.getDifficultySimpleQiCostPercent()
                : config.getDifficultyDifficultQiCostPercent()));
        int strengthPercent = Math.round(Math.abs(chosen == CultivationDifficulty.SIMPLE
                ? config.getDifficultySimpleStrengthPercent()
                : config.getDifficultyDifficultStrengthPercent()));
        commandBuilder.set("#DifficultyHint.TextSpans", Text.of(key)
                .param("cost", costPercent)
                .param("strength", strengthPercent));
    }

    /**
     * Hint label for the spirit-sense master switch: server-disabled, locked
     * (with the realm/stage that unlocks it), vague or precise, with this
     * player's sensed area in chunks.
     */
    private void buildSenseHint(@Nonnull UICommandBuilder commandBuilder,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull Ref<EntityStore> ref) {
        SpiritVeinConfig config = Cultivation.getSpiritVeinConfig().get();
        if (!config.isSpiritSenseEnabled()) {
            // Server-disabled — the master switch here is cosmetic, so say so plainly.
            commandBuilder.set("#SenseHint.Text",
                    Text.of("server.customUI.cultivation.settings.senseHint.serverDisabled"));
            return;
        }
        CultivationComponent cultivation = store.getComponent(ref,
                CultivationComponent.getComponentType());
        // A player without a CultivationComponent is treated as LOCKED, so stageOf is never called
        // with a null component.
        SpiritSenseStage senseStage = cultivation == null
                ? SpiritSenseStage.LOCKED : SpiritSenseRange.stageOf(store, ref, cultivation, config);
        if (!senseStage.isUnlocked()) {
            // Locked: name the realm/stage that unlocks it; no radius line.
            commandBuilder.set("#SenseHint.TextSpans",
                    Text.of("server.customUI.cultivation.settings.senseHint.locked")
                            .param("realm", Text.of(CultivationRealm.get(config.getSpiritSenseQualitativeMinRealm()).getTranslationKey()))
                            .param("stage", Text.of(CultivationStage.get(config.getSpiritSenseQualitativeMinStage()).getTranslationKey())));
            return;
        }
        int radius = SpiritSenseRange.radiusChunks(store, ref, cultivation, config);
        if (!senseStage.isPrecise()) {
            // Vague: the sensed area plus the realm/stage that makes it precise.
            commandBuilder.set("#SenseHint.TextSpans",
                    Text.of("server.customUI.cultivation.settings.senseHint.vague")
                            .param("chunks", radius * 2 + 1)
                            .param("realm", Text.of(CultivationRealm.get(config.getSpiritSensePreciseMinRealm()).getTranslationKey()))
                            .param("stage", Text.of(CultivationStage.get(config.getSpiritSensePreciseMinStage()).getTranslationKey())));
            return;
        }
        // Precise: just the sensed area.
        commandBuilder.set("#SenseHint.TextSpans",
                Text.of("server.customUI.cultivation.settings.senseHint.precise")
                        .param("chunks", radius * 2 + 1));
    }

    /**
     * The aura hint line. Says whether auras are enabled on the server and, if
     * so, names the player's effective realm
     * ({@link CultivationManager#getEffectiveRealm}) and current stage.
     */
    private void buildAuraHint(@Nonnull UICommandBuilder commandBuilder,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref) {
        if (!Cultivation.getCultivationConfig().get().isAuraEnabled()) {
            // Server-disabled — the switches here are cosmetic, so say so plainly.
            commandBuilder.set("#AuraHint.TextSpans",
                    Text.of("server.customUI.cultivation.settings.auraHint.serverDisabled"));
            return;
        }
        CultivationComponent cultivation = store.getComponent(ref,
                CultivationComponent.getComponentType());
        CultivationRealm realm = cultivation == null
                ? null : CultivationManager.getEffectiveRealm(store, ref, cultivation);
        // A missing component and a null effective realm both show the "none" hint.
        if (realm == null || cultivation == null) {
            commandBuilder.set("#AuraHint.TextSpans",
                    Text.of("server.customUI.cultivation.settings.auraHint.none"));
            return;
        }
        commandBuilder.set("#AuraHint.TextSpans",
                Text.of("server.customUI.cultivation.settings.auraHint.current")
                        .param("realm", Text.of(realm.getTranslationKey()))
                        .param("stage", Text.of(cultivation.getStage().getTranslationKey())));
    }
}
