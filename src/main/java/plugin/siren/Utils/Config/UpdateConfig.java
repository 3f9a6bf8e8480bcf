package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Settings of the update check: whether the published version manifest is polled, how often, and
 * whether admins are told in game when a newer version is out. The build-integrity check is not
 * governed by anything here; it always runs.
 */
public class UpdateConfig {
    /**
     * The " " key always writes a single space, whatever was read under it.
     */
    public static final BuilderCodec<UpdateConfig> CODEC = BuilderCodec.builder(UpdateConfig.class, UpdateConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, i) -> o.ConfigName = i, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, i) -> o.ConfigVersion = i, o -> o.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (o, i) -> o.Space = i, o -> " ").add()
            .append(new KeyedCodec<>("Update-Check-Enabled", Codec.BOOLEAN), (o, i) -> o.UpdateCheckEnabled = i, o -> o.UpdateCheckEnabled).add()
            .append(new KeyedCodec<>("Announce-Updates-To-Admins", Codec.BOOLEAN), (o, i) -> o.AnnounceUpdatesToAdmins = i, o -> o.AnnounceUpdatesToAdmins).add()
            .append(new KeyedCodec<>("Update-Check-Interval-Hours", Codec.INTEGER), (o, i) -> o.UpdateCheckIntervalHours = i, o -> o.UpdateCheckIntervalHours).add()
            .append(new KeyedCodec<>("Description-Updates", Codec.STRING), (o, i) -> o.UpdatesDesc = i, o -> o.UpdatesDesc).add()
            .build();

    private String ConfigNameDefault = "Update Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = 1;

    private boolean UpdateCheckEnabled = true;
    private boolean AnnounceUpdatesToAdmins = true;
    private int UpdateCheckIntervalHours = 6;

    private String UpdatesDescDefault = "Update-Check-Enabled asks the published version manifest, once when the server starts and then every Update-Check-Interval-Hours (at least 1), whether a newer version of Cultivation is out; a newer one is written to the server log with its download link. With Announce-Updates-To-Admins, a player holding the cultivation.admin permission is also told when they join. Turning the check off changes nothing in play. The build-integrity check, which compares the installed file with the published build, is not an update check: it always runs and no setting here skips it.";
    private String UpdatesDesc = UpdatesDescDefault;

    private String Space = " ";

    /**
     * Restores the name and description to their defaults and raises an older version, returning
     * true if any changed. The switches and the interval are never reset.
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
        if (!this.UpdatesDesc.equalsIgnoreCase(this.UpdatesDescDefault)) {
            Update = true;
            this.UpdatesDesc = this.UpdatesDescDefault;
        }

        return Update;
    }

    public boolean isUpdateCheckEnabled() { return this.UpdateCheckEnabled; }
    public void setUpdateCheckEnabled(boolean value) { this.UpdateCheckEnabled = value; }

    public boolean isAnnounceUpdatesToAdmins() { return this.AnnounceUpdatesToAdmins; }
    public void setAnnounceUpdatesToAdmins(boolean value) { this.AnnounceUpdatesToAdmins = value; }

    /**
     * Reads at least 1, so a stored 0 or negative value cannot make the check run continuously.
     * The raw value is kept and is what the codec writes back.
     */
    public int getUpdateCheckIntervalHours() { return Math.max(1, this.UpdateCheckIntervalHours); }
    public void setUpdateCheckIntervalHours(int value) { this.UpdateCheckIntervalHours = value; }
}
