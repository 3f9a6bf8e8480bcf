/*
 * Admin page with a config tab and a players tab. It is rebuilt from page state: the open tab, the
 * selected section key, the field index, the player armed for reset, and the status message. build
 * appends the document and nav, checks the admin permission, and calls refresh, which paints the
 * status, the tab buttons and the open tab's content. handleDataEvent routes nav events first,
 * re-checks the permission, disarms any pending reset, and applies a tab, section or action change
 * to the state before rebuilding and sending the page. Config edits go through AdminConfigField
 * and AdminConfigSection, and player actions go through AdminBypass or a task run on the target's
 * world.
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
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.AdminConfigField;
import plugin.siren.API.AdminConfigSection;
import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/**
 * The admin page, for holders of the admin permission, with two tabs.
 *
 * <p><b>Config</b> edits the registered admin config sections live: pick a section on the left,
 * step through its fields, type a value and apply it (switches flip with one click), then save to
 * write the section's config file. Applied values take effect at once; save only persists them.</p>
 *
 * <p><b>Players</b> lists everyone online with their realm, and lets the admin switch a player's
 * admin bypass or reset them to early Body Refinement (two clicks).</p>
 */
public class CultivationAdminUIPage extends InteractiveCustomUIPage<CultivationAdminUIPage.AdminEventData> {

    /**
     * Documents resolved with the viewer's palette; the tab documents are swapped into TAB_CONTENT
     * and the button and row documents appended per entry.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/CultivationAdminPage.ui";
    private static final String CONFIG_TAB_PATH = "Pages/Cultivation/CultivationAdminConfigTab.ui";
    private static final String PLAYERS_TAB_PATH = "Pages/Cultivation/CultivationAdminPlayersTab.ui";
    private static final String SECTION_BUTTON_PATH = "Pages/Cultivation/CultivationAdminSectionButton.ui";
    private static final String PLAYER_ROW_PATH = "Pages/Cultivation/PlayerActionRow.ui";

    /**
     * Container selectors; the two lists live inside the tab document, so clearing TAB_CONTENT
     * also empties them.
     */
    private static final String TAB_CONTENT = "#TabContent";
    private static final String SECTION_LIST = "#SectionList";
    private static final String PLAYER_LIST = "#PlayerList";

    /**
     * Tab values; handleDataEvent maps any value other than TAB_PLAYERS to TAB_CONFIG.
     */
    private static final String TAB_CONFIG = "config";
    private static final String TAB_PLAYERS = "players";

    private String tab = TAB_CONFIG;
    @Nullable
    private String sectionKey;
    /**
     * Prev and next move it with no bound, so it can be negative or past the end; every read wraps
     * it with floorMod.
     */
    private int fieldIndex;
    /** Two-click reset: the player waiting for the confirming click, or null. */
    @Nullable
    private UUID armedReset;
    /**
     * The last action's feedback, repainted on each refresh until setStatus replaces it.
     */
    private Message statusMessage = Message.empty();
    private CultivationPalette.Semantic statusSemantic = CultivationPalette.Semantic.MUTED;

