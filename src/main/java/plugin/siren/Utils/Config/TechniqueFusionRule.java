/*
 * Holds one fusion recipe: two parent technique ids that combine into a result technique, gated by
 * a required realm and priced by Qi cost, failure chance and cooldown. CODEC maps each config key
 * onto a private field through setter and getter lambdas, on an instance made by the no-argument
 * constructor. Numeric getters clamp the stored values when read instead of checking them at load,
 * and getParam looks up numeric tuning values in the Params array.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import javax.annotation.Nullable;

import plugin.siren.ECS.Realms.CultivationRealm;

public class TechniqueFusionRule {

    public static final BuilderCodec<TechniqueFusionRule> CODEC = BuilderCodec.builder(TechniqueFusionRule.class, TechniqueFusionRule::new)
            .append(new KeyedCodec<>("Id", Codec.STRING), (Rule, Value) -> Rule.Id = Value, Rule -> Rule.Id).add()
            .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN), (Rule, Value) -> Rule.Enabled = Value, Rule -> Rule.Enabled).add()
            .append(new KeyedCodec<>("ParentA", Codec.STRING), (Rule, Value) -> Rule.ParentA = Value, Rule -> Rule.ParentA).add()
            .append(new KeyedCodec<>("ParentB", Codec.STRING), (Rule, Value) -> Rule.ParentB = Value, Rule -> Rule.ParentB).add()
            .append(new KeyedCodec<>("ResultTechnique", Codec.STRING), (Rule, Value) -> Rule.ResultTechnique = Value, Rule -> Rule.ResultTechnique).add()
            .append(new KeyedCodec<>("Required-Realm", Codec.STRING), (Rule, Value) -> Rule.RequiredRealm = Value, Rule -> Rule.RequiredRealm).add()
            .append(new KeyedCodec<>("Qi-Cost", Codec.FLOAT), (Rule, Value) -> Rule.QiCost = Value, Rule -> Rule.QiCost).add()
            .append(new KeyedCodec<>("Failure-Chance-Percent", Codec.FLOAT), (Rule, Value) -> Rule.FailureChancePercent = Value, Rule -> Rule.FailureChancePercent).add()
            .append(new KeyedCodec<>("Cooldown-Seconds", Codec.FLOAT), (Rule, Value) -> Rule.CooldownSeconds = Value, Rule -> Rule.CooldownSeconds).add()
            .append(new KeyedCodec<>("Consume-Parents", Codec.BOOLEAN), (Rule, Value) -> Rule.ConsumeParents = Value, Rule -> Rule.ConsumeParents).add()
            .append(new KeyedCodec<>("Params", ArrayCodec.ofBuilderCodec(TechniqueParam.CODEC, TechniqueParam[]::new)), (Rule, Value) -> Rule.Params = Value, Rule -> Rule.Params).add()
            .build();

    private String Id = "";
    private boolean Enabled = true;
    private String ParentA = "";
    private String ParentB = "";
    private String ResultTechnique = "";
    private String RequiredRealm = "";
    private float QiCost = 0.0F;
    private float FailureChancePercent = 0.0F;
    private float CooldownSeconds = 0.0F;
    private boolean ConsumeParents = true;
    /**
     * Starts empty rather than null, so getParam finds nothing and returns the fallback; a null
     * array passed to the constructor is also handled there.
     */
    private TechniqueParam[] Params = new TechniqueParam[0];

    public TechniqueFusionRule() {
    }

    public TechniqueFusionRule(String Id, boolean Enabled, String ParentA, String ParentB, String ResultTechnique,
                               String RequiredRealm, float QiCost, float FailureChancePercent,
                               float CooldownSeconds, boolean ConsumeParents, TechniqueParam[] Params) {
        this.Id = Id;
        this.Enabled = Enabled;
        this.ParentA = ParentA;
        this.ParentB = ParentB;
        this.ResultTechnique = ResultTechnique;
        this.RequiredRealm = RequiredRealm;
        this.QiCost = QiCost;
        this.FailureChancePercent = FailureChancePercent;
        this.CooldownSeconds = CooldownSeconds;
        this.ConsumeParents = ConsumeParents;
        this.Params = Params;
    }

    public String getId() { return Id; }
    public boolean isEnabled() { return Enabled; }
    public String getParentA() { return ParentA; }
    public String getParentB() { return ParentB; }
    public String getResultTechnique() { return ResultTechnique; }

    /**
     * Resolves the stored name through CultivationRealm.fromName on every call; as annotated, the
     * result may be null.
     */
    @Nullable
    public CultivationRealm getRequiredRealm() { return CultivationRealm.fromName(RequiredRealm); }

    /**
     * Negative stored costs read as 0, so -3 becomes 0, while positive values pass through
     * unchanged.
     */
    public float getQiCost() { return Math.max(0.0F, QiCost); }
    /**
     * Clamped into 0..100 when read: a stored 150 returns 100 and -5 returns 0.
     */
    public float getFailureChancePercent() { return Math.max(0.0F, Math.min(100.0F, FailureChancePercent)); }
    public float getCooldownSeconds() { return Math.max(0.0F, CooldownSeconds); }
    public boolean isConsumeParents() { return ConsumeParents; }

    /**
     * Linear scan that returns the value of the first entry whose key matches ignoring case, so
     * with duplicate keys the earliest entry wins; null entries are skipped and no match returns
     * fallback. key must be non-null because equalsIgnoreCase is called on it.
     */
    public float getParam(String key, float fallback) {
        if (Params == null) return fallback;
        for (TechniqueParam Param : Params) {
            if (Param != null && key.equalsIgnoreCase(Param.getKey())) return Param.getValue();
        }
        return fallback;
    }
}
