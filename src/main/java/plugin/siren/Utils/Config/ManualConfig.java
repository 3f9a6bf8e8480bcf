/*
 * Decoding starts from the field defaults and overwrites each field whose key is present, with the
 * Manuals key decoding an array of ManualEntry through the nested ManualEntry.CODEC. Values are
 * stored exactly as read. The getters do the checking on every read: they clamp chances to 0-1,
 * floor weights at 0, trim ids, and turn null into empty text or an empty array. ifConfigUpdate
 * works on the decoded state. Its true result signals that the in-memory copy now differs from
 * what was loaded.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Settings for cultivation manuals - the drop chances of the ways a manual is found and the manual
 * table itself - loaded and saved through CODEC. ifConfigUpdate resets the name, version and
 * descriptions from code; the tunables and the manual table are left as loaded.
 */
public class ManualConfig {

    /**
     * Each entry binds a file key to a field, so renaming a key orphans the stored value.
     */
    public static final BuilderCodec<ManualConfig> CODEC = BuilderCodec.builder(ManualConfig.class, ManualConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (t, v) -> t.ConfigName = v, t -> t.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (t, v) -> t.ConfigVersion = v, t -> t.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (t, v) -> t.Space = v, t -> " ").add()
            .append(new KeyedCodec<>("Manuals-Enabled", Codec.BOOLEAN), (t, v) -> t.ManualsEnabled = v, t -> t.ManualsEnabled).add()
            .append(new KeyedCodec<>("Manual-Consumed-On-Use", Codec.BOOLEAN), (t, v) -> t.ManualConsumedOnUse = v, t -> t.ManualConsumedOnUse).add()
            .append(new KeyedCodec<>("Manual-Tribulation-Drop-Chance", Codec.FLOAT), (t, v) -> t.ManualTribulationDropChance = v, t -> t.ManualTribulationDropChance).add()
            .append(new KeyedCodec<>("Manual-Demonic-Cultivator-Drop-Chance", Codec.FLOAT), (t, v) -> t.ManualDemonicCultivatorDropChance = v, t -> t.ManualDemonicCultivatorDropChance).add()
            .append(new KeyedCodec<>("Manual-Demonic-Cultivator-Npc-Roles", Codec.STRING), (t, v) -> t.ManualDemonicCultivatorNpcRoles = v, t -> t.ManualDemonicCultivatorNpcRoles).add()
            .append(new KeyedCodec<>("Manual-Player-Kill-Drop-Chance", Codec.FLOAT), (t, v) -> t.ManualPlayerKillDropChance = v, t -> t.ManualPlayerKillDropChance).add()
            .append(new KeyedCodec<>("Description-Manuals", Codec.STRING), (t, v) -> t.ManualsDesc = v, t -> t.ManualsDesc).add()
            .append(new KeyedCodec<>("Manuals", ArrayCodec.ofBuilderCodec(ManualEntry.CODEC, ManualEntry[]::new)), (t, v) -> t.Manuals = v, t -> t.Manuals).add()
            .append(new KeyedCodec<>("Description-Manual-Table", Codec.STRING), (t, v) -> t.ManualTableDesc = v, t -> t.ManualTableDesc).add()
            .build();

    /**
     * One row of the manual table: the manual item, what reading it teaches (a technique id,
     * "random" for a random art the reader could comprehend, or a skill-tree node id) and its
     * weight in the random drop table.
     */
    public static class ManualEntry {

        /** Instances start from the field defaults; each key present overwrites its field as given. */
        public static final BuilderCodec<ManualEntry> CODEC = BuilderCodec.builder(ManualEntry.class, ManualEntry::new)
                .append(new KeyedCodec<>("Item-Id", Codec.STRING), (e, v) -> e.ItemId = v, e -> e.ItemId).add()
                .append(new KeyedCodec<>("Technique-Id", Codec.STRING), (e, v) -> e.TechniqueId = v, e -> e.TechniqueId).add()
                .append(new KeyedCodec<>("Skill-Node-Id", Codec.STRING), (e, v) -> e.SkillNodeId = v, e -> e.SkillNodeId).add()
                .append(new KeyedCodec<>("Drop-Weight", Codec.FLOAT), (e, v) -> e.DropWeight = v, e -> e.DropWeight).add()
                .build();

        /**
         * These defaults apply to any entry whose file object leaves out a key, so an entry with
         * no keys at all becomes one with empty ids and weight 1.
         */
        private String ItemId = "";
        private String TechniqueId = "";
        private String SkillNodeId = "";
        private float DropWeight = 1.0F;

