/*
 * Holds the tunable numbers and switches for cultivation: the Qi requirement curve, breakthrough,
 * tribulation, auspicious and sacrifice modifiers, the aura, the inventory panel and notices. A
 * builder codec maps each value to a named key so the whole object can be read from and written to
 * a keyed document. Decoding starts from a fresh instance, with the field initialisers as
 * defaults, and runs each key's setter lambda. Encoding reads the raw fields back out.
 * ifConfigUpdate is meant to run after a decode: it migrates older version numbers, forces the
 * name and description texts back to their defaults, and reports whether anything changed.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * One instance carries a whole config. Its fields are plain mutable, unsynchronised state: setters
 * store raw values, and any range limits are applied only in the getters.
 */
public class CultivationConfig {
    /**
     * Each entry pairs a decoder setter with an encoder getter for one key. The encoder lambdas
     * read the fields directly rather than through the clamping getters, so an out-of-range value
     * loaded from a document is written back unchanged. Where a setter replaces a null with a
     * literal, that literal matches the field initialiser, so a null value and a fresh instance
     * agree; change both together. The four blank keys (one to four spaces) must differ from each
     * other to be distinct keys, and serve as spacer entries.
     */
    public static final BuilderCodec<CultivationConfig> CODEC = BuilderCodec.<CultivationConfig>builder(CultivationConfig.class, CultivationConfig::new)
            // Config Information
            .append(new KeyedCodec<String>("ConfigName", Codec.STRING),
                    (cultivationConfig, s) -> cultivationConfig.ConfigName = s,
                    cultivationConfig -> cultivationConfig.ConfigName)
            .add()
            .append(new KeyedCodec<Integer>("ConfigVersion", Codec.INTEGER),
                    (cultivationConfig, i) -> cultivationConfig.ConfigVersion = i,
                    cultivationConfig -> cultivationConfig.ConfigVersion)
            .add()
            .append(new KeyedCodec<String>(" ", Codec.STRING),
                    (cultivationConfig, s) -> cultivationConfig.Space = s,
                    cultivationConfig -> " ")
            .add()

            // Qi requirement curve
            .append(new KeyedCodec<>("Base-Qi-Requirement", Codec.FLOAT),
                    (c, f) -> c.BaseQiRequirement = f,
                    c -> c.BaseQiRequirement)
            .add()
            .append(new KeyedCodec<>("Description-Base-Qi-Requirement", Codec.STRING),
                    (c, s) -> c.BaseQiRequirementDesc = s,
                    c -> c.BaseQiRequirementDesc)
            .add()
            .append(new KeyedCodec<>("Substage-Growth-Rate", Codec.FLOAT),
                    (c, f) -> c.SubstageGrowthRate = f,
                    c -> c.SubstageGrowthRate)
            .add()
            .append(new KeyedCodec<>("Realm-Base-Multiplier", Codec.FLOAT),
                    (c, f) -> c.RealmBaseMultiplier = f,
                    c -> c.RealmBaseMultiplier)
            .add()
            .append(new KeyedCodec<>("Realm-Breakthrough-Multiplier", Codec.FLOAT),
                    (c, f) -> c.RealmBreakthroughMultiplier = f,
                    c -> c.RealmBreakthroughMultiplier)
            .add()
            .append(new KeyedCodec<>("Description-Realm-Breakthrough-Multiplier", Codec.STRING),
                    (c, s) -> c.RealmBreakthroughMultiplierDesc = s,
                    c -> c.RealmBreakthroughMultiplierDesc)
            .add()
            .append(new KeyedCodec<String>("  ", Codec.STRING),
                    (cultivationConfig, s) -> cultivationConfig.Space = s,
                    cultivationConfig -> " ")
            .add()

