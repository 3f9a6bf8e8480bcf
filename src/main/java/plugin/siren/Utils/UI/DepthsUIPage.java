/*
 * Shows the state of the player's active Depths run and handles its extract, push-deeper, confirm
 * and refresh buttons. build appends the document, binds the four buttons to Action values and
 * calls refresh to fill in content. handleDataEvent acts through DepthsManager, records a status
 * message and colour in fields, then sendRefresh runs refresh again into new builders and sends
 * the result as an update. The page instance keeps statusMessage, statusSemantic and armedRunId
 * across events. Pushing deeper takes two events in order: a push press that arms a run id, then a
 * confirm press for that same run.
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
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Utils.Depths.DepthsManager;
import plugin.siren.Utils.Depths.DepthsRun;
import plugin.siren.Utils.Text;

/**
 * Floor summary / extract-or-push-deeper screen for an active Depths run.
 *
 * <p>One page serves every phase: {@link #build} and each refresh re-read the active run from
 * {@link DepthsManager} and switch the content by {@link DepthsRun.Phase}.
 */
public class DepthsUIPage extends InteractiveCustomUIPage<DepthsUIPage.DepthsEventData> {

    /**
     * The document is appended only in build; refreshes after that just set properties on it.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/DepthsPage.ui";

    /** Status colours used when the palette provides none. */
    private static final String POSITIVE_COLOR = "#5FBFA0";
    /**
     * Both colours are used by fallbackHex when the palette gives no colour for the status
     * semantic.
     */
    private static final String NEGATIVE_COLOR = "#D65C5C";
    private static final String MUTED_COLOR = "#B9A97E";

    /**
     * Status starts as an empty message in the muted colour. It persists across refreshes until
     * setStatus replaces it, so a plain refresh press keeps the last result visible.
     */
    private Message statusMessage = Message.empty();
    private CultivationPalette.Semantic statusSemantic = CultivationPalette.Semantic.MUTED;

    /** Id of the run whose push-deeper is waiting for a confirming second press. */
    @Nullable
    private String armedRunId;

