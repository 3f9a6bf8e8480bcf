package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Realms.CultivationRealm;

/**
 * Per-art config decoded by CODEC, one entry of BeastConfig's Beast-Arts list. What Power means
 * depends on the art: damage for the striking arts, a percentage for the buffing ones (see
 * BuiltInBeastArts).
 */
public class BeastArtRule {

    public static final BuilderCodec<BeastArtRule> CODEC = BuilderCodec.builder(BeastArtRule.class, BeastArtRule::new)
            .append(new KeyedCodec<>("Id", Codec.STRING), (Rule, Value) -> Rule.Id = Value, Rule -> Rule.Id).add()
            .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN), (Rule, Value) -> Rule.Enabled = Value, Rule -> Rule.Enabled).add()
            .append(new KeyedCodec<>("Unlock-Realm", Codec.STRING), (Rule, Value) -> Rule.UnlockRealm = Value, Rule -> Rule.UnlockRealm).add()
            .append(new KeyedCodec<>("Cooldown-Seconds", Codec.FLOAT), (Rule, Value) -> Rule.CooldownSeconds = Value, Rule -> Rule.CooldownSeconds).add()
            .append(new KeyedCodec<>("Range", Codec.FLOAT), (Rule, Value) -> Rule.Range = Value, Rule -> Rule.Range).add()
            .append(new KeyedCodec<>("Power-Base", Codec.FLOAT), (Rule, Value) -> Rule.PowerBase = Value, Rule -> Rule.PowerBase).add()
            .append(new KeyedCodec<>("Power-Per-Level", Codec.FLOAT), (Rule, Value) -> Rule.PowerPerLevel = Value, Rule -> Rule.PowerPerLevel).add()
            .append(new KeyedCodec<>("Duration-Seconds", Codec.FLOAT), (Rule, Value) -> Rule.DurationSeconds = Value, Rule -> Rule.DurationSeconds).add()
            .append(new KeyedCodec<>("Damage-Type", Codec.STRING), (Rule, Value) -> Rule.DamageType = Value, Rule -> Rule.DamageType).add()
            .build();

    private String Id = "";
    private boolean Enabled = true;
    /**
     * A CultivationRealm constant name. An unknown name reads as Body Refinement, so the art is
     * open from the start rather than locked forever.
     */
    private String UnlockRealm = CultivationRealm.BODY_REFINEMENT.name();
    private float CooldownSeconds = 10.0F;
    private float Range = 6.0F;
    private float PowerBase = 0.0F;
    private float PowerPerLevel = 0.0F;
    private float DurationSeconds = 0.0F;
    /**
     * A damage cause id; blank means physical.
     */
    private String DamageType = "";

    public BeastArtRule() {
    }

    public BeastArtRule(String Id, String UnlockRealm, float CooldownSeconds, float Range, float PowerBase,
                        float PowerPerLevel, float DurationSeconds, String DamageType) {
        this.Id = Id;
        this.UnlockRealm = UnlockRealm;
        this.CooldownSeconds = CooldownSeconds;
        this.Range = Range;
        this.PowerBase = PowerBase;
        this.PowerPerLevel = PowerPerLevel;
        this.DurationSeconds = DurationSeconds;
        this.DamageType = DamageType;
    }

    public String getId() { return Id; }
    public boolean isEnabled() { return Enabled; }

    @Nonnull
    public CultivationRealm getUnlockRealm() {
        CultivationRealm realm = CultivationRealm.fromName(UnlockRealm);
        return realm == null ? CultivationRealm.BODY_REFINEMENT : realm;
    }

    public float getCooldownSeconds() { return CooldownSeconds; }
    public float getRange() { return Range; }

    /**
     * Example: base 12 and 1.5 per level give 12 + 1.5 x 8 = 24 for a beast at global level 8.
     */
    public float getPower(int beastGlobalLevel) {
        return PowerBase + PowerPerLevel * Math.max(0, beastGlobalLevel);
    }

    public float getDurationSeconds() { return DurationSeconds; }
    public String getDamageType() { return DamageType; }
}
