/*
 * Shows a roaming rival NPC's offer page, where the player can spar with it, buy its barter,
 * manual or insight offer, or leave. build appends the UI document, binds each button to a fixed
 * Action string that OfferEventData.CODEC decodes, and then calls refresh to fill the labels and
 * rows. handleDataEvent sends each action to a handler; the handlers record their outcome in the
 * statusMessage/statusSemantic fields, and sendRefresh runs refresh again into a fresh builder and
 * pushes it as an update. The rows are shown only while the rival's encounter is in the ROAMING
 * phase, so the page falls back to a "gone" view once the roam ends. The status fields persist
 * across refreshes, so the last outcome stays on screen until another action replaces it.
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
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.modules.entity.component.PersistentDisplayName;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import com.hypixel.hytale.server.npc.role.support.StateSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Config.RivalConfig;
import plugin.siren.Utils.Rival.RivalEncounter;
import plugin.siren.Utils.Rival.RivalManager;
import plugin.siren.Utils.Text;

/**
 * Offer page of a roaming rival: the player may spar with it, or buy its
 * barter, manual and insight offers. Item names are resolved from the asset
 * itself via {@link Item#getTranslationMessage()}.
 */
public class WanderingOfferUIPage extends InteractiveCustomUIPage<WanderingOfferUIPage.OfferEventData> {

    /**
     * Resource path of the page layout; it is passed through CultivationAPI.document together with
     * the player's palette before being appended.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/WanderingOfferPage.ui";

    /**
     * Fallback colours handed to CultivationPalette.hex by fallbackHex, one for each tone the page
     * uses.
     */
    private static final String POSITIVE_COLOR = "#5FBFA0";
    private static final String NEGATIVE_COLOR = "#D65C5C";
    private static final String MUTED_COLOR = "#B9A97E";

    /**
     * The rival entity this page belongs to. The entity can stop being valid while the page is
     * open, so every path that touches it checks isValid first or runs only after such a check.
     */
    private final Ref<EntityStore> npcRef;

    /**
     * The last action outcome, starting as an empty message in the muted tone. Only setStatus
     * changes these two fields, and every refresh re-renders them into #StatusLabel.
     */
    private Message statusMessage = Message.empty();
    private CultivationPalette.Semantic statusSemantic = CultivationPalette.Semantic.MUTED;

