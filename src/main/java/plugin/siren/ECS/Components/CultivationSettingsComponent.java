/*
 * Holds one cultivator's per-entity preferences as an ECS component and persists them through
 * CODEC, which maps each saved key to a field. Most fields are stored and returned as they are.
 * The quick menu binds, the preset-switch bind and the dismissed compass suggestions are flattened
 * into delimited strings by private getter and setter pairs that only the codec calls. HUD
 * position and difficulty are kept as enum name strings and resolved back through fromName in
 * their getters. The menu bind setters keep chords and pinned pages from colliding with other
 * slots, and the copy constructor backs clone.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.CultivationDifficulty;
import plugin.siren.ECS.HudPosition;
import plugin.siren.ECS.Technique.HotkeyKey;
import plugin.siren.ECS.Technique.HotkeyModifier;

/**
 * HUD, sense, aura, hotkey and cosmetic preferences for one cultivator.
 */
public class CultivationSettingsComponent implements Component<EntityStore> {
    /**
     * Each entry pairs a saved key with a setter and a getter on an instance built by the no-arg
     * constructor. Menu-Binds, Preset-Switch-Bind and Compass-Dismissed go through the private
     * string converters below rather than raw fields. Hud-Offset-X and Hud-Offset-Y are assigned
     * directly, so decoded offsets do not pass through the clamping in setHudOffsetX and
     * setHudOffsetY.
     */
    public static final BuilderCodec<CultivationSettingsComponent> CODEC = BuilderCodec.builder(CultivationSettingsComponent.class, CultivationSettingsComponent::new)
            .append(new KeyedCodec<>("Hud-Enabled", Codec.BOOLEAN), (settings, value) -> settings.hudEnabled = value, settings -> settings.hudEnabled).add()
            .append(new KeyedCodec<>("Hud-Position", Codec.STRING), (settings, value) -> settings.hudPosition = value, settings -> settings.hudPosition).add()
            .append(new KeyedCodec<>("Sense-Enabled", Codec.BOOLEAN), (settings, value) -> settings.senseEnabled = value, settings -> settings.senseEnabled).add()
            .append(new KeyedCodec<>("Hud-Qi-Flow", Codec.BOOLEAN), (settings, value) -> settings.hudQiFlow = value, settings -> settings.hudQiFlow).add()
            .append(new KeyedCodec<>("Hud-Readiness", Codec.BOOLEAN), (settings, value) -> settings.hudReadiness = value, settings -> settings.hudReadiness).add()
            .append(new KeyedCodec<>("Hud-Sense", Codec.BOOLEAN), (settings, value) -> settings.hudSense = value, settings -> settings.hudSense).add()
            .append(new KeyedCodec<>("Hud-Sect", Codec.BOOLEAN), (settings, value) -> settings.hudSect = value, settings -> settings.hudSect).add()
            .append(new KeyedCodec<>("Hud-Quest", Codec.BOOLEAN), (settings, value) -> settings.hudQuest = value, settings -> settings.hudQuest).add()
            .append(new KeyedCodec<>("Hud-Injury", Codec.BOOLEAN), (settings, value) -> settings.hudInjury = value, settings -> settings.hudInjury).add()
            .append(new KeyedCodec<>("Hud-Offset-X", Codec.INTEGER), (settings, value) -> settings.hudOffsetX = value, settings -> settings.hudOffsetX).add()
            .append(new KeyedCodec<>("Hud-Offset-Y", Codec.INTEGER), (settings, value) -> settings.hudOffsetY = value, settings -> settings.hudOffsetY).add()
            .append(new KeyedCodec<>("Aura-Enabled", Codec.BOOLEAN), (settings, value) -> settings.auraEnabled = value, settings -> settings.auraEnabled).add()
            .append(new KeyedCodec<>("Aura-Self", Codec.BOOLEAN), (settings, value) -> settings.auraSelf = value, settings -> settings.auraSelf).add()
            .append(new KeyedCodec<>("Aura-Others", Codec.BOOLEAN), (settings, value) -> settings.auraOthers = value, settings -> settings.auraOthers).add()
            .append(new KeyedCodec<>("Menu-Binds", Codec.STRING), (settings, value) -> settings.setMenuBindsString(value), settings -> settings.getMenuBindsString()).add()
            .append(new KeyedCodec<>("Preset-Switch-Bind", Codec.STRING), (settings, value) -> settings.setPresetSwitchBindString(value), settings -> settings.getPresetSwitchBindString()).add()
            .append(new KeyedCodec<>("Palette", Codec.STRING), (settings, value) -> settings.paletteId = value, settings -> settings.paletteId).add()
            .append(new KeyedCodec<>("Meditation-Aura", Codec.STRING), (settings, value) -> settings.meditationAuraId = value, settings -> settings.meditationAuraId).add()
            .append(new KeyedCodec<>("Title", Codec.STRING), (settings, value) -> settings.titleId = value, settings -> settings.titleId).add()
            .append(new KeyedCodec<>("Seen-Overcharge", Codec.BOOLEAN), (settings, value) -> settings.seenOvercharge = value, settings -> settings.seenOvercharge).add()
            .append(new KeyedCodec<>("Seen-Fire-Watch", Codec.BOOLEAN), (settings, value) -> settings.seenFireWatch = value, settings -> settings.seenFireWatch).add()
            .append(new KeyedCodec<>("Storm-Omen", Codec.BOOLEAN), (settings, value) -> settings.stormOmenArmed = value, settings -> settings.stormOmenArmed).add()
            .append(new KeyedCodec<>("Mastery-Aura-Enabled", Codec.BOOLEAN), (settings, value) -> settings.masteryAuraEnabled = value, settings -> settings.masteryAuraEnabled).add()
            .append(new KeyedCodec<>("Transcendent-Aura-Enabled", Codec.BOOLEAN), (settings, value) -> settings.transcendentAuraEnabled = value, settings -> settings.transcendentAuraEnabled).add()
            .append(new KeyedCodec<>("Grand-Dao-Aura-Enabled", Codec.BOOLEAN), (settings, value) -> settings.grandDaoAuraEnabled = value, settings -> settings.grandDaoAuraEnabled).add()
            .append(new KeyedCodec<>("Difficulty", Codec.STRING), (settings, value) -> settings.difficulty = value, settings -> settings.difficulty).add()
            .append(new KeyedCodec<>("Compass-Dismissed", Codec.STRING), (settings, value) -> settings.setDismissedCompassSuggestionsString(value), settings -> settings.getDismissedCompassSuggestionsString()).add()
            .build();
    /** Number of quick menu binds. */
    public static final int MENU_BIND_COUNT = 4;
    /**
     * Default key for each quick bind slot, by slot index. setMenuBindsString also passes these as
     * the fallback when a saved key name is parsed, and getMenuBindKey returns slot 0's entry for
     * an out-of-range index.
     */
    private static final HotkeyKey[] DEFAULT_MENU_KEYS = {
            HotkeyKey.KEY_3, HotkeyKey.KEY_4, HotkeyKey.KEY_5, HotkeyKey.KEY_1
    };
    /** Default pinned page for each quick bind; null means none. */
    private static final String[] DEFAULT_MENU_PAGES = {"overview", "codex", null, null};

