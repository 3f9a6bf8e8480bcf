/*
 * Runs the market screen for one player: build registers fixed button and price-input bindings and
 * renders, and handleDataEvent decodes each MarketEventData payload, changes filter state or runs
 * a sell, buy, withdraw or claim through AuctionManager, then re-renders. Every render goes
 * through refresh, which redraws the status line, purse, sell card, shelf and parcel list from
 * current auction and inventory state. Per-page state (pendingPrice, scope, sort, category and the
 * status message with its tone) survives between events, so filters and the last status persist
 * across refreshes. Inventory reads and writes all use the combined hotbar-plus-storage container.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Commands.Cultivation.Market.MarketCmd;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.MarketConfig;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.LenientDoubleCodec;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.LifeBound.LifeBoundMetadata;
import plugin.siren.Utils.Market.AuctionData;
import plugin.siren.Utils.Market.AuctionListing;
import plugin.siren.Utils.Market.AuctionManager;
import plugin.siren.Utils.Market.MarketCategories;
import plugin.siren.Utils.Market.MarketCurrency;
import plugin.siren.Utils.Market.MarketPriceIndex;
import plugin.siren.Utils.Text;

/**
 * Interactive market page: a listing composer for the held item, a shelf of open
 * listings (filterable by scope and category, sortable by age or price), and the
 * player's claimable parcels.
 */
public class MarketUIPage extends InteractiveCustomUIPage<MarketUIPage.MarketEventData> {

  /**
   * Row templates are appended once per listing or parcel, and each template is passed through
   * CultivationAPI.document with the current palette.
   */
  private static final String DOCUMENT_PATH = "Pages/Cultivation/MarketPage.ui";
  private static final String LISTING_ROW_PATH = "Pages/Cultivation/MarketListingRow.ui";
  private static final String PARCEL_ROW_PATH = "Pages/Cultivation/MarketParcelRow.ui";

  /**
   * These strings are both the Target values the filter buttons send and the values buildShelf
   * compares against. handleDataEvent accepts any non-null Target, so an unknown scope filters
   * nothing, an unknown sort falls back to newest-first, and an unknown category keeps only
   * listings whose category id equals it.
   */
  private static final String SCOPE_ALL = "all";
  private static final String SCOPE_MINE = "mine";
  private static final String SORT_NEW = "new";
  private static final String SORT_PRICE = "price";
  private static final String CATEGORY_ALL = "all";

  /**
   * Fallback hex colours handed to CultivationPalette.hex when colouring the status line, chosen
   * by fallbackFor from the status tone.
   */
  private static final String POSITIVE_COLOR = "#5FBFA0";
  private static final String NEGATIVE_COLOR = "#D65C5C";
  private static final String MUTED_COLOR = "#B9A97E";

  /** Last price typed in the composer. Updated via the price input's ValueChanged stream. */
  private double pendingPrice = 1.0;
  /**
   * Filter state lives as long as this page instance: it starts as all scopes, newest first, all
   * categories, and changes only through scope, sort or category events.
   */
  private String scope = SCOPE_ALL;
  private String sort = SORT_NEW;
  private String category = CATEGORY_ALL;

  /** Persistent status line (set by action feedback, surfaced after every refresh). */
  @Nullable
  private Message statusMessage;

  /**
   * Always written together with statusMessage in setStatus, so the tone matches the message it
   * colours.
   */
  private CultivationPalette.Semantic statusTone = CultivationPalette.Semantic.MUTED;

  /**
   * The page can be dismissed by the player, and MarketEventData.CODEC decodes every event payload
   * sent back from the UI.
   */
  public MarketUIPage(@Nonnull PlayerRef playerRef) {
    super(playerRef, CustomPageLifetime.CanDismiss, MarketEventData.CODEC);
  }