            // Cultivation Modifiers
            // Health and damage percent bonus per level
            .append(new KeyedCodec<>("Health-Bonus-Per-Level", Codec.FLOAT),
                    (c, f) -> c.HealthPerLevel = f,
                    c -> c.HealthPerLevel)
            .add()
            .append(new KeyedCodec<>("Damage-Percent-Bonus-Per-Level", Codec.FLOAT),
                    (c, f) -> c.DamagePercentPerLevel = f,
                    c -> c.DamagePercentPerLevel)
            .add()
            // Maximum impurity penalty on a breakthrough, in percent
            .append(new KeyedCodec<>("Breakthrough-Impurity-Max-Penalty-Percent", Codec.FLOAT),
                    (c, f) -> c.BreakthroughImpurityMaxPenaltyPercent = (f == null ? 10.0f : f),
                    c -> c.BreakthroughImpurityMaxPenaltyPercent)
            .add()
            // ---- Breakthrough difficulty modifiers ----
            .append(new KeyedCodec<>("Difficulty-Simple-QiCostPercent", Codec.FLOAT),
                    (c, f) -> c.DifficultySimpleQiCostPercent = (f == null ? -7.0f : f),
                    c -> c.DifficultySimpleQiCostPercent)
            .add()
            .append(new KeyedCodec<>("Difficulty-Simple-StrengthPercent", Codec.FLOAT),
                    (c, f) -> c.DifficultySimpleStrengthPercent = (f == null ? -10.0f : f),
                    c -> c.DifficultySimpleStrengthPercent)
            .add()
            .append(new KeyedCodec<>("Difficulty-Difficult-QiCostPercent", Codec.FLOAT),
                    (c, f) -> c.DifficultyDifficultQiCostPercent = (f == null ? 10.0f : f),
                    c -> c.DifficultyDifficultQiCostPercent)
            .add()
            .append(new KeyedCodec<>("Difficulty-Difficult-StrengthPercent", Codec.FLOAT),
                    (c, f) -> c.DifficultyDifficultStrengthPercent = (f == null ? 10.0f : f),
                    c -> c.DifficultyDifficultStrengthPercent)
            .add()
            // ---- Tribulation performance ----
            .append(new KeyedCodec<>("Tribulation-Performance-Min-Percent", Codec.FLOAT),
                    (c, f) -> c.TribulationPerformanceMinPercent = (f == null ? -1.0f : f),
                    c -> c.TribulationPerformanceMinPercent)
            .add()
            .append(new KeyedCodec<>("Tribulation-Performance-Max-Percent", Codec.FLOAT),
                    (c, f) -> c.TribulationPerformanceMaxPercent = (f == null ? 1.5f : f),
                    c -> c.TribulationPerformanceMaxPercent)
            .add()
            .append(new KeyedCodec<>("Tribulation-Performance-Potion-Cap", Codec.INTEGER),
                    (c, i) -> c.TribulationPerformancePotionCap = (i == null ? 4 : i),
                    c -> c.TribulationPerformancePotionCap)
            .add()
            // ---- Auspicious resources ----
            .append(new KeyedCodec<>("Auspicious-SecretRealm-Percent", Codec.FLOAT),
                    (c, f) -> c.AuspiciousSecretRealmPercent = (f == null ? 1.5f : f),
                    c -> c.AuspiciousSecretRealmPercent)
            .add()
            .append(new KeyedCodec<>("Auspicious-WeatherResonance-Percent", Codec.FLOAT),
                    (c, f) -> c.AuspiciousWeatherResonancePercent = (f == null ? 1.0f : f),
                    c -> c.AuspiciousWeatherResonancePercent)
            .add()
            // ---- Sacrificed items ----
            .append(new KeyedCodec<>("Sacrifice-Item-Penalty-Percent", Codec.FLOAT),
                    (c, f) -> c.SacrificeItemPenaltyPercent = (f == null ? -3.0f : f),
                    c -> c.SacrificeItemPenaltyPercent)
            .add()
            .append(new KeyedCodec<>("Sacrifice-Item-Penalty-Max-Percent", Codec.FLOAT),
                    (c, f) -> c.SacrificeItemPenaltyMaxPercent = (f == null ? -15.0f : f),
                    c -> c.SacrificeItemPenaltyMaxPercent)
            .add()
            .append(new KeyedCodec<>("Sacrifice-WardPill-Penalty-Percent", Codec.FLOAT),
                    (c, f) -> c.SacrificeWardPillPenaltyPercent = (f == null ? -1.0f : f),
                    c -> c.SacrificeWardPillPenaltyPercent)
            .add()
            .append(new KeyedCodec<>("Sacrifice-Total-Penalty-Floor-Percent", Codec.FLOAT),
                    (c, f) -> c.SacrificeTotalPenaltyFloorPercent = (f == null ? -20.0f : f),
                    c -> c.SacrificeTotalPenaltyFloorPercent)
            .add()
            // ---- Breakthrough success ----
            .append(new KeyedCodec<>("Breakthrough-Combined-Multiplier-Floor", Codec.FLOAT),
                    (c, f) -> c.BreakthroughCombinedMultiplierFloor = (f == null ? 0.25f : f),
                    c -> c.BreakthroughCombinedMultiplierFloor)
            .add()
            .append(new KeyedCodec<>("   ", Codec.STRING),
                    (cultivationConfig, s) -> cultivationConfig.Space = s,
                    cultivationConfig -> " ")
            .add()
            // ---- Cultivation aura ----
            .append(new KeyedCodec<>("Aura-Enabled", Codec.BOOLEAN),
                    (c, b) -> c.AuraEnabled = b,
                    c -> c.AuraEnabled)
            .add()
            .append(new KeyedCodec<>("Aura-Pulse-Interval-Seconds", Codec.FLOAT),
                    (c, f) -> c.AuraPulseIntervalSeconds = f,
                    c -> c.AuraPulseIntervalSeconds)
            .add()
            .append(new KeyedCodec<>("Aura-Desc", Codec.STRING),
                    (c, s) -> c.AuraDesc = s,
                    c -> c.AuraDesc)
            .add()
            // ---- Cultivation HUD attached to the inventory screen ----
            .append(new KeyedCodec<>("Inventory-Hud-Enabled", Codec.BOOLEAN),
                    (c, b) -> c.InventoryHudEnabled = b,
                    c -> c.InventoryHudEnabled)
            .add()
            .append(new KeyedCodec<>("Inventory-Hud-Desc", Codec.STRING),
                    (c, s) -> c.InventoryHudDesc = s,
                    c -> c.InventoryHudDesc)
            .add()
            .append(new KeyedCodec<>("    ", Codec.STRING),
                    (cultivationConfig, s) -> cultivationConfig.Space = s,
                    cultivationConfig -> " ")
            .add()
            // ---- Notices: full-screen titles and corner notifications ----
            .append(new KeyedCodec<>("Notice-Titles-Enabled", Codec.BOOLEAN),
                    (c, b) -> c.NoticeTitlesEnabled = b,
                    c -> c.NoticeTitlesEnabled)
            .add()
            .append(new KeyedCodec<>("Notice-Notifications-Enabled", Codec.BOOLEAN),
                    (c, b) -> c.NoticeNotificationsEnabled = b,
                    c -> c.NoticeNotificationsEnabled)
            .add()
            // How far a realm breakthrough is felt by other players. 0 keeps it
            // private; the getter caps it at 32 chunks.
            .append(new KeyedCodec<>("Breakthrough-Title-Radius-Chunks", Codec.INTEGER),
                    (c, i) -> c.BreakthroughTitleRadiusChunks = i,
                    c -> c.BreakthroughTitleRadiusChunks)
            .add()
            .append(new KeyedCodec<>("Notice-Desc", Codec.STRING),
                    (c, s) -> c.NoticeDesc = s,
                    c -> c.NoticeDesc)
            .add()
            .build();

