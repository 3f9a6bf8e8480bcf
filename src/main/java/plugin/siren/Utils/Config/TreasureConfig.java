/*
 * Holds the tunables for buried ruin caches and sealed vaults, which are read from and written to
 * disk through CODEC. CODEC builds each instance with the no-arg constructor, so every field
 * starts at its initializer until a stored value replaces it. There are three free-text
 * description fields, and each has a matching *Default field. ifConfigUpdate compares each
 * description with its default and restores it, so edited descriptions are overwritten while every
 * numeric, boolean and id tunable keeps its loaded value. Getters return stored values without
 * bounding them, and several ids and the vault chance have no setter, so those change only through
 * a load.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Tunables for hidden ruin caches and sealed vaults: where and how often they are buried, how
 * they are found and claimed, the guardians of a vault and what each pays. Read and written through
 * CODEC; only the name, version and the description strings are ever forced back to defaults.
 */
public class TreasureConfig {
    /**
     * Each key string is the name stored on disk, so renaming one stops the codec from reading a
     * value saved under the old name. The " " entry always writes a single space.
     */
    public static final BuilderCodec<TreasureConfig> CODEC = BuilderCodec.<TreasureConfig>builder(
                    TreasureConfig.class, TreasureConfig::new)
            .append(new KeyedCodec<String>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName
            ).add()
            .append(new KeyedCodec<Integer>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion
            ).add()
            .append(new KeyedCodec<String>(" ",Codec.STRING),
                    (config,value)->config.Space = value,
                    config -> " "
            ).add()

            .append(new KeyedCodec<Boolean>("Treasure-Enabled",Codec.BOOLEAN),
                    (config, value)-> config.TreasureEnabled = value,
                    config -> config.TreasureEnabled
            ).add()

            .append(new KeyedCodec<Integer>("Sense-Detection-Range-Chunks",Codec.INTEGER),
                    (config, value)-> config.SenseDetectionRangeChunks = value,
                    config -> config.SenseDetectionRangeChunks
            ).add()

            .append(new KeyedCodec<Float>("Claim-Radius-Blocks",Codec.FLOAT),
                    (config, value)-> config.ClaimRadiusBlocks = value,
                    config -> config.ClaimRadiusBlocks
            ).add()

            .append(new KeyedCodec<String>("Description-Treasure",Codec.STRING),
                    (config, value)-> config.TreasureDesc = value,
                    config -> config.TreasureDesc
            ).add()

            .append(new KeyedCodec<Float>("Schedule-Interval-Min-Minutes",Codec.FLOAT),
                    (config, value)-> config.ScheduleIntervalMinMinutes = value,
                    config -> config.ScheduleIntervalMinMinutes
            ).add()

            .append(new KeyedCodec<Float>("Schedule-Interval-Max-Minutes",Codec.FLOAT),
                    (config, value)-> config.ScheduleIntervalMaxMinutes = value,
                    config -> config.ScheduleIntervalMaxMinutes
            ).add()

            .append(new KeyedCodec<Integer>("Schedule-Anchor-Min-Radius-Chunks",Codec.INTEGER),
                    (config, value)-> config.ScheduleAnchorMinRadiusChunks = value,
                    config -> config.ScheduleAnchorMinRadiusChunks
            ).add()

            .append(new KeyedCodec<Integer>("Schedule-Anchor-Max-Radius-Chunks",Codec.INTEGER),
                    (config, value)-> config.ScheduleAnchorMaxRadiusChunks = value,
                    config -> config.ScheduleAnchorMaxRadiusChunks
            ).add()

            .append(new KeyedCodec<Integer>("Min-Separation-Chunks",Codec.INTEGER),
                    (config, value)-> config.MinSeparationChunks = value,
                    config -> config.MinSeparationChunks
            ).add()

            .append(new KeyedCodec<Integer>("Cache-Max-Concurrent-Per-World",Codec.INTEGER),
                    (config, value)-> config.CacheMaxConcurrentPerWorld = value,
                    config -> config.CacheMaxConcurrentPerWorld
            ).add()

            .append(new KeyedCodec<Integer>("Vault-Max-Concurrent-Per-World",Codec.INTEGER),
                    (config, value)-> config.VaultMaxConcurrentPerWorld = value,
                    config -> config.VaultMaxConcurrentPerWorld
            ).add()

            .append(new KeyedCodec<Float>("Vault-Spawn-Chance",Codec.FLOAT),
                    (config, value)-> config.VaultSpawnChance = value,
                    config -> config.VaultSpawnChance
            ).add()

