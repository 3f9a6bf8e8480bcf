/*
 * Renders a quest page in one of two modes fixed at construction: a log of all the player's chains
 * with the details of one of them, or a giver's dialog tied to one chain and one NPC. build
 * appends the page document and calls refresh, which writes the status line and, when the quest
 * system is off, shows only a disabled notice. Otherwise refresh builds the chain list (log mode
 * only) and then the detail pane with its steps and action buttons. Each button sends an action
 * and a chain id in QuestEventData, and handleDataEvent filters these by mode and by distance to
 * the giver. It then calls QuestManager, stores a status message from the result and rebuilds the
 * page through sendRefresh. The selected chain and the last status message are the only state
 * carried from one refresh to the next.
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
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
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
import plugin.siren.API.CultivationPalette;
import plugin.siren.ECS.Components.CultivationQuestComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Quest.QuestChain;
import plugin.siren.Utils.Quest.QuestManager;
import plugin.siren.Utils.Quest.QuestProgress;
import plugin.siren.Utils.Quest.QuestRegistry;
import plugin.siren.Utils.Quest.QuestStep;
import plugin.siren.Utils.Text;

/**
 * The quest log, in two modes.
 *
 * <p>Opened from {@code /quest log} or the launcher it lists every chain the player holds,
 * open ones first, and shows the selected chain's steps; a chain awaiting its reward can be
 * claimed from here.
 *
 * <p>Opened by talking to a giver it is that giver's dialog: the giver's line for the current
 * step and the buttons that work it - take the chain, hand in the items, speak, pick an option,
 * or claim the reward. Those buttons only act while the player stays within the configured dialog
 * range of the giver.
 */
public class QuestLogUIPage extends InteractiveCustomUIPage<QuestLogUIPage.QuestEventData> {

    /**
     * UI documents for the two page layouts and for the rows and buttons that are appended once
     * per chain, step or option. Each is resolved through CultivationAPI.document with the
     * viewer's palette.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/QuestLogPage.ui";
    private static final String DIALOG_PATH = "Pages/Cultivation/QuestDialogPage.ui";
    private static final String ROW_PATH = "Pages/Cultivation/QuestChainRow.ui";
    private static final String STEP_ROW_PATH = "Pages/Cultivation/QuestStepRow.ui";
    private static final String CHOICE_PATH = "Pages/Cultivation/QuestChoiceButton.ui";

    /**
     * Colors for the status line, one for each semantic, picked by fallbackHex and passed as the
     * last argument of CultivationPalette.hex.
     */
    private static final String POSITIVE_COLOR = "#5FBFA0";
    private static final String NEGATIVE_COLOR = "#D65C5C";
    private static final String MUTED_COLOR = "#B9A97E";

    /** The giver's chain in dialog mode, null in log mode. */
    @Nullable
    private final String giverChainId;
    /** The giver NPC in dialog mode, null in log mode. */
    @Nullable
    private final Ref<EntityStore> giverRef;
    /** The chain whose details are shown; in dialog mode always the giver's. */
    @Nullable
    private String selectedChainId;

    /**
     * The status line starts empty and muted. Only setStatus replaces it, so a message such as
     * "too far" stays visible across later refreshes, including refreshes caused by selecting a
     * chain.
     */
    private Message statusMessage = Message.empty();
    private CultivationPalette.Semantic statusSemantic = CultivationPalette.Semantic.MUTED;

    /** The log of the player's chains. */
    public QuestLogUIPage(@Nonnull PlayerRef playerRef) {
        // Both giver arguments are null, so isDialog is false and selectedChainId starts null
        // until buildList picks a chain.
        this(playerRef, null, null);
    }