    /**
     * Decoded values, copy-constructed values and setter values are all stored in this field.
     */
    private boolean hudEnabled;
    /**
     * Stored as the HudPosition name, not the enum, and resolved on each read in getHudPosition.
     */
    private String hudPosition;
    private boolean senseEnabled;
    private boolean hudQiFlow;
    private boolean hudReadiness;
    private boolean hudSense;
    private boolean hudSect;
    private boolean hudQuest;
    private boolean hudInjury;
    /**
     * Kept within HudPosition.clampOffset when set through setHudOffsetX; values decoded by the
     * codec are stored unclamped.
     */
    private int hudOffsetX;
    private int hudOffsetY;
    private boolean auraEnabled;
    private boolean auraSelf;
    private boolean auraOthers;
    /**
     * Null means nothing is equipped; the no-arg constructor leaves this field, meditationAuraId
     * and titleId null.
     */
    private String paletteId;
    private String meditationAuraId;
    private String titleId;
    private boolean seenOvercharge;
    private boolean seenFireWatch;
    private boolean stormOmenArmed;
    private boolean masteryAuraEnabled;
    private boolean transcendentAuraEnabled;
    private boolean grandDaoAuraEnabled;
    /**
     * Stored as a CultivationDifficulty name and resolved by getDifficulty on every read.
     */
    private String difficulty;
    /**
     * A LinkedHashSet collapses repeated dismissals and keeps insertion order, so the joined
     * string written by the codec lists ids in the order they were dismissed.
     */
    private final Set<String> dismissedCompassSuggestionIds = new LinkedHashSet<>();
    /**
     * menuModifiers, menuKeys and menuPages are parallel arrays: index i in each describes quick
     * bind slot i. This array starts as all nulls and is filled with ALT by the no-arg
     * constructor.
     */
    private final HotkeyModifier[] menuModifiers = new HotkeyModifier[MENU_BIND_COUNT];
    /**
     * Cloned so that editing one instance's keys never writes into the shared static default
     * array.
     */
    private final HotkeyKey[] menuKeys = DEFAULT_MENU_KEYS.clone();
    /**
     * The pinned Cultivation page each quick bind opens. Null means no pin.
     */
    private final String[] menuPages = DEFAULT_MENU_PAGES.clone();
    /**
     * Together with presetSwitchKey, the default preset-switch chord is ALT plus KEY_5.
     */
    private HotkeyModifier presetSwitchModifier = HotkeyModifier.ALT;
    private HotkeyKey presetSwitchKey = HotkeyKey.KEY_5;