        /**
         * ManualEntry.CODEC creates each entry through this constructor before it applies the
         * decoded keys.
         */
        public ManualEntry() {}

        /**
         * Used for the built-in table. Values are kept as passed, so trimming and flooring still
         * happen only in the getters.
         */
        public ManualEntry(String itemId, String techniqueId, String skillNodeId, float dropWeight) {
            this.ItemId = itemId;
            this.TechniqueId = techniqueId;
            this.SkillNodeId = skillNodeId;
            this.DropWeight = dropWeight;
        }

        public String getItemId() {
            // Null reads as empty and surrounding spaces are dropped, so "
            // Cultivation_Manual_IronBody " and "Cultivation_Manual_IronBody" are equal once read.
            return ItemId == null ? "" : ItemId.trim();
        }

        /**
         * Same normalisation as the item id. A blank result is what lets the skill node id take
         * over, as the Iron Sinew default entry relies on.
         */
        public String getTechniqueId() {
            return TechniqueId == null ? "" : TechniqueId.trim();
        }

        public String getSkillNodeId() {
            return SkillNodeId == null ? "" : SkillNodeId.trim();
        }

        /** Floored at 0; a weight of 0 keeps the manual out of the random drop table. */
        public float getDropWeight() {
            // For example, a weight of -2 read from the file comes back as 0.
            return Math.max(0.0F, DropWeight);
        }
    }

    /** Not in CODEC; ifConfigUpdate restores ConfigName to it whenever the loaded name differs. */
    private String ConfigNameDefault = "Manual Config";
    /**
     * Field initialisers run top to bottom, so ConfigNameDefault has to stay declared above the
     * field it seeds.
     */
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    /**
     * ifConfigUpdate only raises the version, so a file that claims a higher version keeps it.
     */
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Read and written raw through isManualsEnabled and setManualsEnabled, with no checking.
     */
    private boolean ManualsEnabled = true;
    private boolean ManualConsumedOnUse = true;
    // Chances are fractions (0.05 means 5%).
    private float ManualTribulationDropChance = 0.05F;
    /**
     * 0.15 reads as a 15% chance. Values outside 0-1 stay stored but are clamped by the getter.
     */
    private float ManualDemonicCultivatorDropChance = 0.15F;
    /** Comma-separated NPC role names, matched ignoring case; blank means no NPC counts. */
    private String ManualDemonicCultivatorNpcRoles = "Cultivation_DemonicCultivator";
    /**
     * Default 10%, with the same 0-1 clamp on read.
     */
    private float ManualPlayerKillDropChance = 0.1F;
    /**
     * ifConfigUpdate compares ManualsDesc with this text, ignoring case, and puts this text back
     * on any other difference. Edits to the description in the file therefore do not survive an
     * update check.
     */
    private String ManualsDescDefault = "Manuals-Enabled is the master toggle for cultivation manuals. Reading a manual (using the item) teaches what it holds - a technique, a random art the reader could comprehend, or a skill-tree node - and, with Manual-Consumed-On-Use, uses the manual up; without it the manual can be passed on. A manual of a technique the reader already knows is studied into that technique's mastery instead (see Description-Mastery in the technique config) and is used up the same way; one that teaches nothing - a skill-tree node already known, something the reader is not yet eligible for, or a known technique at its peak mastery or with mastery off - is kept. Manuals are found: surviving a tribulation rolls Manual-Tribulation-Drop-Chance, slaying one of the Manual-Demonic-Cultivator-Npc-Roles (comma-separated NPC roles) rolls Manual-Demonic-Cultivator-Drop-Chance, and slaying another cultivator rolls Manual-Player-Kill-Drop-Chance for a manual of something the fallen cultivator knew. Secret realms, rivals, rifts and treasure caches roll their own chances from the same table.";
    private String ManualsDesc = ManualsDescDefault;