    public CultivationAdminUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, AdminEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        PlayerRef viewer = store.getComponent(ref, PlayerRef.getComponentType());
        if (viewer != null && viewer.isValid()) {
            // The nav is built only for a valid viewer; the permission check below also fails for
            // an invalid one.
            CultivationNav.build(commandBuilder, eventBuilder, viewer, CultivationNav.ADMIN, palette);
        }
        // The page may be opened through other routes than the nav; without the permission it
        // shows only the refusal.
        boolean allowed = isAdmin(viewer);
        commandBuilder.set("#DeniedLabel.Visible", !allowed);
        commandBuilder.set(TAB_CONTENT + ".Visible", allowed);
        if (!allowed) {
            commandBuilder.set("#DeniedLabel.TextSpans", Text.of("server.customUI.cultivation.admin.denied"));
            return;
        }
        refresh(commandBuilder, eventBuilder, store, ref, palette);
    }

    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                         @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                         @Nullable CultivationPalette palette) {
        // Coloured from the palette entry for statusSemantic, with one default hex for every
        // semantic.
        commandBuilder.set("#StatusLabel.TextSpans", statusMessage.color(
                CultivationPalette.hex(palette, statusSemantic, "#A8B8C8")));
        boolean configTab = TAB_CONFIG.equals(tab);
        commandBuilder.set("#ConfigTabButton.Disabled", configTab);
        commandBuilder.set("#PlayersTabButton.Disabled", !configTab);
        // Only the tab not being shown gets a binding, while the current one is disabled.
        if (!configTab) {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ConfigTabButton",
                    new EventData().append(AdminEventData.KEY_TAB, TAB_CONFIG));
        } else {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#PlayersTabButton",
                    new EventData().append(AdminEventData.KEY_TAB, TAB_PLAYERS));
        }

        // The content is cleared and the tab document re-appended on each refresh, so section
        // buttons and player rows are indexed from 0 again.
        commandBuilder.clear(TAB_CONTENT);
        if (configTab) {
            commandBuilder.append(TAB_CONTENT, CultivationAPI.document(palette, CONFIG_TAB_PATH));
            buildConfigTab(commandBuilder, eventBuilder, palette);
        } else {
            commandBuilder.append(TAB_CONTENT, CultivationAPI.document(palette, PLAYERS_TAB_PATH));
            buildPlayersTab(commandBuilder, eventBuilder, palette);
        }
    }

    // ------------------------------------------------------------------ config tab

    private void buildConfigTab(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                @Nullable CultivationPalette palette) {
        List<AdminConfigSection> sections = visibleSections();
        // selectedSection may overwrite sectionKey and fieldIndex when the stored key matches no
        // visible section.
        AdminConfigSection selected = selectedSection(sections);
        String buttonDocument = CultivationAPI.document(palette, SECTION_BUTTON_PATH);
        for (int i = 0; i < sections.size(); i++) {
            AdminConfigSection section = sections.get(i);
            commandBuilder.append(SECTION_LIST, buttonDocument);
            String button = SECTION_LIST + "[" + i + "]";
            commandBuilder.set(button + ".Text", section.getLabel());
            // Comparing by reference works because both values come from the same list.
            boolean current = section == selected;
            commandBuilder.set(button + ".Disabled", current);
            if (!current) {
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, button,
                        new EventData().append(AdminEventData.KEY_SECTION, section.getKey()));
            }
        }

        commandBuilder.set("#NoSectionsLabel.Visible", selected == null);
        commandBuilder.set("#SectionBody.Visible", selected != null);
        if (selected == null) {
            return;
        }
        commandBuilder.set("#SectionTitle.TextSpans", selected.getLabel());
        commandBuilder.set("#SectionHint.TextSpans", selected.getHint());

        List<AdminConfigField> fields = selected.getFields();
        commandBuilder.set("#FieldEditor.Visible", !fields.isEmpty());
        if (fields.isEmpty()) {
            commandBuilder.set("#FieldList.TextSpans", Text.of("server.customUI.cultivation.admin.noFields"));
            return;
        }
        // Wraps the index into range and stores it, e.g. -1 with 5 fields becomes 4 and 5 becomes
        // 0.
        fieldIndex = Math.floorMod(fieldIndex, fields.size());
        String accent = CultivationPalette.hex(palette, CultivationPalette.Semantic.ACCENT, "#F6D77B");

        // The whole section at a glance, the field being edited highlighted.
        Message list = null;
        for (int i = 0; i < fields.size(); i++) {
            AdminConfigField field = fields.get(i);
            Message line = Text.of("server.customUI.cultivation.admin.fieldLine")
                    .param("label", field.getLabel())
                    .param("value", displayValue(field));
            if (i == fieldIndex) {
                line = line.color(accent);
            }
            // Lines are joined with a raw newline between them; list is non-null after the loop
            // because fields is not empty here.
            list = list == null ? line : Message.join(list, Message.raw("\n"), line);
        }
        commandBuilder.set("#FieldList.TextSpans", list);

        AdminConfigField field = fields.get(fieldIndex);
        // A BOOLEAN field shows only the toggle button, while other kinds show the text input and
        // the apply button.
        boolean toggle = field.getKind() == AdminConfigField.Kind.BOOLEAN;
        commandBuilder.set("#FieldLabel.TextSpans", field.getLabel());
        commandBuilder.set("#FieldValue.Text", displayValue(field));
        commandBuilder.set("#FieldPosition.Text", (fieldIndex + 1) + " / " + fields.size());
        commandBuilder.set("#ToggleButton.Visible", toggle);
        commandBuilder.set("#ValueInput.Visible", !toggle);
        commandBuilder.set("#ApplyButton.Visible", !toggle);
        // The input is prefilled with the current value, so applying without editing re-applies
        // it.
        commandBuilder.set("#ValueInput.Value", displayValue(field));

        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#PrevFieldButton",
                new EventData().append(AdminEventData.KEY_ACTION, AdminEventData.ACTION_PREV));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NextFieldButton",
                new EventData().append(AdminEventData.KEY_ACTION, AdminEventData.ACTION_NEXT));
        if (toggle) {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ToggleButton",
                    new EventData().append(AdminEventData.KEY_ACTION, AdminEventData.ACTION_TOGGLE));
        } else {
            // The apply event names the input's Value under the @Value key, and handleDataEvent
            // hands the resulting data.value to field.apply as the typed input.
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ApplyButton",
                    new EventData().append(AdminEventData.KEY_ACTION, AdminEventData.ACTION_APPLY)
                            .append(AdminEventData.KEY_VALUE, "#ValueInput.Value"));
        }
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SaveButton",
                new EventData().append(AdminEventData.KEY_ACTION, AdminEventData.ACTION_SAVE));
    }

    /** A field's value for display; a getter that throws shows "?" instead of breaking the page. */
    @Nonnull
    private static String displayValue(@Nonnull AdminConfigField field) {
        try {
            return field.getDisplayValue();
        } catch (RuntimeException e) {
            return "?";
        }
    }

    @Nonnull
    private static List<AdminConfigSection> visibleSections() {
        // Filters by isVisible on each call, so a section hidden since the last refresh drops out
        // of both the list and the selection.
        List<AdminConfigSection> visible = new ArrayList<>();
        for (AdminConfigSection section : CultivationAPI.getAdminConfigSections()) {
            if (section.isVisible()) {
                visible.add(section);
            }
        }
        return visible;
    }

    /** The chosen section, or the first one when none (or a vanished one) is chosen. */
    @Nullable
    private AdminConfigSection selectedSection(@Nonnull List<AdminConfigSection> sections) {
        for (AdminConfigSection section : sections) {
            if (section.getKey().equals(sectionKey)) {
                return section;
            }
        }
        if (sections.isEmpty()) {
            return null;
        }
        // The fallback also resets fieldIndex, since the old index belonged to another section.
        sectionKey = sections.get(0).getKey();
        fieldIndex = 0;
        return sections.get(0);
    }

    // ------------------------------------------------------------------ players tab

    private void buildPlayersTab(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                 @Nullable CultivationPalette palette) {
        // The count label uses the full list size, while rows are appended only for valid players,
        // so index can lag behind the loop.
        List<PlayerRef> players = Universe.get().getPlayers();
        commandBuilder.set("#PlayerCountLabel.TextSpans", Text.of("server.customUI.cultivation.admin.playerCount")
                .param("count", players.size()));
        String rowDocument = CultivationAPI.document(palette, PLAYER_ROW_PATH);
        String positive = CultivationPalette.hex(palette, CultivationPalette.Semantic.POSITIVE, "#7DFFC2");
        String muted = CultivationPalette.hex(palette, CultivationPalette.Semantic.MUTED, "#A8B8C8");
        int index = 0;
        for (PlayerRef player : players) {
            if (player == null || !player.isValid()) continue;
            commandBuilder.append(PLAYER_LIST, rowDocument);
            // Post-increment: the first valid player gets row 0.
            String row = PLAYER_LIST + "[" + index++ + "]";
            commandBuilder.set(row + " #Name.Text", player.getUsername());
            commandBuilder.set(row + " #Realm.TextSpans", realmOf(player));
            boolean bypass = AdminBypass.isActive(player);
            commandBuilder.set(row + " #Bypass.TextSpans", Text.of(bypass
                            ? "server.customUI.cultivation.admin.bypassOn"
                            : "server.customUI.cultivation.admin.bypassOff")
                    .color(bypass ? positive : muted));
            String uuid = player.getUuid().toString();
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, row + " #BypassButton",
                    new EventData().append(AdminEventData.KEY_ACTION, AdminEventData.ACTION_BYPASS)
                            .append(AdminEventData.KEY_PLAYER, uuid));
            // armedReset matches at most one player, whose button reads as a confirm and sends
            // confirmReset instead of reset.
            boolean armed = player.getUuid().equals(armedReset);
            commandBuilder.set(row + " #ResetButton.Text", Text.of(armed
                    ? "server.customUI.cultivation.admin.confirmReset"
                    : "server.customUI.cultivation.admin.reset"));
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, row + " #ResetButton",
                    new EventData().append(AdminEventData.KEY_ACTION, armed
                                    ? AdminEventData.ACTION_CONFIRM_RESET : AdminEventData.ACTION_RESET)
                            .append(AdminEventData.KEY_PLAYER, uuid));
        }
    }

    /** The player's realm and stage, read from the leaderboard's last snapshot of them. */
    @Nonnull
    private static Message realmOf(@Nonnull PlayerRef player) {
        CultivationLeaderboard.Entry entry = CultivationLeaderboard.get(player.getUuid());
        // A player without a leaderboard entry shows the unknown-realm line.
        if (entry == null) {
            return Text.of("server.customUI.cultivation.admin.realmUnknown");
        }
        return Text.of("server.customUI.cultivation.admin.realm")
                .param("realm", CultivationLeaderboard.rankLabelOf(entry))
                .param("stage", CultivationLeaderboard.subRankLabelOf(entry));
    }

    // ------------------------------------------------------------------ events

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull AdminEventData data) {
        PlayerRef viewer = store.getComponent(ref, PlayerRef.getComponentType());
        // Nav events are handled before the permission check, so any viewer can leave the page.
        if (data.nav != null) {
            if (viewer != null) {
                CultivationNav.open(store, ref, viewer, data.nav);
            }
            return;
        }
        // Every edit is re-checked against the permission, since events come from the client.
        if (!isAdmin(viewer)) {
            return;
        }
        // Every accepted event clears the armed reset, so any other click disarms it; only
        // confirmReset can use the copy kept here.
        UUID armed = armedReset;
        armedReset = null;

        if (data.tab != null) {
            tab = TAB_PLAYERS.equals(data.tab) ? TAB_PLAYERS : TAB_CONFIG;
            // Switching tab or section clears the status line.
            setStatus(Message.empty(), CultivationPalette.Semantic.MUTED);
        } else if (data.section != null) {
            sectionKey = data.section;
            // A newly picked section starts at its first field.
            fieldIndex = 0;
            setStatus(Message.empty(), CultivationPalette.Semantic.MUTED);
        } else if (data.action != null) {
            switch (data.action) {
                // Left unwrapped here; buildConfigTab and currentField wrap it.
                case AdminEventData.ACTION_PREV -> fieldIndex--;
                case AdminEventData.ACTION_NEXT -> fieldIndex++;
                case AdminEventData.ACTION_APPLY -> applyValue(data.value, false);
                case AdminEventData.ACTION_TOGGLE -> applyValue(null, true);
                case AdminEventData.ACTION_SAVE -> saveSection(viewer);
                case AdminEventData.ACTION_BYPASS -> toggleBypass(data.player);
                case AdminEventData.ACTION_RESET -> armReset(data.player);
                case AdminEventData.ACTION_CONFIRM_RESET -> {
                    // The confirm must name the armed player; a confirm for anyone else does
                    // nothing, though the reset is already disarmed.
                    if (armed != null && armed.toString().equals(data.player)) {
                        resetPlayer(armed, viewer);
                    }
                }
                default -> {
                    // Unknown actions return without refreshing.
                    return;
                }
            }
        } else {
            // An event carrying none of the keys is ignored.
            return;
        }

        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        refresh(commandBuilder, eventBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    /** Applies typed input to the field being edited, or flips it when it is a switch. */
    private void applyValue(@Nullable String input, boolean toggle) {
        // The section is resolved again, so the edit targets the field the page currently shows.
        AdminConfigField field = currentField();
        if (field == null) {
            return;
        }
        boolean ok;
        try {
            if (toggle) {
                field.toggle();
                ok = true;
            } else {
                // A false return rejects the input, and a thrown RuntimeException is logged and
                // handled the same way.
                ok = field.apply(input);
            }
        } catch (RuntimeException e) {
            Cultivation.LOGGER.atWarning().withCause(e).log("Admin config field '%s' threw while being set.", field.getKey());
            ok = false;
        }
        if (ok) {
            setStatus(Text.of("server.customUI.cultivation.admin.applied")
                    .param("label", field.getLabel())
                    .param("value", displayValue(field)), CultivationPalette.Semantic.POSITIVE);
        } else {
            setStatus(Text.of("server.customUI.cultivation.admin.invalidValue")
                    .param("value", input == null ? "" : input), CultivationPalette.Semantic.NEGATIVE);
        }
    }

    @Nullable
    private AdminConfigField currentField() {
        // Same selection and wrapping as buildConfigTab, without storing the wrapped index.
        AdminConfigSection section = selectedSection(visibleSections());
        if (section == null || section.getFields().isEmpty()) {
            return null;
        }
        List<AdminConfigField> fields = section.getFields();
        return fields.get(Math.floorMod(fieldIndex, fields.size()));
    }

    private void saveSection(@Nullable PlayerRef viewer) {
        AdminConfigSection section = selectedSection(visibleSections());
        if (section == null) {
            return;
        }
        try {
            // A RuntimeException during save is logged and reported as a save failure; the applied
            // values stay in effect either way.
            section.save();
            Cultivation.LOGGER.atInfo().log("Admin config section '%s' saved by %s.", section.getKey(),
                    viewer == null ? "?" : viewer.getUsername());
            setStatus(Text.of("server.customUI.cultivation.admin.saved").param("section", section.getLabel()),
                    CultivationPalette.Semantic.POSITIVE);
        } catch (RuntimeException e) {
            Cultivation.LOGGER.atWarning().withCause(e).log("Admin config section '%s' failed to save.", section.getKey());
            setStatus(Text.of("server.customUI.cultivation.admin.saveFailed").param("section", section.getLabel()),
                    CultivationPalette.Semantic.NEGATIVE);
        }
    }

    private void toggleBypass(@Nullable String playerId) {
        // A null, malformed or offline id reports the player as gone.
        PlayerRef target = onlinePlayer(playerId);
        if (target == null) {
            setStatus(Text.of("server.customUI.cultivation.admin.playerGone"), CultivationPalette.Semantic.NEGATIVE);
            return;
        }
        // The returned flag is the new state and picks the granted or revoked message.
        boolean active = AdminBypass.toggle(target.getUuid());
        setStatus(Text.of(active ? "server.customUI.cultivation.admin.bypassGranted"
                        : "server.customUI.cultivation.admin.bypassRevoked")
                .param("player", target.getUsername()), CultivationPalette.Semantic.POSITIVE);
    }

    private void armReset(@Nullable String playerId) {
        PlayerRef target = onlinePlayer(playerId);
        if (target == null) {
            setStatus(Text.of("server.customUI.cultivation.admin.playerGone"), CultivationPalette.Semantic.NEGATIVE);
            return;
        }
        // Only arms the reset; the next event runs it if it is confirmReset for this same player.
        armedReset = target.getUuid();
        setStatus(Text.of("server.customUI.cultivation.admin.resetArmed").param("player", target.getUsername()),
                CultivationPalette.Semantic.NEUTRAL);
    }

    /**
     * Returns the player to early Body Refinement with no Qi and every breakthrough modifier
     * cleared, as {@code /cultivation admin reset player} does. The player's own world runs it.
     */
    private void resetPlayer(@Nonnull UUID playerUuid, @Nullable PlayerRef viewer) {
        // The target is looked up again because they may have left between the two clicks.
        PlayerRef target = Universe.get().getPlayer(playerUuid);
        Ref<EntityStore> targetRef = target == null ? null : target.getReference();
        if (target == null || !target.isValid() || targetRef == null || !targetRef.isValid()) {
            setStatus(Text.of("server.customUI.cultivation.admin.playerGone"), CultivationPalette.Semantic.NEGATIVE);
            return;
        }
        Store<EntityStore> targetStore = targetRef.getStore();
        World world = targetStore.getExternalData().getWorld();
        // The changes run later on the target's world, so the ref is checked again inside. The log
        // and status below are written without waiting for that task.
        world.execute(() -> {
            if (!targetRef.isValid()) return;
            CultivationComponent cultivation = targetStore.getComponent(targetRef, CultivationComponent.getComponentType());
            if (cultivation == null) return;
            // Realm, stage and Qi go back to the start and every breakthrough modifier percent to
            // zero, with purity and difficulty tracking reset through CultivationManager.
            cultivation.setRealm(CultivationRealm.BODY_REFINEMENT);
            cultivation.setStage(CultivationStage.EARLY);
            cultivation.setQi(0f);
            CultivationManager.resetQiPurityTracking(cultivation);
            cultivation.setBreakthroughImpurityPenaltyPercent(0f);
            CultivationManager.resetDifficultyTracking(cultivation);
            cultivation.setDifficultyStrengthPercent(0f);
            cultivation.setLocationStrengthPercent(0f);
            cultivation.setTribulationPerformancePercent(0f);
            cultivation.setAuspiciousTimingPercent(0f);
            cultivation.setSacrificePenaltyPercent(0f);
            // Stats are re-applied after the realm change so they match early Body Refinement.
            CultivationManager.applyRealmStats(targetStore, targetRef, cultivation);
            CultivationStateComponent state = targetStore.getComponent(targetRef, CultivationStateComponent.getComponentType());
            // Any breakthrough ritual in progress is abandoned using the state component read just
            // above.
            CultivationManager.abandonBreakthroughRitual(targetStore, targetRef, state);
            target.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.resetByAdmin"));
        });
        Cultivation.LOGGER.atInfo().log("%s reset the cultivation of %s from the admin page.",
                viewer == null ? "?" : viewer.getUsername(), target.getUsername());
        setStatus(Text.of("server.commands.cultivation.admin.playerMsg.resetConfirm").param("player", target.getUsername()),
                CultivationPalette.Semantic.POSITIVE);
    }

    @Nullable
    private static PlayerRef onlinePlayer(@Nullable String playerId) {
        if (playerId == null) return null;
        try {
            // UUID.fromString throws IllegalArgumentException for a malformed id, which is caught
            // below and reported as gone.
            PlayerRef player = Universe.get().getPlayer(UUID.fromString(playerId));
            return player != null && player.isValid() ? player : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean isAdmin(@Nullable PlayerRef viewer) {
        // Requires a valid viewer holding CultivationNav.ADMIN_PERMISSION; build and
        // handleDataEvent both use this check.
        return viewer != null && viewer.isValid() && viewer.hasPermission(CultivationNav.ADMIN_PERMISSION);
    }

    private void setStatus(@Nonnull Message message, @Nonnull CultivationPalette.Semantic semantic) {
        this.statusMessage = message;
        this.statusSemantic = semantic;
    }

    /** Event payload: nav, tab, section, or an action with its value or player. */
    public static class AdminEventData {
        static final String KEY_TAB = "Tab";
        static final String KEY_SECTION = "Section";
        static final String KEY_ACTION = "Action";
        /**
         * The @ prefix marks the key the apply binding fills from #ValueInput.Value.
         */
        static final String KEY_VALUE = "@Value";
        static final String KEY_PLAYER = "Player";

        static final String ACTION_PREV = "prev";
        static final String ACTION_NEXT = "next";
        static final String ACTION_APPLY = "apply";
        static final String ACTION_TOGGLE = "toggle";
        static final String ACTION_SAVE = "save";
        static final String ACTION_BYPASS = "bypass";
        static final String ACTION_RESET = "reset";
        static final String ACTION_CONFIRM_RESET = "confirmReset";

        /**
         * Nav decodes through CultivationNav.KEY_NAV, the key used by the shared nav buttons, so
         * those events reach handleDataEvent.
         */
        public static final BuilderCodec<AdminEventData> CODEC = BuilderCodec.builder(
                        AdminEventData.class, AdminEventData::new)
                .addField(new KeyedCodec<>(CultivationNav.KEY_NAV, Codec.STRING),
                        (data, value) -> data.nav = value, data -> data.nav)
                .addField(new KeyedCodec<>(KEY_TAB, Codec.STRING),
                        (data, value) -> data.tab = value, data -> data.tab)
                .addField(new KeyedCodec<>(KEY_SECTION, Codec.STRING),
                        (data, value) -> data.section = value, data -> data.section)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                        (data, value) -> data.action = value, data -> data.action)
                .addField(new KeyedCodec<>(KEY_VALUE, Codec.STRING),
                        (data, value) -> data.value = value, data -> data.value)
                .addField(new KeyedCodec<>(KEY_PLAYER, Codec.STRING),
                        (data, value) -> data.player = value, data -> data.player)
                .build();

        private String nav;
        private String tab;
        private String section;
        private String action;
        private String value;
        private String player;
    }
}
