package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nullable;

import plugin.siren.ECS.Realms.CultivationRealm;

/**
 * One rung of the technique mastery ladder (see TechniqueConfig's Description-Mastery). A rung is
 * reached when the cultivator's realm, the art's XP and the extra manuals studied into it all meet
 * its requirements; its three multipliers then apply to the art.
 */
public class MasteryStageRule {

    /**
     * Key spellings must match the config files exactly.
     */
    public static final BuilderCodec<MasteryStageRule> CODEC = BuilderCodec.builder(MasteryStageRule.class, MasteryStageRule::new)
            .append(new KeyedCodec<>("Name", Codec.STRING), (Rule, Value) -> Rule.Name = Value, Rule -> Rule.Name).add()
            .append(new KeyedCodec<>("Required-Realm", Codec.STRING), (Rule, Value) -> Rule.RequiredRealm = Value, Rule -> Rule.RequiredRealm).add()
            .append(new KeyedCodec<>("Required-Xp", Codec.FLOAT), (Rule, Value) -> Rule.RequiredXp = Value, Rule -> Rule.RequiredXp).add()
            .append(new KeyedCodec<>("Required-Manuals", Codec.INTEGER), (Rule, Value) -> Rule.RequiredManuals = Value, Rule -> Rule.RequiredManuals).add()
            .append(new KeyedCodec<>("Power-Multiplier", Codec.FLOAT), (Rule, Value) -> Rule.PowerMultiplier = Value, Rule -> Rule.PowerMultiplier).add()
            .append(new KeyedCodec<>("Qi-Cost-Multiplier", Codec.FLOAT), (Rule, Value) -> Rule.QiCostMultiplier = Value, Rule -> Rule.QiCostMultiplier).add()
            .append(new KeyedCodec<>("Cooldown-Multiplier", Codec.FLOAT), (Rule, Value) -> Rule.CooldownMultiplier = Value, Rule -> Rule.CooldownMultiplier).add()
            .build();

    private String Name = "";
    /**
     * A realm name; blank (or any name fromName cannot resolve) means no realm requirement.
     */
    private String RequiredRealm = "";
    private float RequiredXp = 0.0F;
    private int RequiredManuals = 0;
    private float PowerMultiplier = 1.0F;
    private float QiCostMultiplier = 1.0F;
    private float CooldownMultiplier = 1.0F;

    public MasteryStageRule() {
    }

    public MasteryStageRule(String Name, String RequiredRealm, float RequiredXp, int RequiredManuals,
                            float PowerMultiplier, float QiCostMultiplier, float CooldownMultiplier) {
        this.Name = Name;
        this.RequiredRealm = RequiredRealm;
        this.RequiredXp = RequiredXp;
        this.RequiredManuals = RequiredManuals;
        this.PowerMultiplier = PowerMultiplier;
        this.QiCostMultiplier = QiCostMultiplier;
        this.CooldownMultiplier = CooldownMultiplier;
    }

    /**
     * Null when the rung asks for no realm.
     */
    @Nullable
    public CultivationRealm getRequiredRealm() { return CultivationRealm.fromName(RequiredRealm); }

    /**
     * A negative requirement reads as 0, which every progress meets.
     */
    public float getRequiredXp() { return Math.max(0.0F, RequiredXp); }
    public int getRequiredManuals() { return Math.max(0, RequiredManuals); }

    /**
     * Multipliers are floored at 0 so a misconfigured rung can neither invert damage nor pay out
     * Qi or negative cooldowns.
     */
    public float getPowerMultiplier() { return Math.max(0.0F, PowerMultiplier); }
    public float getQiCostMultiplier() { return Math.max(0.0F, QiCostMultiplier); }
    public float getCooldownMultiplier() { return Math.max(0.0F, CooldownMultiplier); }
}