  @Override
  public void build(
      @Nonnull Ref<EntityStore> ref,
      @Nonnull UICommandBuilder commandBuilder,
      @Nonnull UIEventBuilder eventBuilder,
      @Nonnull Store<EntityStore> store) {
    // The palette is resolved once here and reused for the page document and, through refresh, for
    // every row template.
    CultivationPalette palette = CultivationAPI.getPalette(store, ref);
    commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

    // Price input: live-bound so the composer can read it on submit without a re-render.
    eventBuilder.addEventBinding(
        CustomUIEventBindingType.ValueChanged,
        "#PriceInput",
        new EventData().append("@MarketPrice", "#PriceInput.Value"),
        false);

    // Static buttons send an Action plus an optional Target. They are bound only once, here, while
    // the per-row Buy and Withdraw bindings are added again by buildShelf on every refresh.
    eventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating, "#SellButton", new EventData().append("Action", "sell"));
    eventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#ScopeAllButton",
        new EventData().append("Action", "scope").append("Target", SCOPE_ALL));
    eventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#ScopeMineButton",
        new EventData().append("Action", "scope").append("Target", SCOPE_MINE));
    eventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#SortNewButton",
        new EventData().append("Action", "sort").append("Target", SORT_NEW));
    eventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#SortPriceButton",
        new EventData().append("Action", "sort").append("Target", SORT_PRICE));
    eventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating, "#ClaimAllButton", new EventData().append("Action", "claimAll"));

    // Category targets are compared with MarketCategories ids in buildShelf, and buildShelf
    // disables the chip whose string matches the active category, so the two sets of literals must
    // stay identical.
    eventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#CategoryAllButton",
        new EventData().append("Action", "category").append("Target", CATEGORY_ALL));
    eventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#CategorySpiritButton",
        new EventData().append("Action", "category").append("Target", "spirit"));
    eventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#CategoryAlchemyButton",
        new EventData().append("Action", "category").append("Target", "alchemy"));
    eventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#CategoryManualsButton",
        new EventData().append("Action", "category").append("Target", "manuals"));
    eventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#CategoryTalismansButton",
        new EventData().append("Action", "category").append("Target", "talismans"));
    eventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#CategoryTreasuresButton",
        new EventData().append("Action", "category").append("Target", "treasures"));
    eventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#CategorySundriesButton",
        new EventData().append("Action", "category").append("Target", "sundries"));

    // Initial render uses the same refresh path as later updates, so a page opened fresh and a
    // page refreshed after an action show the same layout.
    refresh(commandBuilder, eventBuilder, store, ref, palette);
  }

  /**
   * Rebuilds every dynamic region from the state in {@link AuctionManager}.
   * Used by both initial {@link #build} and {@link #sendRefresh} for incremental refresh.
   */
  private void refresh(
      @Nonnull UICommandBuilder commandBuilder,
      @Nonnull UIEventBuilder eventBuilder,
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nullable CultivationPalette palette) {
    // If the player component is missing or invalid, nothing is rendered. For an initial build
    // this leaves only the static document.
    PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
    if (playerRef == null || !playerRef.isValid()) return;
    UUID self = playerRef.getUuid();
    // The market config is read again on each refresh, so changes to the listing cap, maximum
    // price or duration show up on the next redraw.
    MarketConfig config = Cultivation.getMarketConfig().get();

    // Status line (only when we have something to say).
    if (statusMessage != null) {
      // Once set, the status is never cleared by this class, so it reappears on every later
      // refresh until another action replaces it. With no status yet, the label is blanked.
      commandBuilder.set("#StatusLabel.TextSpans", statusMessage.color(CultivationPalette.hex(palette,
          statusTone,
          fallbackFor(statusTone))));
    } else {
      commandBuilder.set("#StatusLabel.Text", "");
    }

    // Counts spirit stones across hotbar and storage together, matching where
    // chargeHotbarThenStorage takes payment from.
    int total = countSpiritStones(store, ref);
    commandBuilder.set("#PurseLabel.TextSpans", Text.of("server.customUI.cultivation.market.purse")
        .param("total", total));
    // used and maxListings feed both this label and the sell card's cap check, so both use one
    // count.
    int used = AuctionManager.countActiveListingsBy(self);
    int maxListings = config.getMarketAuctionMaxListingsPerPlayer();
    commandBuilder.set("#ListingsLabel.TextSpans",
        Text.of("server.customUI.cultivation.market.listings").param("used", used).param("max", maxListings));

    // The three regions are independent. Each clears or overwrites its own elements, so their
    // order does not affect the result.
    buildSellCard(commandBuilder, store, ref, config, used, maxListings);
    buildShelf(commandBuilder, eventBuilder, self, palette);
    buildParcels(commandBuilder, eventBuilder, self, palette);
  }

  // --------------------------------------------------------------------------- region: sell card

  private void buildSellCard(
      @Nonnull UICommandBuilder commandBuilder,
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull MarketConfig config,
      int used,
      int maxListings) {
    // The held item is looked up again on every refresh; null means there is nothing to sell and
    // the empty label shows instead.
    LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
    boolean hasHeld = held != null;
    commandBuilder.set("#SellItemRow.Visible", hasHeld);
    commandBuilder.set("#SellEmptyLabel.Visible", !hasHeld);
    if (hasHeld) {
      // Real item icon + "Nx name" caption for the active-hand stack.
      commandBuilder.set("#SellIcon.ItemId", held.stack().getItemId());
      commandBuilder.set("#SellItemLabel.TextSpans",
          Text.of("server.customUI.cultivation.market.sellHolding")
              .param("quantity", held.stack().getQuantity())
              .param("item", itemName(held.stack().getItemId())));
    }

    // Held-item price guide: only when holding something and the price index is enabled.
    boolean showPriceGuide = hasHeld && MarketPriceIndex.isEnabled();
    // Price guide text is only written when visible; otherwise the label is hidden and keeps
    // whatever text it had.
    commandBuilder.set("#SellPriceGuideLabel.Visible", showPriceGuide);
    if (showPriceGuide) {
      Optional<Message> guide = priceGuideText(held.stack().getItemId());
      commandBuilder.set("#SellPriceGuideLabel.TextSpans",
          guide.orElseGet(() -> Text.of("server.customUI.cultivation.market.priceGuideEmpty")));
    }


    // Pushes the last streamed price back into the input so a refresh does not reset what the
    // player typed.
    commandBuilder.set("#PriceInput.Value", pendingPrice);

    // Example: with 5 active listings and a cap of 5, atCap is true, so the cap label shows and
    // Sell is disabled. Sell is also disabled when the market is off or nothing is held.
    // handleSell re-checks the enabled state and the held item on its own.
    boolean atCap = used >= maxListings;
    commandBuilder.set("#SellCapLabel.Visible", atCap);
    commandBuilder.set("#SellButton.Disabled", !AuctionManager.isEnabled() || !hasHeld || atCap);
    commandBuilder.set("#SellHint.TextSpans",
        Text.of("server.customUI.cultivation.market.sellHint").param("max", config.getMarketAuctionMaxPrice()));
    // Expiry line: the configured duration when listings expire, the no-expiry notice when duration is 0.
    int durationHours = config.getMarketAuctionListingDurationHours();
    // A duration of 0 or less counts as no expiry, showing the no-expiry notice instead of the
    // hours line.
    boolean hasExpiry = durationHours > 0;
    commandBuilder.set("#SellExpiryHint.Visible", hasExpiry);
    commandBuilder.set("#SellNoExpiryHint.Visible", !hasExpiry);
    if (hasExpiry) {
      commandBuilder.set("#SellExpiryHint.TextSpans",
          Text.of("server.customUI.cultivation.market.sellExpiry")
              .param("hours", durationHours));
    }
  }

  // --------------------------------------------------------------------------- region: shelf

  private void buildShelf(
      @Nonnull UICommandBuilder commandBuilder,
      @Nonnull UIEventBuilder eventBuilder,
      @Nonnull UUID self,
      @Nullable CultivationPalette palette) {
    // Reflect the active filter chips.
    commandBuilder.set("#ScopeAllButton.Disabled", SCOPE_ALL.equals(scope));
    // Each chip whose value is active is disabled, which both marks the selection and stops it
    // being chosen again.
    commandBuilder.set("#ScopeMineButton.Disabled", SCOPE_MINE.equals(scope));
    commandBuilder.set("#SortNewButton.Disabled", SORT_NEW.equals(sort));
    commandBuilder.set("#SortPriceButton.Disabled", SORT_PRICE.equals(sort));
    commandBuilder.set("#CategoryAllButton.Disabled", CATEGORY_ALL.equals(category));
    commandBuilder.set("#CategorySpiritButton.Disabled", "spirit".equals(category));
    commandBuilder.set("#CategoryAlchemyButton.Disabled", "alchemy".equals(category));
    commandBuilder.set("#CategoryManualsButton.Disabled", "manuals".equals(category));
    commandBuilder.set("#CategoryTalismansButton.Disabled", "talismans".equals(category));
    commandBuilder.set("#CategoryTreasuresButton.Disabled", "treasures".equals(category));
    commandBuilder.set("#CategorySundriesButton.Disabled", "sundries".equals(category));

    // Apply scope + category filter + sort.
    List<AuctionListing> listings = AuctionManager.activeListings();
    // The filters below call removeIf and sort directly on the list returned by activeListings,
    // mutating it in place.
    if (SCOPE_MINE.equals(scope)) {
      listings.removeIf(l -> !l.getSellerUuid().equals(self));
    }
    if (!CATEGORY_ALL.equals(category)) {
      // Category is matched against the id MarketCategories derives from the listed item stack.
      listings.removeIf(l -> !category.equals(MarketCategories.categoryOf(l.getItem()).getId()));
    }
    // Price sorts cheapest first; any other sort value sorts newest first by listing time.
    // List.sort is stable, so ties keep the order activeListings returned.
    if (SORT_PRICE.equals(sort)) {
      listings.sort(Comparator.comparingLong(AuctionListing::getPrice));
    } else {
      listings.sort(Comparator.comparingLong(AuctionListing::getListedAtEpochSeconds).reversed());
    }

    // The header count is taken after filtering, so it reflects what the shelf actually shows.
    commandBuilder
        .set("#ShelfHeader.TextSpans", Text.of("server.customUI.cultivation.market.shelfHeader")
            .param("count", listings.size()));

    // Old rows are cleared before new ones are appended, because rows are addressed by index and
    // leftovers would shift the selectors.
    commandBuilder.clear("#ListingList");
    commandBuilder.set("#ListingList.Visible", !listings.isEmpty());
    commandBuilder.set("#ShelfEmptyLabel.Visible", listings.isEmpty());
    // The empty text distinguishes "you have no listings" from an empty market, based on scope.
    if (listings.isEmpty()) {
      commandBuilder
          .set("#ShelfEmptyLabel.Text",
              Text.of(SCOPE_MINE.equals(scope)
                  ? "server.customUI.cultivation.market.shelfEmptyMine"
                  : "server.customUI.cultivation.market.shelfEmpty"));
      return;
    }

    // The template is built once and reused for every appended row.
    String rowTemplate = CultivationAPI.document(palette, LISTING_ROW_PATH);
    int idx = 0;
    for (AuctionListing l : listings) {
      commandBuilder.append("#ListingList", rowTemplate);
      // Selectors depend on append order: the first appended row is [0], and idx advances once per
      // row at the end of the loop.
      String row = "#ListingList[" + idx + "]";
      // Real item icon + "Nx name" headline for the listed stack.
      commandBuilder.set(row + " #Icon.ItemId", l.getItem().getItemId());
      commandBuilder.set(row + " #Name.TextSpans",
          Text.of("server.customUI.cultivation.market.sellHolding")
              .param("quantity", l.getItem().getQuantity())
              .param("item", itemName(l.getItem().getItemId())));
      // Own listings show only Withdraw and other players' listings show only Buy, and only the
      // visible button gets a binding. Its Target is the listing id that handleBuy or
      // handleWithdraw passes to AuctionManager.
      boolean own = l.getSellerUuid().equals(self);
      commandBuilder.set(row + " #Seller.TextSpans", own
          ? Text.of("server.customUI.cultivation.market.listingSellerYou")
          : Text.of("server.customUI.cultivation.market.listingSeller").param("seller",
              sellerName(l.getSellerUuid())));
      commandBuilder.set(row + " #Price.TextSpans",
          Text.of("server.customUI.cultivation.market.listingPrice").param("price", l.getPrice()));
      commandBuilder.set(row + " #Meta.TextSpans", metaLine(l, self));

      commandBuilder.set(row + " #BuyButton.Visible", !own);
      commandBuilder.set(row + " #WithdrawButton.Visible", own);
      if (own) {
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, row + " #WithdrawButton",
            new EventData().append("Action", "withdraw").append("Target", l.getListingId()));
      } else {
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, row + " #BuyButton",
            new EventData().append("Action", "buy").append("Target", l.getListingId()));
      }
      idx++;
    }
  }

  // --------------------------------------------------------------------------- region: parcels

  private void buildParcels(
      @Nonnull UICommandBuilder commandBuilder,
      @Nonnull UIEventBuilder eventBuilder,
      @Nonnull UUID self,
      @Nullable CultivationPalette palette) {
    // Parcels are listed oldest first by creation time.
    List<AuctionData.ClaimableParcel> parcels = AuctionManager.claimablesFor(self);
    parcels.sort(Comparator.comparingLong(AuctionData.ClaimableParcel::getCreatedAtEpochSeconds));

    commandBuilder.set("#ParcelHeader.TextSpans",
        Text.of("server.customUI.cultivation.market.parcelsHeader").param("count", parcels.size()));

    commandBuilder.clear("#ParcelList");
    boolean empty = parcels.isEmpty();
    commandBuilder.set("#ParcelList.Visible", !empty);
    commandBuilder.set("#ParcelsEmptyLabel.Visible", empty);
    // Claim All is disabled when there is nothing to claim or the market is off. handleClaimAll
    // itself does not check either condition.
    commandBuilder.set("#ClaimAllButton.Disabled", empty || !AuctionManager.isEnabled());
    if (empty) return;

    // Parcel rows carry no bindings; parcels can only be collected through Claim All.
    String rowTemplate = CultivationAPI.document(palette, PARCEL_ROW_PATH);
    int idx = 0;
    for (AuctionData.ClaimableParcel p : parcels) {
      commandBuilder.append("#ParcelList", rowTemplate);
      String row = "#ParcelList[" + idx + "]";
      // Real item icon + "Nx name" headline for the parked stack.
      commandBuilder.set(row + " #Icon.ItemId", p.getItem().getItemId());
      commandBuilder.set(row + " #Name.TextSpans",
          Text.of("server.customUI.cultivation.market.sellHolding")
              .param("quantity", p.getItem().getQuantity())
              .param("item", itemName(p.getItem().getItemId())));
      commandBuilder.set(row + " #Age.TextSpans", ageText(p.getCreatedAtEpochSeconds()));
      idx++;
    }
  }

  // --------------------------------------------------------------------------- handlers

  @Override
  public void handleDataEvent(
      @Nonnull Ref<EntityStore> ref,
      @Nonnull Store<EntityStore> store,
      @Nonnull MarketEventData data) {
    PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
    if (playerRef == null || !playerRef.isValid()) return;
    UUID self = playerRef.getUuid();

    // Price-input events carry no Action. A non-null price is stored and the method returns
    // without refreshing, so typing never triggers a redraw.
    if (data.action == null) {
      // The price field's live value streamed in (no action) - keep it for the next sale.
      if (data.price != null) {
        pendingPrice = data.price;
      }
      return;
    }
    // A scope, sort or category event with a null Target leaves the state unchanged, and an
    // unknown action does nothing. Both still reach the refresh below.
    switch (data.action) {
      case "sell" -> handleSell(store, ref, playerRef, self);
      case "scope" -> {
        if (data.target != null) scope = data.target;
      }
      case "sort" -> {
        if (data.target != null) sort = data.target;
      }
      case "category" -> {
        if (data.target != null) category = data.target;
      }
      case "buy" -> {
        if (data.target != null) handleBuy(store, ref, playerRef, self, data.target);
      }
      case "withdraw" -> {
        if (data.target != null) handleWithdraw(playerRef, self, data.target);
      }
      case "claimAll" -> handleClaimAll(store, ref, playerRef, self);
      default -> {
      }
    }
    // Every action event, including filter changes and failures, ends in a full refresh, so the
    // lists and status line reflect the outcome.
    sendRefresh(store, ref);
  }

  private void handleSell(
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull PlayerRef playerRef,
      @Nonnull UUID self) {
    // A disabled market is reported before the held item is looked up, so that error takes
    // priority.
    if (!AuctionManager.isEnabled()) {
      reportError(playerRef, AuctionManager.Result.DISABLED);
      return;
    }
    LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
    // Failures are shown in the status line and also sent as a chat message, which is the same
    // pattern every handler here follows.
    if (held == null) {
      Message msg = Text.of("server.customUI.cultivation.market.sellNothingHeld");
      setStatus(CultivationPalette.Semantic.NEGATIVE, msg);
      playerRef.sendMessage(msg);
      return;
    }
    // Math.round turns the typed double into whole stones: 2.5 becomes 3, while 0.4 becomes 0 and
    // is rejected, as are negative values. A NaN also rounds to 0 and is rejected.
    long price = Math.round(pendingPrice);
    if (price <= 0L) {
      Message msg = Text.of("server.customUI.cultivation.market.status.priceInvalid");
      setStatus(CultivationPalette.Semantic.NEGATIVE, msg);
      playerRef.sendMessage(msg);
      return;
    }
    MarketConfig config = Cultivation.getMarketConfig().get();
    // Over-limit prices are clamped without notice. For example, with a maximum of 10000, a typed
    // 25000 lists at 10000.
    price = Math.min(price, config.getMarketAuctionMaxPrice());

    // The listing is created before the item leaves the inventory, which is why the removal
    // failure below must undo it.
    AuctionManager.ListOutcome outcome = AuctionManager.list(self, held.stack(), price);
    if (outcome.result() != AuctionManager.Result.SUCCESS) {
      reportError(playerRef, outcome.result());
      return;
    }
    // Commit the removal from the held inventory slot. If that fails, cancel the
    // listing so it doesn't exist without the item having been taken.
    if (!held.container().removeItemStackFromSlot(held.slot()).succeeded()) {
      // The cancel result is not checked here; the player is told the sale was blocked either way.
      AuctionManager.cancel(self, outcome.listing().getListingId());
      Message msg = Text.of("server.commands.market.playerMsg.blocked");
      setStatus(CultivationPalette.Semantic.NEGATIVE, msg);
      playerRef.sendMessage(msg);
      return;
    }
    // Quantity, item and price are read from the created listing, so the message shows the clamped
    // price rather than the typed one.
    Message msg = Text.of("server.customUI.cultivation.market.status.listed")
        .param("quantity", outcome.listing().getItem().getQuantity())
        .param("item", itemName(outcome.listing().getItem().getItemId()))
        .param("price", outcome.listing().getPrice());
    setStatus(CultivationPalette.Semantic.POSITIVE, msg);
    playerRef.sendMessage(msg);
  }

  private void handleBuy(
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull PlayerRef playerRef,
      @Nonnull UUID self,
      @Nonnull String listingId) {
    // AuctionManager.buy receives two callbacks, one charging the price and one delivering the
    // item, and both work on this buyer's combined hotbar and storage.
    AuctionManager.BuyOutcome outcome = AuctionManager.buy(self, listingId,
        price -> chargeHotbarThenStorage(store, ref, price),
        item -> grantItemHotbarThenStorage(store, ref, item));
    if (outcome.result() != AuctionManager.Result.SUCCESS) {
      reportError(playerRef, outcome.result());
      return;
    }
    Message msg = Text.of("server.customUI.cultivation.market.status.bought")
        .param("quantity", outcome.listing().getItem().getQuantity())
        .param("item", itemName(outcome.listing().getItem().getItemId()))
        .param("price", outcome.listing().getPrice());
    setStatus(CultivationPalette.Semantic.POSITIVE, msg);
    playerRef.sendMessage(msg);
  }

  private void handleWithdraw(
      @Nonnull PlayerRef playerRef, @Nonnull UUID self, @Nonnull String listingId) {
    // Only the caller's UUID and the listing id are passed; the returned result alone decides
    // between the success and error status.
    AuctionManager.Result result = AuctionManager.cancel(self, listingId);
    if (result != AuctionManager.Result.SUCCESS) {
      reportError(playerRef, result);
      return;
    }
    Message msg = Text.of("server.customUI.cultivation.market.status.withdrawn");
    setStatus(CultivationPalette.Semantic.POSITIVE, msg);
    playerRef.sendMessage(msg);
  }

  private void handleClaimAll(
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull PlayerRef playerRef,
      @Nonnull UUID self) {
    // Each parcel is offered to the grant callback, and the outcome reports how many were
    // delivered and how many remain pending.
    AuctionManager.ClaimOutcome outcome = AuctionManager.claim(self,
        item -> grantItemHotbarThenStorage(store, ref, item));
    Message msg;
    CultivationPalette.Semantic tone;
    // Examples: 0 claimed and 2 pending gives a negative "nothing claimed"; 0 and 0 gives a muted
    // one; 3 claimed and 1 pending gives a positive partial message; 3 claimed and 0 pending gives
    // the full-claim message.
    if (outcome.claimed() == 0) {
      msg = Text.of("server.customUI.cultivation.market.status.nothingClaimed");
      tone = outcome.stillPending() > 0 ? CultivationPalette.Semantic.NEGATIVE : CultivationPalette.Semantic.MUTED;
    } else if (outcome.stillPending() > 0) {
      msg = Text.of("server.customUI.cultivation.market.status.claimedPartial")
          .param("count", outcome.claimed())
          .param("pending", outcome.stillPending());
      tone = CultivationPalette.Semantic.POSITIVE;
    } else {
      msg = Text.of("server.customUI.cultivation.market.status.claimed").param("count", outcome.claimed());
      tone = CultivationPalette.Semantic.POSITIVE;
    }
    setStatus(tone, msg);
    playerRef.sendMessage(msg);
  }

  /**
   * Error text comes from the market command's mapping, so the page and the command report each
   * Result with the same wording.
   */
  private void reportError(@Nonnull PlayerRef playerRef, @Nonnull AuctionManager.Result result) {
    Message msg = MarketCmd.errorMessage(result);
    setStatus(CultivationPalette.Semantic.NEGATIVE, msg);
    playerRef.sendMessage(msg);
  }

  private void setStatus(@Nonnull CultivationPalette.Semantic tone, @Nonnull Message message) {
    this.statusTone = tone;
    this.statusMessage = message;
  }

  @Nonnull
  private static String fallbackFor(@Nonnull CultivationPalette.Semantic tone) {
    // Any tone other than POSITIVE or NEGATIVE falls back to the muted colour.
    return switch (tone) {
      case POSITIVE -> POSITIVE_COLOR;
      case NEGATIVE -> NEGATIVE_COLOR;
      default -> MUTED_COLOR;
    };
  }

  /**
   * Builds a fresh command and event set and runs refresh into it, re-resolving the palette, so
   * per-row bindings are registered again along with the redrawn rows.
   */
  private void sendRefresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
    UICommandBuilder cmd = new UICommandBuilder();
    UIEventBuilder evt = new UIEventBuilder();
    refresh(cmd, evt, store, ref, CultivationAPI.getPalette(store, ref));
    sendUpdate(cmd, evt, false);
  }

  // --------------------------------------------------------------------------- helpers

  /** Delivers an item stack into the combined hotbar and storage containers (hotbar first). */
  private static boolean grantItemHotbarThenStorage(
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull ItemStack stack) {
    // The hotbar is listed before storage in the combined container view, which is the order the
    // name describes.
    ItemContainer pooled = InventoryComponent.getCombined(
        store, ref, new ComponentType[]{InventoryComponent.Hotbar.getComponentType(),
            InventoryComponent.Storage.getComponentType()});
    return MarketCurrency.grantItem(pooled, stack);
  }

  /** Charges the buyer's spirit stones hotbar first, then storage. */
  private static boolean chargeHotbarThenStorage(
      @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, long price) {
    ItemContainer pooled = InventoryComponent.getCombined(
        store, ref, new ComponentType[]{InventoryComponent.Hotbar.getComponentType(),
            InventoryComponent.Storage.getComponentType()});
    return MarketCurrency.charge(pooled, price);
  }

  private static int countSpiritStones(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
    ItemContainer pooled = InventoryComponent.getCombined(
        store, ref, new ComponentType[]{InventoryComponent.Hotbar.getComponentType(),
            InventoryComponent.Storage.getComponentType()});
    // Stones are recognised only by the exact item id string, and the sum is returned as an int.
    return pooled.countItemStacks(s -> "Cultivation_SpiritStone".equals(s.getItemId()));
  }

  @Nonnull
  private static Message itemName(@Nonnull String itemId) {
    // If no item asset exists for the id, the raw id is shown in place of a translated name.
    Item item = Item.getAssetMap().getAsset(itemId);
    return item != null ? item.getTranslationMessage() : Message.raw(itemId);
  }

  /** Seller display name: the leaderboard cache first, then the online player list,
   * else a short id tag. */
  @Nonnull
  private static Message sellerName(@Nonnull UUID uuid) {
    // The leaderboard entry wins over the online player list; if neither knows the UUID, a tag
    // made from the id is shown.
    CultivationLeaderboard.Entry entry = CultivationLeaderboard.get(uuid);
    if (entry != null) {
      return Message.raw(entry.username());
    }
    PlayerRef online = Universe.get().getPlayer(uuid);
    if (online != null && online.isValid()) {
      return Message.raw(online.getUsername());
    }
    // A UUID string is 36 characters, so the tag is its first 8 characters; the length check only
    // guards the substring.
    String id = uuid.toString();
    return Text.of("server.customUI.cultivation.market.sellerUnknown")
        .param("id", id.length() > 8 ? id.substring(0, 8) : id);
  }

  /**
   * The per-row meta line: the bound-item warning (when enabled and bound to someone
   * other than the viewer) takes priority, then the market-price guide, falling back
   * to the plain listing age.
   */
  @Nonnull
  private static Message metaLine(@Nonnull AuctionListing listing, @Nonnull UUID viewer) {
    MarketConfig config = Cultivation.getMarketConfig().get();
    // Bound-item warnings are checked only when the config enables them, and they win over the
    // price guide and the age line.
    if (config.isMarketBoundItemWarningEnabled()) {
      LifeBoundMetadata bound = LifeBoundManager.readMetadata(listing.getItem());
      // Items bound to the viewer are not flagged and fall through to the guide or age text.
      if (bound != null && !bound.getOwner().equals(viewer)) {
        return Text.of("server.customUI.cultivation.market.boundWarning");
      }
    }
    Optional<Message> guide = priceGuideText(listing.getItem().getItemId());
    if (guide.isPresent()) {
      return guide.get();
    }
    return Text.of("server.customUI.cultivation.market.listingAge")
        .param("age", ageText(listing.getListedAtEpochSeconds()));
  }

  /** Suggested unit price line from {@link MarketPriceIndex}, if it has one for the item. */
  @Nonnull
  private static Optional<Message> priceGuideText(@Nonnull String itemId) {
    // The index is queried at the current time in epoch seconds, matching the units of listing and
    // parcel timestamps.
    Optional<Long> unitPrice = MarketPriceIndex.suggestedUnitPrice(itemId,
        System.currentTimeMillis() / 1000L);
    return unitPrice.map(price -> Text.of("server.customUI.cultivation.market.priceGuide")
        .param("price", price.longValue()));
  }

  @Nonnull
  private static Message ageText(long createdAtEpochSeconds) {
    long nowSeconds = System.currentTimeMillis() / 1000L;
    // A timestamp in the future clamps to zero and reads as "just now". Example: 7500 seconds ago
    // is 125 minutes, which is at least 60, so it becomes 2 hours and reads as 2 hours.
    long deltaSeconds = Math.max(0L, nowSeconds - createdAtEpochSeconds);
    if (deltaSeconds < 60L) {
      return Text.of("server.customUI.cultivation.market.ageJustNow");
    }
    long minutes = deltaSeconds / 60L;
    if (minutes < 60L) {
      return Text.of("server.customUI.cultivation.market.ageMinutes").param("minutes", minutes);
    }
    long hours = minutes / 60L;
    if (hours < 24L) {
      return Text.of("server.customUI.cultivation.market.ageHours").param("hours", hours);
    }
    // Days use integer division, so 47 hours shows as 1 day.
    long days = hours / 24L;
    return Text.of("server.customUI.cultivation.market.ageDays").param("days", days);
  }

  /**
   * Event payload for {@code MarketPage.ui}: the action, its target, and the
   * price input's value.
   */
  public static class MarketEventData {
    static final String KEY_ACTION = "Action";
    static final String KEY_TARGET = "Target";
    static final String KEY_PRICE = "@MarketPrice";

    /**
     * Price is decoded with LenientDoubleCodec into a boxed Double, so it can stay null, which
     * handleDataEvent checks before storing it.
     */
    public static final BuilderCodec<MarketEventData> CODEC = BuilderCodec.builder(
        MarketEventData.class, MarketEventData::new)
        .addField(
            new KeyedCodec<>(KEY_ACTION, Codec.STRING),
            (e, s) -> e.action = s,
            e -> e.action)
        .addField(
            new KeyedCodec<>(KEY_TARGET, Codec.STRING),
            (e, s) -> e.target = s,
            e -> e.target)
        .addField(
            new KeyedCodec<>(KEY_PRICE, LenientDoubleCodec.INSTANCE),
            (e, d) -> e.price = d,
            e -> e.price)
        .build();

    /**
     * Each field stays null when its key is not set by the codec, which is what separates a
     * price-stream event from a button event and lets handlers ignore a missing Target.
     */
    private String action;
    private String target;
    private Double price;

  }
}