            .append(new KeyedCodec<String>("Description-Treasure-Schedule",Codec.STRING),
                    (config, value)-> config.ScheduleDesc = value,
                    config -> config.ScheduleDesc
            ).add()

            .append(new KeyedCodec<Float>("Cache-Reward-Qi",Codec.FLOAT),
                    (config, value)-> config.CacheRewardQi = value,
                    config -> config.CacheRewardQi
            ).add()

            .append(new KeyedCodec<Float>("Cache-Reward-Manual-Chance",Codec.FLOAT),
                    (config, value)-> config.CacheRewardManualChance = value,
                    config -> config.CacheRewardManualChance
            ).add()

            .append(new KeyedCodec<Float>("Cache-Reward-Material-Chance",Codec.FLOAT),
                    (config, value)-> config.CacheRewardMaterialChance = value,
                    config -> config.CacheRewardMaterialChance
            ).add()

            .append(new KeyedCodec<String>("Cache-Reward-Material-Item-Id",Codec.STRING),
                    (config, value)-> config.CacheRewardMaterialItemId = value,
                    config -> config.CacheRewardMaterialItemId
            ).add()

            .append(new KeyedCodec<String>("Vault-Instance-Name",Codec.STRING),
                    (config, value)-> config.VaultInstanceName = value,
                    config -> config.VaultInstanceName
            ).add()

            .append(new KeyedCodec<String>("Vault-Guardian-Role-Id",Codec.STRING),
                    (config, value)-> config.VaultGuardianRoleId = value,
                    config -> config.VaultGuardianRoleId
            ).add()

            .append(new KeyedCodec<Integer>("Vault-Guardian-Count-Min",Codec.INTEGER),
                    (config, value)-> config.VaultGuardianCountMin = value,
                    config -> config.VaultGuardianCountMin
            ).add()

            .append(new KeyedCodec<Integer>("Vault-Guardian-Count-Max",Codec.INTEGER),
                    (config, value)-> config.VaultGuardianCountMax = value,
                    config -> config.VaultGuardianCountMax
            ).add()

            .append(new KeyedCodec<Float>("Vault-Guardian-Max-Health",Codec.FLOAT),
                    (config, value)-> config.VaultGuardianMaxHealth = value,
                    config -> config.VaultGuardianMaxHealth
            ).add()

            .append(new KeyedCodec<Float>("Vault-Reward-Qi",Codec.FLOAT),
                    (config, value)-> config.VaultRewardQi = value,
                    config -> config.VaultRewardQi
            ).add()

            .append(new KeyedCodec<Float>("Vault-Reward-Manual-Chance",Codec.FLOAT),
                    (config, value)-> config.VaultRewardManualChance = value,
                    config -> config.VaultRewardManualChance
            ).add()

            .append(new KeyedCodec<Boolean>("Vault-Reward-Material-Guaranteed",Codec.BOOLEAN),
                    (config, value)-> config.VaultRewardMaterialGuaranteed = value,
                    config -> config.VaultRewardMaterialGuaranteed
            ).add()

            .append(new KeyedCodec<Float>("Vault-Reward-Material-Chance",Codec.FLOAT),
                    (config, value)-> config.VaultRewardMaterialChance = value,
                    config -> config.VaultRewardMaterialChance
            ).add()

            .append(new KeyedCodec<String>("Vault-Reward-Material-Item-Id",Codec.STRING),
                    (config, value)-> config.VaultRewardMaterialItemId = value,
                    config -> config.VaultRewardMaterialItemId
            ).add()

            .append(new KeyedCodec<String>("Description-Treasure-Rewards",Codec.STRING),
                    (config, value)-> config.RewardsDesc = value,
                    config -> config.RewardsDesc
            ).add()

            .build();

    /**
     * The *Default fields are the reference values ifConfigUpdate restores.
     */
    private String ConfigNameDefault = "Treasure Config";
    /**
     * Reads the default field declared just above. If that default were moved below this line, the
     * this-qualified forward reference would read null, and ifConfigUpdate's equalsIgnoreCase call
     * on ConfigName would throw unless a load had replaced it.
     */
    private String ConfigName = this.ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    /**
     * ConfigVersion starts at 1, which ifConfigUpdate treats as current; only a stored value below
     * 1 is raised.
     */
    private int ConfigVersion = this.ConfigVersionDefault;

