/*
 * Renders a player's formation console and handles its button events. build loads the page
 * document, binds the refresh button and calls refresh, which fills the status line, counts, one
 * row per formation the player or their sect controls, and the config legend. Each row binds
 * disperse and confirm buttons that carry a string key made from the formation's type, world and
 * chunk. handleDataEvent uses those keys to arm, confirm or disarm a dispersal, then rebuilds
 * everything through sendRefresh. The armed key and the status message live on the page instance,
 * so they carry over from one refresh to the next until an event replaces them.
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
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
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

import org.joml.Vector3i;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Formation.FormationType;
import plugin.siren.Utils.Config.FormationConfig;
import plugin.siren.Utils.Formation.Formation;
import plugin.siren.Utils.Formation.FormationAugmentBridge;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * The formation console: the formations controlled by the player (or their
 * sect), with their type, tier, position, remaining life, range, and which
 * anchors the next tier still needs. A formation can be dispersed here
 * directly (arm, then confirm).
 * <p>
 * The footer shows the effect values from the live config.
 */
public class FormationsUIPage extends InteractiveCustomUIPage<FormationsUIPage.FormationEventData> {
    /**
     * Both documents go through CultivationAPI.document with the player's palette; the row
     * document is appended once per formation under #ArrayList.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/FormationsPage.ui";
    private static final String ROW_PATH = "Pages/Cultivation/FormationRow.ui";

    /**
     * Passed as the fallback argument to CultivationPalette.hex, so these hex strings are used
     * when the palette gives no value for a semantic.
     */
    private static final String POSITIVE_COLOR = "#5FBFA0";
    private static final String NEGATIVE_COLOR = "#D65C5C";
    private static final String MUTED_COLOR = "#B9A97E";
    private static final String ACCENT_COLOR = "#F6D77B";
    private static final String NEUTRAL_COLOR = "#E4D6B0";

    /**
     * Row height parts: an altar row showing needs is 52 + 16 + 30 = 98, a plain row is 52, and
     * every row gets an 8-unit bottom margin.
     */
    private static final int ROW_BASE_HEIGHT = 52;
    private static final int ROW_PIPS_HEIGHT = 16;
    private static final int ROW_NEEDS_HEIGHT = 30;
    private static final int ROW_BOTTOM_MARGIN = 8;

    /**
     * Status text and its colour semantic persist across refreshes; setStatus replaces them, and
     * refresh paints them on every rebuild.
     */
    private Message statusMessage = Message.empty();
    private CultivationPalette.Semantic statusSemantic = CultivationPalette.Semantic.MUTED;

    /** Two-click arm: the formation key waiting for confirmation. */
    @Nullable
    private String armedFormationKey;