    // Config Information Default
    private String ConfigNameDefault = "Cultivation Config";

    // ===== Config Information =====

    private String ConfigName = ConfigNameDefault;
    /**
     * The version this code migrates to. ifConfigUpdate raises any lower stored version to this
     * number but leaves a higher one as it is.
     */
    private final int ConfigVersionDefault = 6;
    /**
     * Starts at the current version; only a decoded lower value makes it smaller and triggers the
     * migration steps in ifConfigUpdate.
     */
    private int ConfigVersion = ConfigVersionDefault;

    // Qi requirement curve.
    private float BaseQiRequirement = 175.00f;
    /**
     * The default text is kept apart from the live field so ifConfigUpdate can compare against it
     * and restore it; an edited description in a loaded document is replaced by this text.
     */
    private String BaseQiRequirementDescDefault = "The amount of Qi needed to advance from the very first sub-stage (Body Refinement, Early-Stage). Every other requirement in the curve scales off of this base number.";
    private String BaseQiRequirementDesc = BaseQiRequirementDescDefault;
    /**
     * No getter clamps the four curve values, so zero or negative entries from a document reach
     * readers exactly as written.
     */
    private float SubstageGrowthRate = 1.55f;
    private float RealmBaseMultiplier = 4.25f;

    /**
     * Migration sets this to 6.5 for versions below 3, then to 5.5 for versions below 4, so a
     * document older than version 4 ends at 5.5, matching this initialiser.
     */
    private float RealmBreakthroughMultiplier = 5.5f;
    /**
     * Reverted on load, the same way as the other description texts.
     */
    private String RealmBreakthroughMultiplierDescDefault = "An extra multiplier applied only to the Qi cost of a realm breakthrough (Peak -> the next realm's Early-Stage), on top of the normal curve - this is what makes realm breakthroughs feel like a much bigger deal than a sub-stage advancement.";
    private String RealmBreakthroughMultiplierDesc = RealmBreakthroughMultiplierDescDefault;
    
