package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class SkillTreeConfig {
    /**
     * Each entry pairs a file key with a setter used on decode and a getter used on encode. The
     * " " key always encodes a literal space, whatever value was decoded for it.
     */
    public static final BuilderCodec<SkillTreeConfig> CODEC = BuilderCodec.builder(SkillTreeConfig.class, SkillTreeConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, value) -> config.Space = value, config -> " ").add()
            .append(new KeyedCodec<>("Skill-Points-Per-Advancement", Codec.INTEGER),
                    (config, value) -> config.PointsPerAdvancement = value, config -> config.PointsPerAdvancement).add()
            .append(new KeyedCodec<>("Skill-Points-Per-Breakthrough", Codec.INTEGER),
                    (config, value) -> config.PointsPerBreakthrough = value, config -> config.PointsPerBreakthrough).add()
            .append(new KeyedCodec<>("Description-Skill-Points", Codec.STRING),
                    (config, value) -> config.PointsDesc = value, config -> config.PointsDesc).add()
            .append(new KeyedCodec<>("Qi-Cost-Reduction-Cap-Percent", Codec.FLOAT),
                    (config, value) -> config.QiCostReductionCapPercent = value, config -> config.QiCostReductionCapPercent).add()
            .append(new KeyedCodec<>("Description-Qi-Cost-Reduction-Cap", Codec.STRING),
                    (config, value) -> config.QiCostReductionCapDesc = value, config -> config.QiCostReductionCapDesc).add()
            .append(new KeyedCodec<>("Respec-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.RespecEnabled = value, config -> config.RespecEnabled).add()
            .append(new KeyedCodec<>("Description-Respec", Codec.STRING),
                    (config, value) -> config.RespecDesc = value, config -> config.RespecDesc).add()
            .build();

    /**
     * The initializers below are the defaults for any key absent from the file. They are also the
     * targets ifConfigUpdate resets to.
     */
    private String ConfigNameDefault = "Skill Tree Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * Final so the value compared against in ifConfigUpdate cannot drift at runtime. Raise it when
     * the stored format changes.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private int PointsPerAdvancement = 1;
    private int PointsPerBreakthrough = 2;

    private String PointsDescDefault = "Every sub-stage advancement earns Skill-Points-Per-Advancement skill points, and a breakthrough into a new realm earns Skill-Points-Per-Breakthrough on top of that. Points are spent on the passive skill tree (/cultivation skilltree): nine branches radiate from the centre and are walked outward node by node, and a keystone between two neighbouring branches needs the outermost node of both. Being demoted a stage takes back one advancement's worth of unspent points; nodes already bought stay.";
    private String PointsDesc = PointsDescDefault;

    /**
     * A percentage: 30 caps the summed Qi Cost Reduction of the tree at thirty percent.
     */
    private float QiCostReductionCapPercent = 30f;

    private String QiCostReductionCapDescDefault = "The Harmony branch lowers how much Qi each rank-up costs. However many of its nodes are held, the summed reduction never exceeds Qi-Cost-Reduction-Cap-Percent, read live, so lowering it takes effect immediately without anyone re-buying nodes.";
    private String QiCostReductionCapDesc = QiCostReductionCapDescDefault;

    private boolean RespecEnabled = true;

    private String RespecDescDefault = "Respec-Enabled allows /cultivation respec, which forgets every node a cultivator bought and returns all the points spent on them. Nodes granted for free (by quests or an admin) are kept and refund nothing.";
    private String RespecDesc = RespecDescDefault;

    /**
     * Receives whatever the " " key held on decode. Encoding ignores this field and always writes
     * " ".
     */
    private String Space = " ";

    /**
     * Brings a loaded config back in line with this build and reports whether anything changed, so
     * the caller knows to write the file back out. Only the name, the version and the description
     * texts are reset; every tunable keeps the value the file held.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // The version is only ever raised, never lowered.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        if (!PointsDesc.equalsIgnoreCase(PointsDescDefault)) {
            configUpdated = true;
            PointsDesc = PointsDescDefault;
        }
        if (!QiCostReductionCapDesc.equalsIgnoreCase(QiCostReductionCapDescDefault)) {
            configUpdated = true;
            QiCostReductionCapDesc = QiCostReductionCapDescDefault;
        }
        if (!RespecDesc.equalsIgnoreCase(RespecDescDefault)) {
            configUpdated = true;
            RespecDesc = RespecDescDefault;
        }
        return configUpdated;
    }

    /**
     * The point awards never go below 0, so a negative value in the file grants nothing rather
     * than taking points away. Setters change only the in-memory object.
     */
    public int getPointsPerAdvancement() { return Math.max(0, PointsPerAdvancement); }
    public void setPointsPerAdvancement(int value) { this.PointsPerAdvancement = value; }
    public int getPointsPerBreakthrough() { return Math.max(0, PointsPerBreakthrough); }
    public void setPointsPerBreakthrough(int value) { this.PointsPerBreakthrough = value; }
    public float getQiCostReductionCapPercent() { return QiCostReductionCapPercent; }
    public void setQiCostReductionCapPercent(float value) { this.QiCostReductionCapPercent = value; }
    public boolean isRespecEnabled() { return RespecEnabled; }
    public void setRespecEnabled(boolean value) { this.RespecEnabled = value; }
}
