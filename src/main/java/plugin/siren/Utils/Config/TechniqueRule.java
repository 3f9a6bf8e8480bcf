/*
 * Describes one technique: its element and damage type, unlock and realm gating, Qi cost and
 * cooldown, restriction flags and off-race overrides. CODEC decodes config keys into the private
 * fields of an instance built by the no-argument constructor. Code can also build a rule with the
 * positional constructor and then chain the fluent methods, each of which mutates this instance
 * and returns it. Comma-separated fields are parsed into lists on every read, and blank strings in
 * the nullable fields read back as null. Unlike the fusion rule, the cost, cooldown and off-race
 * numbers are returned without clamping.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.DaoElement;

public class TechniqueRule {

    /**
     * Config files must match these key strings, not the field names; some keys are hyphenated and
     * some, like "RequiredRace" and "Elements", are not.
     */
    public static final BuilderCodec<TechniqueRule> CODEC = BuilderCodec.builder(TechniqueRule.class, TechniqueRule::new)
            .append(new KeyedCodec<>("Id", Codec.STRING), (Rule, Value) -> Rule.Id = Value, Rule -> Rule.Id).add()
            .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN), (Rule, Value) -> Rule.Enabled = Value, Rule -> Rule.Enabled).add()
            .append(new KeyedCodec<>("Dao-Specific", Codec.BOOLEAN), (Rule, Value) -> Rule.DaoSpecific = Value, Rule -> Rule.DaoSpecific).add()
            .append(new KeyedCodec<>("Required-Element", Codec.STRING), (Rule, Value) -> Rule.RequiredElement = Value, Rule -> Rule.RequiredElement).add()
            .append(new KeyedCodec<>("RequiredRace", Codec.STRING), (Rule, Value) -> Rule.RequiredRace = Value, Rule -> Rule.RequiredRace).add()
            .append(new KeyedCodec<>("Elements", Codec.STRING), (Rule, Value) -> Rule.Elements = Value, Rule -> Rule.Elements).add()
            .append(new KeyedCodec<>("Damage-Type", Codec.STRING), (Rule, Value) -> Rule.DamageType = Value, Rule -> Rule.DamageType).add()
            .append(new KeyedCodec<>("Requires-Unlock", Codec.BOOLEAN), (Rule, Value) -> Rule.RequiresUnlock = Value, Rule -> Rule.RequiresUnlock).add()
            .append(new KeyedCodec<>("Charged", Codec.BOOLEAN), (Rule, Value) -> Rule.Charged = Value, Rule -> Rule.Charged).add()
            .append(new KeyedCodec<>("Requires-Unarmed", Codec.BOOLEAN), (Rule, Value) -> Rule.RequiresUnarmed = Value, Rule -> Rule.RequiresUnarmed).add()
            .append(new KeyedCodec<>("Requires-Gates", Codec.STRING), (Rule, Value) -> Rule.RequiresGates = Value, Rule -> Rule.RequiresGates).add()
            .append(new KeyedCodec<>("Fusion-Only", Codec.BOOLEAN), (Rule, Value) -> Rule.FusionOnly = Value, Rule -> Rule.FusionOnly).add()
            .append(new KeyedCodec<>("Pact-Only", Codec.BOOLEAN), (Rule, Value) -> Rule.PactOnly = Value, Rule -> Rule.PactOnly).add()
            .append(new KeyedCodec<>("Campaign-Only", Codec.BOOLEAN), (Rule, Value) -> Rule.CampaignOnly = Value, Rule -> Rule.CampaignOnly).add()
            .append(new KeyedCodec<>("Transcendent-Only", Codec.BOOLEAN), (Rule, Value) -> Rule.TranscendentOnly = Value, Rule -> Rule.TranscendentOnly).add()
            .append(new KeyedCodec<>("Grand-Dao-Only", Codec.BOOLEAN), (Rule, Value) -> Rule.GrandDaoOnly = Value, Rule -> Rule.GrandDaoOnly).add()
            .append(new KeyedCodec<>("Unlock-Realm", Codec.STRING), (Rule, Value) -> Rule.UnlockRealm = Value, Rule -> Rule.UnlockRealm).add()
            .append(new KeyedCodec<>("Qi-Cost", Codec.FLOAT), (Rule, Value) -> Rule.QiCost = Value, Rule -> Rule.QiCost).add()
            .append(new KeyedCodec<>("Cooldown-Seconds", Codec.FLOAT), (Rule, Value) -> Rule.CooldownSeconds = Value, Rule -> Rule.CooldownSeconds).add()
            .append(new KeyedCodec<>("Params", ArrayCodec.ofBuilderCodec(TechniqueParam.CODEC, TechniqueParam[]::new)), (Rule, Value) -> Rule.Params = Value, Rule -> Rule.Params).add()
            .append(new KeyedCodec<>("Shapeshift-Effect", Codec.STRING), (Rule, Value) -> Rule.ShapeshiftEffect = Value, Rule -> Rule.ShapeshiftEffect).add()
            .append(new KeyedCodec<>("Off-Race-Allowed", Codec.BOOLEAN), (Rule, Value) -> Rule.OffRaceAllowed = Value, Rule -> Rule.OffRaceAllowed).add()
            .append(new KeyedCodec<>("Off-Race-Unlock-Realm", Codec.STRING), (Rule, Value) -> Rule.OffRaceUnlockRealm = Value, Rule -> Rule.OffRaceUnlockRealm).add()
            .append(new KeyedCodec<>("Off-Race-Qi-Cost-Multiplier", Codec.FLOAT), (Rule, Value) -> Rule.OffRaceQiCostMultiplier = Value, Rule -> Rule.OffRaceQiCostMultiplier).add()
            .append(new KeyedCodec<>("Off-Race-Cooldown-Multiplier", Codec.FLOAT), (Rule, Value) -> Rule.OffRaceCooldownMultiplier = Value, Rule -> Rule.OffRaceCooldownMultiplier).add()
            .append(new KeyedCodec<>("Off-Race-Failure-Chance-Percent", Codec.FLOAT), (Rule, Value) -> Rule.OffRaceFailureChancePercent = Value, Rule -> Rule.OffRaceFailureChancePercent).add()
            .build();

    private String Id = "";
    private boolean Enabled = true;
    private boolean DaoSpecific = false;
    private String RequiredElement = "";
    private String RequiredRace = "";
    private String Elements = "";
    private String DamageType = "";
    private boolean RequiresUnlock = true;
    private boolean Charged = false;
    private boolean RequiresUnarmed = false;
    private String RequiresGates = "";
    private boolean FusionOnly = false;
    private boolean PactOnly = false;
    private boolean CampaignOnly = false;
    private boolean TranscendentOnly = false;
    private boolean GrandDaoOnly = false;
    /**
     * Kept as a raw name string; getUnlockRealm returns it unresolved, while getRequiredElement
     * resolves its own string through DaoElement.
     */
    private String UnlockRealm = "QI_CONDENSATION";
    private float QiCost = 0.0F;
    private float CooldownSeconds = 0.0F;
    private TechniqueParam[] Params = new TechniqueParam[0];
    private String ShapeshiftEffect = "";
    private boolean OffRaceAllowed = false;
    private String OffRaceUnlockRealm = "";
    /**
     * The three off-race numbers start at -1 and are returned as stored, so a rule that never
     * calls offRace or sets these keys reports -1 for each.
     */
    private float OffRaceQiCostMultiplier = -1.0F;
    private float OffRaceCooldownMultiplier = -1.0F;
    private float OffRaceFailureChancePercent = -1.0F;

    public TechniqueRule() {
    }

    /**
     * Sets only the core fields; RequiredRace, the restriction flags, gates, shapeshift effect and
     * off-race values keep their defaults until a fluent method changes them.
     */
    public TechniqueRule(String Id, boolean Enabled, boolean DaoSpecific, String RequiredElement, String Elements,
                         String DamageType, String UnlockRealm, float QiCost, float CooldownSeconds, TechniqueParam[] Params) {
        this.Id = Id;
        this.Enabled = Enabled;
        this.DaoSpecific = DaoSpecific;
        this.RequiredElement = RequiredElement;
        this.Elements = Elements;
        this.DamageType = DamageType;
        this.UnlockRealm = UnlockRealm;
        this.QiCost = QiCost;
        this.CooldownSeconds = CooldownSeconds;
        this.Params = Params;
    }

    public String getId() { return Id; }
    public boolean isEnabled() { return Enabled; }
    public boolean isDaoSpecific() { return DaoSpecific; }

    @Nullable
    public DaoElement getRequiredElement() { return DaoElement.fromName(RequiredElement); }

    @Nullable
    public String getRequiredRace() { return (RequiredRace == null || RequiredRace.isBlank()) ? null : RequiredRace; }

    /**
     * Mutates and returns this same instance, not a copy, so chaining on a rule held elsewhere
     * changes it for every holder; each fluent method below behaves the same way.
     */
    public TechniqueRule forRace(String RaceId) {
        this.RequiredRace = RaceId;
        return this;
    }

    /**
     * Builds a new list on each call by splitting on commas and passing each token, untrimmed, to
     * DaoElement.fromName. Tokens that resolve to null are skipped, and an element already in the
     * list is not added again, so the order of first appearance is kept. Null or blank input gives
     * an empty list.
     */
    public List<DaoElement> getElements() {
        List<DaoElement> Result = new ArrayList<>();
        if (Elements == null || Elements.isBlank()) return Result;
        for (String Token : Elements.split(",")) {
            DaoElement Element = DaoElement.fromName(Token);
            if (Element == null || Result.contains(Element)) continue;
            Result.add(Element);
        }
        return Result;
    }

    public String getDamageType() { return DamageType == null ? "" : DamageType; }
    public boolean isRequiresUnlock() { return RequiresUnlock; }

    /**
     * Clears RequiresUnlock, which defaults to true.
     */
    public TechniqueRule freelyAvailable() {
        this.RequiresUnlock = false;
        return this;
    }

    public TechniqueRule charged() {
        this.Charged = true;
        return this;
    }

    public boolean isCharged() { return Charged; }

    public TechniqueRule unarmedOnly() {
        this.RequiresUnarmed = true;
        return this;
    }

    public boolean isRequiresUnarmed() { return RequiresUnarmed; }

    /**
     * Unlike getElements, tokens are trimmed and kept as strings: " g1, g2,,g1 " yields [g1, g2],
     * with the empty token and the repeated g1 dropped.
     */
    public List<String> getRequiredGates() {
        List<String> Result = new ArrayList<>();
        if (RequiresGates == null || RequiresGates.isBlank()) return Result;
        for (String Token : RequiresGates.split(",")) {
            String Trimmed = Token.trim();
            if (!Trimmed.isEmpty() && !Result.contains(Trimmed)) Result.add(Trimmed);
        }
        return Result;
    }

    /**
     * Joins the ids with commas so getRequiredGates can split them again; a null array stores the
     * empty string and gives an empty gate list. An id that contains a comma comes back as two
     * gates.
     */
    public TechniqueRule requiresGates(String... GateIds) {
        this.RequiresGates = GateIds == null ? "" : String.join(",", GateIds);
        return this;
    }

    public TechniqueRule fusionOnly() {
        this.FusionOnly = true;
        return this;
    }

    public boolean isFusionOnly() { return FusionOnly; }

    public TechniqueRule pactOnly() {
        this.PactOnly = true;
        return this;
    }

    public boolean isPactOnly() { return PactOnly; }

    public TechniqueRule campaignOnly() {
        this.CampaignOnly = true;
        return this;
    }

    public boolean isCampaignOnly() { return CampaignOnly; }

    public TechniqueRule transcendentOnly() {
        this.TranscendentOnly = true;
        return this;
    }

    public boolean isTranscendentOnly() { return TranscendentOnly; }

    public TechniqueRule grandDaoOnly() {
        this.GrandDaoOnly = true;
        return this;
    }

    public boolean isGrandDaoOnly() { return GrandDaoOnly; }

    public String getUnlockRealm() { return UnlockRealm; }
    /**
     * Returned as stored, so a negative configured cost reaches the caller unchanged.
     */
    public float getQiCost() { return QiCost; }
    public float getCooldownSeconds() { return CooldownSeconds; }

    @Nullable
    public String getShapeshiftEffect() { return (ShapeshiftEffect == null || ShapeshiftEffect.isBlank()) ? null : ShapeshiftEffect; }

    public TechniqueRule shapeshiftEffect(String EffectId) {
        this.ShapeshiftEffect = EffectId;
        return this;
    }

    public boolean isOffRaceAllowed() { return OffRaceAllowed; }

    public TechniqueRule offRaceAllowed() {
        this.OffRaceAllowed = true;
        return this;
    }

    @Nullable
    public String getOffRaceUnlockRealm() { return (OffRaceUnlockRealm == null || OffRaceUnlockRealm.isBlank()) ? null : OffRaceUnlockRealm; }

    public float getOffRaceQiCostMultiplier() { return OffRaceQiCostMultiplier; }
    public float getOffRaceCooldownMultiplier() { return OffRaceCooldownMultiplier; }
    public float getOffRaceFailureChancePercent() { return OffRaceFailureChancePercent; }

    /**
     * Sets all four off-race values and enables off-race use; a null realm is stored as the empty
     * string, which getOffRaceUnlockRealm then reports as null.
     */
    public TechniqueRule offRace(@Nullable String UnlockRealm, float QiCostMultiplier, float CooldownMultiplier, float FailureChancePercent) {
        this.OffRaceAllowed = true;
        this.OffRaceUnlockRealm = UnlockRealm == null ? "" : UnlockRealm;
        this.OffRaceQiCostMultiplier = QiCostMultiplier;
        this.OffRaceCooldownMultiplier = CooldownMultiplier;
        this.OffRaceFailureChancePercent = FailureChancePercent;
        return this;
    }

    /**
     * Case-insensitive lookup where the first matching non-null entry wins; a null array or no
     * match returns fallback, and key must be non-null.
     */
    public float getParam(String key, float fallback) {
        if (Params == null) return fallback;
        for (TechniqueParam Param : Params) {
            if (Param != null && key.equalsIgnoreCase(Param.getKey())) return Param.getValue();
        }
        return fallback;
    }
}