    // Cultivation Modifiers

    private float HealthPerLevel = 4.0f;
    /**
     * Neither per-level bonus has a clamp in its getter, so a negative value passes straight
     * through.
     */
    private float DamagePercentPerLevel = 2.0f;

    /**
     * The getter limits this to 0..95; a null from the codec becomes 10, the same as this
     * initialiser.
     */
    private float BreakthroughImpurityMaxPenaltyPercent = 10.0f;

    // Breakthrough difficulty modifiers, in percent.
    private float DifficultySimpleQiCostPercent = -7.0f;
    /**
     * Each of the four difficulty modifiers is read through a getter clamped to -50..50, so a
     * stored -80 is seen as -50 and a stored 70 as 50.
     */
    private float DifficultySimpleStrengthPercent = -10.0f;
    private float DifficultyDifficultQiCostPercent = 10.0f;
    private float DifficultyDifficultStrengthPercent = 10.0f;

    // Tribulation performance bounds and potion cap.
    private float TribulationPerformanceMinPercent = -1.0f;
    /**
     * Both bounds share the same -1..1.5 clamp on read, so a stored 2.0 for either reads as 1.5
     * and -3 reads as -1.
     */
    private float TribulationPerformanceMaxPercent = 1.5f;
    /**
     * The getter only floors this at 1 and sets no upper limit, so 0 or a negative reads as 1
     * while 100 reads as 100.
     */
    private int TribulationPerformancePotionCap = 4;

    // Auspicious Resources.

    private float AuspiciousSecretRealmPercent = 1.5f;
    /**
     * Both auspicious values clamp to 0..1.5 on read; a stored 3 reads as 1.5 and a stored -1 as
     * 0.
     */
    private float AuspiciousWeatherResonancePercent = 1.0f;
    /**
     * The per-item and ward pill penalties clamp to -4..0, so a stored -10 reads as -4 and a
     * positive 2 reads as 0.
     */
    private float SacrificeItemPenaltyPercent = -3.0f;
    /**
     * The per-item maximum and the total floor use a wider clamp of -50..0, so -70 reads as -50.
     */
    private float SacrificeItemPenaltyMaxPercent = -15.0f;
    private float SacrificeWardPillPenaltyPercent = -1.0f;
    private float SacrificeTotalPenaltyFloorPercent = -20.0f;
    // Lowest value the combined breakthrough multiplier may reach.
    private float BreakthroughCombinedMultiplierFloor = 0.25f;