    /**
     * Looks the registered component type up through the plugin object each time it is called.
     */
    public static ComponentType<EntityStore, CultivationSettingsComponent> getComponentType() {
        return Cultivation.get().getCultivationSettingsComponentType();
    }

    /**
     * Sets every preference to its default. HUD, sense and aura toggles default on, the seen and
     * omen flags default off, and offsets default to zero. The ALT fill is needed because
     * menuModifiers starts as nulls, while getMenuBindModifier promises a non-null value.
     */
    public CultivationSettingsComponent() {
        this.hudEnabled = true;
        this.hudPosition = HudPosition.TOP_RIGHT.name();
        this.senseEnabled = true;
        this.hudQiFlow = true;
        this.hudReadiness = true;
        this.hudSense = true;
        this.hudSect = true;
        this.hudQuest = true;
        this.hudInjury = true;
        this.hudOffsetX = 0;
        this.hudOffsetY = 0;
        this.auraEnabled = true;
        this.auraSelf = true;
        this.auraOthers = true;
        this.seenOvercharge = false;
        this.seenFireWatch = false;
        this.stormOmenArmed = false;
        this.masteryAuraEnabled = true;
        this.transcendentAuraEnabled = true;
        this.grandDaoAuraEnabled = true;
        this.difficulty = CultivationDifficulty.DEFAULT.name();
        Arrays.fill(this.menuModifiers, HotkeyModifier.ALT);
    }

