/*
 * Renders the bounty board for one player and handles the accept, claim and refresh events the
 * board sends back. build appends the page document, binds the refresh button and calls refresh.
 * refresh writes the status line, hides the body when bounties are disabled, and otherwise fills
 * the rotation timer, the posted list and the contract list from BountyManager. handleDataEvent
 * runs accept or claim through BountyManager and stores the outcome as the status message and its
 * colour. It then rebuilds the dynamic parts with fresh builders and sends them as an update. The
 * two status fields are the only state the page keeps between events.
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

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Bounty.Bounty;
import plugin.siren.Utils.Bounty.BountyAcceptance;
import plugin.siren.Utils.Bounty.BountyManager;
import plugin.siren.Utils.Text;

/**
 * The bounty board: the current posting, one row per bounty with what it asks and pays and a
 * button to take it up, and the viewer's own contracts with their progress and a claim button once
 * finished. Every refresh re-reads the board from {@link BountyManager}.
 */
public class BountyUIPage extends InteractiveCustomUIPage<BountyUIPage.BountyEventData> {

    /**
     * Documents resolved through CultivationAPI.document with the viewer's palette; the two row
     * documents are appended once per list entry.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/BountyPage.ui";
    private static final String POSTED_ROW_PATH = "Pages/Cultivation/BountyPostedRow.ui";
    private static final String CONTRACT_ROW_PATH = "Pages/Cultivation/BountyContractRow.ui";

    /** Status colours used when the palette provides none. */
    private static final String POSITIVE_COLOR = "#5FBFA0";
    private static final String NEGATIVE_COLOR = "#D65C5C";
    private static final String MUTED_COLOR = "#B9A97E";

    /** The last action's feedback; it persists across refreshes until the next action. */
    private Message statusMessage = Message.empty();
    /**
     * Picks the palette colour for statusMessage, with fallbackHex supplying the default when the
     * palette has none.
     */
    private CultivationPalette.Semantic statusSemantic = CultivationPalette.Semantic.MUTED;

