package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Settings of the web store link: whether purchases are looked up at all, how often the online
 * players are re-checked, and whether a player may ask for a re-check with
 * {@code /cultivation store recheck}.
 */
public class WebStoreConfig {
    /**
     * The " " key always writes a single space, whatever was read under it.
     */
    public static final BuilderCodec<WebStoreConfig> CODEC = BuilderCodec.builder(WebStoreConfig.class, WebStoreConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, i) -> o.ConfigName = i, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, i) -> o.ConfigVersion = i, o -> o.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (o, i) -> o.Space = i, o -> " ").add()
            .append(new KeyedCodec<>("Web-Store-Enabled", Codec.BOOLEAN), (o, i) -> o.WebStoreEnabled = i, o -> o.WebStoreEnabled).add()
            .append(new KeyedCodec<>("Web-Store-Link", Codec.STRING), (o, i) -> o.WebStoreLink = i, o -> o.WebStoreLink).add()
            .append(new KeyedCodec<>("Check-Interval-Hours", Codec.INTEGER), (o, i) -> o.CheckIntervalHours = i, o -> o.CheckIntervalHours).add()
            .append(new KeyedCodec<>("Allow-Recheck-Command", Codec.BOOLEAN), (o, i) -> o.AllowRecheckCommand = i, o -> o.AllowRecheckCommand).add()
            .append(new KeyedCodec<>("Recheck-Cooldown-Seconds", Codec.INTEGER), (o, i) -> o.RecheckCooldownSeconds = i, o -> o.RecheckCooldownSeconds).add()
            .append(new KeyedCodec<>("Description-Web-Store", Codec.STRING), (o, i) -> o.WebStoreDesc = i, o -> o.WebStoreDesc).add()
            .build();

    private String ConfigNameDefault = "Web Store Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = 1;

    private boolean WebStoreEnabled = true;
    private String WebStoreLink = "https://store.example/cultivation";
    private int CheckIntervalHours = 6;
    private boolean AllowRecheckCommand = true;
    private int RecheckCooldownSeconds = 300;

    private String WebStoreDescDefault = "Web-Store-Enabled links the server to the Cultivation web store: a player's purchases are looked up when they join and then every Check-Interval-Hours (at least 1) while they stay online, and each purchased package unlocks its benefit - for the built-in ones a cosmetic title, worn from the Identity page. A purchase the store does not report is not granted, and a store title whose purchase is no longer reported is taken off at the next join. Web-Store-Link is the page /cultivation store points players to. With Allow-Recheck-Command a player can ask for an immediate look-up with /cultivation store recheck, at most once every Recheck-Cooldown-Seconds. With the link off, store titles are hidden and cannot be worn, and nothing is looked up.";
    private String WebStoreDesc = WebStoreDescDefault;

    private String Space = " ";

    /**
     * Restores the name and description to their defaults and raises an older version, returning
     * true if any changed. The switches, the link and the timings are never reset.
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
        if (!this.WebStoreDesc.equalsIgnoreCase(this.WebStoreDescDefault)) {
            Update = true;
            this.WebStoreDesc = this.WebStoreDescDefault;
        }

        return Update;
    }

    public boolean isWebStoreEnabled() { return this.WebStoreEnabled; }
    public void setWebStoreEnabled(boolean value) { this.WebStoreEnabled = value; }

    public String getWebStoreLink() { return this.WebStoreLink; }

    /**
     * Reads at least 1, so a stored 0 or negative value cannot make the look-ups run continuously.
     */
    public int getCheckIntervalHours() { return Math.max(1, this.CheckIntervalHours); }
    public void setCheckIntervalHours(int value) { this.CheckIntervalHours = value; }

    public boolean isAllowRecheckCommand() { return this.AllowRecheckCommand; }
    public void setAllowRecheckCommand(boolean value) { this.AllowRecheckCommand = value; }

    // A negative stored value reads as 0 (no cooldown).
    public int getRecheckCooldownSeconds() { return Math.max(0, this.RecheckCooldownSeconds); }
    public void setRecheckCooldownSeconds(int value) { this.RecheckCooldownSeconds = value; }
}
