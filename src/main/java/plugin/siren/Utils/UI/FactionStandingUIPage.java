/*
 * Shows a dismissable page that lists every faction with the player's standing, its tier badge and
 * a progress bar toward the next tier. The first build and each later refresh both rebuild the
 * content through refresh. Activating the refresh button sends a small event; handleDataEvent
 * decodes it and pushes a fresh set of commands with sendUpdate. When the faction system is
 * disabled, a label replaces the list.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Utils.Faction.FactionId;
import plugin.siren.Utils.Faction.FactionManager;
import plugin.siren.Utils.Faction.FactionTier;
import plugin.siren.Utils.Text;

public class FactionStandingUIPage extends InteractiveCustomUIPage<FactionStandingUIPage.FactionEventData> {
    private static final String DOCUMENT_PATH = "Pages/Cultivation/FactionStandingPage.ui";
    private static final String ROW_PATH = "Pages/Cultivation/FactionRow.ui";
    /**
     * Passed as the last argument to CultivationPalette.hex when colouring the tier badge.
     */
    private static final String ACCENT_COLOR = "#D9A63E";

    public FactionStandingUIPage(@Nonnull PlayerRef playerRef) {
        // The codec turns each client event payload into a FactionEventData before handleDataEvent
        // sees it.
        super(playerRef, CustomPageLifetime.CanDismiss, FactionEventData.CODEC);
    }

    @Override
    public void build(
        @Nonnull Ref<EntityStore> ref,
        @Nonnull UICommandBuilder commandBuilder,
        @Nonnull UIEventBuilder eventBuilder,
        @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        // Activating the button sends Action=refresh, which comes back through handleDataEvent.
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#RefreshButton",
            new EventData().append(FactionEventData.KEY_ACTION, FactionEventData.ACTION_REFRESH));
        refresh(commandBuilder, store, ref, palette);
    }

    private void refresh(
        @Nonnull UICommandBuilder commandBuilder,
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nullable CultivationPalette palette) {
        boolean enabled = FactionManager.isEnabled();
        // Both visibilities are set on every pass, so a refresh after the system is switched off
        // also hides the list that an earlier pass showed.
        commandBuilder.set("#DisabledLabel.Visible", !enabled);
        commandBuilder.set("#FactionList.Visible", enabled);
        if (!enabled) {
            commandBuilder.set("#DisabledLabel.TextSpans",
                Text.of("server.customUI.cultivation.faction.disabled"));
            return;
        }
        // Clearing first stops a refresh from adding a second set of rows. It also makes the
        // positional selectors below start at index 0 and follow the order rows are appended in.
        commandBuilder.clear("#FactionList");
        String rowDocument = CultivationAPI.document(palette, ROW_PATH);
        int index = 0;
        for (FactionId id : FactionId.values()) {
            commandBuilder.append("#FactionList", rowDocument);
            // Each row is addressed by its position in the list, so index must advance exactly
            // once per appended row.
            buildRow(commandBuilder, "#FactionList[" + index + "]", palette, store, ref, id);
            index++;
        }
    }

    private void buildRow(
        @Nonnull UICommandBuilder commandBuilder,
        @Nonnull String rowSelector,
        @Nullable CultivationPalette palette,
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull FactionId id) {
        float standing = FactionManager.getStanding(store, ref, id);
        FactionTier tier = FactionTier.of(standing);
        FactionTier next = tier.next();

        commandBuilder.set(rowSelector + " #FactionName.TextSpans", Text.of(id.getTranslationKey()));
        commandBuilder.set(
            rowSelector + " #TierBadge.TextSpans",
            Text.of(tierTranslationKey(tier)).color(CultivationPalette.hex(
                palette, CultivationPalette.Semantic.ACCENT, ACCENT_COLOR)));

        // A null next tier means the player is in the highest tier, so the row shows the max text
        // and a full bar.
        if (next == null) {
            commandBuilder.set(
                rowSelector + " #StandingLine.TextSpans",
                Text.of("server.customUI.cultivation.faction.standingMax")
                    .param("standing", Math.round(standing)));
            commandBuilder.set(rowSelector + " #ProgressBar.Value", 1f);
        } else {
            float floor = tier.threshold();
            float ceiling = next.threshold();
            // Progress is measured from the current tier's threshold to the next one's. For
            // example, a floor of 100, a ceiling of 250 and a standing of 175 give 75 / 150 = 0.5.
            // If the ceiling is not above the floor, the bar is full, which avoids dividing by
            // zero or by a negative span. Otherwise the result is clamped to 0..1.
            float fraction = ceiling <= floor ? 1f : Math.max(0f, Math.min(1f, (standing - floor) / (ceiling - floor)));
            commandBuilder.set(
                rowSelector + " #StandingLine.TextSpans",
                Text.of("server.customUI.cultivation.faction.standingLine")
                    .param("standing", Math.round(standing))
                    .param("next", Text.of(tierTranslationKey(next)))
                    .param("threshold", Math.round(ceiling)));
            commandBuilder.set(rowSelector + " #ProgressBar.Value", fraction);
        }
    }

    @Nonnull
    private static String tierTranslationKey(@Nonnull FactionTier tier) {
        // Builds the key from the enum constant name. Locale.ROOT keeps the lowercasing the same
        // on every server locale.
        return "server.customUI.cultivation.faction.tier." + tier.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public void handleDataEvent(
        @Nonnull Ref<EntityStore> ref,
        @Nonnull Store<EntityStore> store,
        @Nonnull FactionEventData data) {
        // The action value is not checked, so any event from this page rebuilds the list.
        sendRefresh(store, ref);
    }

    private void sendRefresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        // The palette is read again here instead of being kept from build, so each refresh uses
        // the player's current palette.
        refresh(commandBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    public static class FactionEventData {
        static final String KEY_ACTION = "Action";
        static final String ACTION_REFRESH = "refresh";

        /**
         * Maps the "Action" string key of the event payload onto the action field.
         */
        public static final BuilderCodec<FactionEventData> CODEC = BuilderCodec.builder(FactionEventData.class, FactionEventData::new)
            .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (e, s) -> e.action = s, e -> e.action)
            .build();

        private String action;
    }
}