    // Cultivation aura.
    private boolean AuraEnabled = true;
    /**
     * Holds the raw value; readers get 1..6 through the getter, so 0.5 reads as 1 and 8 reads as
     * 6.
     */
    private float AuraPulseIntervalSeconds = 4.0f;
    /**
     * Restored by ifConfigUpdate whenever the loaded text differs from this in anything other than
     * letter case.
     */
    private String AuraDescDefault = "Aura-Enabled switches the cultivation aura off for the whole server; players who would rather only hide their own, or only stop seeing everyone else's, have those two toggles on the settings page instead. Aura-Pulse-Interval-Seconds is how often each aura is re-spawned at its player's position - the engine cannot attach a particle to an entity, so an aura that follows someone has to be re-emitted. The particle assets carry a 6-second LifeSpan, so 4 is the value they were built for: raising it past 6 makes auras visibly blink out between pulses, and lowering it stacks more of them on every player at once. Regenerate the assets with tools/gen_realm_auras.py if you change it.";
    private String AuraDesc = AuraDescDefault;

    // Cultivation panel shown while the inventory is open.
    private boolean InventoryHudEnabled = true;
    /**
     * Handled like the other description defaults: a changed panel description in the document is
     * overwritten on load.
     */
    private String InventoryHudDescDefault = "Inventory-Hud-Enabled shows a panel with the player's full cultivation sheet - realm, Qi, skill points, body tempering, dao, sect, techniques and the rest - down one side of the screen for as long as they have their inventory open. It sits on the opposite side from whichever corner they put the small always-on HUD in, so the two never overlap, and it is read-only. Switching this off takes effect on the next tick rather than at the next restart, and removes the panel from anyone who has it up right now. The panel is built once per open rather than ticked, so a figure that changes while the inventory is standing open is not live - the corner HUD is still on screen and still live for that.";
    private String InventoryHudDesc = InventoryHudDescDefault;

    // Notices: titles and corner notifications.
    private boolean NoticeTitlesEnabled = true;
    /**
     * Both notice switches default to on, and their getters return them with no further checks.
     */
    private boolean NoticeNotificationsEnabled = true;
    /**
     * The getter also floors negatives at 0, so a stored -3 behaves like 0 and a stored 40 reads
     * as 32.
     */
    private int BreakthroughTitleRadiusChunks = 9;
    private String NoticeDescDefault = "Notice-Titles-Enabled controls the full-screen titles shown for the moments that change who a cultivator is - breaking into a new realm, advancing a sub-stage, being demoted out of one. Notice-Notifications-Enabled controls the corner notifications for the smaller things: a skill node unlocked, a Life-Bound treasure levelling, a respec, a ritual starting. Both are additions to the chat lines those events already send, never replacements, so switching them off loses nothing you cannot scroll back to. Breakthrough-Title-Radius-Chunks is how far a realm breakthrough is felt by OTHER players - everyone within that many chunks gets a smaller title naming who broke through. 0 switches that off and keeps the breakthrough private to the cultivator. Qi Deviation and the Heart-Devil Trial are not covered by these switches: they show their own titles, written for those moments.";
    private String NoticeDesc = NoticeDescDefault;

    /**
     * A shared sink for all four blank-key spacer entries. Decoding stores whatever text they hold
     * here, but encoding ignores this field and always writes a single space, and no getter reads
     * it.
     */
    private String Space = " ";