    /**
     * Copies every field from other. The set and the three bind arrays are copied element by
     * element into this instance's own containers, so later edits to the copy do not reach the
     * original. The strings and enum values themselves are shared.
     */
    public CultivationSettingsComponent(CultivationSettingsComponent other) {
        this.hudEnabled = other.hudEnabled;
        this.hudPosition = other.hudPosition;
        this.senseEnabled = other.senseEnabled;
        this.hudQiFlow = other.hudQiFlow;
        this.hudReadiness = other.hudReadiness;
        this.hudSense = other.hudSense;
        this.hudSect = other.hudSect;
        this.hudQuest = other.hudQuest;
        this.hudInjury = other.hudInjury;
        this.hudOffsetX = other.hudOffsetX;
        this.hudOffsetY = other.hudOffsetY;
        this.auraEnabled = other.auraEnabled;
        this.auraSelf = other.auraSelf;
        this.auraOthers = other.auraOthers;
        this.paletteId = other.paletteId;
        this.meditationAuraId = other.meditationAuraId;
        this.titleId = other.titleId;
        this.seenOvercharge = other.seenOvercharge;
        this.seenFireWatch = other.seenFireWatch;
        this.stormOmenArmed = other.stormOmenArmed;
        this.masteryAuraEnabled = other.masteryAuraEnabled;
        this.transcendentAuraEnabled = other.transcendentAuraEnabled;
        this.grandDaoAuraEnabled = other.grandDaoAuraEnabled;
        this.difficulty = other.difficulty;
        this.dismissedCompassSuggestionIds.addAll(other.dismissedCompassSuggestionIds);
        System.arraycopy(other.menuModifiers, 0, this.menuModifiers, 0, MENU_BIND_COUNT);
        System.arraycopy(other.menuKeys, 0, this.menuKeys, 0, MENU_BIND_COUNT);
        System.arraycopy(other.menuPages, 0, this.menuPages, 0, MENU_BIND_COUNT);
        this.presetSwitchModifier = other.presetSwitchModifier;
        this.presetSwitchKey = other.presetSwitchKey;
    }

    public @Nonnull HotkeyModifier getPresetSwitchModifier() {
        return this.presetSwitchModifier;
    }

    /**
     * A null argument is ignored and the current modifier is kept.
     */
    public void setPresetSwitchModifier(@Nullable HotkeyModifier modifier) {
        if (modifier != null) {
            this.presetSwitchModifier = modifier;
        }
    }

    public @Nonnull HotkeyKey getPresetSwitchKey() {
        return this.presetSwitchKey;
    }

    /**
     * A null argument is ignored and the current key is kept.
     */
    public void setPresetSwitchKey(@Nullable HotkeyKey key) {
        if (key != null) {
            this.presetSwitchKey = key;
        }
    }

    /**
     * A disabled modifier turns the preset switch off entirely. Even a chord equal to the stored
     * one then returns false.
     */
    public boolean isPresetSwitch(@Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
        return !this.presetSwitchModifier.isDisabled()
                && this.presetSwitchModifier == modifier && this.presetSwitchKey == key;
    }

    /**
     * Produces "MODIFIER:KEY", for example "ALT:KEY_5" for the defaults.
     */
    private String getPresetSwitchBindString() {
        return this.presetSwitchModifier.name() + ":" + this.presetSwitchKey.name();
    }

    /**
     * A null, blank or colon-free value leaves the current bind untouched. Any parts after the
     * second are ignored. The -1 limit keeps a trailing empty part, so "ALT:" still gives two
     * parts and the key is resolved with KEY_5 as the fallback.
     */
    private void setPresetSwitchBindString(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        String[] parts = value.split(":", -1);
        if (parts.length < 2) {
            return;
        }
        this.presetSwitchModifier = HotkeyModifier.fromName(parts[0]);
        this.presetSwitchKey = HotkeyKey.fromName(parts[1], HotkeyKey.KEY_5);
    }

    /**
     * Returns ALT, rather than throwing, for an index outside 0 to MENU_BIND_COUNT - 1.
     */
    public @Nonnull HotkeyModifier getMenuBindModifier(int index) {
        return isValidMenuIndex(index) ? this.menuModifiers[index] : HotkeyModifier.ALT;
    }

    public void setMenuBindModifier(int index, @Nullable HotkeyModifier modifier) {
        if (!isValidMenuIndex(index) || modifier == null) {
            return;
        }
        // The swap has to run before the assignment because swapAwayMenuDuplicate reads this
        // slot's old modifier and key to hand them to the conflicting slot.
        swapAwayMenuDuplicate(index, modifier, this.menuKeys[index]);
        this.menuModifiers[index] = modifier;
    }

    public @Nonnull HotkeyKey getMenuBindKey(int index) {
        return isValidMenuIndex(index) ? this.menuKeys[index] : DEFAULT_MENU_KEYS[0];
    }

