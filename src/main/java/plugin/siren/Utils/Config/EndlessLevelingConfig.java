package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Settings of the bridge to the optional Endless Leveling mod: which of Cultivation's bonuses are
 * handed over to it instead of being applied here, and how strongly. Only read while Endless
 * Leveling is installed.
 */
public class EndlessLevelingConfig {
    /**
     * The " " key always writes a single space, whatever was read under it.
     */
    public static final BuilderCodec<EndlessLevelingConfig> CODEC = BuilderCodec.builder(EndlessLevelingConfig.class, EndlessLevelingConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, i) -> o.ConfigName = i, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, i) -> o.ConfigVersion = i, o -> o.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (o, i) -> o.Space = i, o -> " ").add()
            .append(new KeyedCodec<>("Handoff-Health", Codec.BOOLEAN), (o, i) -> o.HandoffHealth = i, o -> o.HandoffHealth).add()
            .append(new KeyedCodec<>("Handoff-Damage", Codec.BOOLEAN), (o, i) -> o.HandoffDamage = i, o -> o.HandoffDamage).add()
            .append(new KeyedCodec<>("Handoff-Health-Scale", Codec.FLOAT), (o, i) -> o.HandoffHealthScale = i, o -> o.HandoffHealthScale).add()
            .append(new KeyedCodec<>("Handoff-Damage-Scale", Codec.FLOAT), (o, i) -> o.HandoffDamageScale = i, o -> o.HandoffDamageScale).add()
            .append(new KeyedCodec<>("Description-Endless-Leveling", Codec.STRING), (o, i) -> o.EndlessLevelingDesc = i, o -> o.EndlessLevelingDesc).add()
            .build();

    private String ConfigNameDefault = "Endless Leveling Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = 1;

    private boolean HandoffHealth = true;
    private boolean HandoffDamage = true;
    private float HandoffHealthScale = 1.0f;
    private float HandoffDamageScale = 1.0f;

    private String EndlessLevelingDescDefault = "Only used when the Endless Leveling mod (Airijko:EndlessLevelingCore) is installed; without it Cultivation applies its own max health and damage and nothing here is read. Both mods raise max health and outgoing damage, and on top of each other they would stack. With Handoff-Health, Cultivation stops putting its health bonus on the player and hands it to Endless Leveling instead, multiplied by Handoff-Health-Scale (1.0 hands over the full bonus, 0.5 half of it). With Handoff-Damage, Cultivation stops scaling its cultivators' blows and hands its damage multiplier over, with only Handoff-Damage-Scale of the part above 1.0 kept (a x1.4 multiplier at scale 0.5 is handed over as x1.2). A handoff switched off leaves that bonus with Cultivation and hands nothing over for it. The body-tempering damage reduction is always applied by Cultivation and is only reported to Endless Leveling.";
    private String EndlessLevelingDesc = EndlessLevelingDescDefault;

    private String Space = " ";

    /**
     * Restores the name and description to their defaults and raises an older version, returning
     * true if any changed. The switches and scales are never reset.
     */
    public boolean ifConfigUpdate() {
        boolean Update = false;

        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            Update = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            Update = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }
        if (!this.EndlessLevelingDesc.equalsIgnoreCase(this.EndlessLevelingDescDefault)) {
            Update = true;
            this.EndlessLevelingDesc = this.EndlessLevelingDescDefault;
        }

        return Update;
    }

    public boolean isHandoffHealth() { return this.HandoffHealth; }
    public void setHandoffHealth(boolean value) { this.HandoffHealth = value; }

    public boolean isHandoffDamage() { return this.HandoffDamage; }
    public void setHandoffDamage(boolean value) { this.HandoffDamage = value; }

    // A negative stored scale reads as 0, so a handed-over bonus never turns into a penalty.
    public float getHandoffHealthScale() { return Math.max(0f, this.HandoffHealthScale); }
    public void setHandoffHealthScale(float value) { this.HandoffHealthScale = value; }

    public float getHandoffDamageScale() { return Math.max(0f, this.HandoffDamageScale); }
    public void setHandoffDamageScale(float value) { this.HandoffDamageScale = value; }
}