    /**
     * Closing is allowed; payloads are decoded with DepthsEventData.CODEC.
     */
    public DepthsUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, DepthsEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        // Bindings are made only here, once per build; refresh only sets text and visibility.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ExtractButton",
                new EventData().append(DepthsEventData.KEY_ACTION, DepthsEventData.ACTION_EXTRACT));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#PushDeeperButton",
                new EventData().append(DepthsEventData.KEY_ACTION, DepthsEventData.ACTION_PUSH_DEEPER));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ConfirmPushDeeperButton",
                new EventData().append(DepthsEventData.KEY_ACTION, DepthsEventData.ACTION_CONFIRM_PUSH_DEEPER));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RefreshButton",
                new EventData().append(DepthsEventData.KEY_ACTION, DepthsEventData.ACTION_REFRESH));

        // Content comes from the same refresh that handles later events, so the first render and
        // the updates follow one code path.
        refresh(commandBuilder, store, ref, palette);
    }

    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref, @Nullable CultivationPalette palette) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // For an invalid player nothing is set, leaving the document's defaults on screen.
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        // The palette colour for the semantic is used, with this class's fallback hex when there
        // is none.
        commandBuilder.set("#StatusLabel.TextSpans",
                statusMessage.color(CultivationPalette.hex(palette, statusSemantic, fallbackHex(statusSemantic))));

        // The run is looked up by UUID on every refresh rather than kept, so a run that ended
        // elsewhere shows as no run.
        DepthsRun run = DepthsManager.getActiveRun(playerRef.getUuid());
        boolean hasRun = run != null;
        commandBuilder.set("#NoRunLabel.Visible", !hasRun);
        commandBuilder.set("#StatusCard.Visible", hasRun);
        commandBuilder.set("#PreviewCard.Visible", hasRun);
        commandBuilder.set("#ActionRow.Visible", hasRun);

        if (!hasRun) {
            // With no run, any pending arm is dropped, so a later run never starts out armed.
            armedRunId = null;
            commandBuilder.set("#NoRunLabel.TextSpans",
                    Text.of("server.customUI.cultivation.depths.noRun"));
            return;
        }

        int depth = run.getDepth();
        DepthsRun.Phase phase = run.getPhase();
        commandBuilder.set("#FloorLabel.TextSpans",
                Text.of("server.customUI.cultivation.depths.floor").param("depth", depth));

        // Exhaustive switch: a new Phase must be handled here rather than fall through to a
        // default label.
        Message phaseMessage = switch (phase) {
            case SPAWNING -> Text.of("server.customUI.cultivation.depths.phase.spawning");
            case IN_FLOOR -> Text.of("server.customUI.cultivation.depths.phase.inFloor");
            case CHOOSING -> Text.of("server.customUI.cultivation.depths.phase.choosing");
        };
        commandBuilder.set("#PhaseLabel.TextSpans", phaseMessage);

        // An empty escrow shows its own message instead of a count of 0.
        int escrowCount = run.getEscrow().size();
        commandBuilder.set("#EscrowLabel.TextSpans", escrowCount > 0
                ? Text.of("server.customUI.cultivation.depths.escrowCount").param("count", escrowCount)
                : Text.of("server.customUI.cultivation.depths.escrowEmpty"));

        // Next-floor preview read through DepthsManager's own scaling getters, so it shows the
        // same numbers the floor itself uses.
        int nextDepth = depth + 1;
        int nextBeasts = DepthsManager.beastCountForFloor(nextDepth);
        // The elite multiplier is shown as an increase: a scale of 1.25 gives 25, 1.0 gives 0, and
        // a scale below 1 would give a negative number. The escrow chance 0.15 gives 15.
        int eliteScalePercent = Math.round((DepthsManager.eliteScaleForFloor(nextDepth) - 1.0F) * 100F);
        int escrowChancePercent = Math.round(DepthsManager.escrowChanceForFloor(nextDepth) * 100F);
        commandBuilder.set("#PreviewLabel.TextSpans", Text
                .of("server.customUI.cultivation.depths.previewLine")
                .param("floor", nextDepth)
                .param("beasts", nextBeasts)
                .param("elite", eliteScalePercent)
                .param("escrow", escrowChancePercent));

        boolean choosing = phase == DepthsRun.Phase.CHOOSING;
        commandBuilder.set("#ExtractButton.Visible", choosing);
        commandBuilder.set("#ExtractHint.Visible", !choosing);
        if (!choosing) {
            commandBuilder.set("#ExtractHint.TextSpans",
                    Text.of("server.customUI.cultivation.depths.notChoosing"));
            // Leaving CHOOSING clears the arm, even if handleDataEvent set it during the same
            // event.
            armedRunId = null;
        }

        // Pushing deeper is never a single press: the button only shows while choosing, and then
        // has to be confirmed with a second press.
        boolean armed = choosing && run.getId().equals(armedRunId);
        // Comparing against the run id means an arm recorded for an earlier run never shows the
        // confirm button for a new one.
        commandBuilder.set("#PushDeeperButton.Visible", choosing && !armed);
        commandBuilder.set("#ConfirmPushDeeperButton.Visible", choosing && armed);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
            @Nonnull DepthsEventData data) {
        // An invalid player returns before any action and before the refresh.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        // The run is read once and checked by every branch before DepthsManager is called.
        DepthsRun run = DepthsManager.getActiveRun(playerRef.getUuid());
        if (DepthsEventData.ACTION_EXTRACT.equals(data.action)) {
            // Extract always clears the arm, whether or not it succeeds.
            armedRunId = null;
            if (run != null && run.getPhase() == DepthsRun.Phase.CHOOSING) {
                boolean extracted = DepthsManager.extract(run.getId());
                Message message = extracted
                        ? Text.of("server.customUI.cultivation.depths.status.extracted")
                        : Text.of("server.customUI.cultivation.depths.status.extractFailed");
                setStatus(message, extracted ? CultivationPalette.Semantic.POSITIVE : CultivationPalette.Semantic.NEGATIVE);
            } else {
                // Outside CHOOSING, or with no run, extract is not attempted and a failure status
                // is shown instead.
                setStatus(Text.of("server.customUI.cultivation.depths.status.extractFailed"),
                        CultivationPalette.Semantic.NEGATIVE);
            }
        } else if (DepthsEventData.ACTION_PUSH_DEEPER.equals(data.action)) {
            // Only arms; the confirm press below is what actually calls pushDeeper.
            if (run != null && run.getPhase() == DepthsRun.Phase.CHOOSING) {
                armedRunId = run.getId();
                // The pending push is shown in the NEGATIVE colour as a warning until it is
                // confirmed.
                setStatus(Text.of("server.customUI.cultivation.depths.status.pushHint"),
                        CultivationPalette.Semantic.NEGATIVE);
            } else {
                armedRunId = null;
            }
        } else if (DepthsEventData.ACTION_CONFIRM_PUSH_DEEPER.equals(data.action)) {
            // The arm is copied and then cleared, so a confirm press uses it up whatever the
            // outcome. A confirm with no arm, or for another run, changes neither the run nor the
            // status.
            String armed = armedRunId;
            armedRunId = null;
            if (run != null && run.getId().equals(armed) && run.getPhase() == DepthsRun.Phase.CHOOSING) {
                boolean pushed = DepthsManager.pushDeeper(run.getId());
                Message message = pushed
                        ? Text.of("server.customUI.cultivation.depths.status.pushed")
                        : Text.of("server.customUI.cultivation.depths.status.pushFailed");
                setStatus(message, pushed ? CultivationPalette.Semantic.POSITIVE : CultivationPalette.Semantic.NEGATIVE);
            }
        } else {
            // Refresh, or any unknown action, also clears a pending arm.
            armedRunId = null;
        }

        // Every accepted event ends with a refresh, including the arm-only and no-op cases.
        sendRefresh(store, ref);
    }

    private void setStatus(@Nonnull Message message, @Nonnull CultivationPalette.Semantic semantic) {
        this.statusMessage = message;
        this.statusSemantic = semantic;
    }

    /**
     * Maps POSITIVE and NEGATIVE to their colours; MUTED and any other semantic use the muted
     * colour.
     */
    @Nonnull
    private static String fallbackHex(@Nonnull CultivationPalette.Semantic semantic) {
        return switch (semantic) {
            case POSITIVE -> POSITIVE_COLOR;
            case NEGATIVE -> NEGATIVE_COLOR;
            default -> MUTED_COLOR;
        };
    }

    private void sendRefresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // New builders are used, so the update carries only the property sets from refresh and no
        // document append.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        refresh(commandBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    /**
     * Holds a single Action string, filled from the Action key.
     */
    public static class DepthsEventData {

        static final String KEY_ACTION = "Action";
        static final String ACTION_EXTRACT = "extract";
        static final String ACTION_PUSH_DEEPER = "pushDeeper";
        static final String ACTION_CONFIRM_PUSH_DEEPER = "confirmPushDeeper";
        static final String ACTION_REFRESH = "refresh";

        public static final BuilderCodec<DepthsEventData> CODEC = BuilderCodec.builder(DepthsEventData.class, DepthsEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (e, s) -> e.action = s, e -> e.action)
                .build();

        private String action;
    }

}