    /**
     * Master switch, stored and returned exactly as loaded or set.
     */
    private boolean TreasureEnabled = true;
    /**
     * Distance in whole chunks. The getter does not bound it, so 0 or a negative value reaches
     * callers unchanged.
     */
    private int SenseDetectionRangeChunks = 4;
    /**
     * Distance in blocks as a float, 3.0F by default, and unbounded like the other tunables.
     */
    private float ClaimRadiusBlocks = 3.0F;
    /**
     * Reference text for TreasureDesc; ifConfigUpdate restores it whenever the stored text differs
     * other than by letter case.
     */
    private String TreasureDescDefault = "Ruin caches and sealed vaults lie buried and unmarked; nothing shows them but a Precise spirit sense, which feels the nearest one within Sense-Detection-Range-Chunks chunks and points the way. Standing within Claim-Radius-Blocks of a cache, /cultivation treasure claim opens it; the same distance from a vault, /cultivation treasure enter breaks its seal and carries you inside, and /cultivation treasure leave brings you back. A site is claimed once, by whoever gets there first. Treasure-Enabled off hides and freezes all of it.";
    /**
     * Follows the same ordering rule as ConfigName: it is initialized from the default above it,
     * so the two start equal and a fresh instance reports no update for this text.
     */
    private String TreasureDesc = this.TreasureDescDefault;

    /**
     * Interval bounds in minutes, 20 to 60 by default. Nothing in this class checks that the
     * minimum stays at or below the maximum, so both are passed on exactly as read.
     */
    private float ScheduleIntervalMinMinutes = 20.0F;
    private float ScheduleIntervalMaxMinutes = 60.0F;
    /**
     * Anchor distance range in chunks, 4 to 12 by default. Like the interval pair, the two ends
     * are independent fields with no ordering enforced here.
     */
    private int ScheduleAnchorMinRadiusChunks = 4;
    private int ScheduleAnchorMaxRadiusChunks = 12;
    /**
     * Spacing in chunks between unclaimed sites, 6 by default.
     */
    private int MinSeparationChunks = 6;
    /**
     * Per-world caps on unclaimed sites, held separately for caches (4) and vaults (1).
     */
    private int CacheMaxConcurrentPerWorld = 4;
    private int VaultMaxConcurrentPerWorld = 1;
    /**
     * A fraction in the 0 to 1 range according to the schedule description text, 0.2 by default.
     * It has a getter but no setter, so only a read through CODEC can change it.
     */
    private float VaultSpawnChance = 0.2F;
    /**
     * Reference text for ScheduleDesc, restored by ifConfigUpdate on any change other than letter
     * case.
     */
    private String ScheduleDescDefault = "Each world buries a new site every Schedule-Interval-Min-Minutes to Schedule-Interval-Max-Minutes (drawn afresh each time), Schedule-Anchor-Min-Radius-Chunks to Schedule-Anchor-Max-Radius-Chunks chunks from a random player there, never within Min-Separation-Chunks of another unclaimed site and never on a sect's land or under a formation or abode ward. The roll makes a vault with Vault-Spawn-Chance (0-1) while the world holds fewer than Vault-Max-Concurrent-Per-World unclaimed vaults, and a cache otherwise, while it holds fewer than Cache-Max-Concurrent-Per-World unclaimed caches. A world already at both caps simply waits for the next roll.";
    private String ScheduleDesc = this.ScheduleDescDefault;

    /**
     * Cache payout is a Qi amount plus two independent chances, each a fraction; the item id names
     * what the material roll grants.
     */
    private float CacheRewardQi = 150.0F;
    private float CacheRewardManualChance = 0.1F;
    private float CacheRewardMaterialChance = 0.5F;
    /**
     * Item id string with no setter, so it changes only when CODEC reads the file.
     */
    private String CacheRewardMaterialItemId = "Cultivation_ForgingMaterial_Common";

