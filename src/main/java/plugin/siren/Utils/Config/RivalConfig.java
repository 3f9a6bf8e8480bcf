/*
 * Holds the tunables for wandering rival spawns, their combat, rewards, the nemesis system and the
 * right-click offer dialog, and maps every field to a named key through one builder codec.
 * Decoding starts from the no-argument constructor, so the field initializers below are the
 * defaults, and each setter lambda then writes a decoded value into its field; encoding reads each
 * field back through the getter lambda. After a load, ifConfigUpdate forces the name, the version
 * floor and the five description texts back to their built-in values and returns true when any of
 * them differed. The remaining getters and setters hand the plain values to the rest of the
 * plugin.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class RivalConfig {
    /**
     * Each append pairs a key with a value codec, a setter lambda used on decode and a getter
     * lambda used on encode. The " " key is an exception: its getter ignores the Space field and
     * always writes a single space, while its setter stores whatever was read into Space. The
     * Description-* keys round-trip their text fields like any other, but ifConfigUpdate later
     * resets those fields to the defaults, so an edited description does not survive a
     * load-and-update cycle.
     */
    public static final BuilderCodec<RivalConfig> CODEC = BuilderCodec.builder(RivalConfig.class, RivalConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),(config, value) -> { config.ConfigName = value; }, (config) -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> { config.ConfigVersion = value; }, (config) -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, (config) -> " ").add()

            // Rival Cultivators - master toggle + ambient spawn scheduler + anchoring rules
            .append(new KeyedCodec<>("Rival-Enabled", Codec.BOOLEAN), (config, value) -> { config.RivalEnabled = value; }, (config) -> config.RivalEnabled).add()
            .append(new KeyedCodec<>("Rival-Spawn-Interval-Min-Minutes", Codec.FLOAT), (config, value) -> { config.RivalSpawnIntervalMinMinutes = value; }, (config) -> config.RivalSpawnIntervalMinMinutes).add()
            .append(new KeyedCodec<>("Rival-Spawn-Interval-Max-Minutes", Codec.FLOAT), (config, value) -> { config.RivalSpawnIntervalMaxMinutes = value; }, (config) -> config.RivalSpawnIntervalMaxMinutes).add()
            .append(new KeyedCodec<>("Rival-Spawn-Anchor-Min-Radius-Chunks", Codec.INTEGER), (config, value) -> { config.RivalSpawnAnchorMinRadiusChunks = value; }, (config) -> config.RivalSpawnAnchorMinRadiusChunks).add()
            .append(new KeyedCodec<>("Rival-Spawn-Anchor-Max-Radius-Chunks", Codec.INTEGER), (config, value) -> { config.RivalSpawnAnchorMaxRadiusChunks = value; }, (config) -> config.RivalSpawnAnchorMaxRadiusChunks).add()
            .append(new KeyedCodec<>("Rival-Max-Concurrent-Per-World", Codec.INTEGER), (config, value) -> { config.RivalMaxConcurrentPerWorld = value; }, (config) -> config.RivalMaxConcurrentPerWorld).add()
            .append(new KeyedCodec<>("Description-Spawn", Codec.STRING), (config, value) -> config.SpawnDesc = value, (config) -> config.SpawnDesc).add()

            // Rival Cultivators - combat behavior (live stat overrides at spawn time)
            .append(new KeyedCodec<>("Rival-Lifetime-Minutes", Codec.FLOAT), (config, value) -> { config.RivalLifetimeMinutes = value; }, (config) -> config.RivalLifetimeMinutes).add()
            .append(new KeyedCodec<>("Rival-Max-Health", Codec.FLOAT), (config, value) -> { config.RivalMaxHealth = value; }, (config) -> config.RivalMaxHealth).add()
            .append(new KeyedCodec<>("Description-Combat", Codec.STRING), (config, value) -> config.CombatDesc = value, (config) -> config.CombatDesc).add()

            // Rival Cultivators - rewards for winning a challenge
            .append(new KeyedCodec<>("Rival-Reward-Qi", Codec.FLOAT), (config, value) -> { config.RivalRewardQi = value; }, (config) -> config.RivalRewardQi).add()
            .append(new KeyedCodec<>("Rival-Reward-Manual-Chance", Codec.FLOAT), (config, value) -> { config.RivalRewardManualChance = value; }, (config) -> config.RivalRewardManualChance).add()
            .append(new KeyedCodec<>("Rival-Reward-Material-Chance", Codec.FLOAT), (config, value) -> { config.RivalRewardMaterialChance = value; }, (config) -> config.RivalRewardMaterialChance).add()
            .append(new KeyedCodec<>("Rival-Reward-Material-Item-Id", Codec.STRING), (config, value) -> { config.RivalRewardMaterialItemId = value; }, (config) -> config.RivalRewardMaterialItemId).add()
            .append(new KeyedCodec<>("Description-Reward", Codec.STRING), (config, value) -> config.RewardDesc = value, (config) -> config.RewardDesc).add()

            // Rival Cultivators - Nemesis system
            .append(new KeyedCodec<>("Rival-Nemesis-Return-Chance", Codec.FLOAT), (config, value) -> { config.RivalNemesisReturnChance = value; }, (config) -> config.RivalNemesisReturnChance).add()
            .append(new KeyedCodec<>("Rival-Nemesis-Wins-To-Retire", Codec.INTEGER), (config, value) -> { config.RivalNemesisWinsToRetire = value; }, (config) -> config.RivalNemesisWinsToRetire).add()
            .append(new KeyedCodec<>("Rival-Nemesis-Max-Tier", Codec.INTEGER), (config, value) -> { config.RivalNemesisMaxTier = value; }, (config) -> config.RivalNemesisMaxTier).add()
            .append(new KeyedCodec<>("Description-Nemesis", Codec.STRING), (config, value) -> config.NemesisDesc = value, (config) -> config.NemesisDesc).add()

            // Rival Cultivators - offer dialog (Spar/Barter/Manual/Insight/Leave)
            .append(new KeyedCodec<>("Rival-Offer-Dialog-Enabled", Codec.BOOLEAN), (config, value) -> { config.RivalOfferDialogEnabled = value; }, (config) -> config.RivalOfferDialogEnabled).add()
            .append(new KeyedCodec<>("Rival-Offer-Barter-Chance", Codec.FLOAT), (config, value) -> { config.RivalOfferBarterChance = value; }, (config) -> config.RivalOfferBarterChance).add()
            .append(new KeyedCodec<>("Rival-Offer-Manual-Chance", Codec.FLOAT), (config, value) -> { config.RivalOfferManualChance = value; }, (config) -> config.RivalOfferManualChance).add()
            .append(new KeyedCodec<>("Rival-Offer-Insight-Chance", Codec.FLOAT), (config, value) -> { config.RivalOfferInsightChance = value; }, (config) -> config.RivalOfferInsightChance).add()
            .append(new KeyedCodec<>("Rival-Offer-Barter-Price-Stones", Codec.INTEGER), (config, value) -> { config.RivalOfferBarterPriceStones = value; }, (config) -> config.RivalOfferBarterPriceStones).add()
            .append(new KeyedCodec<>("Rival-Offer-Barter-Quantity", Codec.INTEGER), (config, value) -> { config.RivalOfferBarterQuantity = value; }, (config) -> config.RivalOfferBarterQuantity).add()
            .append(new KeyedCodec<>("Rival-Offer-Barter-Item-Ids", Codec.STRING), (config, value) -> { config.RivalOfferBarterItemIds = value; }, (config) -> config.RivalOfferBarterItemIds).add()
            .append(new KeyedCodec<>("Rival-Offer-Manual-Price-Stones", Codec.INTEGER), (config, value) -> { config.RivalOfferManualPriceStones = value; }, (config) -> config.RivalOfferManualPriceStones).add()
            .append(new KeyedCodec<>("Rival-Offer-Manual-Item-Ids", Codec.STRING), (config, value) -> { config.RivalOfferManualItemIds = value; }, (config) -> config.RivalOfferManualItemIds).add()
            .append(new KeyedCodec<>("Rival-Offer-Insight-Price-Stones", Codec.INTEGER), (config, value) -> { config.RivalOfferInsightPriceStones = value; }, (config) -> config.RivalOfferInsightPriceStones).add()
            .append(new KeyedCodec<>("Rival-Offer-Insight-Qi", Codec.FLOAT), (config, value) -> { config.RivalOfferInsightQi = value; }, (config) -> config.RivalOfferInsightQi).add()
            .append(new KeyedCodec<>("Description-Rival-Offer", Codec.STRING), (config, value) -> config.RivalOfferDesc = value, (config) -> config.RivalOfferDesc).add()
            .build();

    /**
     * Reference name that ifConfigUpdate compares against and copies into ConfigName on a
     * mismatch.
     */
    private String ConfigNameDefault = "Rival Cultivator Config";
    /**
     * Starts at the default; a decoded name that differs other than by letter case is replaced in
     * ifConfigUpdate.
     */
    private String ConfigName = ConfigNameDefault;
    /**
     * Version floor of 1: ifConfigUpdate only raises the stored version, so a stored 0 becomes 1
     * while a stored 3 is kept unchanged.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Master switch, on by default; this class only stores it, and the spawn code decides what
     * false means.
     */
    private boolean RivalEnabled = true;
    /**
     * Spawn interval band of 10 to 25 minutes. Neither decoding nor the setters check that min ≤
     * max or that the values are positive, so that ordering is left to the code that reads them.
     */
    private float RivalSpawnIntervalMinMinutes = 10.0f;
    private float RivalSpawnIntervalMaxMinutes = 25.0f;
    /**
     * Anchor distance band of 6 to 20 chunks around a player, stored as whole chunks with no range
     * check here.
     */
    private int RivalSpawnAnchorMinRadiusChunks = 6;
    private int RivalSpawnAnchorMaxRadiusChunks = 20;
    /**
     * Cap of 2 rivals at once in one world, per the spawn description text.
     */
    private int RivalMaxConcurrentPerWorld = 2;

    /**
     * Documentation text written into the config file under Description-Spawn. ifConfigUpdate
     * compares the loaded text with this one, ignoring case, and restores it on any other
     * difference.
     */
    private String SpawnDescDefault = "Rival-Enabled is the master toggle for Wandering Rival Cultivators. " +
            "Roughly every Rival-Spawn-Interval-Min..Max-Minutes (a random point in that band) each world with at " +
            "least one online player and fewer than Rival-Max-Concurrent-Per-World rivals already roaming rolls a " +
            "new one into existence, anchored Rival-Spawn-Anchor-Min..Max-Radius-Chunks from a random online player " +
            "in that world - the same 'no reliable world centre' reasoning Secret Realms' own scheduler uses.";
    /**
     * Holds whatever text was decoded until ifConfigUpdate resets it.
     */
    private String SpawnDesc = SpawnDescDefault;

    /**
     * Default lifetime of 30 minutes before an unchallenged rival despawns.
     */
    private float RivalLifetimeMinutes = 30.0f;
    /**
     * Health value of 250 that, per the combat description, replaces the role's base health at
     * spawn.
     */
    private float RivalMaxHealth = 250.0f;

    /**
     * Text kept in the file under Description-Combat and restored by ifConfigUpdate when it
     * differs beyond letter case.
     */
    private String CombatDescDefault = "Rival-Lifetime-Minutes is how long an unchallenged rival roams before " +
            "despawning on its own. Rival-Max-Health overrides the role's own base health the same way a Calamity " +
            "Beast's or a Dungeon boss's max health is overridden at spawn time - the rival's melee damage itself " +
            "is not a live config value, the same as a Dungeon boss's own native Phase-1 melee; it is tuned by " +
            "editing the Cultivation_RivalCultivator role JSON's own InteractionVars.Melee_Damage directly.";
    private String CombatDesc = CombatDescDefault;

    /**
     * Qi paid on every win (150 by default).
     */
    private float RivalRewardQi = 150.0f;
    /**
     * Two independent chances, 0.08 for a manual and 0.35 for the material. They are stored as
     * fractions, and nothing here keeps them within 0 to 1.
     */
    private float RivalRewardManualChance = 0.08f;
    private float RivalRewardMaterialChance = 0.35f;
    /**
     * Item id rolled by the material chance; it is stored as given, and no lookup happens here.
     */
    private String RivalRewardMaterialItemId = "Cultivation_ForgingMaterial_Common";

    /**
     * Text kept under Description-Reward and restored by ifConfigUpdate when it differs beyond
     * letter case.
     */
    private String RewardDescDefault = "Winning a rival challenge always pays Rival-Reward-Qi banked Qi, plus " +
            "an independent Rival-Reward-Manual-Chance roll on the ordinary manual drop table and an independent " +
            "Rival-Reward-Material-Chance roll on Rival-Reward-Material-Item-Id (a forging material - " +
            "Cultivation_ForgingMaterial_Common by default). Losing costs nothing: no Qi, no item, no cooldown " +
            "penalty - the fight itself is the only stake.";
    private String RewardDesc = RewardDescDefault;

    /**
     * Nemesis defaults: a 0.35 chance to return, 3 wins by the player to retire it, and a tier cap
     * of 5. None of these values is range-checked.
     */
    private float RivalNemesisReturnChance = 0.35f;
    private int RivalNemesisWinsToRetire = 3;
    private int RivalNemesisMaxTier = 5;

    /**
     * Text kept under Description-Nemesis and restored by ifConfigUpdate when it differs beyond
     * letter case.
     */
    private String NemesisDescDefault = "Rival-Nemesis-Return-Chance is the odds (per online player with an " +
            "active Nemesis, rolled independently every time the normal spawn schedule above comes due) that a " +
            "spawn is THEIR returning Nemesis instead of a fresh anonymous rival. Rival-Nemesis-Wins-To-Retire " +
            "is how many times the player must defeat their own Nemesis before it is retired for good (their " +
            "next loss to any rival then starts a brand-new Nemesis identity). Rival-Nemesis-Max-Tier caps how " +
            "far a Nemesis's tier (and the max-health/reward multiplier that scales with it) can climb from " +
            "repeated losses.";
    private String NemesisDesc = NemesisDescDefault;

    // Rival-Offer-* tunables: the mini-menu a player gets on right-click instead of being dropped straight into combat.
    // RivalOfferDialogEnabled is the kill switch - false restores the instant-challenge right-click.
    private boolean RivalOfferDialogEnabled = true;
    /**
     * Per-encounter chances of 0.45, 0.08 and 0.30 for the Barter, Manual and Insight options.
     * According to the offer description, each is rolled independently, so several options can
     * appear together.
     */
    private float RivalOfferBarterChance = 0.45f;
    private float RivalOfferManualChance = 0.08f;
    private float RivalOfferInsightChance = 0.30f;
    /**
     * Barter price of 22 stones for a quantity of 3 items.
     */
    private int RivalOfferBarterPriceStones = 22;
    private int RivalOfferBarterQuantity = 3;
    // Comma-separated item ids offered in the Barter option.
    private String RivalOfferBarterItemIds = "Cultivation_SpiritHerb,Cultivation_SpiritPaper,Cultivation_TalismanPaper,Cultivation_CinnabarInk";
    /**
     * Manual price of 185 stones; the offer description says it should sit above the merchant's
     * own price, but nothing here checks that.
     */
    private int RivalOfferManualPriceStones = 185;
    // Comma-separated manual item ids; meant to stay the same manuals the Traveling Merchant sells.
    private String RivalOfferManualItemIds = "Cultivation_Manual_IronBody,Cultivation_Manual_QiInfusion,Cultivation_Manual_CloudStep,Cultivation_Manual_IronSinew";
    /**
     * The Insight option costs 55 stones and grants 220 Qi.
     */
    private int RivalOfferInsightPriceStones = 55;
    private float RivalOfferInsightQi = 220.0f;

    /**
     * Text kept under Description-Rival-Offer and restored by ifConfigUpdate when it differs
     * beyond letter case.
     */
    private String RivalOfferDescDefault = "Rival-Offer-Dialog-Enabled turns the Wandering Cultivator's right-click " +
            "into a short offer menu (Spar/Barter/Manual/Insight/Leave) instead of an instant duel; set to false " +
            "to restore the original instant-challenge behavior exactly. Spar is always free and always calls the same " +
            "challenge as before. Barter/Manual/Insight are independently rolled once per encounter at the listed " +
            "chances, each one-time-per-encounter, and never roll at all for a returning Nemesis (Spar/Leave only). " +
            "Rival-Offer-Manual-Item-Ids MUST stay the same 4 manuals the Traveling Merchant sells - " +
            "Rival-Offer-Manual-Price-Stones is a convenience markup above that shop's own price, never a cheaper " +
            "route around a real unlock.";
    private String RivalOfferDesc = RivalOfferDescDefault;

    /**
     * Receives the value decoded from the " " key; encoding does not read this field, because that
     * key's getter returns a literal space.
     */
    private String Space = " ";

    /**
     * Restores the fixed metadata after a load and reports whether anything was restored. The
     * numeric and item settings are never touched, so user tuning survives. A true result means
     * the in-memory object now differs from what was read.
     */
    public boolean ifConfigUpdate() {
        // One flag gathers every check; no check returns early, so a single call repairs every
        // mismatched field.
        boolean ConfigUpdate = false;

        // Because equalsIgnoreCase is used, a name that differs only in letter case, such as
        // "rival cultivator config", counts as unchanged and is kept. The method is called on
        // ConfigName, so that field must be non-null here.
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            ConfigUpdate = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        // One-way bump: only a stored version below the default triggers an update, and a newer
        // stored version is kept.
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            ConfigUpdate = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }

        // Each description check follows the same rule: an edited text is replaced, while a change
        // only in letter case is ignored and left in place.
        if (!this.SpawnDesc.equalsIgnoreCase(this.SpawnDescDefault)) {
            ConfigUpdate = true;
            this.SpawnDesc = this.SpawnDescDefault;
        }
        if (!this.CombatDesc.equalsIgnoreCase(this.CombatDescDefault)) {
            ConfigUpdate = true;
            this.CombatDesc = this.CombatDescDefault;
        }
        if (!this.RewardDesc.equalsIgnoreCase(this.RewardDescDefault)) {
            ConfigUpdate = true;
            this.RewardDesc = this.RewardDescDefault;
        }
        if (!this.NemesisDesc.equalsIgnoreCase(this.NemesisDescDefault)) {
            ConfigUpdate = true;
            this.NemesisDesc = this.NemesisDescDefault;
        }
        if (!this.RivalOfferDesc.equalsIgnoreCase(this.RivalOfferDescDefault)) {
            ConfigUpdate = true;
            this.RivalOfferDesc = this.RivalOfferDescDefault;
        }

        // True if at least one of the seven checks above reset a field.
        return ConfigUpdate;
    }

    /**
     * Plain read of the master toggle, with no side effects.
     */
    public boolean isRivalEnabled() {
        return this.RivalEnabled;
    }
    /**
     * Setters change only the in-memory value; encoding through CODEC is what carries the change
     * into a serialized config.
     */
    public void setRivalEnabled(boolean Value) {
        this.RivalEnabled = Value;
    }

    /**
     * Returns the raw value, with no validation or clamping against the max bound.
     */
    public float getRivalSpawnIntervalMinMinutes() {
        return this.RivalSpawnIntervalMinMinutes;
    }
    public void setRivalSpawnIntervalMinMinutes(float Value) {
        this.RivalSpawnIntervalMinMinutes = Value;
    }

    /**
     * Upper end of the spawn band; it is not compared with the minimum here.
     */
    public float getRivalSpawnIntervalMaxMinutes() {
        return this.RivalSpawnIntervalMaxMinutes;
    }
    public void setRivalSpawnIntervalMaxMinutes(float Value) {
        this.RivalSpawnIntervalMaxMinutes = Value;
    }

    /**
     * Radius in chunks, returned exactly as stored.
     */
    public int getRivalSpawnAnchorMinRadiusChunks() {
        return this.RivalSpawnAnchorMinRadiusChunks;
    }
    public void setRivalSpawnAnchorMinRadiusChunks(int Value) {
        this.RivalSpawnAnchorMinRadiusChunks = Value;
    }

    public int getRivalSpawnAnchorMaxRadiusChunks() {
        return this.RivalSpawnAnchorMaxRadiusChunks;
    }
    public void setRivalSpawnAnchorMaxRadiusChunks(int Value) {
        this.RivalSpawnAnchorMaxRadiusChunks = Value;
    }

    /**
     * Concurrency cap returned as is; a zero or negative value passes through unchanged.
     */
    public int getRivalMaxConcurrentPerWorld() {
        return this.RivalMaxConcurrentPerWorld;
    }
    public void setRivalMaxConcurrentPerWorld(int Value) {
        this.RivalMaxConcurrentPerWorld = Value;
    }

    /**
     * Minutes as a float, so fractional values such as 0.5 are kept.
     */
    public float getRivalLifetimeMinutes() {
        return this.RivalLifetimeMinutes;
    }
    public void setRivalLifetimeMinutes(float Value) {
        this.RivalLifetimeMinutes = Value;
    }

    /**
     * Health value exactly as configured, with no clamping to a positive number.
     */
    public float getRivalMaxHealth() {
        return this.RivalMaxHealth;
    }
    public void setRivalMaxHealth(float Value) {
        this.RivalMaxHealth = Value;
    }

    public float getRivalRewardQi() {
        return this.RivalRewardQi;
    }
    public void setRivalRewardQi(float Value) {
        this.RivalRewardQi = Value;
    }

    /**
     * Chance returned as a raw fraction; callers compare it with their own roll.
     */
    public float getRivalRewardManualChance() {
        return this.RivalRewardManualChance;
    }
    public void setRivalRewardManualChance(float Value) {
        this.RivalRewardManualChance = Value;
    }

    public float getRivalRewardMaterialChance() {
        return this.RivalRewardMaterialChance;
    }
    public void setRivalRewardMaterialChance(float Value) {
        this.RivalRewardMaterialChance = Value;
    }

    /**
     * The item id is stored and returned verbatim, and a null from decoding is returned as null,
     * unlike the offer lists below.
     */
    public String getRivalRewardMaterialItemId() {
        return this.RivalRewardMaterialItemId;
    }
    public void setRivalRewardMaterialItemId(String Value) {
        this.RivalRewardMaterialItemId = Value;
    }

    /**
     * Raw fraction, which per the nemesis text is rolled once per eligible player each time a
     * spawn comes due.
     */
    public float getRivalNemesisReturnChance() {
        return this.RivalNemesisReturnChance;
    }
    public void setRivalNemesisReturnChance(float Value) {
        this.RivalNemesisReturnChance = Value;
    }

    /**
     * Count returned as is; no lower bound is enforced here.
     */
    public int getRivalNemesisWinsToRetire() {
        return this.RivalNemesisWinsToRetire;
    }
    public void setRivalNemesisWinsToRetire(int Value) {
        this.RivalNemesisWinsToRetire = Value;
    }

    /**
     * Upper limit on nemesis tier, returned unchanged.
     */
    public int getRivalNemesisMaxTier() {
        return this.RivalNemesisMaxTier;
    }
    public void setRivalNemesisMaxTier(int Value) {
        this.RivalNemesisMaxTier = Value;
    }

    // --- Rival-Offer-* accessors ---

    public boolean isRivalOfferDialogEnabled() {
        // When false, per the offer description, right-click goes straight to a challenge.
        return this.RivalOfferDialogEnabled;
    }
    public void setRivalOfferDialogEnabled(boolean Value) {
        this.RivalOfferDialogEnabled = Value;
    }

    /**
     * The three offer chances are read separately so that each can be rolled on its own.
     */
    public float getRivalOfferBarterChance() {
        return this.RivalOfferBarterChance;
    }
    public void setRivalOfferBarterChance(float Value) {
        this.RivalOfferBarterChance = Value;
    }

    public float getRivalOfferManualChance() {
        return this.RivalOfferManualChance;
    }
    public void setRivalOfferManualChance(float Value) {
        this.RivalOfferManualChance = Value;
    }

    public float getRivalOfferInsightChance() {
        return this.RivalOfferInsightChance;
    }
    public void setRivalOfferInsightChance(float Value) {
        this.RivalOfferInsightChance = Value;
    }

    /**
     * Stone price, returned unchanged; zero or negative values are not rejected.
     */
    public int getRivalOfferBarterPriceStones() {
        return this.RivalOfferBarterPriceStones;
    }
    public void setRivalOfferBarterPriceStones(int Value) {
        this.RivalOfferBarterPriceStones = Value;
    }

    /**
     * Number of items granted per barter, returned exactly as configured.
     */
    public int getRivalOfferBarterQuantity() {
        return this.RivalOfferBarterQuantity;
    }
    public void setRivalOfferBarterQuantity(int Value) {
        this.RivalOfferBarterQuantity = Value;
    }

    /** Comma-separated item ids; an empty string if the config value is null. */
    public String getRivalOfferBarterItemIds() {
        return this.RivalOfferBarterItemIds == null ? "" : this.RivalOfferBarterItemIds;
    }
    public void setRivalOfferBarterItemIds(String Value) {
        this.RivalOfferBarterItemIds = Value;
    }

    public int getRivalOfferManualPriceStones() {
        return this.RivalOfferManualPriceStones;
    }
    public void setRivalOfferManualPriceStones(int Value) {
        this.RivalOfferManualPriceStones = Value;
    }

    /** Comma-separated item ids; null is handled the same way as the barter list above. */
    public String getRivalOfferManualItemIds() {
        return this.RivalOfferManualItemIds == null ? "" : this.RivalOfferManualItemIds;
    }
    public void setRivalOfferManualItemIds(String Value) {
        this.RivalOfferManualItemIds = Value;
    }

    /**
     * Stone price of the Insight option, as configured.
     */
    public int getRivalOfferInsightPriceStones() {
        return this.RivalOfferInsightPriceStones;
    }
    public void setRivalOfferInsightPriceStones(int Value) {
        this.RivalOfferInsightPriceStones = Value;
    }

    /**
     * Qi granted by Insight, independent of RivalRewardQi.
     */
    public float getRivalOfferInsightQi() {
        return this.RivalOfferInsightQi;
    }
    public void setRivalOfferInsightQi(float Value) {
        this.RivalOfferInsightQi = Value;
    }
}