    /**
     * CODEC replaces this whole array whenever the Manuals key is present, so a file list replaces
     * the eleven built-in entries rather than adding to them. Read as shares, the default weights
     * sum to 22. Iron Body's 3 is then 3/22, about 13.6% of random drops, and Thunderclap
     * Descent's 0.5 is about 2.3%.
     */
    private ManualEntry[] Manuals = {
            new ManualEntry("Cultivation_Manual_IronBody", "iron_body", "", 3.0F),
            new ManualEntry("Cultivation_Manual_QiInfusion", "qi_infusion", "", 3.0F),
            new ManualEntry("Cultivation_Manual_CloudStep", "cloud_step", "", 3.0F),
            new ManualEntry("Cultivation_Manual_IronSinew", "", "resilience_1", 3.0F),
            new ManualEntry("Cultivation_Manual_HealingPulse", "healing_pulse", "", 2.0F),
            new ManualEntry("Cultivation_Manual_QiBarrier", "qi_barrier", "", 2.0F),
            new ManualEntry("Cultivation_Manual_SwordQiSlash", "sword_qi_slash", "", 2.0F),
            new ManualEntry("Cultivation_Manual_OneStep", "one_step_thousand_li", "", 1.5F),
            new ManualEntry("Cultivation_Manual_ThunderPalm", "nine_heavens_thunder_palm", "", 1.0F),
            new ManualEntry("Cultivation_Manual_ThunderclapDescent", "thunderclap_descent", "", 0.5F),
            new ManualEntry("Cultivation_Manual_Comprehension", "random", "", 1.0F),
    };
    /**
     * Restored by ifConfigUpdate in the same way as ManualsDescDefault.
     */
    private String ManualTableDescDefault = "Each entry of Manuals is one manual. Item-Id is the manual's item. Technique-Id is the technique it teaches, or 'random' for a random art the reader could comprehend (drawn from the same pool as enlightenment); Skill-Node-Id, used when Technique-Id is blank, is the skill-tree node it grants free of points (its prerequisites still apply). Drop-Weight is its share of every random manual drop - 0 keeps it out of the drops, so it is only ever given on purpose. A manual's weight also sets how cheaply a Sect Library compiles its art.";
    private String ManualTableDesc = ManualTableDescDefault;

    /**
     * CODEC always writes " " for the blank key, so whatever is loaded into Space is never written
     * back out.
     */
    private String Space = " ";

    /**
     * Restores the name, raises the version and resets every description to its built-in text.
     * Returns true when anything was replaced.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        // The comparison ignores case, so a file name of "manual config" is left alone and not
        // counted as a change. Any other spelling is replaced.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // A file at version 0 is raised to 1 and flagged. One at 1 or above is left untouched.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // The null test runs first because equalsIgnoreCase is called on the loaded text. A null
        // description is replaced and flagged like any other mismatch.
        if (ManualsDesc == null || !ManualsDesc.equalsIgnoreCase(ManualsDescDefault)) {
            configUpdated = true;
            ManualsDesc = ManualsDescDefault;
        }
        if (ManualTableDesc == null || !ManualTableDesc.equalsIgnoreCase(ManualTableDescDefault)) {
            configUpdated = true;
            ManualTableDesc = ManualTableDescDefault;
        }
        // True if at least one of the four checks replaced a value. The manual table and the
        // tunables never affect this result.
        return configUpdated;
    }

    public boolean isManualsEnabled() {
        return ManualsEnabled;
    }
    public void setManualsEnabled(boolean v) {
        ManualsEnabled = v;
    }
    public boolean isManualConsumedOnUse() {
        return ManualConsumedOnUse;
    }
    public void setManualConsumedOnUse(boolean v) {
        ManualConsumedOnUse = v;
    }
    public float getManualTribulationDropChance() {
        // Clamped to 0-1 on every read: 1.5 gives 1 and -0.2 gives 0, while the field keeps what
        // was loaded.
        return Math.max(0.0F, Math.min(1.0F, ManualTribulationDropChance));
    }
    public float getManualDemonicCultivatorDropChance() {
        return Math.max(0.0F, Math.min(1.0F, ManualDemonicCultivatorDropChance));
    }
    public String getManualDemonicCultivatorNpcRoles() {
        // Never null: a null field comes back as empty text. The string is returned as stored,
        // without trimming or splitting on commas.
        return ManualDemonicCultivatorNpcRoles == null ? "" : ManualDemonicCultivatorNpcRoles;
    }
    public float getManualPlayerKillDropChance() {
        return Math.max(0.0F, Math.min(1.0F, ManualPlayerKillDropChance));
    }
    /** The manual table as loaded; never null. */
    public ManualEntry[] getManuals() {
        // When the table is non-null this returns the stored array itself, so changing its
        // elements changes the config. Only a null table yields a fresh empty array.
        return Manuals == null ? new ManualEntry[0] : Manuals;
    }
}