    /**
     * CanDismiss lets the player close the page; the codec decodes button payloads into
     * FormationEventData for handleDataEvent.
     */
    public FormationsUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, FormationEventData.CODEC);
    }

    /**
     * The palette is fetched once here and reused for the page document, the row documents and
     * every colour that refresh sets.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        // The refresh action falls into the final else of handleDataEvent, so pressing refresh
        // also clears any armed dispersal.
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#RefreshButton",
            new EventData().append(FormationEventData.KEY_ACTION, FormationEventData.ACTION_REFRESH)
        );
        refresh(commandBuilder, eventBuilder, store, ref, palette);
    }

    private void refresh(@Nonnull UICommandBuilder commandBuilder,
                         @Nonnull UIEventBuilder eventBuilder,
                         @Nonnull Store<EntityStore> store,
                         @Nonnull Ref<EntityStore> ref,
                         @Nullable CultivationPalette palette) {
        // Without a valid player, refresh returns before setting anything, leaving the page as it
        // was.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        // Result-of-action feedback first.
        commandBuilder.set("#StatusLabel.TextSpans",
            statusMessage.color(CultivationPalette.hex(palette, statusSemantic, fallbackHex(statusSemantic))));

        // The disabled case gets its own notice instead of the list.
        boolean enabled = FormationManager.isEnabled();
        // Exactly one of the disabled notice and the scrolling body is visible; the disabled path
        // also blanks the count and hides the controller line.
        commandBuilder.set("#DisabledLabel.Visible", !enabled);
        commandBuilder.set("#BodyScroll.Visible", enabled);
        if (!enabled) {
            commandBuilder.set("#DisabledLabel.TextSpans",
                Text.of("server.customUI.cultivation.formations.disabled"));
            commandBuilder.set("#CountLabel.Text", "");
            commandBuilder.set("#ControllerLabel.Visible", false);
            return;
        }

        // A player with no sect is looked up with an empty sect name.
        UUID uuid = playerRef.getUuid();
        Sect sect = SectManager.getSectOf(uuid);
        String sectName = sect != null ? sect.getName() : "";
        List<Formation> formations = FormationManager.getFormationsControlledBy(uuid, sectName);
        // Clamped at 0, so a negative configured maximum reads as 0 in the count.
        int max = Math.max(0, Cultivation.getFormationConfig().get().getMaxFormationsPerController());
        commandBuilder.set("#CountLabel.TextSpans",
            Text.of("server.customUI.cultivation.formations.count")
                .param("used", formations.size())
                .param("max", max));
        // The controller line appears only when something is listed, naming the sect when the
        // player belongs to one.
        commandBuilder.set("#ControllerLabel.Visible", !formations.isEmpty());
        if (!formations.isEmpty()) {
            commandBuilder.set("#ControllerLabel.TextSpans", sect != null
                ? Text.of("server.customUI.cultivation.formations.controllerSect").param("sect", sectName)
                : Text.of("server.customUI.cultivation.formations.controllerSelf"));
        }

        // Clearing first means the appended rows start at index 0, so the selector
        // #ArrayList[index] matches the row just appended.
        commandBuilder.clear("#ArrayList");
        commandBuilder.set("#ArrayList.Visible", !formations.isEmpty());
        commandBuilder.set("#ArraysEmptyLabel.Visible", formations.isEmpty());
        if (!formations.isEmpty()) {
            String rowDocument = CultivationAPI.document(palette, ROW_PATH);
            // One timestamp for the whole pass, so every row's remaining life is measured against
            // the same moment.
            long now = System.currentTimeMillis();
            int index = 0;
            for (Formation formation : formations) {
                commandBuilder.append("#ArrayList", rowDocument);
                // buildRow registers this row's button bindings on the same event builder.
                buildRow(commandBuilder, eventBuilder, "#ArrayList[" + index + "]", formation, now, palette);
                index++;
            }
        }
        buildLegend(commandBuilder);
    }

    private void buildRow(@Nonnull UICommandBuilder commandBuilder,
                          @Nonnull UIEventBuilder eventBuilder,
                          @Nonnull String rowSelector,
                          @Nonnull Formation formation,
                          long now,
                          @Nullable CultivationPalette palette) {
        // The key computed here is the value both buttons send back and the value compared against
        // armedFormationKey.
        FormationType type = formation.getType();
        String key = formationKey(formation);

        // Identity: formation type leads the row.
        commandBuilder.set(rowSelector + " #Type.TextSpans",
            type != null ? Text.of(type.getTranslationKey()) : Message.raw("?"));

        // Tier pips and next-tier needs are shown only for altar-anchored
        // formations; needs only while below the top tier.
        boolean altar = formation.isAltarAnchored();
        // Tier 3 is the top, so needs are looked up only for tiers below it, and only for
        // altar-anchored formations.
        int tier = formation.getTier();
        boolean needsShown = false;
        commandBuilder.set(rowSelector + " #TierPips.Visible", altar);
        if (altar) {
            commandBuilder.set(rowSelector + " #TierPips.TextSpans", buildTierPips(palette, tier));
            if (tier < 3) {
                List<Message> missing = missingAnchorsFor(formation, tier);
                if (!missing.isEmpty()) {
                    needsShown = true;
                    commandBuilder.set(rowSelector + " #Needs.TextSpans",
                        buildNeedsMessage(palette, missing));
                }
            }
        }
        // Set on every row, so needs stay hidden whenever no missing anchors were found or the row
        // is not an altar row.
        commandBuilder.set(rowSelector + " #Needs.Visible", needsShown);

        // Location: the formation's world and chunk.
        commandBuilder.set(rowSelector + " #Location.TextSpans", Text.of(
            "server.customUI.cultivation.formations.location")
            .param("world", formation.getWorld())
            .param("chunkX", formation.getChunkX())
            .param("chunkZ", formation.getChunkZ()));

        // An expiry of 0 means permanent. A past expiry is clamped to 0 ms and shown as 0s.
        long expiresAt = formation.getExpiresAtMillis();
        commandBuilder.set(rowSelector + " #Life.TextSpans", expiresAt == 0L
            ? Text.of("server.customUI.cultivation.formations.permanent")
            : Text.of("server.customUI.cultivation.formations.expires")
                .param("time", formatDuration(Math.max(0L, expiresAt - now))));

        commandBuilder.set(rowSelector + " #Radius.TextSpans", Text.of(
            "server.customUI.cultivation.formations.radius")
            .param("radius", formation.getRadiusChunks()));

        // Rows grow with content - the tier pip line and the needs line each add height.
        int height = ROW_BASE_HEIGHT
            + (altar ? ROW_PIPS_HEIGHT : 0)
            + (needsShown ? ROW_NEEDS_HEIGHT : 0);
        // The height is set per row because the pip and needs lines change how tall the row is.
        Anchor rowAnchor = new Anchor();
        rowAnchor.setBottom(Value.of(ROW_BOTTOM_MARGIN));
        rowAnchor.setHeight(Value.of(height));
        commandBuilder.setObject(rowSelector + ".Anchor", rowAnchor);

        // Only the row whose key equals the armed key shows the confirm button; every other row
        // shows the plain disperse button.
        boolean armed = key.equals(armedFormationKey);
        commandBuilder.set(rowSelector + " #DisperseButton.Visible", !armed);
        commandBuilder.set(rowSelector + " #ConfirmDisperseButton.Visible", armed);
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.Activating,
            rowSelector + " #DisperseButton",
            new EventData()
                .append(FormationEventData.KEY_ACTION, FormationEventData.ACTION_DISPERSE)
                .append(FormationEventData.KEY_TARGET, key)
        );
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.Activating,
            rowSelector + " #ConfirmDisperseButton",
            new EventData()
                .append(FormationEventData.KEY_ACTION, FormationEventData.ACTION_CONFIRM_DISPERSE)
                .append(FormationEventData.KEY_TARGET, key)
        );
    }

    /** Three filled/hollow dots spelling out the formation tier. */
    @Nonnull
    private static Message buildTierPips(@Nullable CultivationPalette palette, int tier) {
        // Level l is filled when l <= tier: tier 2 gives filled, filled, hollow; tier 0 or below
        // gives three hollow dots; any tier above 3 gives three filled.
        String filledHex = CultivationPalette.hex(palette, CultivationPalette.Semantic.ACCENT, ACCENT_COLOR);
        String emptyHex = CultivationPalette.hex(palette, CultivationPalette.Semantic.MUTED, MUTED_COLOR);
        List<Message> pips = new ArrayList<>(3);
        for (int level = 1; level <= 3; level++) {
            boolean filled = level <= tier;
            pips.add(Message.raw(filled ? "●" : "○")
                .color(filled ? filledHex : emptyHex));
        }
        return joinWithSeparator(pips, " ");
    }

    /**
     * Named missing anchors for the NEXT tier. Empty (omit the line) when the
     * altar's world is not loaded or the anchors are all present.
     */
    @Nonnull
    private static List<Message> missingAnchorsFor(@Nonnull Formation formation, int tier) {
        // An unloaded world yields an empty list, which makes buildRow hide the needs line.
        World world = Universe.get().getWorld(formation.getWorld());
        if (world == null) {
            return List.of();
        }
        Vector3i altarPos = new Vector3i(formation.getAltarX(), formation.getAltarY(), formation.getAltarZ());
        // Asks for the anchors of tier + 1, the tier the altar would reach next.
        return FormationAugmentBridge.missingAnchorNames(world, altarPos, tier + 1);
    }

    /** "What it takes to raise the tier": the missing anchors by name. */
    @Nonnull
    private static Message buildNeedsMessage(@Nullable CultivationPalette palette,
                                             @Nonnull List<Message> missing) {
        String neutral = CultivationPalette.hex(palette, CultivationPalette.Semantic.NEUTRAL, NEUTRAL_COLOR);
        return Text.of("server.customUI.cultivation.formations.needs")
            .param("anchors", joinWithSeparator(missing, ", "))
            .color(neutral);
    }

    /** Joins the parts with a plain, untranslated separator. */
    @Nonnull
    private static Message joinWithSeparator(@Nonnull List<Message> parts, @Nonnull String separator) {
        // A separator goes before every part except the first: [A, B, C] becomes A, ", ", B, ", ",
        // C. An empty list gives an empty raw message.
        List<Message> withSeparators = new ArrayList<>();
        for (Message part : parts) {
            if (!withSeparators.isEmpty()) {
                withSeparators.add(Message.raw(separator));
            }
            withSeparators.add(part);
        }
        return withSeparators.isEmpty()
            ? Message.raw("")
            : Message.join(withSeparators.toArray(Message[]::new));
    }

    /** Live effect read-back from the formation config. */
    private static void buildLegend(@Nonnull UICommandBuilder commandBuilder) {
        // The config is read on every refresh, so the legend follows live config changes without
        // reopening the page.
        FormationConfig config = Cultivation.getFormationConfig().get();
        commandBuilder.set("#LegendQi.TextSpans", Text.of(
            config.isQiGatheringBenefitsEveryone()
                ? "server.customUI.cultivation.formations.legend.qiGatheringAll"
                : "server.customUI.cultivation.formations.legend.qiGathering")
            .param("multiplier", config.getQiGatheringRegenMultiplier()));
        commandBuilder.set("#LegendWarding.TextSpans", Text.of(
            "server.customUI.cultivation.formations.legend.warding")
            .param("multiplier", config.getWardingOutsiderRegenMultiplier()));
        commandBuilder.set("#LegendTrapping.TextSpans", Text.of(
            "server.customUI.cultivation.formations.legend.trapping")
            .param("interval", config.getTrappingIntervalSeconds()));
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull FormationEventData data) {
        // An invalid player gets no state change and no refresh.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        // Disperse arms this key and replaces any earlier arm, so only one formation is armed at a
        // time.
        if (FormationEventData.ACTION_DISPERSE.equals(data.action) && data.target != null) {
            armedFormationKey = data.target;
            setStatus(Text.of("server.customUI.cultivation.formations.disperseHint"),
                CultivationPalette.Semantic.NEGATIVE);
        } else if (FormationEventData.ACTION_CONFIRM_DISPERSE.equals(data.action) && data.target != null) {
            // The arm is cleared before the comparison, so a confirm for any other key does
            // nothing and the player has to arm again.
            String armed = armedFormationKey;
            armedFormationKey = null;
            if (data.target.equals(armed)) {
                performDisperse(playerRef, data.target);
            }
        } else {
            armedFormationKey = null;
        }
        // Every handled event rebuilds the page so the status line and the button states match the
        // new arm.
        sendRefresh(store, ref);
    }

    private void performDisperse(@Nonnull PlayerRef playerRef, @Nonnull String key) {
        // The target is looked up again rather than trusted from the payload; if the formation is
        // gone or no longer controlled by the player or their sect by the time confirm arrives,
        // the lookup fails and a failure is reported.
        UUID uuid = playerRef.getUuid();
        Sect sect = SectManager.getSectOf(uuid);
        String sectName = sect != null ? sect.getName() : "";

        // Look the target up again among the formations the player controls now.
        Formation target = null;
        for (Formation formation : FormationManager.getFormationsControlledBy(uuid, sectName)) {
            if (key.equals(formationKey(formation))) {
                target = formation;
                break;
            }
        }
        // A matched formation whose type is null also counts as a failure, since the success
        // message needs the type's translation key.
        FormationType type = target != null ? target.getType() : null;
        if (target == null || type == null) {
            reportDisperseFailure(playerRef);
            return;
        }

        boolean dispersed;
        if (target.isAltarAnchored()) {
            // Altar formations are removed via their altar.
            dispersed = FormationManager.removeAltarAt(
                uuid,
                target.getWorld(),
                target.getAltarX(),
                target.getAltarY(),
                target.getAltarZ()
            );
            if (dispersed) {
                // Reset the altar block's tier to 0.
                World world = Universe.get().getWorld(target.getWorld());
                // The block tier is reset only after a successful removal, and only when the
                // altar's world is loaded.
                if (world != null) {
                    Vector3i altarPos = new Vector3i(target.getAltarX(), target.getAltarY(), target.getAltarZ());
                    FormationAugmentBridge.pushTierToBlock(world, altarPos, 0);
                }
            }
        } else {
            // The chunk formation is passed to toggle with its own type and radius; only a REMOVED
            // result counts as dispersed, and any other result is reported as a failure.
            FormationManager.Result result = FormationManager.toggle(
                uuid, sectName,
                target.getWorld(), target.getChunkX(), target.getChunkZ(),
                type, target.getRadiusChunks()
            );
            dispersed = result == FormationManager.Result.REMOVED;
        }

        if (dispersed) {
            // Success goes both to the page's status line and to the player's chat.
            setStatus(Text.of("server.customUI.cultivation.formations.status.dispersed")
                .param("type", Text.of(type.getTranslationKey())), CultivationPalette.Semantic.POSITIVE);
            playerRef.sendMessage(Text.of("server.customUI.cultivation.formations.status.dispersed")
                .param("type", Text.of(type.getTranslationKey())));
        } else {
            reportDisperseFailure(playerRef);
        }
    }

    private void reportDisperseFailure(@Nonnull PlayerRef playerRef) {
        // Failure is also reported twice, on the page and in chat, with the negative colour on the
        // page.
        setStatus(Text.of("server.customUI.cultivation.formations.status.failed"), CultivationPalette.Semantic.NEGATIVE);
        playerRef.sendMessage(Text.of("server.customUI.cultivation.formations.status.failed"));
    }

    /** Per-formation identity: type, world and chunk. */
    @Nonnull
    private static String formationKey(@Nonnull Formation formation) {
        // The key joins type name, world, chunk X and chunk Z with "|"; a formation in chunk (4,
        // -7) gives a key ending in "|4|-7", and a null type gives "?" in place of the name.
        FormationType type = formation.getType();
        String typeName = type != null ? type.name() : "?";
        return typeName + "|" + formation.getWorld()
            + "|" + formation.getChunkX() + "|" + formation.getChunkZ();
    }

    /**
     * Only stores the values; the label changes on the next refresh.
     */
    private void setStatus(@Nonnull Message message, @Nonnull CultivationPalette.Semantic semantic) {
        statusMessage = message;
        statusSemantic = semantic;
    }

    @Nonnull
    private static String fallbackHex(@Nonnull CultivationPalette.Semantic semantic) {
        // Only POSITIVE and NEGATIVE get their own fallback; every other semantic, including
        // ACCENT and NEUTRAL, falls back to the muted colour.
        switch (semantic) {
            case POSITIVE:
                return POSITIVE_COLOR;
            case NEGATIVE:
                return NEGATIVE_COLOR;
            case MUTED:
            case NEUTRAL:
            case ACCENT:
            default:
                return MUTED_COLOR;
        }
    }

    /** Compact remaining-life readout for a row. */
    @Nonnull
    private static String formatDuration(long millis) {
        // Integer division truncates: 3,725,000 ms is 3,725 s, which reads 1h 2m with the seconds
        // dropped; 125,000 ms reads 2m 5s; anything under 1,000 ms reads 0s.
        long totalSeconds = Math.max(0L, millis / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0L) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }

    private void sendRefresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // Fresh builders hold just the refresh output, and the palette is fetched again so the
        // update uses the current one.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        refresh(commandBuilder, eventBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    /** Event payload. */
    public static class FormationEventData {
        /**
         * These keys match both the codec fields below and the EventData entries bound in build
         * and buildRow.
         */
        static final String KEY_ACTION = "Action";
        static final String KEY_TARGET = "Target";

        static final String ACTION_REFRESH = "refresh";
        static final String ACTION_DISPERSE = "disperse";
        static final String ACTION_CONFIRM_DISPERSE = "confirmDisperse";

        /**
         * Maps the "Action" and "Target" payload keys to the two string fields through the setter
         * and getter lambdas.
         */
        public static final BuilderCodec<FormationEventData> CODEC = BuilderCodec.builder(
            FormationEventData.class,
            FormationEventData::new
        )
            .addField(
                new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                (data, value) -> data.action = value,
                data -> data.action
            )
            .addField(
                new KeyedCodec<>(KEY_TARGET, Codec.STRING),
                (data, value) -> data.target = value,
                data -> data.target
            )
            .build();

        /**
         * handleDataEvent compares action with equals on the constant and null-checks target
         * before using it.
         */
        private String action;
        private String target;
    }
}
