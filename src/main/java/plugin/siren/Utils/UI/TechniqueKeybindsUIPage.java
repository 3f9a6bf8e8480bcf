/*
 * Builds a keybinds page for the cultivator's technique hotkeys, quick-menu hotkeys and preset
 * switch, and applies each dropdown change posted back from it. build appends the themed document
 * and nav bar, then fills one row per technique slot. When the entity has a
 * CultivationSettingsComponent it also fills one row per menu slot and the preset chord, and below
 * them it lists each enabled, known art with its chord, cooldown or gate status. Every dropdown is
 * wired through bindValue, so a ValueChanged event posts section, slot, field and the new value.
 * handleDataEvent decodes that into KeybindsEventData, routes it by section to applyTechnique,
 * applyMenu or applyPreset, and calls rebuild only when one of them reports a change.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationMenuPage;
import plugin.siren.API.CultivationPalette;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Technique.HotkeyKey;
import plugin.siren.ECS.Technique.HotkeyModifier;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.ECS.Technique.TechniqueGate;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.TechniqueUnlockManager;
import plugin.siren.Utils.Text;

/**
 * The Keybinds page: the four technique hotkey slots, the four quick-menu slots and the profile
 * preset switch, each a modifier + key chord (plus the technique or page it opens), and the arts
 * the cultivator could bind. A change is saved at once and the page is rebuilt, so a chord moved
 * onto a slot that held it already shows the swap.
 */