    public BountyUIPage(@Nonnull PlayerRef playerRef) {
        // CanDismiss lets the player close the page, and the codec turns each client event payload
        // into BountyEventData for handleDataEvent.
        super(playerRef, CustomPageLifetime.CanDismiss, BountyEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        // The refresh button carries only an action, which handleDataEvent treats as a plain
        // re-read.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RefreshButton",
                new EventData().append(BountyEventData.KEY_ACTION, BountyEventData.ACTION_REFRESH));
        refresh(commandBuilder, eventBuilder, store, ref, palette);
    }

    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                         @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                         @Nullable CultivationPalette palette) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // Without a valid player, refresh writes nothing, so only what build already appended is
        // shown.
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        // The stored status is re-coloured on each refresh from the palette entry for
        // statusSemantic, falling back to fallbackHex.
        commandBuilder.set("#StatusLabel.TextSpans",
                statusMessage.color(CultivationPalette.hex(palette, statusSemantic, fallbackHex(statusSemantic))));

        boolean enabled = BountyManager.isEnabled();
        commandBuilder.set("#DisabledLabel.Visible", !enabled);
        commandBuilder.set("#BodyScroll.Visible", enabled);
        // When disabled, only the disabled label is written and neither list is rebuilt, so
        // nothing inside #BodyScroll changes.
        if (!enabled) {
            commandBuilder.set("#DisabledLabel.TextSpans", Text.of("server.customUI.cultivation.bounty.disabled"));
            return;
        }

        long now = System.currentTimeMillis();
        // Whole minutes, rounded up, so a repost due in 30 s reads "1".
        long minutes = (BountyManager.nextRotationInMillis(now) + 59_999L) / 60_000L;
        // The rounded total is split into hours and minutes, e.g. 125 minutes reads 2 hours and 5
        // minutes.
        commandBuilder.set("#RotationLabel.TextSpans", Text.of("server.customUI.cultivation.bounty.rotation")
                .param("hours", minutes / 60L)
                .param("minutes", minutes % 60L));

        UUID uuid = playerRef.getUuid();
        // The contracts are read once and shared by both lists, so the taken marks and the
        // contract rows agree within one refresh.
        List<BountyAcceptance> contracts = BountyManager.getContracts(uuid);
        buildPosted(commandBuilder, eventBuilder, contracts, palette);
        buildContracts(commandBuilder, eventBuilder, contracts, palette);
    }

    /** One row per bounty of the current posting; a bounty already taken shows as such instead of a button. */
    private static void buildPosted(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                    @Nonnull List<BountyAcceptance> contracts, @Nullable CultivationPalette palette) {
        List<Bounty> posted = BountyManager.getPostedBounties();
        // Clearing first means the rows are appended anew each refresh, so the row selector index
        // matches i.
        commandBuilder.clear("#PostedList");
        commandBuilder.set("#PostedEmptyLabel.Visible", posted.isEmpty());
        String rowDocument = CultivationAPI.document(palette, POSTED_ROW_PATH);
        for (int i = 0; i < posted.size(); i++) {
            Bounty bounty = posted.get(i);
            // Addresses the i-th child appended to #PostedList.
            String row = "#PostedList[" + i + "]";
            commandBuilder.append("#PostedList", rowDocument);
            commandBuilder.set(row + " #ObjectiveLabel.TextSpans", BountyManager.describe(bounty));
            commandBuilder.set(row + " #RewardLabel.TextSpans", BountyManager.describeReward(bounty));
            // taken is true when any held contract has this bounty's id, whether finished or
            // claimed, and the loop keeps going after a match.
            boolean taken = false;
            for (BountyAcceptance contract : contracts) {
                taken |= contract.getBountyId().equals(bounty.getId());
            }
            commandBuilder.set(row + " #AcceptButton.Visible", !taken);
            commandBuilder.set(row + " #TakenLabel.Visible", taken);
            if (taken) {
                commandBuilder.set(row + " #TakenLabel.TextSpans", Text.of("server.customUI.cultivation.bounty.taken")
                        .color(CultivationPalette.hex(palette, CultivationPalette.Semantic.MUTED, MUTED_COLOR)));
            } else {
                // The bounty id rides in the event so handleDataEvent can pass it to
                // BountyManager.accept.
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, row + " #AcceptButton",
                        new EventData()
                                .append(BountyEventData.KEY_ACTION, BountyEventData.ACTION_ACCEPT)
                                .append(BountyEventData.KEY_BOUNTY, bounty.getId()));
            }
        }
    }

    /** One row per contract the viewer holds: progress, the reward, and a claim button once finished. */
    private static void buildContracts(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                       @Nonnull List<BountyAcceptance> contracts, @Nullable CultivationPalette palette) {
        commandBuilder.clear("#ContractList");
        // Counts contracts without a completion time, for the count label below.
        int unfinished = 0;
        // Counts the rows actually appended and serves as their index; it falls behind the loop
        // position once a contract is skipped.
        int shown = 0;
        String rowDocument = CultivationAPI.document(palette, CONTRACT_ROW_PATH);
        for (BountyAcceptance contract : contracts) {
            Bounty bounty = BountyManager.findBounty(contract.getBountyId());
            // A contract whose bounty left the record with its posting has nothing left to show.
            if (bounty == null) {
                continue;
            }
            // A positive timestamp marks completion, and likewise a claim on the next line; zero
            // or less means not yet.
            boolean finished = contract.getCompletedMillis() > 0L;
            boolean claimed = contract.getClaimedMillis() > 0L;
            if (!finished) {
                unfinished++;
            }
            String row = "#ContractList[" + shown + "]";
            shown++;
            commandBuilder.append("#ContractList", rowDocument);
            commandBuilder.set(row + " #ObjectiveLabel.TextSpans", BountyManager.describe(bounty));
            commandBuilder.set(row + " #RewardLabel.TextSpans", BountyManager.describeReward(bounty));
            // Clamped to at least 1 so the bar's division has a nonzero divisor, while the label
            // still shows the raw count. For example, progress 3 of 4 fills 0.75 and progress 6 of
            // 4 clamps to 1.
            int target = Math.max(1, bounty.getTargetCount());
            commandBuilder.set(row + " #ProgressLabel.TextSpans", Text.of("server.customUI.cultivation.bounty.progress")
                    .param("progress", contract.getProgress())
                    .param("target", bounty.getTargetCount()));
            commandBuilder.set(row + " #ProgressBar.Value", Math.max(0f, Math.min(1f, contract.getProgress() / (float) target)));

            // Claimed wins over finished, and an active contract keeps the label's default colour.
            Message state = claimed
                    ? Text.of("server.customUI.cultivation.bounty.state.claimed")
                            .color(CultivationPalette.hex(palette, CultivationPalette.Semantic.MUTED, MUTED_COLOR))
                    : finished
                            ? Text.of("server.customUI.cultivation.bounty.state.finished")
                                    .color(CultivationPalette.hex(palette, CultivationPalette.Semantic.POSITIVE, POSITIVE_COLOR))
                            : Text.of("server.customUI.cultivation.bounty.state.active");
            commandBuilder.set(row + " #StateLabel.TextSpans", state);
            // Only a finished, unclaimed contract gets a visible claim button and a binding.
            boolean claimable = finished && !claimed;
            commandBuilder.set(row + " #ClaimButton.Visible", claimable);
            if (claimable) {
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, row + " #ClaimButton",
                        new EventData()
                                .append(BountyEventData.KEY_ACTION, BountyEventData.ACTION_CLAIM)
                                .append(BountyEventData.KEY_BOUNTY, bounty.getId()));
            }
        }
        // Empty when every contract was skipped or there were none; the max shown is clamped so a
        // negative config value reads 0.
        commandBuilder.set("#ContractEmptyLabel.Visible", shown == 0);
        commandBuilder.set("#ContractCountLabel.TextSpans", Text.of("server.customUI.cultivation.bounty.contractCount")
                .param("active", unfinished)
                .param("max", Math.max(0, Cultivation.getBountyConfig().get().getBountyMaxActivePerPlayer())));
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull BountyEventData data) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        // A missing bounty field becomes an empty id, which is still passed to BountyManager.
        String bountyId = data.bounty == null ? "" : data.bounty;
        if (BountyEventData.ACTION_ACCEPT.equals(data.action)) {
            BountyManager.AcceptResult result = BountyManager.accept(playerRef.getUuid(), bountyId);
            // The status key is built from the result's name, e.g. ACCEPTED gives
            // server.customUI.cultivation.bounty.accept.accepted, so each result maps to its own
            // key.
            setStatus(Text.of("server.customUI.cultivation.bounty.accept." + result.name().toLowerCase(Locale.ROOT))
                            .param("max", Math.max(0, Cultivation.getBountyConfig().get().getBountyMaxActivePerPlayer())),
                    result == BountyManager.AcceptResult.ACCEPTED
                            ? CultivationPalette.Semantic.POSITIVE : CultivationPalette.Semantic.NEGATIVE);
        } else if (BountyEventData.ACTION_CLAIM.equals(data.action)) {
            BountyManager.ClaimResult result = BountyManager.claim(store, ref, playerRef, bountyId);
            setStatus(Text.of("server.customUI.cultivation.bounty.claim." + result.name().toLowerCase(Locale.ROOT)),
                    result == BountyManager.ClaimResult.CLAIMED || result == BountyManager.ClaimResult.PARTIAL
                            ? CultivationPalette.Semantic.POSITIVE : CultivationPalette.Semantic.NEGATIVE);
        }
        // Refresh, and any unrecognised action, only re-reads the board.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        // The palette is read again here because the page does not keep it.
        refresh(commandBuilder, eventBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    private void setStatus(@Nonnull Message message, @Nonnull CultivationPalette.Semantic semantic) {
        this.statusMessage = message;
        this.statusSemantic = semantic;
    }

    @Nonnull
    private static String fallbackHex(@Nonnull CultivationPalette.Semantic semantic) {
        // Any semantic other than POSITIVE or NEGATIVE, MUTED included, gets the muted colour.
        return switch (semantic) {
            case POSITIVE -> POSITIVE_COLOR;
            case NEGATIVE -> NEGATIVE_COLOR;
            default -> MUTED_COLOR;
        };
    }

    /**
     * Client event payload; a key the event does not carry leaves its field null, which
     * handleDataEvent allows for bounty.
     */
    public static class BountyEventData {
        static final String KEY_ACTION = "Action";
        static final String KEY_BOUNTY = "Bounty";
        static final String ACTION_REFRESH = "refresh";
        static final String ACTION_ACCEPT = "accept";
        static final String ACTION_CLAIM = "claim";

        /**
         * Maps the Action and Bounty keys used in the EventData bindings onto the two fields.
         */
        public static final BuilderCodec<BountyEventData> CODEC = BuilderCodec.builder(BountyEventData.class, BountyEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (e, s) -> e.action = s, e -> e.action)
                .addField(new KeyedCodec<>(KEY_BOUNTY, Codec.STRING), (e, s) -> e.bounty = s, e -> e.bounty)
                .build();

        private String action;
        private String bounty;
    }
}