    /**
     * Out-of-range indexes and null keys are ignored.
     */
    public void setMenuBindKey(int index, @Nullable HotkeyKey key) {
        if (!isValidMenuIndex(index) || key == null) {
            return;
        }
        // Runs before the assignment for the same reason as in setMenuBindModifier: the old key
        // must still be in menuKeys[index] when the swap reads it.
        swapAwayMenuDuplicate(index, this.menuModifiers[index], key);
        this.menuKeys[index] = key;
    }

    /**
     * The Cultivation page quick bind {@code index} opens, or null if it has no pin.
     */
    public @Nullable String getMenuBindPage(int index) {
        return isValidMenuIndex(index) ? this.menuPages[index] : null;
    }

    /**
     * Out-of-range indexes are ignored without error.
     */
    public void setMenuBindPage(int index, @Nullable String pageId) {
        if (!isValidMenuIndex(index)) {
            return;
        }
        // A null or blank id clears the pin; any other id is stored trimmed.
        String normalised = pageId == null || pageId.isBlank() ? null : pageId.trim();
        if (normalised != null) {
            // A page stays pinned to at most one slot after this call. Pinning a page clears it
            // from every other slot holding it. For example, with pages
            // {"overview","codex",null,null}, setMenuBindPage(2, "codex") leaves
            // {"overview",null,"codex",null}.
            for (int other = 0; other < MENU_BIND_COUNT; other++) {
                if (other != index && normalised.equals(this.menuPages[other])) {
                    this.menuPages[other] = null;
                }
            }
        }
        this.menuPages[index] = normalised;
    }

    /**
     * The pinned page for whichever quick menu sits on this chord, or null.
     */
    public @Nullable String getMenuPageFor(@Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
        // Scans slots in index order and returns the page of the first slot whose modifier and key
        // both match. A matching slot with no pin also returns null.
        for (int index = 0; index < MENU_BIND_COUNT; index++) {
            if (this.menuModifiers[index] == modifier && this.menuKeys[index] == key) {
                return this.menuPages[index];
            }
        }
        return null;
    }

    /**
     * When another slot already holds the chord being assigned, that slot receives this slot's
     * current chord, so the two trade places. For example, with slot 0 on ALT+KEY_3 and slot 1 on
     * ALT+KEY_4, setMenuBindKey(0, KEY_4) moves slot 1 to ALT+KEY_3. A disabled modifier skips the
     * check, so several slots may share a disabled chord.
     */
    private void swapAwayMenuDuplicate(int index, @Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
        if (modifier.isDisabled()) {
            return;
        }

        for (int other = 0; other < MENU_BIND_COUNT; other++) {
            if (other == index || this.menuModifiers[other] != modifier || this.menuKeys[other] != key) {
                continue;
            }

            this.menuModifiers[other] = this.menuModifiers[index];
            this.menuKeys[other] = this.menuKeys[index];
            // Stops after the first conflicting slot; any later slot with the same chord is left
            // as it is.
            return;
        }
    }

    /**
     * Valid slots run from 0 to MENU_BIND_COUNT - 1.
     */
    private static boolean isValidMenuIndex(int index) {
        return index >= 0 && index < MENU_BIND_COUNT;
    }