public class TechniqueKeybindsUIPage extends InteractiveCustomUIPage<TechniqueKeybindsUIPage.KeybindsEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/TechniqueKeybindsPage.ui";
    private static final String BIND_ROW_PATH = "Pages/Cultivation/TechniqueBindRow.ui";
    private static final String STATUS_ROW_PATH = "Pages/Cultivation/TechniqueStatusRow.ui";
    /**
     * Prefix for every message key of this page; build and the entry lists append a suffix such as
     * "techniqueSlot" or "noPage".
     */
    private static final String KEY = "server.customUI.cultivation.keybinds.";

    /**
     * Containers that rows are appended into; each row is then addressed as container[index], for
     * example "#MenuBindRows[3]".
     */
    private static final String TECHNIQUE_ROWS = "#TechniqueBindRows";
    private static final String MENU_ROWS = "#MenuBindRows";
    private static final String TECHNIQUE_LIST = "#TechniqueList";

    /**
     * The page may be dismissed by the player, and posted events are decoded with
     * KeybindsEventData.CODEC.
     */
    public TechniqueKeybindsUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, KeybindsEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        // The nav bar is built only for a valid PlayerRef; the same possibly-null ref later goes
        // to pageEntries, which then lists every page unfiltered.
        PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (navPlayerRef != null && navPlayerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, navPlayerRef, CultivationNav.KEYBINDS, palette);
        }

        // When hotkeys are off the page is still built and editable; only the disabled label is
        // shown.
        boolean enabled = TechniqueManager.isHotkeysEnabled();
        commandBuilder.set("#HotkeysDisabledLabel.Visible", !enabled);
        // The hint names letter keys only when they can be bound, matching the key filter in
        // bindChord.
        commandBuilder.set("#HotkeysHint.TextSpans", Text.of(TechniqueManager.isSimpleKeyHotkeysEnabled()
                ? KEY + "hintWithLetters" : KEY + "hint"));

        // Resolved once and reused for both the technique and the menu rows.
        String rowDocument = CultivationAPI.document(palette, BIND_ROW_PATH);
        // getOrCreate means the technique slots always render, unlike the menu section, which
        // needs an existing settings component.
        TechniqueComponent techniques = TechniqueManager.getOrCreate(store, ref);
        // Built once for all slots; withCurrent returns this same list or an extended copy, so one
        // slot's extra entry never leaks into another row.
        List<DropdownEntryInfo> techniqueEntries = techniqueEntries(store, ref);
        for (int slot = 0; slot < TechniqueComponent.BIND_COUNT; slot++) {
            // Labels are one-based while selectors stay zero-based, so slot 0 reads "1" and lives
            // at "#TechniqueBindRows[0]".
            String row = appendRow(commandBuilder, rowDocument, TECHNIQUE_ROWS, slot,
                    Text.of(KEY + "techniqueSlot").param("slot", slot + 1));
            bindChord(commandBuilder, eventBuilder, row, KeybindsEventData.SECTION_TECHNIQUE, slot,
                    techniques.getBindModifier(slot), techniques.getBindKey(slot));
            String bound = techniques.getBindTechnique(slot);
            commandBuilder.set(row + " #TargetSelect #Input.Entries", withCurrent(techniqueEntries, bound));
            // An empty slot maps to "", the value of the "no technique" entry, so the dropdown
            // shows that entry.
            commandBuilder.set(row + " #TargetSelect #Input.Value", bound == null ? "" : bound);
            bindValue(eventBuilder, row + " #TargetSelect #Input", KeybindsEventData.SECTION_TECHNIQUE, slot,
                    KeybindsEventData.FIELD_TARGET);
        }

        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        boolean hasSettings = settings != null;
        // Without the settings component the whole menu and preset section is hidden, and
        // applyMenu and applyPreset refuse changes for the same reason.
        commandBuilder.set("#MenuBindSection.Visible", hasSettings);
        if (hasSettings) {
            List<DropdownEntryInfo> pageEntries = pageEntries(navPlayerRef);
            for (int slot = 0; slot < CultivationSettingsComponent.MENU_BIND_COUNT; slot++) {
                String row = appendRow(commandBuilder, rowDocument, MENU_ROWS, slot,
                        Text.of(KEY + "menuSlot").param("slot", slot + 1));
                bindChord(commandBuilder, eventBuilder, row, KeybindsEventData.SECTION_MENU, slot,
                        settings.getMenuBindModifier(slot), settings.getMenuBindKey(slot));
                String page = settings.getMenuBindPage(slot);
                // Unlike technique rows, the page list is not extended with the current value, so
                // a bound page that is no longer listed has no matching entry.
                commandBuilder.set(row + " #TargetSelect #Input.Entries", pageEntries);
                commandBuilder.set(row + " #TargetSelect #Input.Value", page == null ? "" : page);
                bindValue(eventBuilder, row + " #TargetSelect #Input", KeybindsEventData.SECTION_MENU, slot,
                        KeybindsEventData.FIELD_TARGET);
            }
            // The preset has a single chord, so slot 0 is posted; applyPreset never reads the
            // slot.
            bindChord(commandBuilder, eventBuilder, "#PresetBind", KeybindsEventData.SECTION_PRESET, 0,
                    settings.getPresetSwitchModifier(), settings.getPresetSwitchKey());
        }

        buildTechniqueList(commandBuilder, store, ref, techniques, CultivationAPI.document(palette, STATUS_ROW_PATH));
    }

    /** Appends one bind row under {@code list} and labels it; returns the row's selector. */
    @Nonnull
    private static String appendRow(@Nonnull UICommandBuilder commandBuilder, @Nonnull String rowDocument,
                                    @Nonnull String list, int index, @Nonnull Message label) {
        // The selector is computed from index before the append, so index must equal the number of
        // rows already in list; build calls this with 0, 1, 2 and so on in order on a fresh
        // document.
        String row = list + "[" + index + "]";
        commandBuilder.append(list, rowDocument);
        commandBuilder.set(row + " #SlotLabel.TextSpans", label);
        return row;
    }

    /** Fills and binds the modifier and key dropdowns under {@code root}. */
    private static void bindChord(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                  @Nonnull String root, @Nonnull String section, int slot,
                                  @Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
        // Each entry's value is the enum constant's name, which the apply methods parse back with
        // fromName.
        List<DropdownEntryInfo> modifiers = new ArrayList<>();
        for (HotkeyModifier candidate : HotkeyModifier.values()) {
            modifiers.add(new DropdownEntryInfo(LocalizableString.fromMessageId(candidate.getTranslationKey()), candidate.name()));
        }
        List<DropdownEntryInfo> keys = new ArrayList<>();
        // Read once per chord, so every key row in one build agrees on whether letters are
        // offered.
        boolean letters = TechniqueManager.isSimpleKeyHotkeysEnabled();
        for (HotkeyKey candidate : HotkeyKey.values()) {
            // Letter keys are offered only while they may be intercepted; a letter already bound
            // stays listed so the row still shows what it holds.
            if (!candidate.isLetterKey() || letters || candidate == key) {
                keys.add(new DropdownEntryInfo(LocalizableString.fromString(candidate.getLabel()), candidate.name()));
            }
        }
        commandBuilder.set(root + " #ModifierSelect #Input.Entries", modifiers);
        // Setting Value to the saved name makes the dropdown open on the stored chord rather than
        // its first entry.
        commandBuilder.set(root + " #ModifierSelect #Input.Value", modifier.name());
        commandBuilder.set(root + " #KeySelect #Input.Entries", keys);
        commandBuilder.set(root + " #KeySelect #Input.Value", key.name());
        // Modifier and key post separate events, so changing a whole chord takes two events and
        // two rebuilds.
        bindValue(eventBuilder, root + " #ModifierSelect #Input", section, slot, KeybindsEventData.FIELD_MODIFIER);
        bindValue(eventBuilder, root + " #KeySelect #Input", section, slot, KeybindsEventData.FIELD_KEY);
    }

    /**
     * Wires one control so that a ValueChanged event posts section, slot (as text), field, and
     * under KEY_VALUE the control's current value, read through the selector control + ".Value".
     */
    private static void bindValue(@Nonnull UIEventBuilder eventBuilder, @Nonnull String control,
                                  @Nonnull String section, int slot, @Nonnull String field) {
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, control,
                new EventData()
                        .append(KeybindsEventData.KEY_SECTION, section)
                        .append(KeybindsEventData.KEY_SLOT, String.valueOf(slot))
                        .append(KeybindsEventData.KEY_FIELD, field)
                        .append(KeybindsEventData.KEY_VALUE, control + ".Value"),
                false);
    }

    /** "No technique" plus every enabled art the cultivator knows, in catalogue order. */
    @Nonnull
    private static List<DropdownEntryInfo> techniqueEntries(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // The leading entry's value is "", which applyTechnique reads as a blank value and clears
        // the slot.
        List<DropdownEntryInfo> entries = new ArrayList<>();
        entries.add(new DropdownEntryInfo(LocalizableString.fromMessageId(KEY + "noTechnique"), ""));
        for (Technique technique : Technique.all()) {
            // The same filter as buildTechniqueList, so the dropdown and the status list show the
            // same arts.
            if (TechniqueManager.getRule(technique).isEnabled() && TechniqueUnlockManager.knows(store, ref, technique)) {
                entries.add(new DropdownEntryInfo(label(technique), technique.getId()));
            }
        }
        return entries;
    }

    /** The list, with the slot's current art added when it is no longer among the known ones. */
    @Nonnull
    private static List<DropdownEntryInfo> withCurrent(@Nonnull List<DropdownEntryInfo> entries, @Nullable String bound) {
        // Returns the shared list itself when the slot is empty or its art is already listed. For
        // example, a slot bound to an art now disabled gets a copy with one more entry, labelled
        // by the art's name, or by the raw id when the id matches no technique.
        if (bound == null || entries.stream().anyMatch(entry -> entry.value().equals(bound))) {
            return entries;
        }
        List<DropdownEntryInfo> extended = new ArrayList<>(entries);
        Technique technique = Technique.fromId(bound);
        extended.add(new DropdownEntryInfo(technique == null ? LocalizableString.fromString(bound) : label(technique), bound));
        return extended;
    }

    @Nonnull
    private static LocalizableString label(@Nonnull Technique technique) {
        // A translatable name key wins; otherwise the display name is shown as literal text.
        return technique.getNameKey() != null
                ? LocalizableString.fromMessageId(technique.getNameKey())
                : LocalizableString.fromString(technique.getDisplayName());
    }

    /** "No page" plus every menu page the player can open, by its nav label key. */
    @Nonnull
    private static List<DropdownEntryInfo> pageEntries(@Nullable PlayerRef playerRef) {
        // Entry values are page keys, which applyMenu later checks against
        // CultivationAPI.getMenuPage.
        List<DropdownEntryInfo> entries = new ArrayList<>();
        entries.add(new DropdownEntryInfo(LocalizableString.fromMessageId(KEY + "noPage"), ""));
        for (CultivationMenuPage page : CultivationAPI.getMenuPages()) {
            // A null player skips the visibility check, so every registered page is offered.
            if (playerRef == null || page.isVisibleTo(playerRef)) {
                entries.add(new DropdownEntryInfo(
                        LocalizableString.fromMessageId("server.customUI.cultivation.nav." + page.getKey()), page.getKey()));
            }
        }
        return entries;
    }

    /** One row per known art: its name, whether it is ready, cooling down or held back by a gate, and its chord. */
    private static void buildTechniqueList(@Nonnull UICommandBuilder commandBuilder, @Nonnull Store<EntityStore> store,
                                           @Nonnull Ref<EntityStore> ref, @Nonnull TechniqueComponent techniques,
                                           @Nonnull String rowDocument) {
        // Counts only appended rows, so skipped arts leave no gaps in the "#TechniqueList[n]"
        // selectors, and zero at the end means the list is empty.
        int index = 0;
        for (Technique technique : Technique.all()) {
            TechniqueRule rule = TechniqueManager.getRule(technique);
            if (!rule.isEnabled() || !TechniqueUnlockManager.knows(store, ref, technique)) {
                continue;
            }
            String row = TECHNIQUE_LIST + "[" + index++ + "]";
            commandBuilder.append(TECHNIQUE_LIST, rowDocument);
            commandBuilder.set(row + " #NameLabel.TextSpans", technique.toNameMessage());
            long cooldown = TechniqueManager.getRemainingCooldownSeconds(techniques, rule, store, ref, technique);
            // -1 when no slot holds the art, which selects the unbound messages below.
            int slot = slotOf(techniques, technique.getId());
            // A gate holding the art back shows its status text in place of ready or cooldown.
            TechniqueGate gate = TechniqueManager.firstRefusingGate(store, ref, technique);
            // The message key depends on whether the art is bound, gated or cooling down, and the
            // bound form also carries the chord. For example, an art bound to slot 2, with no gate
            // and 12 s left, shows statusBoundCooldown with the slot-2 modifier, key label and
            // seconds "12". All four params are always supplied, with an empty status when there
            // is no gate.
            commandBuilder.set(row + " #StatusLabel.TextSpans", slot >= 0
                    ? Text.of(gate != null ? KEY + "statusBoundGated"
                                    : cooldown > 0L ? KEY + "statusBoundCooldown" : KEY + "statusBound")
                            .param("modifier", Text.of(techniques.getBindModifier(slot).getTranslationKey()))
                            .param("key", techniques.getBindKey(slot).getLabel())
                            .param("seconds", String.valueOf(cooldown))
                            .param("status", gate == null ? Message.raw("") : Text.of(gate.getStatusKey()))
                    : gate != null ? Text.of(gate.getStatusKey())
                    : Text.of(cooldown > 0L ? KEY + "statusCooldown" : KEY + "statusReady")
                            .param("seconds", String.valueOf(cooldown)));
        }
        commandBuilder.set("#TechniqueListEmpty.Visible", index == 0);
    }

    /**
     * Scans slots in ascending order, so an art bound twice reports its lowest slot. Calling
     * equals on the id means empty (null) slots never match.
     */
    private static int slotOf(@Nonnull TechniqueComponent techniques, @Nonnull String techniqueId) {
        for (int slot = 0; slot < TechniqueComponent.BIND_COUNT; slot++) {
            if (techniqueId.equals(techniques.getBindTechnique(slot))) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull KeybindsEventData data) {
        // Nav bar events take precedence and end handling here; no keybind is touched.
        if (data.nav != null) {
            PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (navPlayerRef != null) {
                CultivationNav.open(store, ref, navPlayerRef, data.nav);
            }
            return;
        }
        // A keybind event needs section, field and value; anything incomplete is dropped without a
        // rebuild.
        if (data.section == null || data.field == null || data.value == null) {
            return;
        }
        int slot;
        try {
            // A missing slot becomes "" and fails to parse, so the event is dropped, as is any
            // non-numeric slot.
            slot = Integer.parseInt(data.slot == null ? "" : data.slot.trim());
        } catch (NumberFormatException e) {
            return;
        }
        // An unknown section counts as no change.
        boolean changed = switch (data.section) {
            case KeybindsEventData.SECTION_TECHNIQUE -> applyTechnique(store, ref, slot, data.field, data.value);
            case KeybindsEventData.SECTION_MENU -> applyMenu(store, ref, slot, data.field, data.value);
            case KeybindsEventData.SECTION_PRESET -> applyPreset(store, ref, data.field, data.value);
            default -> false;
        };
        // Only an accepted change triggers rebuild, which re-runs build and shows any swap the
        // setters made.
        if (changed) {
            rebuild();
        }
    }

    private static boolean applyTechnique(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                          int slot, @Nonnull String field, @Nonnull String value) {
        // getOrCreate matches build, so technique binds can be saved even before the component
        // exists.
        TechniqueComponent techniques = TechniqueManager.getOrCreate(store, ref);
        switch (field) {
            // Any modifier or key value is accepted as a change here; parsing is left to fromName.
            case KeybindsEventData.FIELD_MODIFIER -> techniques.setBindModifier(slot, HotkeyModifier.fromName(value));
            case KeybindsEventData.FIELD_KEY -> techniques.setBindKey(slot, HotkeyKey.fromName(value, null));
            case KeybindsEventData.FIELD_TARGET -> {
                Technique technique = Technique.fromId(value);
                // Only a known art (or nothing) can be bound; anything else posted is ignored.
                if (value.isBlank()) {
                    techniques.setBindTechnique(slot, null);
                } else if (technique != null && TechniqueUnlockManager.knows(store, ref, technique)) {
                    techniques.setBindTechnique(slot, technique.getId());
                } else {
                    return false;
                }
            }
            // An unknown field leaves the component untouched and skips the rebuild.
            default -> {
                return false;
            }
        }
        return true;
    }

    private static boolean applyMenu(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                     int slot, @Nonnull String field, @Nonnull String value) {
        // No settings component means the menu section was hidden, so nothing is saved.
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        if (settings == null) {
            return false;
        }
        switch (field) {
            case KeybindsEventData.FIELD_MODIFIER -> settings.setMenuBindModifier(slot, HotkeyModifier.fromName(value));
            case KeybindsEventData.FIELD_KEY -> settings.setMenuBindKey(slot, HotkeyKey.fromName(value, null));
            case KeybindsEventData.FIELD_TARGET -> {
                // A blank value is stored as "" to clear the slot; a non-blank key must name a
                // registered menu page, or it is refused.
                if (!value.isBlank() && CultivationAPI.getMenuPage(value) == null) {
                    return false;
                }
                settings.setMenuBindPage(slot, value);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static boolean applyPreset(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                       @Nonnull String field, @Nonnull String value) {
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        if (settings == null) {
            return false;
        }
        // The preset has no target, so a target field falls to the default branch and is refused.
        switch (field) {
            case KeybindsEventData.FIELD_MODIFIER -> settings.setPresetSwitchModifier(HotkeyModifier.fromName(value));
            case KeybindsEventData.FIELD_KEY -> settings.setPresetSwitchKey(HotkeyKey.fromName(value, null));
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * One decoded page event: either a nav request or a keybind change described by section, slot,
     * field and value.
     */
    public static class KeybindsEventData {

        /**
         * These keys must match the ones bindValue appends, or the codec leaves the fields null.
         */
        static final String KEY_SECTION = "Section";
        static final String KEY_SLOT = "Slot";
        static final String KEY_FIELD = "Field";
        /** Filled from the changed dropdown's value at event time. */
        static final String KEY_VALUE = "@Value";

        /**
         * Posted as section and field values and matched by the switches in handleDataEvent and
         * the apply methods; as compile-time constants they can serve as case labels.
         */
        static final String SECTION_TECHNIQUE = "technique";
        static final String SECTION_MENU = "menu";
        static final String SECTION_PRESET = "preset";
        static final String FIELD_MODIFIER = "modifier";
        static final String FIELD_KEY = "key";
        static final String FIELD_TARGET = "target";

        /** A field missing from an event stays null. */
        public static final BuilderCodec<KeybindsEventData> CODEC = BuilderCodec
                .builder(KeybindsEventData.class, KeybindsEventData::new)
                .addField(new KeyedCodec<>(CultivationNav.KEY_NAV, Codec.STRING), (e, s) -> e.nav = s, e -> e.nav)
                .addField(new KeyedCodec<>(KEY_SECTION, Codec.STRING), (e, s) -> e.section = s, e -> e.section)
                .addField(new KeyedCodec<>(KEY_SLOT, Codec.STRING), (e, s) -> e.slot = s, e -> e.slot)
                .addField(new KeyedCodec<>(KEY_FIELD, Codec.STRING), (e, s) -> e.field = s, e -> e.field)
                .addField(new KeyedCodec<>(KEY_VALUE, Codec.STRING), (e, s) -> e.value = s, e -> e.value)
                .build();

        private String nav;
        private String section;
        /**
         * Kept as text because bindValue posts it as a string; handleDataEvent parses it.
         */
        private String slot;
        private String field;
        private String value;
    }
}