    /**
     * CanDismiss lets the player close the page, and the codec turns each event payload into an
     * OfferEventData before handleDataEvent sees it.
     */
    public WanderingOfferUIPage(@Nonnull PlayerRef playerRef, @Nonnull Ref<EntityStore> npcRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, OfferEventData.CODEC);
        this.npcRef = npcRef;
    }

    /**
     * Opens nothing when the PlayerRef is no longer valid or when the entity has no Player
     * component; otherwise the player's page manager opens a new page bound to npcRef.
     */
    public static void open(@Nonnull Store<EntityStore> store,
                            @Nonnull Ref<EntityStore> ref,
                            @Nonnull PlayerRef playerRef,
                            @Nonnull Ref<EntityStore> npcRef) {
        if (!playerRef.isValid()) return;
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return;
        player.getPageManager().openCustomPage(ref, store, new WanderingOfferUIPage(playerRef, npcRef));
    }

    /**
     * The palette is fetched once and reused for the document and the first refresh. The document
     * is appended before refresh so that the set commands target elements that already exist. Each
     * of the five buttons sends its own constant as the Action value.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder,
                      @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SparButton",
                new EventData().append(OfferEventData.KEY_ACTION, OfferEventData.ACTION_SPAR));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#BarterButton",
                new EventData().append(OfferEventData.KEY_ACTION, OfferEventData.ACTION_BARTER));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ManualButton",
                new EventData().append(OfferEventData.KEY_ACTION, OfferEventData.ACTION_MANUAL));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#InsightButton",
                new EventData().append(OfferEventData.KEY_ACTION, OfferEventData.ACTION_INSIGHT));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#LeaveButton",
                new EventData().append(OfferEventData.KEY_ACTION, OfferEventData.ACTION_LEAVE));

        refresh(commandBuilder, store, ref, palette);
    }

    /**
     * Shared by build, for the first render, and by sendRefresh, for later updates. It always
     * writes the title, status, speaker and greeting, and then either hides all three rows or
     * renders each row. The palette may be null, in which case the fallback colours are expected
     * to apply.
     */
    private void refresh(@Nonnull UICommandBuilder commandBuilder,
                         @Nonnull Store<EntityStore> store,
                         @Nonnull Ref<EntityStore> ref,
                         @Nullable CultivationPalette palette) {
        commandBuilder.set("#TitleLabel.TextSpans",
                Text.of("server.customUI.cultivation.wanderingOffer.title"));
        commandBuilder.set("#StatusLabel.TextSpans",
                statusMessage.color(CultivationPalette.hex(
                        palette, statusSemantic, fallbackHex(statusSemantic))));

        // The encounter counts as live only when the NPC is still valid and its encounter is in
        // ROAMING. For example, an encounter in any other phase, or no encounter at all, shows the
        // generic rival name and the "gone" greeting.
        RivalEncounter encounter = npcRef.isValid()
                ? RivalManager.getEncounterForNpc(store, npcRef) : null;
        boolean live = encounter != null && encounter.getPhase() == RivalEncounter.Phase.ROAMING;
        commandBuilder.set("#SpeakerLabel.TextSpans", live
                ? speakerNameOf(store) : Text.of("server.cultivation.npc.rival.name"));
        commandBuilder.set("#GreetingLabel.TextSpans", live
                ? Text.of("server.customUI.cultivation.wanderingOffer.greeting")
                : Text.of("server.customUI.cultivation.wanderingOffer.gone"));

        // The roam may have ended: disable the spar button and hide every offer row.
        commandBuilder.set("#SparButton.Disabled", !live);
        if (!live) {
            hideOfferRow(commandBuilder, "Barter");
            hideOfferRow(commandBuilder, "Manual");
            hideOfferRow(commandBuilder, "Insight");
            return;
        }

        // The config is read on every refresh, so the prices and quantities shown follow the
        // current configuration values.
        RivalConfig config = Cultivation.getRivalConfig().get();
        renderBarterRow(commandBuilder, store, ref, encounter, config, palette);
        renderManualRow(commandBuilder, store, ref, encounter, config, palette);
        renderInsightRow(commandBuilder, store, ref, encounter, config, palette);
    }

    /**
     * Hides both the row and its button for a given prefix. For example, "Barter" hides #BarterRow
     * and #BarterButton.
     */
    private static void hideOfferRow(@Nonnull UICommandBuilder commandBuilder,
                                     @Nonnull String prefix) {
        commandBuilder.set("#" + prefix + "Row.Visible", false);
        commandBuilder.set("#" + prefix + "Button.Visible", false);
    }

    /**
     * Sets both visibility flags on every call, whether the slot is offered or not, so a row
     * hidden by an earlier refresh becomes visible again when the slot is offered. The status
     * follows this precedence: sold first, then cannot afford, then the plain price.
     */
    private void renderBarterRow(@Nonnull UICommandBuilder commandBuilder,
                                 @Nonnull Store<EntityStore> store,
                                 @Nonnull Ref<EntityStore> ref,
                                 @Nonnull RivalEncounter encounter,
                                 @Nonnull RivalConfig config,
                                 @Nullable CultivationPalette palette) {
        boolean offered = encounter.offers(RivalEncounter.OfferSlot.BARTER);
        commandBuilder.set("#BarterRow.Visible", offered);
        commandBuilder.set("#BarterButton.Visible", offered);
        if (!offered) return;

        String itemId = encounter.getOfferBarterItemId();
        // Both values are clamped: a configured quantity of 0 is shown as 1, and a price of -5 is
        // shown and checked as 0.
        int quantity = Math.max(1, config.getRivalOfferBarterQuantity());
        long price = Math.max(0, config.getRivalOfferBarterPriceStones());
        boolean consumed = encounter.isOfferConsumed(RivalEncounter.OfferSlot.BARTER);
        // Affordability is computed even for a sold offer, but the branch below checks consumed
        // first, so a sold offer never shows the insufficient-price text.
        boolean afford = RivalManager.canAfford(store, ref, price);

        // A null item id clears the icon with an empty string, and itemName then yields an empty
        // name.
        commandBuilder.set("#BarterIcon.ItemId", itemId == null ? "" : itemId);
        commandBuilder.set("#BarterNameLabel.TextSpans",
                Text.of("server.customUI.cultivation.wanderingOffer.barter.name")
                        .param("item", itemName(itemId))
                        .param("quantity", String.valueOf(quantity)));

        Message status;
        CultivationPalette.Semantic tone;
        if (consumed) {
            status = Text.of("server.customUI.cultivation.wanderingOffer.sold");
            tone = CultivationPalette.Semantic.MUTED;
        } else if (!afford) {
            status = Text.of("server.customUI.cultivation.wanderingOffer.priceInsufficient")
                    .param("price", String.valueOf(price));
            tone = CultivationPalette.Semantic.NEGATIVE;
        } else {
            status = Text.of("server.customUI.cultivation.wanderingOffer.price")
                    .param("price", String.valueOf(price));
            tone = CultivationPalette.Semantic.POSITIVE;
        }
        commandBuilder.set("#BarterStatusLabel.TextSpans",
                status.color(CultivationPalette.hex(palette, tone, fallbackHex(tone))));
        // The button is disabled in exactly the non-positive branches above, so it can be clicked
        // only when the status reads as the plain price.
        commandBuilder.set("#BarterButton.Disabled", consumed || !afford);
    }

    /**
     * Follows the same pattern as the barter row with one added check. The precedence is sold,
     * then already known, then cannot afford, then price, and each of the first three disables the
     * button.
     */
    private void renderManualRow(@Nonnull UICommandBuilder commandBuilder,
                                 @Nonnull Store<EntityStore> store,
                                 @Nonnull Ref<EntityStore> ref,
                                 @Nonnull RivalEncounter encounter,
                                 @Nonnull RivalConfig config,
                                 @Nullable CultivationPalette palette) {
        boolean offered = encounter.offers(RivalEncounter.OfferSlot.MANUAL);
        commandBuilder.set("#ManualRow.Visible", offered);
        commandBuilder.set("#ManualButton.Visible", offered);
        if (!offered) return;

        String manualItemId = encounter.getOfferManualItemId();
        long price = Math.max(0, config.getRivalOfferManualPriceStones());
        boolean consumed = encounter.isOfferConsumed(RivalEncounter.OfferSlot.MANUAL);
        // The known-manual lookup runs only for an unsold offer, so a sold manual always reads
        // "sold" and never "already known".
        boolean alreadyKnown = !consumed
                && RivalManager.alreadyKnowsOfferedManual(store, ref, encounter);
        boolean afford = RivalManager.canAfford(store, ref, price);

        commandBuilder.set("#ManualIcon.ItemId", manualItemId == null ? "" : manualItemId);
        commandBuilder.set("#ManualNameLabel.TextSpans",
                Text.of("server.customUI.cultivation.wanderingOffer.manual.name")
                        .param("manual", itemName(manualItemId)));

        Message status;
        CultivationPalette.Semantic tone;
        if (consumed) {
            status = Text.of("server.customUI.cultivation.wanderingOffer.sold");
            tone = CultivationPalette.Semantic.MUTED;
        } else if (alreadyKnown) {
            status = Text.of("server.customUI.cultivation.wanderingOffer.manual.alreadyKnown");
            tone = CultivationPalette.Semantic.MUTED;
        } else if (!afford) {
            status = Text.of("server.customUI.cultivation.wanderingOffer.priceInsufficient")
                    .param("price", String.valueOf(price));
            tone = CultivationPalette.Semantic.NEGATIVE;
        } else {
            status = Text.of("server.customUI.cultivation.wanderingOffer.price")
                    .param("price", String.valueOf(price));
            tone = CultivationPalette.Semantic.POSITIVE;
        }
        commandBuilder.set("#ManualStatusLabel.TextSpans",
                status.color(CultivationPalette.hex(palette, tone, fallbackHex(tone))));
        commandBuilder.set("#ManualButton.Disabled", consumed || alreadyKnown || !afford);
    }

    private void renderInsightRow(@Nonnull UICommandBuilder commandBuilder,
                                  @Nonnull Store<EntityStore> store,
                                  @Nonnull Ref<EntityStore> ref,
                                  @Nonnull RivalEncounter encounter,
                                  @Nonnull RivalConfig config,
                                  @Nullable CultivationPalette palette) {
        boolean offered = encounter.offers(RivalEncounter.OfferSlot.INSIGHT);
        commandBuilder.set("#InsightRow.Visible", offered);
        commandBuilder.set("#InsightButton.Visible", offered);
        if (!offered) return;

        // The qi amount is clamped at zero as a float and then truncated to an int. For example,
        // 12.7 shows as 12 and -3 shows as 0. The value is used only in the label.
        long price = Math.max(0, config.getRivalOfferInsightPriceStones());
        int qi = (int) Math.max(0.0F, config.getRivalOfferInsightQi());
        boolean consumed = encounter.isOfferConsumed(RivalEncounter.OfferSlot.INSIGHT);
        // The insight offer requires the player to carry a CultivationComponent. Without one, the
        // status reads "no cultivation" and the button is disabled, whatever the price.
        boolean hasCultivation = store.getComponent(ref,
                CultivationComponent.getComponentType()) != null;
        boolean affordable = RivalManager.canAfford(store, ref, price);

        commandBuilder.set("#InsightNameLabel.TextSpans",
                Text.of("server.customUI.cultivation.wanderingOffer.insight.name")
                        .param("qi", String.valueOf(qi)));

        Message status;
        CultivationPalette.Semantic tone;
        if (consumed) {
            status = Text.of("server.customUI.cultivation.wanderingOffer.sold");
            tone = CultivationPalette.Semantic.MUTED;
        } else if (!hasCultivation) {
            status = Text.of("server.customUI.cultivation.wanderingOffer.noCultivation");
            tone = CultivationPalette.Semantic.MUTED;
        } else if (!affordable) {
            status = Text.of("server.customUI.cultivation.wanderingOffer.priceInsufficient")
                    .param("price", String.valueOf(price));
            tone = CultivationPalette.Semantic.NEGATIVE;
        } else {
            status = Text.of("server.customUI.cultivation.wanderingOffer.price")
                    .param("price", String.valueOf(price));
            tone = CultivationPalette.Semantic.POSITIVE;
        }
        commandBuilder.set("#InsightStatusLabel.TextSpans",
                status.color(CultivationPalette.hex(palette, tone, fallbackHex(tone))));
        commandBuilder.set("#InsightButton.Disabled",
                consumed || !hasCultivation || !affordable);
    }

    /**
     * Returns early if the player entity lacks a valid PlayerRef. The comparisons use
     * constant.equals(action), so a null or unknown action matches no branch and only triggers a
     * refresh. Leave closes the page without a refresh.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull OfferEventData data) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;
        String action = data.action;

        if (OfferEventData.ACTION_SPAR.equals(action)) {
            handleSpar(store, ref, playerRef);
            return; // success closes the page inside handleSpar
        }

        if (OfferEventData.ACTION_BARTER.equals(action)) {
            handlePurchase(store, ref, RivalEncounter.OfferSlot.BARTER);
        } else if (OfferEventData.ACTION_MANUAL.equals(action)) {
            handlePurchase(store, ref, RivalEncounter.OfferSlot.MANUAL);
        } else if (OfferEventData.ACTION_INSIGHT.equals(action)) {
            handlePurchase(store, ref, RivalEncounter.OfferSlot.INSIGHT);
        } else if (OfferEventData.ACTION_LEAVE.equals(action)) {
            close();
            return;
        }
        sendRefresh(store, ref);
    }

    /** Starts the duel through {@link RivalManager#challenge}; on success the rival
     *  locks onto the challenger, clears its head and body motion and switches to
     *  its combat state. */
    private void handleSpar(@Nonnull Store<EntityStore> store,
                            @Nonnull Ref<EntityStore> playerEntityRef,
                            @Nonnull PlayerRef playerRef) {
        // When the rival no longer exists, the page stays open and the status and rows are
        // refreshed to the "gone" state.
        if (!npcRef.isValid()) {
            setStatus(Text.of("server.customUI.cultivation.wanderingOffer.gone"),
                    CultivationPalette.Semantic.NEGATIVE);
            sendRefresh(store, playerEntityRef);
            return;
        }
        // A refused challenge leaves the NPC untouched and reports the refusal on the page. Only a
        // successful challenge goes on to change the NPC's targeting and state.
        boolean challenged = RivalManager.challenge(store, npcRef, playerRef);
        if (!challenged) {
            setStatus(Text.of("server.customUI.cultivation.wanderingOffer.sparRefused"),
                    CultivationPalette.Semantic.NEGATIVE);
            sendRefresh(store, playerEntityRef);
            return;
        }
        // The challenger is stored under the "LockedTarget" slot before the state switch, so that
        // it is set by the time the NPC enters "Combat".
        MarkedEntitySupport markedEntitySupport = MarkedEntitySupport.get(npcRef, store);
        markedEntitySupport.setMarkedEntity("LockedTarget", playerEntityRef, false, store);
        StateSupport stateSupport = StateSupport.get(npcRef, store);
        stateSupport.setClearHeadMotion(true);
        stateSupport.setClearBodyMotion(true);
        stateSupport.setState(npcRef, "Combat", null, store);
        close();
    }

    /** Buys through {@link RivalManager#purchaseOffer} and shows the result as the
     *  status line. */
    private void handlePurchase(@Nonnull Store<EntityStore> store,
                                @Nonnull Ref<EntityStore> playerEntityRef,
                                @Nonnull RivalEncounter.OfferSlot slot) {
        // The same stale-NPC guard as handleSpar; no purchase is attempted against an invalid
        // rival.
        if (!npcRef.isValid()) {
            setStatus(Text.of("server.customUI.cultivation.wanderingOffer.gone"),
                    CultivationPalette.Semantic.NEGATIVE);
            sendRefresh(store, playerEntityRef);
            return;
        }
        RivalManager.PurchaseResult result =
                RivalManager.purchaseOffer(store, playerEntityRef, npcRef, slot);
        // The result is stored as the status before the refresh, so the same update shows both the
        // message and the row states after the purchase.
        applyPurchaseResult(slot, result);
        sendRefresh(store, playerEntityRef);
    }

    /**
     * Maps a result to a tone. SUCCESS is positive; ALREADY_CONSUMED, ALREADY_KNOWN and
     * NO_CULTIVATION are muted; every other result, such as INSUFFICIENT_FUNDS or INVENTORY_FULL,
     * is negative.
     */
    private void applyPurchaseResult(@Nonnull RivalEncounter.OfferSlot slot,
                                     @Nonnull RivalManager.PurchaseResult result) {
        Message message = purchaseMessage(slot, result);
        CultivationPalette.Semantic semantic = switch (result) {
            case SUCCESS -> CultivationPalette.Semantic.POSITIVE;
            case ALREADY_CONSUMED, ALREADY_KNOWN, NO_CULTIVATION -> CultivationPalette.Semantic.MUTED;
            default -> CultivationPalette.Semantic.NEGATIVE;
        };
        setStatus(message, semantic);
    }

    /**
     * Only SUCCESS depends on the slot, picking the barter, manual or insight success key.
     * NOT_OFFERED and any result not listed both use the "gone" message.
     */
    @Nonnull
    private static Message purchaseMessage(@Nonnull RivalEncounter.OfferSlot slot,
                                           @Nonnull RivalManager.PurchaseResult result) {
        return switch (result) {
            case SUCCESS -> switch (slot) {
                case BARTER -> Text.of("server.customUI.cultivation.wanderingOffer.barter.success");
                case MANUAL -> Text.of("server.customUI.cultivation.wanderingOffer.manual.success");
                case INSIGHT -> Text.of("server.customUI.cultivation.wanderingOffer.insight.success");
            };
            case ALREADY_CONSUMED -> Text.of("server.customUI.cultivation.wanderingOffer.sold");
            case ALREADY_KNOWN -> Text.of("server.customUI.cultivation.wanderingOffer.manual.alreadyKnown");
            case NO_CULTIVATION -> Text.of("server.customUI.cultivation.wanderingOffer.noCultivation");
            case DISABLED -> Text.of("server.customUI.cultivation.wanderingOffer.disabled");
            case NOT_OFFERED -> Text.of("server.customUI.cultivation.wanderingOffer.gone");
            case INSUFFICIENT_FUNDS ->
                    Text.of("server.customUI.cultivation.wanderingOffer.insufficientFunds");
            case INVENTORY_FULL ->
                    Text.of("server.customUI.cultivation.wanderingOffer.inventoryFull");
            default -> Text.of("server.customUI.cultivation.wanderingOffer.gone");
        };
    }

    /**
     * Only stores the values; nothing reaches the client until refresh runs through build or
     * sendRefresh.
     */
    private void setStatus(@Nonnull Message message, @Nonnull CultivationPalette.Semantic semantic) {
        this.statusMessage = message;
        this.statusSemantic = semantic;
    }

    /**
     * MUTED and any semantic not listed resolve to MUTED_COLOR.
     */
    @Nonnull
    private static String fallbackHex(@Nonnull CultivationPalette.Semantic semantic) {
        return switch (semantic) {
            case POSITIVE -> POSITIVE_COLOR;
            case NEGATIVE -> NEGATIVE_COLOR;
            default -> MUTED_COLOR;
        };
    }

    /**
     * The new builder carries only set commands and no append, so it updates the document that
     * build already appended. The palette is fetched again each time.
     */
    private void sendRefresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        UICommandBuilder commandBuilder = new UICommandBuilder();
        refresh(commandBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, false);
    }

    /** Speaker line: the NPC's persisted display name, else the generic rival key. */
    @Nonnull
    private Message speakerNameOf(@Nonnull Store<EntityStore> store) {
        // Called only when refresh found the encounter live, which already required npcRef to be
        // valid. A missing component and a null display name both fall back to the generic key.
        PersistentDisplayName name = store.getComponent(
                npcRef, PersistentDisplayName.getComponentType());
        Message displayName = name == null ? null : name.getDisplayName();
        return displayName != null ? displayName : Text.of("server.cultivation.npc.rival.name");
    }

    /**
     * The item's display name, taken from the asset; the raw id when no such
     * asset exists, and an empty message for a missing id.
     */
    @Nonnull
    private static Message itemName(@Nullable String itemId) {
        // A null or empty id gives an empty raw message. An id with no matching Item asset is
        // shown literally as raw text.
        if (itemId == null || itemId.isEmpty()) return Message.raw("");
        Item asset = Item.getAssetMap().getAsset(itemId);
        return asset != null ? asset.getTranslationMessage() : Message.raw(itemId);
    }

    /**
     * Holds the event payload sent by a button binding. The Action key carries one of the five
     * action constants below.
     */
    public static class OfferEventData {
        static final String KEY_ACTION = "Action";

        static final String ACTION_SPAR = "spar";
        static final String ACTION_BARTER = "barter";
        static final String ACTION_MANUAL = "manual";
        static final String ACTION_INSIGHT = "insight";
        static final String ACTION_LEAVE = "leave";

        /**
         * Built with the no-arg constructor, then maps the "Action" key to the action field
         * through the setter and getter lambdas.
         */
        public static final BuilderCodec<OfferEventData> CODEC = BuilderCodec.builder(OfferEventData.class, OfferEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                        (data, value) -> data.action = value,
                        data -> data.action)
                .build();

        /**
         * Stays null if a payload arrives without the Action key; handleDataEvent then matches no
         * branch and only refreshes.
         */
        private String action;
    }
}