    // Config check for changes after load
    public boolean ifConfigUpdate() {
        // Records whether any step below rewrote a field; every branch only ever sets it to true,
        // never back to false.
        boolean configUpdated = false;

        // The comparison ignores case, so a name that differs only in letter case is left as
        // loaded; any other name is reverted to the default.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }

        // Migrations from older config versions.
        if(ConfigVersion < 3) {
            // Versions 0 to 2 get the curve values reset to fixed numbers. The 6.5 set here never
            // survives, because any version below 3 is also below 4 and the next block overwrites
            // it.
            configUpdated = true;
            BaseQiRequirement = 175.00f;
            SubstageGrowthRate = 1.55f;
            RealmBaseMultiplier = 4.25f;
            RealmBreakthroughMultiplier = 6.5f;
        }
        // This runs after the block above so that its 5.5 wins. For example, version 2 passes both
        // blocks and ends at 5.5, while version 3 passes only this one.
        if(ConfigVersion < 4) {
            configUpdated = true;
            RealmBreakthroughMultiplier = 5.5f;
        }
        // This must come after the migrations, which test the old number; raising it first would
        // make every migration check fail. Version 5 reaches only this block, and a version above
        // 6 fails the test and is kept.
        if(ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // The description checks all follow one pattern: restore the default text and flag the
        // change. Edits beyond letter case never survive a load.
        if(!BaseQiRequirementDesc.equalsIgnoreCase(BaseQiRequirementDescDefault)) {
            configUpdated = true;
            BaseQiRequirementDesc = BaseQiRequirementDescDefault;
        }

        if(!RealmBreakthroughMultiplierDesc.equalsIgnoreCase(RealmBreakthroughMultiplierDescDefault)) {
            configUpdated = true;
            RealmBreakthroughMultiplierDesc = RealmBreakthroughMultiplierDescDefault;
        }

        if(!AuraDesc.equalsIgnoreCase(AuraDescDefault)) {
            configUpdated = true;
            AuraDesc = AuraDescDefault;
        }

        if(!InventoryHudDesc.equalsIgnoreCase(InventoryHudDescDefault)) {
            configUpdated = true;
            InventoryHudDesc = InventoryHudDescDefault;
        }

        if(!NoticeDesc.equalsIgnoreCase(NoticeDescDefault)) {
            configUpdated = true;
            NoticeDesc = NoticeDescDefault;
        }

        // Returns true if anything at all was rewritten, even just the version number or one
        // description, so the object in memory now differs from the decoded document.
        return configUpdated;
    }
    
    // Getters and setters

    public float getBaseQiRequirement() { return this.BaseQiRequirement; }
    /**
     * Setters store the value unchecked, and none of the four curve getters clamps.
     */
    public void setBaseQiRequirement(float BaseQiRequirement) { this.BaseQiRequirement = BaseQiRequirement; }
    public float getSubstageGrowthRate() { return this.SubstageGrowthRate; }
    public void setSubstageGrowthRate(float SubstageGrowthRate) { this.SubstageGrowthRate = SubstageGrowthRate; }
    public float getRealmBaseMultiplier() { return this.RealmBaseMultiplier; }
    public void setRealmBaseMultiplier(float RealmBaseMultiplier) { this.RealmBaseMultiplier = RealmBaseMultiplier; }
    public float getRealmBreakthroughMultiplier() { return this.RealmBreakthroughMultiplier; }
    public void setRealmBreakthroughMultiplier(float RealmBreakthroughMultiplier) { this.RealmBreakthroughMultiplier = RealmBreakthroughMultiplier; }

    public boolean isNoticeTitlesEnabled() { return this.NoticeTitlesEnabled; }
    public void setNoticeTitlesEnabled(boolean NoticeTitlesEnabled) { this.NoticeTitlesEnabled = NoticeTitlesEnabled; }
    public boolean isNoticeNotificationsEnabled() { return this.NoticeNotificationsEnabled; }
    public void setNoticeNotificationsEnabled(boolean NoticeNotificationsEnabled) { this.NoticeNotificationsEnabled = NoticeNotificationsEnabled; }
    /**
     * The clamp is applied on read rather than on set or load, so the raw value persists in the
     * object and in anything encoded from it.
     */
    public int getBreakthroughTitleRadiusChunks() { return Math.max(0, Math.min(32, this.BreakthroughTitleRadiusChunks)); }
    public void setBreakthroughTitleRadiusChunks(int BreakthroughTitleRadiusChunks) { this.BreakthroughTitleRadiusChunks = BreakthroughTitleRadiusChunks; }
    public boolean isInventoryHudEnabled() { return this.InventoryHudEnabled; }
    public void setInventoryHudEnabled(boolean InventoryHudEnabled) { this.InventoryHudEnabled = InventoryHudEnabled; }
    public boolean isAuraEnabled() { return this.AuraEnabled; }
    public void setAuraEnabled(boolean AuraEnabled) { this.AuraEnabled = AuraEnabled; }
    /** Clamped to 1..6 seconds; the aura particles live for 6 seconds. */
    public float getAuraPulseIntervalSeconds() { return Math.max(1.0f, Math.min(6.0f, this.AuraPulseIntervalSeconds)); }
    /**
     * Accepts any value, including zero or negative; the 1..6 limit exists only in the getter
     * above.
     */
    public void setAuraPulseIntervalSeconds(float AuraPulseIntervalSeconds) { this.AuraPulseIntervalSeconds = AuraPulseIntervalSeconds; }
    public float getHealthPerLevel() { return this.HealthPerLevel; }
    public void setHealthPerLevel(float HealthPerLevel) { this.HealthPerLevel = HealthPerLevel; }
    public float getDamagePercentPerLevel() { return this.DamagePercentPerLevel; }
    public void setDamagePercentPerLevel(float DamagePercentPerLevel) { this.DamagePercentPerLevel = DamagePercentPerLevel; }
    /** Clamped to 0..95. */
    public float getBreakthroughImpurityMaxPenaltyPercent() { return Math.max(0.0f, Math.min(95.0f, this.BreakthroughImpurityMaxPenaltyPercent)); }
    public void setBreakthroughImpurityMaxPenaltyPercent(float BreakthroughImpurityMaxPenaltyPercent) { this.BreakthroughImpurityMaxPenaltyPercent = BreakthroughImpurityMaxPenaltyPercent; }

    // Clamped to ±50 each way.
    public float getDifficultySimpleQiCostPercent() { return Math.max(-50.0f, Math.min(50.0f, this.DifficultySimpleQiCostPercent)); }
    public void setDifficultySimpleQiCostPercent(float DifficultySimpleQiCostPercent) { this.DifficultySimpleQiCostPercent = DifficultySimpleQiCostPercent; }
    public float getDifficultySimpleStrengthPercent() { return Math.max(-50.0f, Math.min(50.0f, this.DifficultySimpleStrengthPercent)); }
    public void setDifficultySimpleStrengthPercent(float DifficultySimpleStrengthPercent) { this.DifficultySimpleStrengthPercent = DifficultySimpleStrengthPercent; }
    public float getDifficultyDifficultQiCostPercent() { return Math.max(-50.0f, Math.min(50.0f, this.DifficultyDifficultQiCostPercent)); }
    public void setDifficultyDifficultQiCostPercent(float DifficultyDifficultQiCostPercent) { this.DifficultyDifficultQiCostPercent = DifficultyDifficultQiCostPercent; }
    public float getDifficultyDifficultStrengthPercent() { return Math.max(-50.0f, Math.min(50.0f, this.DifficultyDifficultStrengthPercent)); }
    public void setDifficultyDifficultStrengthPercent(float DifficultyDifficultStrengthPercent) { this.DifficultyDifficultStrengthPercent = DifficultyDifficultStrengthPercent; }

    // Clamped to -1..1.5.
    public float getTribulationPerformanceMinPercent() { return Math.max(-1.0f, Math.min(1.5f, this.TribulationPerformanceMinPercent)); }
    public void setTribulationPerformanceMinPercent(float TribulationPerformanceMinPercent) { this.TribulationPerformanceMinPercent = TribulationPerformanceMinPercent; }
    public float getTribulationPerformanceMaxPercent() { return Math.max(-1.0f, Math.min(1.5f, this.TribulationPerformanceMaxPercent)); }
    public void setTribulationPerformanceMaxPercent(float TribulationPerformanceMaxPercent) { this.TribulationPerformanceMaxPercent = TribulationPerformanceMaxPercent; }
    /**
     * Only a lower bound applies here, unlike the float getters around it, which clamp both ways.
     */
    public int getTribulationPerformancePotionCap() { return Math.max(1, this.TribulationPerformancePotionCap); }
    public void setTribulationPerformancePotionCap(int TribulationPerformancePotionCap) { this.TribulationPerformancePotionCap = TribulationPerformancePotionCap; }

    /**
     * The upper bound of 1.5 equals the secret realm default, so raising the value in a document
     * has no effect beyond 1.5, while lowering it still does.
     */
    public float getAuspiciousSecretRealmPercent() { return Math.max(0.0f, Math.min(1.5f, this.AuspiciousSecretRealmPercent)); }
    public void setAuspiciousSecretRealmPercent(float AuspiciousSecretRealmPercent) { this.AuspiciousSecretRealmPercent = AuspiciousSecretRealmPercent; }
    public float getAuspiciousWeatherResonancePercent() { return Math.max(0.0f, Math.min(1.5f, this.AuspiciousWeatherResonancePercent)); }
    public void setAuspiciousWeatherResonancePercent(float AuspiciousWeatherResonancePercent) { this.AuspiciousWeatherResonancePercent = AuspiciousWeatherResonancePercent; }
    // Sacrifice penalties are clamped to zero or below.
    public float getSacrificeItemPenaltyPercent() { return Math.max(-4.0f, Math.min(0.0f, this.SacrificeItemPenaltyPercent)); }
    public void setSacrificeItemPenaltyPercent(float SacrificeItemPenaltyPercent) { this.SacrificeItemPenaltyPercent = SacrificeItemPenaltyPercent; }
    public float getSacrificeItemPenaltyMaxPercent() { return Math.max(-50.0f, Math.min(0.0f, this.SacrificeItemPenaltyMaxPercent)); }
    public void setSacrificeItemPenaltyMaxPercent(float SacrificeItemPenaltyMaxPercent) { this.SacrificeItemPenaltyMaxPercent = SacrificeItemPenaltyMaxPercent; }
    public float getSacrificeWardPillPenaltyPercent() { return Math.max(-4.0f, Math.min(0.0f, this.SacrificeWardPillPenaltyPercent)); }
    public void setSacrificeWardPillPenaltyPercent(float SacrificeWardPillPenaltyPercent) { this.SacrificeWardPillPenaltyPercent = SacrificeWardPillPenaltyPercent; }
    /**
     * For example, a stored -20 reads unchanged, -70 reads as -50, and 5 reads as 0.
     */
    public float getSacrificeTotalPenaltyFloorPercent() { return Math.max(-50.0f, Math.min(0.0f, this.SacrificeTotalPenaltyFloorPercent)); }
    public void setSacrificeTotalPenaltyFloorPercent(float SacrificeTotalPenaltyFloorPercent) { this.SacrificeTotalPenaltyFloorPercent = SacrificeTotalPenaltyFloorPercent; }
    // Clamped to 5%..100%.
    public float getBreakthroughCombinedMultiplierFloor() { return Math.max(0.05f, Math.min(1.0f, this.BreakthroughCombinedMultiplierFloor)); }
    /**
     * Stored as a fraction rather than a percent: the default 0.25 means 25%, and 0.01 reads as
     * 0.05.
     */
    public void setBreakthroughCombinedMultiplierFloor(float BreakthroughCombinedMultiplierFloor) { this.BreakthroughCombinedMultiplierFloor = BreakthroughCombinedMultiplierFloor; }
}
