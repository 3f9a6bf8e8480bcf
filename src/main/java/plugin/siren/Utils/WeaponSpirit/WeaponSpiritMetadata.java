package plugin.siren.Utils.WeaponSpirit;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * Persisted Weapon Spirit state stored on the bearer's spiritingot weapon under
 * the {@value WeaponSpiritMetadata#KEY} metadata key.
 *
 * <p>Level unlocks the perks and Devotion scales their strength. Downstream
 * systems read from this record rather than holding duplicate state.
 */
public class WeaponSpiritMetadata {

    /** Metadata key both the manager and any downstream reader use. */
    public static final String KEY = "WeaponSpirit";

    /**
     * Each field is persisted under its own key. The lambdas write the fields directly and skip
     * the blank-for-null handling in the setters, so a decoded string field can end up null. The
     * string getters therefore re-apply that fallback when read.
     */
    public static final BuilderCodec<WeaponSpiritMetadata> CODEC = BuilderCodec.builder(WeaponSpiritMetadata.class, WeaponSpiritMetadata::new)
        .append(new KeyedCodec<>("Awakened", Codec.BOOLEAN),
            (state, value) -> state.awakened = value, state -> state.awakened).add()
        .append(new KeyedCodec<>("Level", Codec.INTEGER),
            (state, value) -> state.level = value, state -> state.level).add()
        .append(new KeyedCodec<>("Xp", Codec.FLOAT),
            (state, value) -> state.xp = value, state -> state.xp).add()
        .append(new KeyedCodec<>("Kills", Codec.INTEGER),
            (state, value) -> state.kills = value, state -> state.kills).add()
        .append(new KeyedCodec<>("NurtureTotal", Codec.FLOAT),
            (state, value) -> state.nurtureTotal = value, state -> state.nurtureTotal).add()
        .append(new KeyedCodec<>("LastNurtureMillis", Codec.LONG),
            (state, value) -> state.lastNurtureMillis = value, state -> state.lastNurtureMillis).add()
        .append(new KeyedCodec<>("BondedArt", Codec.STRING),
            (state, value) -> state.bondedArt = value, state -> state.bondedArt).add()
        .append(new KeyedCodec<>("LastNearDeathMillis", Codec.LONG),
            (state, value) -> state.lastNearDeathMillis = value, state -> state.lastNearDeathMillis).add()
        .append(new KeyedCodec<>("SpiritId", Codec.STRING),
            (state, value) -> state.spiritId = value, state -> state.spiritId).add()
        .append(new KeyedCodec<>("Temperament", Codec.STRING),
            (state, value) -> state.temperament = value, state -> state.temperament).add()
        .append(new KeyedCodec<>("Devotion", Codec.FLOAT),
            (state, value) -> state.devotion = value, state -> state.devotion).add()
        .append(new KeyedCodec<>("LastDevotionMillis", Codec.LONG),
            (state, value) -> state.lastDevotionMillis = value, state -> state.lastDevotionMillis).add()
        .append(new KeyedCodec<>("SpiritName", Codec.STRING),
            (state, value) -> state.spiritName = value, state -> state.spiritName).add()
        .append(new KeyedCodec<>("LastNameChangeMillis", Codec.LONG),
            (state, value) -> state.lastNameChangeMillis = value, state -> state.lastNameChangeMillis).add()
        .build();

    /**
     * Binds CODEC to KEY so every reader and writer of the item metadata uses the same entry name.
     */
    public static final KeyedCodec<WeaponSpiritMetadata> KEYED_CODEC =
        new KeyedCodec<>(KEY, CODEC);

    /** Set once the spirit is awakened. */
    private boolean awakened;
    /** Current Weapon Spirit level once awakened. */
    private int level;
    /** XP banked toward the next Weapon Spirit level. */
    private float xp;
    /** Total killing blows credited while this record has been carried. */
    private int kills;
    /** Total Qi contributed while cultivating. */
    private float nurtureTotal;
    /** Server epoch millis of the last successful nurture tick. */
    private long lastNurtureMillis;
    /** Per-weapon art id chosen at bonding, or blank for class-default only. */
    private String bondedArt = "";
    /** Server epoch millis of the last near-death event that consumed this weapon's Weapon
     *  Spirit charge, or {@code 0} if it has never triggered. Cooldown source of truth. */
    private long lastNearDeathMillis;
    /** Rolled identity for this spiritingot. */
    private String spiritId = "";
    /** Rolled behavior for this spiritingot. */
    private String temperament = "";
    /** Accumulated Devotion. */
    private float devotion;
    /**
     * Server epoch millis of the last Devotion gain, or 0 if there has been none.
     */
    private long lastDevotionMillis;
    /** Player-chosen name, or blank. */
    private String spiritName = "";
    /**
     * Server epoch millis of the last rename, or 0 if the spirit was never named.
     */
    private long lastNameChangeMillis;

    /** @return {@code true} once this record represents an awakened Weapon Spirit. */
    public boolean isAwakened() {
        return this.awakened;
    }

    /** Marks this weapon's Weapon Spirit awakened (or back inert when {@code false}). */
    public void setAwakened(boolean awakened) {
        this.awakened = awakened;
    }

    /** @return current Weapon Spirit level. */
    public int getLevel() {
        return this.level;
    }

    /** Sets the current Weapon Spirit level. */
    public void setLevel(int level) {
        this.level = level;
    }

    /** @return XP banked toward the next level. */
    public float getXp() {
        return this.xp;
    }

    /** Sets the XP banked toward the next level. */
    public void setXp(float xp) {
        this.xp = xp;
    }

    /** Adds combat XP toward the next level. */
    public void addXp(float amount) {
        // Only accumulates. This record never caps xp or raises level by itself, and a negative
        // amount lowers the banked xp.
        this.xp += amount;
    }

    /** @return total kills credited while carrying this spiritingot. */
    public int getKills() {
        return this.kills;
    }

    /** Restores a persisted kill count. */
    public void setKills(int kills) {
        this.kills = kills;
    }

    /** Adds one credited kill. */
    public void addKill() {
        // Plain int increment, so the count wraps negative past Integer.MAX_VALUE.
        this.kills++;
    }

    /** @return total Qi integrated while this spiritingot stayed equipped. */
    public float getNurtureTotal() {
        return this.nurtureTotal;
    }

    /** Adds Qi contributed by this spiritingot to its long-term cultivation total. */
    public void addNurtureTotal(float amount) {
        // The amount is added as given, with no sign check.
        this.nurtureTotal += amount;
    }

    /** @return server epoch millis of the last successful nurture tick, or {@code 0} if never. */
    public long getLastNurtureMillis() {
        return this.lastNurtureMillis;
    }

    /** Sets the server epoch-millis timestamp of the most recent nurture tick. */
    public void setLastNurtureMillis(long lastNurtureMillis) {
        this.lastNurtureMillis = lastNurtureMillis;
    }

    /** @return the per-weapon art id chosen at bonding, or {@code ""} for class-default only. */
    public String getBondedArt() {
        // The null check covers a value the codec wrote straight into the field, not only values
        // that came through the setter.
        return this.bondedArt == null ? "" : this.bondedArt;
    }

    /** Sets the per-weapon art id chosen at bonding (or blank to clear). */
    public void setBondedArt(String bondedArt) {
        // Null is stored as "", so a null argument clears the bonded art just as a blank one does.
        this.bondedArt = bondedArt == null ? "" : bondedArt;
    }

    /** @return server epoch millis of the last near-death trigger, or {@code 0} if it has never fired. */
    public long getLastNearDeathMillis() {
        return this.lastNearDeathMillis;
    }

    /** Records the near-death timestamp. {@code 0} clears the cooldown. */
    public void setLastNearDeathMillis(long lastNearDeathMillis) {
        this.lastNearDeathMillis = lastNearDeathMillis;
    }

    /** @return rolled spirit id, or blank. */
    @Nonnull
    public String getSpiritId() {
        return this.spiritId == null ? "" : this.spiritId;
    }

    /**
     * Null is stored as "", so getSpiritId never returns null.
     */
    public void setSpiritId(String spiritId) {
        this.spiritId = spiritId == null ? "" : spiritId;
    }

    /** @return rolled temperament name, or blank. */
    @Nonnull
    public String getTemperament() {
        return this.temperament == null ? "" : this.temperament;
    }

    /**
     * Stored as given. Names other than the exact WeaponSpiritTemperament constant names are later
     * read back as HAUGHTY by the voice lines.
     */
    public void setTemperament(String temperament) {
        this.temperament = temperament == null ? "" : temperament;
    }

    /** @return accumulated Devotion. */
    public float getDevotion() {
        return this.devotion;
    }

    /**
     * Stored as given, with no clamp and no timestamp update. Pair it with setLastDevotionMillis
     * when the gain should be recorded.
     */
    public void setDevotion(float devotion) {
        this.devotion = devotion;
    }

    /** @return server epoch millis of the last devotion gain, or {@code 0}. */
    public long getLastDevotionMillis() {
        return this.lastDevotionMillis;
    }

    /**
     * 0 means Devotion has never been gained.
     */
    public void setLastDevotionMillis(long lastDevotionMillis) {
        this.lastDevotionMillis = lastDevotionMillis;
    }

    /** @return the player-chosen name, or blank. */
    @Nonnull
    public String getSpiritName() {
        return this.spiritName == null ? "" : this.spiritName;
    }

    /**
     * Null is stored as "". A non-blank value replaces the temperament prefix on every voice line.
     */
    public void setSpiritName(String spiritName) {
        this.spiritName = spiritName == null ? "" : spiritName;
    }

    /** @return server epoch millis of the last naming, or {@code 0}. */
    public long getLastNameChangeMillis() {
        return this.lastNameChangeMillis;
    }

    /**
     * 0 means the spirit has never been renamed.
     */
    public void setLastNameChangeMillis(long lastNameChangeMillis) {
        this.lastNameChangeMillis = lastNameChangeMillis;
    }

}