    /**
     * Writes "MOD:KEY:page" for each slot, separated by commas. The trailing colon is always
     * written, so every entry has three parts even without a pin. The defaults give
     * "ALT:KEY_3:overview,ALT:KEY_4:codex,ALT:KEY_5:,ALT:KEY_1:".
     */
    private String getMenuBindsString() {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < MENU_BIND_COUNT; index++) {
            if (index > 0) {
                builder.append(',');
            }

            builder.append(this.menuModifiers[index].name()).append(':').append(this.menuKeys[index].name())
                    .append(':');
            if (this.menuPages[index] != null) {
                builder.append(this.menuPages[index]);
            }
        }
        return builder.toString();
    }

    /**
     * Every slot is reset to its defaults first, so a null or blank value, a missing entry, or a
     * malformed entry leaves that slot at its defaults rather than at stale values. Entries past
     * MENU_BIND_COUNT are ignored.
     */
    private void setMenuBindsString(@Nullable String value) {
        Arrays.fill(this.menuModifiers, HotkeyModifier.ALT);
        System.arraycopy(DEFAULT_MENU_KEYS, 0, this.menuKeys, 0, MENU_BIND_COUNT);
        System.arraycopy(DEFAULT_MENU_PAGES, 0, this.menuPages, 0, MENU_BIND_COUNT);
        if (value == null || value.isBlank()) {
            return;
        }

        String[] entries = value.split(",", -1);
        for (int index = 0; index < MENU_BIND_COUNT && index < entries.length; index++) {
            // The -1 limit keeps the trailing empty page, so "ALT:KEY_5:" still yields three
            // parts. An entry such as "ALT:KEY_3" has only two parts and is skipped.
            String[] parts = entries[index].split(":", -1);
            if (parts.length < 3) {
                continue;
            }

            // These assignments go straight into the arrays. Neither the chord swap nor the page
            // de-duplication run here, so saved values are kept exactly as parsed.
            this.menuModifiers[index] = HotkeyModifier.fromName(parts[0]);
            this.menuKeys[index] = HotkeyKey.fromName(parts[1], DEFAULT_MENU_KEYS[index]);
            // The page id is trimmed, and an empty result is stored as null, meaning no pin.
            String pageId = parts[2].trim();
            this.menuPages[index] = pageId.isEmpty() ? null : pageId;
        }
    }

    /**
     * Returns an independent copy built by the copy constructor.
     */
    @Override
    public @Nullable Component<EntityStore> clone() {
        return new CultivationSettingsComponent(this);
    }

    public boolean isHudEnabled() {
        return this.hudEnabled;
    }

    public void setHudEnabled(boolean hudEnabled) {
        this.hudEnabled = hudEnabled;
    }

    /**
     * Returns TOP_RIGHT whenever fromName gives null for the stored name.
     */
    public @Nonnull HudPosition getHudPosition() {
        HudPosition position = HudPosition.fromName(this.hudPosition);
        return position != null ? position : HudPosition.TOP_RIGHT;
    }

    public void setHudPosition(@Nonnull HudPosition position) {
        this.hudPosition = position.name();
    }

    public boolean isSenseEnabled() {
        return this.senseEnabled;
    }

    public void setSenseEnabled(boolean senseEnabled) {
        this.senseEnabled = senseEnabled;
    }

    public boolean isHudQiFlowEnabled() {
        return this.hudQiFlow;
    }

    public void setHudQiFlowEnabled(boolean enabled) {
        this.hudQiFlow = enabled;
    }

    public boolean isHudReadinessEnabled() {
        return this.hudReadiness;
    }

    public void setHudReadinessEnabled(boolean enabled) {
        this.hudReadiness = enabled;
    }

    public boolean isHudSenseEnabled() {
        return this.hudSense;
    }

    public void setHudSenseEnabled(boolean enabled) {
        this.hudSense = enabled;
    }

    public boolean isHudSectEnabled() {
        return this.hudSect;
    }

    public void setHudSectEnabled(boolean enabled) {
        this.hudSect = enabled;
    }

    public boolean isHudQuestEnabled() {
        return this.hudQuest;
    }

    public void setHudQuestEnabled(boolean enabled) {
        this.hudQuest = enabled;
    }

    public boolean isHudInjuryEnabled() {
        return this.hudInjury;
    }

    public void setHudInjuryEnabled(boolean enabled) {
        this.hudInjury = enabled;
    }

    public boolean isAuraEnabled() {
        return this.auraEnabled;
    }

    public void setAuraEnabled(boolean enabled) {
        this.auraEnabled = enabled;
    }

    public boolean isAuraSelfEnabled() {
        return this.auraSelf;
    }

    public void setAuraSelfEnabled(boolean enabled) {
        this.auraSelf = enabled;
    }

    public boolean isAuraOthersEnabled() {
        return this.auraOthers;
    }

    public void setAuraOthersEnabled(boolean enabled) {
        this.auraOthers = enabled;
    }

    public int getHudOffsetX() {
        return this.hudOffsetX;
    }

    /**
     * Passes the value through HudPosition.clampOffset before storing it; setHudOffsetY does the
     * same for the vertical offset.
     */
    public void setHudOffsetX(int hudOffsetX) {
        this.hudOffsetX = HudPosition.clampOffset(hudOffsetX);
    }

    public int getHudOffsetY() {
        return this.hudOffsetY;
    }

    public void setHudOffsetY(int hudOffsetY) {
        this.hudOffsetY = HudPosition.clampOffset(hudOffsetY);
    }

    /**
     * The equipped palette id, or null.
     */
    public @Nullable String getPaletteId() {
        return this.paletteId;
    }

    /**
     * Accepts null to unequip. The same applies to setMeditationAuraId and setTitleId.
     */
    public void setPaletteId(@Nullable String paletteId) {
        this.paletteId = paletteId;
    }

    /**
     * The equipped meditation aura, or null.
     */
    public @Nullable String getMeditationAuraId() {
        return this.meditationAuraId;
    }

    public void setMeditationAuraId(@Nullable String meditationAuraId) {
        this.meditationAuraId = meditationAuraId;
    }

    /**
     * The equipped cultivation title id, or null.
     */
    public @Nullable String getTitleId() {
        return this.titleId;
    }

    public void setTitleId(@Nullable String titleId) {
        this.titleId = titleId;
    }

    public boolean hasSeenOvercharge() {
        return this.seenOvercharge;
    }

    public void setSeenOvercharge(boolean seenOvercharge) {
        this.seenOvercharge = seenOvercharge;
    }

    public boolean hasSeenFireWatch() {
        return this.seenFireWatch;
    }

    public void setSeenFireWatch(boolean seenFireWatch) {
        this.seenFireWatch = seenFireWatch;
    }

    public boolean isStormOmenArmed() {
        return this.stormOmenArmed;
    }

    public void setStormOmenArmed(boolean armed) {
        this.stormOmenArmed = armed;
    }

    public boolean isMasteryAuraEnabled() {
        return this.masteryAuraEnabled;
    }

    public void setMasteryAuraEnabled(boolean enabled) {
        this.masteryAuraEnabled = enabled;
    }

    public boolean isTranscendentAuraEnabled() {
        return this.transcendentAuraEnabled;
    }

    public void setTranscendentAuraEnabled(boolean enabled) {
        this.transcendentAuraEnabled = enabled;
    }

    public boolean isGrandDaoAuraEnabled() {
        return this.grandDaoAuraEnabled;
    }

    public void setGrandDaoAuraEnabled(boolean enabled) {
        this.grandDaoAuraEnabled = enabled;
    }

    /**
     * Resolves the stored name through CultivationDifficulty.fromName on every call.
     */
    public @Nonnull CultivationDifficulty getDifficulty() {
        return CultivationDifficulty.fromName(this.difficulty);
    }

    public void setDifficulty(@Nonnull CultivationDifficulty difficulty) {
        this.difficulty = difficulty.name();
    }

    /**
     * Uses exact string equality; ids are not trimmed or case-folded.
     */
    public boolean isCompassDismissed(@Nonnull String suggestionId) {
        return this.dismissedCompassSuggestionIds.contains(suggestionId);
    }

    public void dismissCompassSuggestion(@Nonnull String suggestionId) {
        this.dismissedCompassSuggestionIds.add(suggestionId);
    }

    /**
     * Joins the ids with "|" in insertion order, and returns an empty string when nothing has been
     * dismissed.
     */
    private @Nonnull String getDismissedCompassSuggestionsString() {
        return String.join("|", this.dismissedCompassSuggestionIds);
    }

    /**
     * The set is cleared first, so decoding replaces earlier dismissals instead of adding to them.
     */
    private void setDismissedCompassSuggestionsString(@Nullable String value) {
        this.dismissedCompassSuggestionIds.clear();
        if (value == null || value.isBlank()) {
            return;
        }

        // The pipe is escaped because split takes a regular expression. Blank tokens are dropped,
        // so "a||b" yields a and b. Tokens are stored untrimmed, and repeated ids collapse in the
        // set.
        for (String token : value.split("\\|")) {
            if (!token.isBlank()) {
                this.dismissedCompassSuggestionIds.add(token);
            }
        }
    }
}
