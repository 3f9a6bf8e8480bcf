/*
 * Holds the market settings as mutable fields and maps each one to a named key in the config file
 * through CODEC, which reads values into the fields and writes them back out. Code that changes
 * values at runtime goes through the setters, which clamp each number into a usable range, while
 * CODEC assigns fields directly and so keeps whatever the file holds. After a file is decoded,
 * ifConfigUpdate brings the name, version and help texts up to date and reports whether anything
 * changed. The only state is the per-instance fields, shared by the codec lambdas, the update
 * check and the accessors.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * File-backed settings for the Auction House, Traveling Merchant and price
 * guide systems. Only toggles, caps, timings and tuning live here; the
 * merchant's stock and prices live in its barter shop asset.
 */
@SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
public class MarketConfig {

    // Each append pairs a file key with a decode lambda that assigns the field and an encode
    // lambda that reads it, so adding a setting takes a new field plus a new append here. Without
    // the append it is neither loaded nor saved. The decode lambdas write fields directly rather
    // than calling the setters, so no clamping applies to values loaded from the file.
    public static final BuilderCodec<MarketConfig> CODEC = BuilderCodec.<MarketConfig>builder(
                    MarketConfig.class, MarketConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (rarityConfig, value) -> rarityConfig.ConfigName = value,
                    (rarityConfig) -> rarityConfig.ConfigName
            ).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (rarityConfig, value) -> rarityConfig.ConfigVersion = value,
                    (rarityConfig) -> rarityConfig.ConfigVersion
            ).add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (rarityConfig, value) -> rarityConfig.Space = value,
                    (rarityConfig) -> " "
            ).add()

            .append(new KeyedCodec<>("Market-Auction-Enabled", Codec.BOOLEAN),
                    (rarityConfig, value) -> rarityConfig.MarketAuctionEnabled = value,
                    (rarityConfig) -> rarityConfig.MarketAuctionEnabled
            ).add()
            .append(new KeyedCodec<>("Market-Auction-Max-Listings-Per-Player", Codec.INTEGER),
                    (rarityConfig, value) -> rarityConfig.MarketAuctionMaxListingsPerPlayer = value,
                    (rarityConfig) -> rarityConfig.MarketAuctionMaxListingsPerPlayer
            ).add()
            .append(new KeyedCodec<>("Market-Auction-House-Cut-Percent", Codec.FLOAT),
                    (rarityConfig, value) -> rarityConfig.MarketAuctionHouseCutPercent = value,
                    (rarityConfig) -> rarityConfig.MarketAuctionHouseCutPercent
            ).add()
            .append(new KeyedCodec<>("Market-Auction-Listing-Duration-Hours", Codec.INTEGER),
                    (rarityConfig, value) -> rarityConfig.MarketAuctionListingDurationHours = value,
                    (rarityConfig) -> rarityConfig.MarketAuctionListingDurationHours
            ).add()
            .append(new KeyedCodec<>("Market-Auction-Max-Price", Codec.INTEGER),
                    (rarityConfig, value) -> rarityConfig.MarketAuctionMaxPrice = value,
                    (rarityConfig) -> rarityConfig.MarketAuctionMaxPrice
            ).add()
            .append(new KeyedCodec<>("Description-Market-Auction", Codec.STRING),
                    (rarityConfig, value) -> rarityConfig.MarketAuctionDesc = value,
                    (rarityConfig) -> rarityConfig.MarketAuctionDesc
            ).add()

            .append(new KeyedCodec<>("Market-Merchant-Enabled", Codec.BOOLEAN),
                    (rarityConfig, value) -> rarityConfig.MarketMerchantEnabled = value,
                    (rarityConfig) -> rarityConfig.MarketMerchantEnabled
            ).add()
            .append(new KeyedCodec<>("Market-Merchant-Schedule-Tick-Interval-Seconds", Codec.FLOAT),
                    (rarityConfig, value) -> rarityConfig.MarketMerchantScheduleTickIntervalSeconds = value,
                    (rarityConfig) -> rarityConfig.MarketMerchantScheduleTickIntervalSeconds
            ).add()
            .append(new KeyedCodec<>("Market-Merchant-Visit-Interval-Hours", Codec.FLOAT),
                    (rarityConfig, value) -> rarityConfig.MarketMerchantVisitIntervalHours = value,
                    (rarityConfig) -> rarityConfig.MarketMerchantVisitIntervalHours
            ).add()
            .append(new KeyedCodec<>("Market-Merchant-Visit-Duration-Minutes", Codec.FLOAT),
                    (rarityConfig, value) -> rarityConfig.MarketMerchantVisitDurationMinutes = value,
                    (rarityConfig) -> rarityConfig.MarketMerchantVisitDurationMinutes
            ).add()
            .append(new KeyedCodec<>("Market-Merchant-Anchor-Min-Radius-Chunks", Codec.INTEGER),
                    (rarityConfig, value) -> rarityConfig.MarketMerchantAnchorMinRadiusChunks = value,
                    (rarityConfig) -> rarityConfig.MarketMerchantAnchorMinRadiusChunks
            ).add()
            .append(new KeyedCodec<>("Market-Merchant-Anchor-Max-Radius-Chunks", Codec.INTEGER),
                    (rarityConfig, value) -> rarityConfig.MarketMerchantAnchorMaxRadiusChunks = value,
                    (rarityConfig) -> rarityConfig.MarketMerchantAnchorMaxRadiusChunks
            ).add()
            .append(new KeyedCodec<>("Description-Market-Merchant", Codec.STRING),
                    (rarityConfig, value) -> rarityConfig.MarketMerchantDesc = value,
                    (rarityConfig) -> rarityConfig.MarketMerchantDesc
            ).add()

            // Player-driven average price guide -- purely a suggestion shown
            // on listing/sell cards, never sets any listing's own price.
            .append(new KeyedCodec<>("Market-Price-Guide-Enabled", Codec.BOOLEAN),
                    (rarityConfig, value) -> rarityConfig.MarketPriceGuideEnabled = value,
                    (rarityConfig) -> rarityConfig.MarketPriceGuideEnabled
            ).add()
            .append(new KeyedCodec<>("Market-Price-Guide-Min-Samples", Codec.INTEGER),
                    (rarityConfig, value) -> rarityConfig.MarketPriceGuideMinSamples = value,
                    (rarityConfig) -> rarityConfig.MarketPriceGuideMinSamples
            ).add()
            .append(new KeyedCodec<>("Market-Price-Guide-Sample-Size", Codec.INTEGER),
                    (rarityConfig, value) -> rarityConfig.MarketPriceGuideSampleSize = value,
                    (rarityConfig) -> rarityConfig.MarketPriceGuideSampleSize
            ).add()
            .append(new KeyedCodec<>("Market-Price-Guide-Max-Age-Days", Codec.INTEGER),
                    (rarityConfig, value) -> rarityConfig.MarketPriceGuideMaxAgeDays = value,
                    (rarityConfig) -> rarityConfig.MarketPriceGuideMaxAgeDays
            ).add()
            .append(new KeyedCodec<>("Market-Price-Guide-Max-Tracked-Items", Codec.INTEGER),
                    (rarityConfig, value) -> rarityConfig.MarketPriceGuideMaxTrackedItems = value,
                    (rarityConfig) -> rarityConfig.MarketPriceGuideMaxTrackedItems
            ).add()
            // Warns the viewer on Auction House listings whose item is
            // soulbound to someone else.
            .append(new KeyedCodec<>("Market-Bound-Item-Warning-Enabled", Codec.BOOLEAN),
                    (rarityConfig, value) -> rarityConfig.MarketBoundItemWarningEnabled = value,
                    (rarityConfig) -> rarityConfig.MarketBoundItemWarningEnabled
            ).add()
            .append(new KeyedCodec<>("Description-Market-Price-Guide", Codec.STRING),
                    (rarityConfig, value) -> rarityConfig.MarketPriceGuideDesc = value,
                    (rarityConfig) -> rarityConfig.MarketPriceGuideDesc
            ).add()

            .build();

    // Declared above ConfigName so the copy below sees this value; ifConfigUpdate compares against
    // it and restores it.
    private String ConfigNameDefault = "Market Config";
    private String ConfigName = ConfigNameDefault;
    // Only ever raises ConfigVersion. A file that holds a higher number keeps it, because
    // ifConfigUpdate changes the version only when this default is greater.
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    // The auction is off by default; an owner must switch it on in the file or through the setter.
    private boolean MarketAuctionEnabled = false;
    private int MarketAuctionMaxListingsPerPlayer = 5;
    // Stored on a 0 to 100 percent scale, with 5.0 meaning five percent, which matches the 0 to
    // 100 clamp in its setter.
    private float MarketAuctionHouseCutPercent = 5.0f;
    // Per the help text below, 0 means listings never expire, which is why the setter lets it
    // reach 0 instead of stopping at 1.
    private int MarketAuctionListingDurationHours = 72;
    private int MarketAuctionMaxPrice = 1_000_000;
    // Help text that is saved into the file next to the auction keys; it is not read back as a
    // setting, and ifConfigUpdate overwrites any edited copy with this value.
    private String MarketAuctionDescDefault = "Market-Auction-Enabled is the master toggle for the player-run Auction House (/market). A player lists the whole item stack in their hand for a spirit-stone price with /market sell, capped at Market-Auction-Max-Listings-Per-Player active listings and Market-Auction-Max-Price per listing. Market-Auction-House-Cut-Percent is taken off the top when a listing sells - the seller receives the rest as a claimable parcel (see /market claim), since the buyer and seller are rarely online at the same moment. Market-Auction-Listing-Duration-Hours is how long an unsold listing sits before it is pulled and returned to its seller the same way (0 = never expires). Nobody's item is ever deleted: a pulled or sold listing always becomes something claimable.";
    private String MarketAuctionDesc = MarketAuctionDescDefault;

    private boolean MarketMerchantEnabled = false;
    // Measured in seconds, unlike the visit interval, which is in hours, and the visit duration,
    // which is in minutes; the names carry the units, so keep them in step when converting.
    private float MarketMerchantScheduleTickIntervalSeconds = 60f;
    private float MarketMerchantVisitIntervalHours = 6f;
    private float MarketMerchantVisitDurationMinutes = 20f;
    // Together with the max radius this bounds the random chunk offset from the chosen player, for
    // example between 3 and 10 chunks with these defaults.
    private int MarketMerchantAnchorMinRadiusChunks = 3;
    private int MarketMerchantAnchorMaxRadiusChunks = 10;
    private String MarketMerchantDescDefault = "Market-Merchant-Enabled is the master toggle for the scheduled Traveling Merchant NPC, who trades curated goods for spirit stones through a vanilla barter shop (Server/BarterShops/Cultivation_TravelingMerchant.json - edit that file directly to change stock and prices). Market-Merchant-Visit-Interval-Hours is how often a new visit is due per world; Market-Merchant-Visit-Duration-Minutes is how long the merchant stays before departing. The merchant appears near a random online player, offset by a random distance between Market-Merchant-Anchor-Min-Radius-Chunks and Market-Merchant-Anchor-Max-Radius-Chunks so visits don't always land in the same spot. Market-Merchant-Schedule-Tick-Interval-Seconds only controls how often the schedule itself is re-checked and rarely needs changing.";
    private String MarketMerchantDesc = MarketMerchantDescDefault;

    // The price guide and the bound-item warning are on by default, unlike the auction and
    // merchant toggles.
    private boolean MarketPriceGuideEnabled = true;
    private int MarketPriceGuideMinSamples = 3;
    private int MarketPriceGuideSampleSize = 25;
    private int MarketPriceGuideMaxAgeDays = 14;
    private int MarketPriceGuideMaxTrackedItems = 250;
    private boolean MarketBoundItemWarningEnabled = true;
    private String MarketPriceGuideDescDefault = "Market-Price-Guide-Enabled shows a suggested price on the Auction House shelf and sell card, averaged from recent completed sales of the same item - it never sets a listing's price and never moves currency or items, purely descriptive. Market-Price-Guide-Min-Samples is how many recent sales (within Market-Price-Guide-Max-Age-Days) are needed before a suggestion appears; Market-Price-Guide-Sample-Size caps how many recent sales are kept per item, and Market-Price-Guide-Max-Tracked-Items caps how many distinct items are tracked at once (the oldest-touched item is dropped past that cap). Market-Bound-Item-Warning-Enabled shows a warning on a shelf listing whose item is soulbound to someone other than the viewer.";
    private String MarketPriceGuideDesc = MarketPriceGuideDescDefault;

    // Holds whatever the " " key decoded to; the encoder ignores this field and writes a single
    // space every time.
    private String Space = " ";

    // Called after decoding to refresh the fields the owner is not meant to keep, and returns true
    // if at least one of them was replaced. For example, a file with ConfigVersion 0 and unchanged
    // texts gets version 1 and returns true; a file that matches all defaults returns false.
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        // The comparison ignores case, so a name that differs from the default only in letter case
        // is kept and does not count as an update.
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            configUpdated = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        // A one-way bump: a stored version of 0 becomes 1, while a stored version of 2 stays 2 and
        // does not set the flag.
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            configUpdated = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }
        // Each description is forced back to the default whenever it differs by more than letter
        // case, so help text edited in the file, or left over from an older release, is replaced
        // with the current wording.
        if (!this.MarketAuctionDesc.equalsIgnoreCase(this.MarketAuctionDescDefault)) {
            configUpdated = true;
            this.MarketAuctionDesc = this.MarketAuctionDescDefault;
        }
        if (!this.MarketMerchantDesc.equalsIgnoreCase(this.MarketMerchantDescDefault)) {
            configUpdated = true;
            this.MarketMerchantDesc = this.MarketMerchantDescDefault;
        }
        if (!this.MarketPriceGuideDesc.equalsIgnoreCase(this.MarketPriceGuideDescDefault)) {
            configUpdated = true;
            this.MarketPriceGuideDesc = this.MarketPriceGuideDescDefault;
        }

        return configUpdated;
    }

    public boolean isMarketAuctionEnabled() {
        return MarketAuctionEnabled;
    }
    public void setMarketAuctionEnabled(boolean value) {
        this.MarketAuctionEnabled = value;
    }

    public int getMarketAuctionMaxListingsPerPlayer() {
        return MarketAuctionMaxListingsPerPlayer;
    }
    public void setMarketAuctionMaxListingsPerPlayer(int value) {
        // Clamped to at least 1, so a player can always hold one listing; for example, 0 or -4
        // becomes 1.
        this.MarketAuctionMaxListingsPerPlayer = Math.max(1, value);
    }

    public float getMarketAuctionHouseCutPercent() {
        return MarketAuctionHouseCutPercent;
    }
    public void setMarketAuctionHouseCutPercent(float value) {
        // Clamped into 0 to 100: an input of 150 becomes min(100, 150) = 100, and -3 becomes
        // max(0, -3) = 0.
        this.MarketAuctionHouseCutPercent = Math.max(0f, Math.min(100f, value));
    }

    public int getMarketAuctionListingDurationHours() {
        return MarketAuctionListingDurationHours;
    }
    public void setMarketAuctionListingDurationHours(int value) {
        // Only negatives are raised, to 0, so 0 stays available as the no-expiry value.
        this.MarketAuctionListingDurationHours = Math.max(0, value);
    }

    public int getMarketAuctionMaxPrice() {
        return MarketAuctionMaxPrice;
    }
    public void setMarketAuctionMaxPrice(int value) {
        // A floor of 1 keeps the price cap positive; there is no upper bound apart from the int
        // range.
        this.MarketAuctionMaxPrice = Math.max(1, value);
    }

    public boolean isMarketMerchantEnabled() {
        return MarketMerchantEnabled;
    }
    public void setMarketMerchantEnabled(boolean value) {
        this.MarketMerchantEnabled = value;
    }

    public float getMarketMerchantScheduleTickIntervalSeconds() {
        return MarketMerchantScheduleTickIntervalSeconds;
    }
    public void setMarketMerchantScheduleTickIntervalSeconds(float value) {
        // A floor of one second keeps the schedule check from being set to zero or a negative
        // interval.
        this.MarketMerchantScheduleTickIntervalSeconds = Math.max(1f, value);
    }

    public float getMarketMerchantVisitIntervalHours() {
        return MarketMerchantVisitIntervalHours;
    }
    public void setMarketMerchantVisitIntervalHours(float value) {
        // The floor of 0.1 hours is six minutes between due visits per world; smaller inputs are
        // raised to it.
        this.MarketMerchantVisitIntervalHours = Math.max(0.1f, value);
    }

    public float getMarketMerchantVisitDurationMinutes() {
        return MarketMerchantVisitDurationMinutes;
    }
    public void setMarketMerchantVisitDurationMinutes(float value) {
        // The merchant stays at least one minute; values below that, including 0, become 1.
        this.MarketMerchantVisitDurationMinutes = Math.max(1f, value);
    }

    public int getMarketMerchantAnchorMinRadiusChunks() {
        return MarketMerchantAnchorMinRadiusChunks;
    }
    public void setMarketMerchantAnchorMinRadiusChunks(int value) {
        // The minimum radius may be 0, meaning the offset can start at the player's own chunk.
        this.MarketMerchantAnchorMinRadiusChunks = Math.max(0, value);
    }

    public int getMarketMerchantAnchorMaxRadiusChunks() {
        return MarketMerchantAnchorMaxRadiusChunks;
    }
    public void setMarketMerchantAnchorMaxRadiusChunks(int value) {
        // The maximum radius is floored at 1 on its own. Neither radius setter checks it against
        // the other, so callers that need min not above max must set them in a consistent order
        // and values.
        this.MarketMerchantAnchorMaxRadiusChunks = Math.max(1, value);
    }

    public boolean isMarketPriceGuideEnabled() {
        return MarketPriceGuideEnabled;
    }
    public void setMarketPriceGuideEnabled(boolean value) {
        this.MarketPriceGuideEnabled = value;
    }

    public int getMarketPriceGuideMinSamples() {
        return MarketPriceGuideMinSamples;
    }
    public void setMarketPriceGuideMinSamples(int value) {
        // At least one recent sale is required before a suggestion can appear; 0 or less becomes
        // 1.
        this.MarketPriceGuideMinSamples = Math.max(1, value);
    }

    public int getMarketPriceGuideSampleSize() {
        return MarketPriceGuideSampleSize;
    }
    public void setMarketPriceGuideSampleSize(int value) {
        // Caps the sales kept per item; floored at 1 so each tracked item can hold at least one
        // sale.
        this.MarketPriceGuideSampleSize = Math.max(1, value);
    }

    public int getMarketPriceGuideMaxAgeDays() {
        return MarketPriceGuideMaxAgeDays;
    }
    public void setMarketPriceGuideMaxAgeDays(int value) {
        // Sales older than this many days fall outside the guide's window; a floor of 1 keeps the
        // window from being empty.
        this.MarketPriceGuideMaxAgeDays = Math.max(1, value);
    }

    public int getMarketPriceGuideMaxTrackedItems() {
        return MarketPriceGuideMaxTrackedItems;
    }
    public void setMarketPriceGuideMaxTrackedItems(int value) {
        // Floored at 1, so the guide can track at least one distinct item; per the help text, the
        // oldest-touched item is dropped once this cap is passed.
        this.MarketPriceGuideMaxTrackedItems = Math.max(1, value);
    }

    public boolean isMarketBoundItemWarningEnabled() {
        return MarketBoundItemWarningEnabled;
    }
    public void setMarketBoundItemWarningEnabled(boolean value) {
        this.MarketBoundItemWarningEnabled = value;
    }
}