    /**
     * Vault instance name and guardian role id are plain strings with getters only; the rewards
     * description text says a blank role id leaves the vault unguarded.
     */
    private String VaultInstanceName = "Cultivation_RuinVault";
    private String VaultGuardianRoleId = "Cultivation_RuinGuardian";
    /**
     * Guardian count range is 2 to 4 by default, with a per-guardian max health of 400. No
     * ordering check links the min and max counts.
     */
    private int VaultGuardianCountMin = 2;
    private int VaultGuardianCountMax = 4;
    private float VaultGuardianMaxHealth = 400.0F;
    /**
     * Vault payout defaults exceed a cache's: 600 versus 150 Qi, and 0.35 versus 0.1 manual
     * chance.
     */
    private float VaultRewardQi = 600.0F;
    private float VaultRewardManualChance = 0.35F;
    /**
     * According to the rewards description text, true grants the material outright and false falls
     * back to VaultRewardMaterialChance; the two fields are stored independently.
     */
    private boolean VaultRewardMaterialGuaranteed = true;
    private float VaultRewardMaterialChance = 0.75F;
    private String VaultRewardMaterialItemId = "Cultivation_ForgingMaterial_Common";
    /**
     * Reference text for RewardsDesc, restored by ifConfigUpdate on any change other than letter
     * case.
     */
    private String RewardsDescDefault = "A cache pays Cache-Reward-Qi Qi, a manual with Cache-Reward-Manual-Chance and one Cache-Reward-Material-Item-Id with Cache-Reward-Material-Chance (chances 0-1). Breaking a vault's seal pays Vault-Reward-Qi Qi, a manual with Vault-Reward-Manual-Chance, one Vault-Reward-Material-Item-Id (always with Vault-Reward-Material-Guaranteed, otherwise with Vault-Reward-Material-Chance) and a roll for a ruin relic - then opens a Vault-Instance-Name instance where Vault-Guardian-Count-Min to Vault-Guardian-Count-Max Vault-Guardian-Role-Id guardians of Vault-Guardian-Max-Health health wait before the vault doorway. A blank role id leaves the vault unguarded.";
    /**
     * Starts equal to its default, like the other description fields, so only an edited file makes
     * ifConfigUpdate reset it.
     */
    private String RewardsDesc = this.RewardsDescDefault;

    /**
     * Holds whatever was read for the " " key but is never written back.
     */
    private String Space = " ";

    /**
     * CODEC creates instances through TreasureConfig::new, so this constructor must keep taking no
     * arguments for loading to work.
     */
    public TreasureConfig() {
    }

    /**
     * Returns true when at least one field was reset to its default. Only the name, a version
     * below 1 and the description strings are reset; every tunable keeps what was loaded.
     */
    public boolean ifConfigUpdate(){
        // Set by any of the five checks below and never cleared, so the result is the OR of all
        // resets. Every check runs even after an earlier one has fired, so all five fields are
        // restored in one call.
        boolean configUpdated=false;

        // Compared ignoring case, so a stored "treasure config" is kept and counts as no change,
        // while "Loot Config" is replaced by the default.
        if(!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)){
            configUpdated=true;
            this.ConfigName= this.ConfigNameDefault;
        }
        // Only versions of 0 or below are raised to 1. A stored 3, for instance, stays at 3 and
        // does not count as an update.
        if(1 > this.ConfigVersion){
            configUpdated=true;
            this.ConfigVersion= this.ConfigVersionDefault;
        }
        // Each description is compared the same way as the name, so a file whose text was only
        // recapitalized keeps that text and adds nothing to the result.
        if(!this.TreasureDesc.equalsIgnoreCase(this.TreasureDescDefault)){
            configUpdated = true;
            this.TreasureDesc = this.TreasureDescDefault;
        }
        if(!this.ScheduleDesc.equalsIgnoreCase(this.ScheduleDescDefault)){
            configUpdated = true;
            this.ScheduleDesc = this.ScheduleDescDefault;
        }
        if(!this.RewardsDesc.equalsIgnoreCase(this.RewardsDescDefault)){
            configUpdated = true;
            this.RewardsDesc = this.RewardsDescDefault;
        }

