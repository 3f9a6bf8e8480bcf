/*
 * Shows a dismissable custom page listing the compass suggestions that CompassManager computes for
 * the viewing player, one row per suggestion with optional action and dismiss buttons. build
 * appends the page document and then refresh fills the status label, the disabled or empty states
 * and the rows. Button clicks come back as CompassEventData through handleDataEvent, which either
 * records a dismissal in the player's CultivationSettingsComponent or recomputes the suggestions
 * and opens the page or codex entry of the clicked one. It then sends a refresh. The status
 * message and its colour role live in fields, so they carry over from one refresh to the next.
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
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.Utils.Compass.CompassManager;
import plugin.siren.Utils.Text;

public class CompassUIPage extends InteractiveCustomUIPage<CompassUIPage.CompassEventData> {

    /**
     * Both paths are passed to CultivationAPI.document together with the player's current palette
     * rather than appended directly.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/CompassPage.ui";
    private static final String ROW_PATH = "Pages/Cultivation/CompassRow.ui";

    /**
     * Fallback colours handed to CultivationPalette.hex for the status label, chosen per semantic
     * by fallbackHex.
     */
    private static final String POSITIVE_COLOR = "#5FBFA0";
    private static final String NEGATIVE_COLOR = "#D65C5C";
    private static final String MUTED_COLOR = "#B9A97E";

    /**
     * Starts empty and muted and changes only through setStatus, so a message stays on this page
     * instance for every later refresh.
     */
    private Message statusMessage = Message.empty();
    private CultivationPalette.Semantic statusSemantic = CultivationPalette.Semantic.MUTED;

    public CompassUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, CompassEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // The palette fetched here is reused for both the page document and the row documents
        // built in refresh.
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        refresh(commandBuilder, eventBuilder, store, ref, palette);
    }

    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
            @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
            @Nullable CultivationPalette palette) {
        // Without a valid PlayerRef nothing is written, so the builders stay exactly as the caller
        // passed them.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        // The status is written before the enabled check, so it still shows while the compass is
        // disabled.
        commandBuilder.set("#StatusLabel.TextSpans",
                statusMessage.color(CultivationPalette.hex(palette, statusSemantic, fallbackHex(statusSemantic))));

        // The disabled label and the scroll body are toggled as a pair, so exactly one of them is
        // visible.
        boolean enabled = CompassManager.isEnabled();
        commandBuilder.set("#DisabledLabel.Visible", !enabled);
        commandBuilder.set("#BodyScroll.Visible", enabled);
        if (!enabled) {
            commandBuilder.set("#DisabledLabel.TextSpans", Text.of("server.customUI.cultivation.compass.disabled"));
            return;
        }

        List<CompassManager.Suggestion> suggestions = CompassManager.compute(store, ref);
        // Clearing first keeps rows from a previous refresh from stacking up, and makes the
        // appended rows start again at index 0.
        commandBuilder.clear("#SuggestionList");
        boolean hasSuggestions = !suggestions.isEmpty();
        commandBuilder.set("#SuggestionList.Visible", hasSuggestions);
        commandBuilder.set("#EmptyLabel.Visible", !hasSuggestions);
        if (!hasSuggestions) {
            commandBuilder.set("#EmptyLabel.TextSpans", Text.of("server.customUI.cultivation.compass.empty"));
            return;
        }

        // The row template is resolved once and reused. Each appended row is addressed by its
        // position, so the third suggestion becomes "#SuggestionList[2]", and index must advance
        // in step with append.
        String rowDocument = CultivationAPI.document(palette, ROW_PATH);
        int index = 0;
        for (CompassManager.Suggestion suggestion : suggestions) {
            commandBuilder.append("#SuggestionList", rowDocument);
            buildRow(commandBuilder, eventBuilder, "#SuggestionList[" + index + "]", suggestion);
            index++;
        }
    }

    private void buildRow(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
            @Nonnull String rowSelector, @Nonnull CompassManager.Suggestion suggestion) {
        commandBuilder.set(rowSelector + " #SuggestionTitle.TextSpans", suggestion.title());
        commandBuilder.set(rowSelector + " #Meta.TextSpans", suggestion.meta());

        // Rows whose kind is NONE show neither button and get no bindings. Both buttons send the
        // suggestion id as Target, so handleDataEvent can tell which row was clicked.
        boolean hasAction = suggestion.actionKind() != CompassManager.ActionKind.NONE;
        commandBuilder.set(rowSelector + " #ActionButton.Visible", hasAction);
        commandBuilder.set(rowSelector + " #DismissButton.Visible", hasAction);
        if (hasAction) {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #DismissButton",
                    new EventData().append(CompassEventData.KEY_ACTION, CompassEventData.ACTION_DISMISS)
                            .append(CompassEventData.KEY_TARGET, suggestion.id()));
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #ActionButton",
                    new EventData().append(CompassEventData.KEY_ACTION, CompassEventData.ACTION_ACT)
                            .append(CompassEventData.KEY_TARGET, suggestion.id()));
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
            @Nonnull CompassEventData data) {
        // Events arriving while the compass is disabled or the player is invalid are dropped, and
        // no refresh is sent.
        if (!CompassManager.isEnabled()) {
            return;
        }
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        String action = data.action;
        String target = data.target;
        // A dismiss is stored only for ids in CompassManager.ALL_IDS, so an arbitrary Target
        // string never reaches the settings. With no settings component the status stays
        // unchanged. Unknown actions and a null target lead straight to the refresh.
        if (CompassEventData.ACTION_DISMISS.equals(action) && target != null) {
            if (CompassManager.ALL_IDS.contains(target)) {
                CultivationSettingsComponent settings = store.getComponent(ref,
                        CultivationSettingsComponent.getComponentType());
                if (settings != null) {
                    settings.dismissCompassSuggestion(target);
                    setStatus(Text.of("server.customUI.cultivation.compass.dismissed"), CultivationPalette.Semantic.MUTED);
                }
            }
        } else if (CompassEventData.ACTION_ACT.equals(action) && target != null) {
            act(store, ref, playerRef, target);
        }
        // A refresh follows every event that gets this far, including one where act has just
        // opened another page.
        sendRefresh(store, ref);
    }

    private void act(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef, @Nonnull String target) {
        // Suggestions are recomputed here, and the target must still be among them. The page or
        // codex entry to open is taken from that server-side suggestion, not from the event data.
        CompassManager.Suggestion suggestion = null;
        for (CompassManager.Suggestion candidate : CompassManager.compute(store, ref)) {
            if (candidate.id().equals(target)) {
                suggestion = candidate;
                break;
            }
        }
        if (suggestion == null) {
            return;
        }
        // NONE and any other kind do nothing.
        switch (suggestion.actionKind()) {
            case OPEN_PAGE -> openPage(store, ref, playerRef, suggestion.pageTarget());
            case OPEN_CODEX -> openCodex(store, ref, playerRef, suggestion.codexEntryId());
            default -> {
            }
        }
    }

    private void openPage(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef, @Nullable CompassManager.PageTarget pageTarget) {
        if (pageTarget == null) {
            return;
        }
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            return;
        }
        // Each listed PageTarget opens a new page instance for the same player; any other value is
        // ignored.
        switch (pageTarget) {
            case SECT -> player.getPageManager().openCustomPage(ref, store, new SectUIPage(playerRef));
            case DAO_COMPREHENSION -> player.getPageManager().openCustomPage(ref, store, new DaoComprehensionUIPage(playerRef));
            case SEA -> player.getPageManager().openCustomPage(ref, store, new SeaUIPage(playerRef));
            case FORMATIONS -> player.getPageManager().openCustomPage(ref, store, new FormationsUIPage(playerRef));
            case DAO_INHERITANCE -> player.getPageManager().openCustomPage(ref, store, new DaoInheritanceUIPage(playerRef));
            default -> {
            }
        }
    }

    private void openCodex(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef, @Nullable String codexEntryId) {
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            return;
        }
        // codexEntryId may be null and is passed through unchanged.
        player.getPageManager().openCustomPage(ref, store, new CultivationCodexUIPage(playerRef, codexEntryId));
    }

    private void setStatus(@Nonnull Message message, @Nonnull CultivationPalette.Semantic semantic) {
        this.statusMessage = message;
        this.statusSemantic = semantic;
    }

    @Nonnull
    private static String fallbackHex(@Nonnull CultivationPalette.Semantic semantic) {
        // Only POSITIVE and NEGATIVE have their own fallback. Every other semantic, such as
        // HEADING, falls back to the muted colour.
        return switch (semantic) {
            case POSITIVE -> POSITIVE_COLOR;
            case NEGATIVE -> NEGATIVE_COLOR;
            default -> MUTED_COLOR;
        };
    }

    /**
     * Fresh builders are used and the palette is read again, so a palette change since build shows
     * up in the update.
     */
    private void sendRefresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        refresh(commandBuilder, eventBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        this.sendUpdate(commandBuilder, eventBuilder, false);
    }

    /**
     * The payload decoded from a button's event data. Its keys and action values must match the
     * ones buildRow binds.
     */
    public static class CompassEventData {
        static final String KEY_ACTION = "Action";
        static final String KEY_TARGET = "Target";

        static final String ACTION_DISMISS = "dismiss";
        static final String ACTION_ACT = "act";

        /**
         * Maps the "Action" and "Target" strings onto the two fields. Both fields start null, and
         * handleDataEvent checks target for null before using it.
         */
        public static final BuilderCodec<CompassEventData> CODEC = ((
                BuilderCodec.builder(CompassEventData.class, CompassEventData::new)
                        .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (e, s) -> e.action = s, e -> e.action))
                        .addField(new KeyedCodec<>(KEY_TARGET, Codec.STRING), (e, s) -> e.target = s, e -> e.target))
                        .build();

        private String action;
        private String target;
    }
}