    /** The dialog of the giver {@code giverRef}, who offers or receives chain {@code giverChainId}. */
    public QuestLogUIPage(@Nonnull PlayerRef playerRef, @Nullable String giverChainId,
                          @Nullable Ref<EntityStore> giverRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, QuestEventData.CODEC);
        this.giverChainId = giverChainId;
        this.giverRef = giverRef;
        // Starting the selection at the giver's chain means the dialog's detail pane shows that
        // chain on the first build, with no select event needed.
        this.selectedChainId = giverChainId;
    }

    /**
     * The mode depends on giverChainId alone. giverRef can still be null in dialog mode, and
     * withinGiverRange then returns false, so every action except claim is refused as too far.
     */
    private boolean isDialog() {
        return giverChainId != null;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        // The document is chosen by mode, and refresh then fills it. sendRefresh later reruns
        // refresh without appending the document again.
        commandBuilder.append(CultivationAPI.document(palette, isDialog() ? DIALOG_PATH : DOCUMENT_PATH));
        refresh(commandBuilder, eventBuilder, store, ref, palette);
    }

    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                         @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                         @Nullable CultivationPalette palette) {
        // The status is coloured from its stored semantic. For example, after a failed hand-in the
        // semantic is NEGATIVE, so the palette's negative color is used, with NEGATIVE_COLOR as
        // the fallback.
        commandBuilder.set("#StatusLabel.TextSpans",
                statusMessage.color(CultivationPalette.hex(palette, statusSemantic, fallbackHex(statusSemantic))));
        boolean enabled = QuestManager.isEnabled();
        commandBuilder.set("#DisabledLabel.Visible", !enabled);
        commandBuilder.set("#Body.Visible", enabled);
        // With quests switched off, the title, list and detail are never written, and only the
        // disabled label shows.
        if (!enabled) {
            commandBuilder.set("#DisabledLabel.TextSpans", Text.of("server.commands.quest.playerMsg.disabled"));
            return;
        }
        commandBuilder.set("#TitleLabel.TextSpans", Text.of(isDialog()
                ? "server.customUI.cultivation.quest.dialogTitle"
                : "server.customUI.cultivation.quest.logTitle"));
        // The chain list belongs to the log; a dialog shows only its giver's chain.
        commandBuilder.set("#ChainList.Visible", !isDialog());
        // Rows are appended and then addressed by index as "#ChainList[i]", so the list must start
        // empty on each refresh. Otherwise the indexes would point at rows left over from an
        // earlier refresh.
        commandBuilder.clear("#ChainList");
        if (isDialog()) {
            commandBuilder.set("#EmptyLabel.Visible", false);
        } else {
            buildList(commandBuilder, eventBuilder, store, ref, palette);
        }
        buildDetail(commandBuilder, eventBuilder, store, ref, palette);
    }

    private void buildList(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                           @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                           @Nullable CultivationPalette palette) {
        CultivationQuestComponent quests = QuestManager.getIfPresent(store, ref);
        List<QuestProgress> shown = new ArrayList<>();
        if (quests != null) {
            // Open chains first, then finished ones, each in the order they were taken.
            for (QuestProgress progress : quests.getChains()) {
                // Two passes keep the taken order within each group. For example, held chains A
                // (finished), B (open) and C (open) list as B, C, A. Chains whose id is no longer
                // in QuestRegistry are skipped in both passes.
                if (progress.isOpen() && QuestRegistry.get(progress.getChainId()) != null) shown.add(progress);
            }
            for (QuestProgress progress : quests.getChains()) {
                if (!progress.isOpen() && QuestRegistry.get(progress.getChainId()) != null) shown.add(progress);
            }
        }
        commandBuilder.set("#EmptyLabel.Visible", shown.isEmpty());
        // An empty list returns before any selection is made, so selectedChainId can stay null.
        // buildDetail then finds no chain and hides the detail pane.
        if (shown.isEmpty()) {
            commandBuilder.set("#EmptyLabel.TextSpans", Text.of("server.commands.quest.playerMsg.summaryEmpty"));
            return;
        }
        // Nothing picked yet, or the pick is gone: the first listed chain is shown.
        if (selectedChainId == null || shown.stream().noneMatch(p -> p.getChainId().equals(selectedChainId))) {
            selectedChainId = shown.get(0).getChainId();
        }
        String rowDocument = CultivationAPI.document(palette, ROW_PATH);
        for (int i = 0; i < shown.size(); i++) {
            QuestProgress progress = shown.get(i);
            // This lookup cannot be null, because only chains that QuestRegistry resolved were
            // added to the shown list.
            QuestChain chain = QuestRegistry.get(progress.getChainId());
            String row = "#ChainList[" + i + "]";
            commandBuilder.append("#ChainList", rowDocument);
            commandBuilder.set(row + " #ChainName.TextSpans", Text.of(chain.getNameKey()));
            commandBuilder.set(row + " #ChainState.TextSpans", QuestUiText.stateLabel(progress));
            // The selected row's button is disabled, so the select event fires only for other
            // chains.
            commandBuilder.set(row + " #SelectButton.Disabled", progress.getChainId().equals(selectedChainId));
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, row + " #SelectButton",
                    new EventData().append(QuestEventData.KEY_ACTION, QuestEventData.ACTION_SELECT)
                            .append(QuestEventData.KEY_CHAIN, progress.getChainId()));
        }
    }

    private void buildDetail(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                             @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                             @Nullable CultivationPalette palette) {
        // When nothing resolves, for example an unknown id, the detail pane is hidden and every
        // can-flag stays false, so all four action buttons are hidden too.
        QuestChain chain = QuestRegistry.get(selectedChainId);
        commandBuilder.set("#Detail.Visible", chain != null);
        // Step and choice rows are appended by index below, so both lists are cleared on each
        // pass, as is done for the chain list.
        commandBuilder.clear("#StepList");
        commandBuilder.clear("#ChoiceList");
        boolean canTake = false;
        boolean canHandIn = false;
        boolean canSpeak = false;
        boolean canClaim = false;
        if (chain != null) {
            QuestProgress progress = QuestManager.getProgress(store, ref, chain.getId());
            commandBuilder.set("#DetailName.TextSpans", Text.of(chain.getNameKey()));
            // A chain nobody offers (a campaign chapter's) is only shown to those who hold it.
            commandBuilder.set("#DetailState.TextSpans", progress != null ? QuestUiText.stateLabel(progress)
                    : Text.of(chain.isOfferedByGiver() ? "server.customUI.cultivation.quest.statusOffered"
                            : "server.customUI.cultivation.quest.statusNotOffered"));
            // The step rows are built for any held or shown chain, whichever mode the page is in.
            buildSteps(commandBuilder, palette, chain, progress);

            // The giver's line: the current step's, the first step's for an offer, none once done.
            QuestStep current = progress == null ? (chain.isOfferedByGiver() ? chain.getStep(0) : null)
                    : progress.getState() == QuestProgress.STATE_ACTIVE ? chain.getStep(progress.getStepIndex()) : null;
            commandBuilder.set("#DetailDialog.Visible", isDialog() && current != null);
            if (isDialog() && current != null) {
                commandBuilder.set("#DetailDialog.TextSpans", Text.of(current.dialogKey()));
            }

            // Taking a chain needs dialog mode, no progress yet and a giver offer. Claiming works
            // in both modes whenever the reward is waiting. Hand-in, speak and choice buttons
            // appear only in dialog mode while the chain is active, and each matches the type of
            // the current step.
            if (progress == null) {
                canTake = isDialog() && chain.isOfferedByGiver();
            } else if (progress.getState() == QuestProgress.STATE_AWAITING_REWARD) {
                canClaim = true;
            } else if (progress.getState() == QuestProgress.STATE_ACTIVE && isDialog()) {
                canHandIn = current instanceof QuestStep.TurnInItems;
                canSpeak = current instanceof QuestStep.Speak;
                if (current instanceof QuestStep.DialogChoiceStep choice) {
                    String choiceDocument = CultivationAPI.document(palette, CHOICE_PATH);
                    // Each option button carries its index as a string in KEY_OPTION. parseOption
                    // turns it back into an int for QuestManager.choose.
                    for (int i = 0; i < choice.optionKeys().size(); i++) {
                        String selector = "#ChoiceList[" + i + "]";
                        commandBuilder.append("#ChoiceList", choiceDocument);
                        UiText.setText(commandBuilder, selector + ".Text", Text.of(choice.optionKeys().get(i)));
                        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector,
                                new EventData().append(QuestEventData.KEY_ACTION, QuestEventData.ACTION_CHOOSE)
                                        .append(QuestEventData.KEY_CHAIN, chain.getId())
                                        .append(QuestEventData.KEY_OPTION, String.valueOf(i)));
                    }
                }
            }
        }
        // These calls run every time, so buttons whose flag is false are explicitly hidden rather
        // than left visible from an earlier refresh.
        bindAction(commandBuilder, eventBuilder, "#AcceptButton", canTake, QuestEventData.ACTION_ACCEPT);
        bindAction(commandBuilder, eventBuilder, "#HandInButton", canHandIn, QuestEventData.ACTION_HAND_IN);
        bindAction(commandBuilder, eventBuilder, "#SpeakButton", canSpeak, QuestEventData.ACTION_SPEAK);
        bindAction(commandBuilder, eventBuilder, "#ClaimButton", canClaim, QuestEventData.ACTION_CLAIM);
    }

    /** One row per step: done, current (with its progress) or still ahead. */
    private static void buildSteps(@Nonnull UICommandBuilder commandBuilder, @Nullable CultivationPalette palette,
                                   @Nonnull QuestChain chain, @Nullable QuestProgress progress) {
        String stepDocument = CultivationAPI.document(palette, STEP_ROW_PATH);
        // Using -1 for an untaken chain means no index is below it and none equals it, so every
        // step reads "ahead". This also keeps the progress null check from being needed in the
        // current-step branch.
        int reached = progress == null ? -1 : progress.getStepIndex();
        for (int i = 0; i < chain.getStepCount(); i++) {
            QuestStep step = chain.getStep(i);
            String row = "#StepList[" + i + "]";
            commandBuilder.append("#StepList", stepDocument);
            commandBuilder.set(row + " #StepText.TextSpans", QuestUiText.stepSummary(step));
            Message state;
            // For example, with step index 2 on an active chain, steps 0 and 1 read done, step 2
            // shows progress against step.target(), and steps 3 and later read ahead. If the chain
            // is not active, its indexed step falls through to ahead.
            if (i < reached) {
                state = Text.of("server.customUI.cultivation.quest.stepDone");
            } else if (i == reached && progress.getState() == QuestProgress.STATE_ACTIVE) {
                state = Text.of("server.customUI.cultivation.quest.stepCurrent")
                        .param("progress", progress.getStepProgress())
                        .param("target", step.target());
            } else {
                state = Text.of("server.customUI.cultivation.quest.stepAhead");
            }
            commandBuilder.set(row + " #StepState.TextSpans", state);
        }
    }

    private void bindAction(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                            @Nonnull String selector, boolean visible, @Nonnull String action) {
        // Visibility is written even when there is no selection. A binding is added only with a
        // chain id, and in dialog mode that id is always giverChainId, which is what
        // handleDataEvent checks against.
        commandBuilder.set(selector + ".Visible", visible);
        if (visible && selectedChainId != null) {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector,
                    new EventData().append(QuestEventData.KEY_ACTION, action)
                            .append(QuestEventData.KEY_CHAIN, selectedChainId));
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull QuestEventData data) {
        String action = data.action;
        String chainId = data.chain;
        // A payload with no action or no chain, or any event while quests are disabled, changes
        // nothing and only rebuilds the page.
        if (action == null || chainId == null || !QuestManager.isEnabled()) {
            sendRefresh(store, ref);
            return;
        }
        // Selecting is accepted only in the log, because a dialog is pinned to its giver's chain.
        // The event still triggers a refresh.
        if (QuestEventData.ACTION_SELECT.equals(action)) {
            if (!isDialog()) {
                selectedChainId = chainId;
            }
            sendRefresh(store, ref);
            return;
        }
        // A dialog only works its own giver's chain, and a log only ever claims.
        if (isDialog() ? !chainId.equals(giverChainId) : !QuestEventData.ACTION_CLAIM.equals(action)) {
            sendRefresh(store, ref);
            return;
        }
        // Claim skips the range check, so the same claim works from the log and from a dialog at
        // any distance. Every other dialog action needs the player near the giver.
        if (isDialog() && !QuestEventData.ACTION_CLAIM.equals(action) && !withinGiverRange(store, ref)) {
            setStatus(Text.of("server.customUI.cultivation.quest.tooFar"), CultivationPalette.Semantic.NEGATIVE);
            sendRefresh(store, ref);
            return;
        }
        switch (action) {
            case QuestEventData.ACTION_ACCEPT -> reportAccept(QuestManager.accept(store, ref, chainId), chainId);
            case QuestEventData.ACTION_HAND_IN -> reportGiver(QuestManager.handIn(store, ref, chainId));
            case QuestEventData.ACTION_SPEAK -> reportGiver(QuestManager.speak(store, ref, chainId));
            // An unparsable or missing option reaches QuestManager.choose as -1.
            case QuestEventData.ACTION_CHOOSE -> reportGiver(QuestManager.choose(store, ref, chainId, parseOption(data.option)));
            case QuestEventData.ACTION_CLAIM -> {
                boolean done = QuestManager.claimRewards(store, ref, chainId);
                setStatus(Text.of(done ? "server.customUI.cultivation.quest.claimed"
                                : "server.customUI.cultivation.quest.claimPending"),
                        done ? CultivationPalette.Semantic.POSITIVE : CultivationPalette.Semantic.NEGATIVE);
            }
            // An unknown action only leads to the refresh below.
            default -> {
            }
        }
        // Rebuilding after every action shows the new status and the buttons for the chain's new
        // state. For example, after a successful accept, progress exists, so the accept button
        // hides.
        sendRefresh(store, ref);
    }

    /** Whether the player still stands within dialog range of a living giver. */
    private boolean withinGiverRange(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // The check fails if the giver is gone, if its ref is no longer valid, or if it lives in
        // another store than the player, which rules out comparing positions across worlds.
        if (giverRef == null || !giverRef.isValid() || giverRef.getStore() != store) {
            return false;
        }
        TransformComponent giverAt = store.getComponent(giverRef, TransformComponent.getComponentType());
        TransformComponent playerAt = store.getComponent(ref, TransformComponent.getComponentType());
        if (giverAt == null || playerAt == null) {
            return false;
        }
        double range = QuestManager.config().getDialogRangeBlocks();
        // Comparing squared distances avoids a square root. For example, with a range of 5 blocks
        // the limit is 25, so a player 4 blocks away (16) passes and one 6 blocks away (36) fails.
        return giverAt.getPosition().distanceSquared(playerAt.getPosition()) <= range * range;
    }

    /**
     * Returns -1 rather than throwing for null or non-numeric input. Surrounding whitespace is
     * trimmed, so " 2 " parses as 2.
     */
    private static int parseOption(@Nullable String option) {
        if (option == null) {
            return -1;
        }
        try {
            return Integer.parseInt(option.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void reportAccept(@Nonnull QuestManager.Result result, @Nonnull String chainId) {
        QuestChain chain = QuestRegistry.get(chainId);
        // This switch expression covers every Result constant with no default, so adding a
        // constant to QuestManager.Result stops it from compiling until a message key is chosen.
        String key = switch (result) {
            case SUCCESS -> "server.customUI.cultivation.quest.accepted";
            case REALM_TOO_LOW -> "server.customUI.cultivation.quest.realmTooLow";
            case ALREADY_ACTIVE -> "server.customUI.cultivation.quest.alreadyActive";
            case ALREADY_COMPLETED -> "server.customUI.cultivation.quest.alreadyCompleted";
            case DISABLED, UNKNOWN_CHAIN, NO_COMPONENT -> "server.customUI.cultivation.quest.unavailable";
        };
        Message message = Text.of(key);
        // Only the realm-too-low message takes a parameter, the name of the chain's minimum realm.
        // It is left out if the chain vanished from the registry.
        if (result == QuestManager.Result.REALM_TOO_LOW && chain != null) {
            message = message.param("realm", Text.of(CultivationRealm
                    .get(chain.getMinRealmOrdinal()).getTranslationKey()));
        }
        setStatus(message, result == QuestManager.Result.SUCCESS
                ? CultivationPalette.Semantic.POSITIVE : CultivationPalette.Semantic.NEGATIVE);
    }

    private void reportGiver(@Nonnull QuestManager.GiverResult result) {
        // BAD_OPTION and WRONG_STEP share one message, as do NOT_ACTIVE and DISABLED. Only SUCCESS
        // is shown as positive.
        String key = switch (result) {
            case SUCCESS -> "server.customUI.cultivation.quest.actionDone";
            case MISSING_ITEMS -> "server.customUI.cultivation.quest.missingItems";
            case BAD_OPTION, WRONG_STEP -> "server.customUI.cultivation.quest.wrongStep";
            case NOT_ACTIVE, DISABLED -> "server.customUI.cultivation.quest.unavailable";
        };
        setStatus(Text.of(key), result == QuestManager.GiverResult.SUCCESS
                ? CultivationPalette.Semantic.POSITIVE : CultivationPalette.Semantic.NEGATIVE);
    }

    private void setStatus(@Nonnull Message message, @Nonnull CultivationPalette.Semantic semantic) {
        this.statusMessage = message;
        this.statusSemantic = semantic;
    }

    @Nonnull
    private static String fallbackHex(@Nonnull CultivationPalette.Semantic semantic) {
        // POSITIVE and NEGATIVE have their own colors, and any other semantic, MUTED included,
        // uses MUTED_COLOR.
        return switch (semantic) {
            case POSITIVE -> POSITIVE_COLOR;
            case NEGATIVE -> NEGATIVE_COLOR;
            default -> MUTED_COLOR;
        };
    }

    /**
     * Fresh builders and a re-read palette are used for each update. refresh does not append the
     * page document, so only its labels, lists and bindings are rewritten.
     */
    private void sendRefresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        refresh(commandBuilder, eventBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        this.sendUpdate(commandBuilder, eventBuilder, false);
    }

    /** Event payload: the action, the chain it acts on, and the picked option for a choice. */
    public static class QuestEventData {
        /**
         * The keys and action names are shared by the event bindings built above and the CODEC
         * below, so a name changed in one place must match in the other.
         */
        static final String KEY_ACTION = "Action";
        static final String KEY_CHAIN = "Chain";
        static final String KEY_OPTION = "Option";

        static final String ACTION_SELECT = "select";
        static final String ACTION_ACCEPT = "accept";
        static final String ACTION_HAND_IN = "handIn";
        static final String ACTION_SPEAK = "speak";
        static final String ACTION_CHOOSE = "choose";
        static final String ACTION_CLAIM = "claim";

        public static final BuilderCodec<QuestEventData> CODEC =
                BuilderCodec.<QuestEventData>builder(QuestEventData.class, QuestEventData::new)
                        .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (e, s) -> e.action = s, e -> e.action)
                        .addField(new KeyedCodec<>(KEY_CHAIN, Codec.STRING), (e, s) -> e.chain = s, e -> e.chain)
                        .addField(new KeyedCodec<>(KEY_OPTION, Codec.STRING), (e, s) -> e.option = s, e -> e.option)
                        .build();

        /**
         * All three fields are filled by CODEC from the event payload and may be null when a
         * binding did not set them. Only choice bindings set option.
         */
        private String action;
        private String chain;
        private String option;
    }
}