        // True means at least one in-memory value now differs from what was read.
        return configUpdated;
    }

    /**
     * Raw accessors: each returns its field exactly as loaded or set, with no clamping applied.
     */
    public boolean isTreasureEnabled() { return this.TreasureEnabled; }
    public void setTreasureEnabled(boolean value) { this.TreasureEnabled = value; }

    /**
     * Setters here only assign the field; nothing in them writes to disk, so a change is kept on
     * disk only if the instance is later encoded through CODEC.
     */
    public int getSenseDetectionRangeChunks() { return this.SenseDetectionRangeChunks; }
    public void setSenseDetectionRangeChunks(int value) { this.SenseDetectionRangeChunks = value; }

    public float getClaimRadiusBlocks() { return this.ClaimRadiusBlocks; }
    public void setClaimRadiusBlocks(float value) { this.ClaimRadiusBlocks = value; }

    /**
     * Minimum and maximum are read separately, so a caller gets the pair as stored even when the
     * minimum exceeds the maximum.
     */
    public float getScheduleIntervalMinMinutes() { return this.ScheduleIntervalMinMinutes; }
    public void setScheduleIntervalMinMinutes(float value) { this.ScheduleIntervalMinMinutes = value; }

    public float getScheduleIntervalMaxMinutes() { return this.ScheduleIntervalMaxMinutes; }
    public void setScheduleIntervalMaxMinutes(float value) { this.ScheduleIntervalMaxMinutes = value; }

    public int getScheduleAnchorMinRadiusChunks() { return this.ScheduleAnchorMinRadiusChunks; }
    public void setScheduleAnchorMinRadiusChunks(int value) { this.ScheduleAnchorMinRadiusChunks = value; }

    public int getScheduleAnchorMaxRadiusChunks() { return this.ScheduleAnchorMaxRadiusChunks; }
    public void setScheduleAnchorMaxRadiusChunks(int value) { this.ScheduleAnchorMaxRadiusChunks = value; }

    public int getMinSeparationChunks() { return this.MinSeparationChunks; }
    public void setMinSeparationChunks(int value) { this.MinSeparationChunks = value; }

    public int getCacheMaxConcurrentPerWorld() { return this.CacheMaxConcurrentPerWorld; }
    public void setCacheMaxConcurrentPerWorld(int value) { this.CacheMaxConcurrentPerWorld = value; }

    public int getVaultMaxConcurrentPerWorld() { return this.VaultMaxConcurrentPerWorld; }
    public void setVaultMaxConcurrentPerWorld(int value) { this.VaultMaxConcurrentPerWorld = value; }

    /**
     * Getter only, because the vault chance has no setter.
     */
    public float getVaultSpawnChance() { return this.VaultSpawnChance; }

    public float getCacheRewardQi() { return this.CacheRewardQi; }
    public void setCacheRewardQi(float value) { this.CacheRewardQi = value; }

    public float getCacheRewardManualChance() { return this.CacheRewardManualChance; }
    public void setCacheRewardManualChance(float value) { this.CacheRewardManualChance = value; }

    public float getCacheRewardMaterialChance() { return this.CacheRewardMaterialChance; }
    public void setCacheRewardMaterialChance(float value) { this.CacheRewardMaterialChance = value; }

    /**
     * This id, VaultInstanceName, VaultGuardianRoleId and VaultRewardMaterialItemId have getters
     * only and hold whatever text the file supplied.
     */
    public String getCacheRewardMaterialItemId() { return this.CacheRewardMaterialItemId; }

    public String getVaultInstanceName() { return this.VaultInstanceName; }

    public String getVaultGuardianRoleId() { return this.VaultGuardianRoleId; }

    /**
     * Guardian counts are returned as stored, so a min of 4 with a max of 2 comes back exactly
     * that way.
     */
    public int getVaultGuardianCountMin() { return this.VaultGuardianCountMin; }
    public void setVaultGuardianCountMin(int value) { this.VaultGuardianCountMin = value; }

    public int getVaultGuardianCountMax() { return this.VaultGuardianCountMax; }
    public void setVaultGuardianCountMax(int value) { this.VaultGuardianCountMax = value; }

    public float getVaultGuardianMaxHealth() { return this.VaultGuardianMaxHealth; }
    public void setVaultGuardianMaxHealth(float value) { this.VaultGuardianMaxHealth = value; }

    public float getVaultRewardQi() { return this.VaultRewardQi; }
    public void setVaultRewardQi(float value) { this.VaultRewardQi = value; }

    public float getVaultRewardManualChance() { return this.VaultRewardManualChance; }
    public void setVaultRewardManualChance(float value) { this.VaultRewardManualChance = value; }

    /**
     * Reads only the flag; this getter does not consult VaultRewardMaterialChance.
     */
    public boolean isVaultRewardMaterialGuaranteed() { return this.VaultRewardMaterialGuaranteed; }
    public void setVaultRewardMaterialGuaranteed(boolean value) { this.VaultRewardMaterialGuaranteed = value; }

    public float getVaultRewardMaterialChance() { return this.VaultRewardMaterialChance; }
    public void setVaultRewardMaterialChance(float value) { this.VaultRewardMaterialChance = value; }

    /**
     * Shares its default item id with the cache material, but the two are stored and read
     * separately, so changing one in the file leaves the other as loaded.
     */
    public String getVaultRewardMaterialItemId() { return this.VaultRewardMaterialItemId; }
}
