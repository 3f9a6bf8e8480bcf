/*
 * Holds the server's settings for the technique system: master toggles, hotkey, overcharge,
 * enlightenment, mastery, fusion and off-race tuning, plus the full rule arrays for techniques,
 * mastery rungs and fusion recipes. Field initializers supply every default, including built-in
 * rules pulled from the Technique and FusedTechniques constants. CODEC maps each field to a
 * hyphenated key, with help-text strings placed next to the settings they explain. A few values
 * are clamped on decode, and more are clamped in their getters, so callers read bounded numbers
 * even when a file or setter stored something out of range. ifConfigUpdate resets the name and
 * help texts to their built-in wording and raises an older version number, leaving tuning values
 * untouched.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import plugin.siren.ECS.Technique.FusedTechniques;
import plugin.siren.ECS.Technique.Technique;

/**
 * Technique system configuration: the master toggle plus every technique's full
 * rule set (dao/element/realm/cost/params).
 */
public class TechniqueConfig {

    /**
     * Reference name that ifConfigUpdate restores. ConfigName is compared to it ignoring case, so
     * a stored "technique config" is left as written while any other text is replaced.
     */
    private String ConfigNameDefault = "Technique Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * Current schema version. ifConfigUpdate only raises a stored version below this value: a file
     * saying 7 is rewritten to 8 and reported as changed, while a file saying 9 keeps 9. Raising
     * this number is what makes older saved files count as updated.
     */
    private final int ConfigVersionDefault = 8;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Stored and exposed through isTechniquesEnabled; nothing in this class checks it against the
     * per-rule Enabled flags.
     */
    private boolean TechniquesEnabled = true;
    /**
     * Each *DescDefault string is the canonical help text, and its paired *Desc field is what the
     * codec reads and writes. ifConfigUpdate overwrites the field with the default whenever it is
     * null or differs in more than letter case, so edits to the text in the saved file do not
     * survive.
     */
    private String TechniquesDescDefault = "Techniques-Enabled is the master toggle for the whole Technique system (active cultivation arts built on the Dao system). Set it false to disable every technique at once, regardless of the individual rules below.";
    private String TechniquesDesc = TechniquesDescDefault;

    private boolean TechniqueHotkeysEnabled = true;
    /**
     * Defaults to false and is saved under its own key. Nothing here ties it to
     * TechniqueHotkeysEnabled, so both flags can hold any combination.
     */
    private boolean TechniqueHotkeysQEREnabled = false;
    private String TechniqueHotkeysDescDefault = "Technique-Hotkeys-Enabled lets cultivators fire techniques with a modifier plus a key. The modifier is ALT, CTRL or SHIFT (the server cannot see keyboard input at all, only the movement state each one drives - ALT walks, CTRL crouches, SHIFT sprints), and the key is 1 through 9, plus Q, E and R when Technique-Hotkeys-Q-E-R-Enabled is true. There is no 0: the hotbar has nine slots, so pressing 0 switches to nothing and the server never learns it happened. Each player gets four bind slots (defaulting to ALT+6, ALT+7, ALT+8 and ALT+9) and chooses the modifier, the key and the technique for each in the Keybinds menu. Only combinations a player actually bound are intercepted - every other key does its normal job, whether or not a modifier is held. The modifier arms on the PRESS and stays armed for half a second, so the combination has to be pressed as one quick gesture rather than held; holding a modifier and then reaching for the key is too slow and the key does its normal job instead. Technique-Hotkeys-Q-E-R-Enabled is off by default because those three are the intrusive half: intercepting them takes over keys used constantly for dropping, opening the inventory and switching hotbar block set, whereas a modified number key only costs a hotbar switch that is immediately undone. Set Technique-Hotkeys-Enabled false to disable hotkeys entirely; techniques remain usable via /cultivation technique.";
    private String TechniqueHotkeysDesc = TechniqueHotkeysDescDefault;

    private boolean OverchargeEnabled = true;
    /**
     * Kept at zero or more both when decoded and in getOverchargeGraceSeconds, so a negative value
     * given to the setter still reads back as 0.
     */
    private float OverchargeGraceSeconds = 0.75f;
    /**
     * Floored at 1 both on decode and in its getter: a file value of 0.5 is stored as 1, so the
     * multiplier read back is never below the normal rate.
     */
    private float OverchargeQiDrainMultiplierAtMax = 3.0f;
    private String OverchargeDescDefault = "Overcharge-Enabled is the master switch for holding a charged art past its own ChargeMaxSeconds. It is a per-art opt-in on top of this: only a rule that declares its own OverchargeMaxSeconds and OverchargePowerAtFull params can enter the band at all, whatever this switch says. Overcharge-Grace-Seconds is a short window right at ChargeMaxSeconds before the ramping Qi drain (up to Overcharge-Qi-Drain-Multiplier-At-Max times normal, at the art's own OverchargeMaxSeconds) begins. Unless an art's own rule sets NoBackfire, overcharging it also risks a technique-backfire Meridian Injury on release - see MeridianConfig's Backfire-Chance-Overcharged-At-Max and Backfire-Overcharge-* fields for that roll.";
    private String OverchargeDesc = OverchargeDescDefault;

    private boolean EnlightenmentEnabled = true;
    /**
     * A fraction per second, not a percent: 0.0015 means 0.15% per second. The decoder stores the
     * file value as is; only the getter floors negatives at 0.
     */
    private float EnlightenmentChancePerSecond = 0.0015f;
    /**
     * The getter floors this at 0 but sets no upper limit, so any large value from the file is
     * returned unchanged.
     */
    private float EnlightenmentVeinBonusMultiplier = 2.0f;
    private boolean BreakthroughGrantsArt = true;
    private String UnlockingDescDefault = "How a cultivator comes by an art. Every technique requires unlocking by default (Requires-Unlock on each rule below): meeting an art's realm, dao and race is what makes a cultivator ELIGIBLE for it, not what gives it to them. There are four ways to actually come by one. A manual teaches it permanently and is the only source a player can aim at, trade or loot (see ManualConfig). Enlightenment (Enlightenment-Enabled) is the sudden comprehension that can come over a cultivator drawing Qi from the land: every second of meditation that actually banks Qi rolls Enlightenment-Chance-Per-Second, raised by up to Enlightenment-Vein-Bonus-Multiplier in proportion to how full the vein beneath them is, and on a hit they comprehend one art at random from those they already qualify for but have not learned. It is the source that guarantees nobody is ever hard-blocked behind loot that has not dropped, so switching it off is only sensible on a server that leans hard on manuals. Breakthrough-Grants-Art opens one eligible art for free each time a cultivator crosses into a new realm, so a new tier does not arrive empty. A sect hall's inscription is the fourth, and is borrowed rather than learned - it is resolved live, so a sect that loses the hall stops teaching it. Set Requires-Unlock false on an individual rule to leave that one art open to anyone who qualifies.";
    private String UnlockingDesc = UnlockingDescDefault;

    private boolean MasteryEnabled = true;
    private float MasteryXpPerUse = 2.0f;
    /**
     * Neither Mastery-Xp value is clamped on decode or in the getters, so a negative number passes
     * through. The description text gives the per-use gain as Mastery-Xp-Per-Use plus this times
     * the Qi cost: with the defaults, an art costing 40 Qi earns 2 + 0.05 × 40 = 4 xp per use.
     */
    private float MasteryXpPerQiCost = 0.05f;
    private String MasteryDescDefault = "Technique mastery. Every art climbs the same five-rung ladder on its own, and its rung - not the cultivator's realm - is what makes it strong: Power-Multiplier scales its damage, healing and buff magnitude, while Qi-Cost-Multiplier and Cooldown-Multiplier below 1 make a mastered art cheaper and faster as well. A rung needs ALL THREE of its requirements at once: Required-Realm is the realm the CULTIVATOR must have reached, Required-Xp is experience the ART accumulates by being used successfully (Mastery-Xp-Per-Use plus Mastery-Xp-Per-Qi-Cost times the art's Qi cost, so expensive arts train faster per use), and Required-Manuals is how many EXTRA copies of that art's manual have been studied into it - reading a manual for something you already know now feeds its mastery instead of being wasted. Advancement happens on its own the moment the last of the three lands; there is nothing to spend and no ritual, because the spending already happened. Set Mastery-Enabled false and every art behaves exactly as it did before mastery existed.";
    private String MasteryDesc = MasteryDescDefault;

    /**
     * Default ladder, listed in ascending order. The first rung has zero thresholds and factors of
     * 1.0. Across the rungs the first three numbers grow and the last two shrink. A Mastery-Stages
     * array read from the file replaces this whole array through its setter lambda; it does not
     * merge rung by rung.
     */
    private MasteryStageRule[] MasteryStages = {
        new MasteryStageRule("Entry", "", 0f, 0, 1.0f, 1.00f, 1.00f),
        new MasteryStageRule("Minor Accomplishment", "QI_CONDENSATION", 60f, 1, 1.20f, 0.95f, 0.95f),
        new MasteryStageRule("Major Accomplishment", "FOUNDATION_ESTABLISHMENT", 200f, 2, 1.45f, 0.90f, 0.88f),
        new MasteryStageRule("Consummation", "GOLDEN_CORE_FORMATION", 500f, 3, 1.75f, 0.85f, 0.80f),
        new MasteryStageRule("Pinnacle", "NASCENT_SOUL", 1100f, 5, 2.20f, 0.75f, 0.70f)
    };

    /**
     * One built-in rule for each of the 34 Technique arts, followed by the 4 FusedTechniques
     * results, each taken from its constant's getDefaultRule. The fused entries are here so that
     * every result id in Fusions below has a matching rule. A decoded Techniques array replaces
     * this list wholesale.
     */
    private TechniqueRule[] Techniques = {
        Technique.ONE_STEP_THOUSAND_LI.getDefaultRule(),
        Technique.SWORD_FLYING.getDefaultRule(),
        Technique.SWORD_QI_SLASH.getDefaultRule(),
        Technique.NINE_HEAVENS_THUNDER_PALM.getDefaultRule(),
        Technique.IRON_BODY.getDefaultRule(),
        Technique.CLOUD_STEP.getDefaultRule(),
        Technique.HEALING_PULSE.getDefaultRule(),
        Technique.QI_BARRIER.getDefaultRule(),
        Technique.QI_INFUSION.getDefaultRule(),
        Technique.MERIDIAN_OPENING_ART.getDefaultRule(),
        Technique.MYRIAD_SWORDS.getDefaultRule(),
        Technique.QI_BEAM.getDefaultRule(),
        Technique.STARFALL_STRIKE.getDefaultRule(),
        Technique.CRASHING_MOUNTAIN_FIST.getDefaultRule(),
        Technique.HUNDRED_RENDING_FISTS.getDefaultRule(),
        Technique.HEAVEN_SHAKING_FIST.getDefaultRule(),
        Technique.VERDANT_RENEWAL.getDefaultRule(),
        Technique.MOUNTAIN_PRESS.getDefaultRule(),
        Technique.FLOWING_CURRENT.getDefaultRule(),
        Technique.BLAZING_LOTUS.getDefaultRule(),
        Technique.GOLDEN_EDGE.getDefaultRule(),
        Technique.FROZEN_DOMAIN.getDefaultRule(),
        Technique.GALE_REND.getDefaultRule(),
        Technique.VENOM_MIST.getDefaultRule(),
        Technique.THUNDERCLAP_DESCENT.getDefaultRule(),
        Technique.VOID_DEVOUR.getDefaultRule(),
        Technique.BOUNDLESS_POTENTIAL.getDefaultRule(),
        Technique.BLOOD_DEVOUR.getDefaultRule(),
        Technique.DIVINE_DESCENT.getDefaultRule(),
        Technique.CORPSE_MIASMA.getDefaultRule(),
        Technique.IMMORTAL_RADIANCE.getDefaultRule(),
        Technique.HUNDRED_TRIALS_BODY.getDefaultRule(),
        Technique.WHITE_TIGER_BODY.getDefaultRule(),
        Technique.DEMON_APE_BODY.getDefaultRule(),
        FusedTechniques.THUNDEROUS_BLADE_REQUIEM.getDefaultRule(),
        FusedTechniques.DIAMOND_SOVEREIGN_WARD.getDefaultRule(),
        FusedTechniques.VITAL_ASCENDANCE.getDefaultRule(),
        FusedTechniques.FROST_FLAME_CATACLYSM.getDefaultRule()
    };
    /**
     * This text refers to Description-Unlocking and Description-Fusion, which are the codec keys
     * of UnlockingDesc and FusionDesc. Renaming those keys leaves this wording pointing at keys
     * that no longer exist.
     */
    private String TechniqueRulesDescDefault = "Each entry is one technique's full rule set. Id must match a built-in technique id. Enabled toggles just that technique. Requires-Unlock (true by default) means the art must be come by before it can be performed at all - see Description-Unlocking above; set it false to leave one art open to anyone who qualifies. Dao-Specific + Required-Element (a DaoElement name, e.g. WIND) lock a technique to one dao, and RequiredRace locks it to one race. Elements is a comma-separated list of the DaoElements the technique carries. Damage-Type is a DamageCause asset id for damaging techniques (empty = none, which falls back to PHYSICAL and lets the caster's own dao colour it). Unlock-Realm is the realm required to use it. Qi-Cost is banked Qi spent per use; Cooldown-Seconds is the real-time cooldown, measured from the moment the art resolves. Charged marks an art that gathers on the first press and looses on the second, growing stronger the longer it is held: its ChargeMinSeconds, ChargeMaxSeconds, ChargeQiPerSecond, ChargePowerAtFull and ChargeMoveTolerance params are the whole of that tuning, and a gathering ends on its own at ChargeMaxSeconds or when the Qi runs out, and scatters if the cultivator moves further than ChargeMoveTolerance from where they began. Requires-Unarmed marks a fist art, which refuses while a weapon is in hand and whose damage also scales on the fist ladder - what counts as unarmed, and the ladder itself, are tuned in FistConfig.json. Fusion-Only marks an art that Technique Fusion produces (see Description-Fusion below) - it stays fully performable once granted, the flag only removes it from enlightenment/breakthrough/manual/\"grant all\"'s random pool, since fusing its two parents is meant to be the one way in. Params holds the rest of each technique's own numbers - for One Step, a Thousand Li: BaseDistance blocks, plus DistancePerRealm and DistancePerStage added per cultivation realm/stage, capped at MaxDistance.";
    private String TechniqueRulesDesc = TechniqueRulesDescDefault;

    /**
     * Stored independently of MasteryEnabled. The description ties fusion to mastery, but no check
     * here links the two flags.
     */
    private boolean FusionEnabled = true;
    private String FusionDescDefault = "Fusion-Enabled is the master toggle for Technique Fusion: combining two arts a cultivator has fully MASTERED (the top rung of the five-stage ladder above - see Mastery-Enabled, which fusion also requires, since nothing can ever be \"maxed\" with it off) into a brand-new, stronger art defined in Fusions below. A successful fusion CONSUMES both parent arts by default (each recipe's own Consume-Parents can override this) - the two becoming one is the point, and it is what keeps fusing an actual choice rather than a free bonus on top of two arts a cultivator keeps regardless. Set Fusion-Enabled false and /cultivation technique fuse/fusions refuse with a disabled message instead of running; any fused art already granted stays fully performable.";
    private String FusionDesc = FusionDescDefault;

    /**
     * Four built-in recipes. Each passes its fused art's id twice, as the recipe id and as the
     * result technique, and names two base Technique arts as parents. Each result also has a rule
     * in Techniques. The empty TechniqueParam arrays add no extra params. The boolean and numeric
     * arguments bind by TechniqueFusionRule's constructor order, not by the order the description
     * text lists them in.
     */
    private TechniqueFusionRule[] Fusions = {
        new TechniqueFusionRule(FusedTechniques.THUNDEROUS_BLADE_REQUIEM.getId(),
            true, Technique.SWORD_QI_SLASH.getId(),
            Technique.NINE_HEAVENS_THUNDER_PALM.getId(),
            FusedTechniques.THUNDEROUS_BLADE_REQUIEM.getId(),
            "SOUL_FORMATION",
            150f, 15f, 120f, true, new TechniqueParam[0]),
        new TechniqueFusionRule(FusedTechniques.DIAMOND_SOVEREIGN_WARD.getId(),
            true, Technique.IRON_BODY.getId(),
            Technique.QI_BARRIER.getId(),
            FusedTechniques.DIAMOND_SOVEREIGN_WARD.getId(),
            "GOLDEN_CORE_FORMATION",
            120f, 15f, 120f, true, new TechniqueParam[0]),
        new TechniqueFusionRule(FusedTechniques.VITAL_ASCENDANCE.getId(),
            true, Technique.HEALING_PULSE.getId(),
            Technique.QI_INFUSION.getId(),
            FusedTechniques.VITAL_ASCENDANCE.getId(),
            "FOUNDATION_ESTABLISHMENT",
            90f, 12f, 90f, true, new TechniqueParam[0]),
        new TechniqueFusionRule(FusedTechniques.FROST_FLAME_CATACLYSM.getId(),
            true, Technique.FROZEN_DOMAIN.getId(),
            Technique.BLAZING_LOTUS.getId(),
            FusedTechniques.FROST_FLAME_CATACLYSM.getId(),
            "NASCENT_SOUL",
            140f, 16f, 130f, true, new TechniqueParam[0])
    };
    private String FusionRulesDescDefault = "Each entry is one fusion recipe. Id names the recipe (/cultivation technique fuse <id> - the built-ins use the same id as their ResultTechnique so a player can guess it from the fused art's own name). ParentA and ParentB are the two technique ids that must both be LEARNED and fully MASTERED to attempt it; ResultTechnique is the technique id granted on success (it must have its own entry in Techniques above, normally with Fusion-Only true). Required-Realm gates the attempt itself, separately from ResultTechnique's own Unlock-Realm. Qi-Cost is the one-time price of the ritual - spent whether it succeeds or fails - and has nothing to do with the fused art's own per-cast Qi-Cost once learned. Failure-Chance-Percent (0-100) is rolled only after the Qi is spent and the cooldown stamped: on a failure neither parent is touched and nothing is granted, so a fizzle costs Qi and time, never what the cultivator already has. Cooldown-Seconds gates re-attempting the SAME recipe. Consume-Parents (true by default - see Description-Fusion above for why) controls whether a success removes both parent arts from the cultivator's learned set.";
    private String FusionRulesDesc = FusionRulesDescDefault;

    /**
     * Server-wide switch, stored separately from each rule's own Off-Race-Allowed flag, which
     * lives on TechniqueRule.
     */
    private boolean OffRaceAccessEnabled = true;
    /** Realms above the art's own native floor required to use a race-locked art as an OFF-race cultivator. */
    private int OffRaceRealmOffset = 2;
    /**
     * Per the description text, these two scale an off-race cast: at the default 2.0, a 30-Qi,
     * 10-second art becomes 60 Qi and 20 seconds. Neither is clamped on decode or in its getter,
     * so 0 or a negative value passes through.
     */
    private float OffRaceQiCostMultiplier = 2.0f;
    private float OffRaceCooldownMultiplier = 2.0f;
    /**
     * On a 0-100 scale, unlike the fractional Enlightenment chance. It is stored as decoded and
     * only the getter clamps it, so a file value of 150 is saved back as 150 but reads as 100.
     */
    private float OffRaceFailureChancePercent = 25.0f;
    /**
     * The description text has this rolled only after a fizzle, so with the defaults about 25% ×
     * 30% = 7.5% of off-race attempts end in a backfire.
     */
    private float OffRaceBackfireChancePercent = 30.0f;
    private String OffRaceDescDefault = "Off-Race-Access-Enabled is the master switch for borrowed-bloodline access: a race-locked art whose own rule sets Off-Race-Allowed may still be performed by a cultivator of a DIFFERENT race once this is also on - set it false and every race-locked art reverts to a true hard lock server-wide, whatever any individual rule says. An off-race performance is never free: it demands a higher realm (Off-Race-Realm-Offset realms above the art's own native Unlock-Realm, unless the rule names an explicit Off-Race-Unlock-Realm of its own), costs more Qi and a longer cooldown (Off-Race-Qi-Cost-Multiplier/Off-Race-Cooldown-Multiplier, unless the rule overrides either with its own Off-Race-Qi-Cost-Multiplier/Off-Race-Cooldown-Multiplier), and risks fizzling (Off-Race-Failure-Chance-Percent, 0-100, likewise overridable per-rule) - a fizzle still spends the Qi and stamps the cooldown, but runs no effect and banks no mastery. A fizzle additionally rolls Off-Race-Backfire-Chance-Percent - ONLY once it has already fizzled, not on every off-race attempt - for a Meridian Injury backfire on top. Off-Race-Allowed is off by default on every rule (see TechniqueRule's own doc), so an existing server's hand-edited TechniqueConfig.json entry for blood_devour, boundless_potential or divine_descent will NOT pick up any of this automatically - a saved override entry carries no Off-Race-Allowed key at all, which decodes as false exactly like every other absent key, leaving that entry a true hard lock until the server owner adds Off-Race-Allowed: true to it (or deletes the override entry so the built-in default, which does carry it, takes over).";
    private String OffRaceDesc = OffRaceDescDefault;

    /**
     * Backing field for the " " key. The encoder ignores this field and always writes a single
     * space, which puts a spacer entry between ConfigVersion and Techniques-Enabled in the saved
     * file.
     */
    private String Space = " ";

    /**
     * Each append pairs a key with a setter lambda for decoding and a getter lambda for encoding,
     * and TechniqueConfig::new supplies the field defaults. Only three setters clamp: grace
     * seconds to at least 0, the drain multiplier to at least 1, and the realm offset to at least
     * 0. Because encoding reads the raw fields rather than the clamping getX methods, the clamps
     * applied in those methods never reach the written file.
     */
    public static final BuilderCodec<TechniqueConfig> CODEC = BuilderCodec
        .builder(TechniqueConfig.class, TechniqueConfig::new)
        .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, o -> o.ConfigName).add()
        .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v, o -> o.ConfigVersion).add()
        .append(new KeyedCodec<>(" ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()
        .append(new KeyedCodec<>("Techniques-Enabled", Codec.BOOLEAN), (o, v) -> o.TechniquesEnabled = v, o -> o.TechniquesEnabled).add()
        .append(new KeyedCodec<>("Description-Techniques", Codec.STRING), (o, v) -> o.TechniquesDesc = v, o -> o.TechniquesDesc).add()
        .append(new KeyedCodec<>("Technique-Hotkeys-Enabled", Codec.BOOLEAN), (o, v) -> o.TechniqueHotkeysEnabled = v, o -> o.TechniqueHotkeysEnabled).add()
        .append(new KeyedCodec<>("Technique-Hotkeys-Q-E-R-Enabled", Codec.BOOLEAN), (o, v) -> o.TechniqueHotkeysQEREnabled = v, o -> o.TechniqueHotkeysQEREnabled).add()
        .append(new KeyedCodec<>("Description-Technique-Hotkeys", Codec.STRING), (o, v) -> o.TechniqueHotkeysDesc = v, o -> o.TechniqueHotkeysDesc).add()
        .append(new KeyedCodec<>("Overcharge-Enabled", Codec.BOOLEAN), (o, v) -> o.OverchargeEnabled = v, o -> o.OverchargeEnabled).add()
        .append(new KeyedCodec<>("Overcharge-Grace-Seconds", Codec.FLOAT), (o, v) -> o.OverchargeGraceSeconds = Math.max(0f, v), o -> o.OverchargeGraceSeconds).add()
        .append(new KeyedCodec<>("Overcharge-Qi-Drain-Multiplier-At-Max", Codec.FLOAT), (o, v) -> o.OverchargeQiDrainMultiplierAtMax = Math.max(1f, v), o -> o.OverchargeQiDrainMultiplierAtMax).add()
        .append(new KeyedCodec<>("Description-Overcharge", Codec.STRING), (o, v) -> o.OverchargeDesc = v, o -> o.OverchargeDesc).add()
        .append(new KeyedCodec<>("Mastery-Enabled", Codec.BOOLEAN), (o, v) -> o.MasteryEnabled = v, o -> o.MasteryEnabled).add()
        .append(new KeyedCodec<>("Mastery-Xp-Per-Use", Codec.FLOAT), (o, v) -> o.MasteryXpPerUse = v, o -> o.MasteryXpPerUse).add()
        .append(new KeyedCodec<>("Mastery-Xp-Per-Qi-Cost", Codec.FLOAT), (o, v) -> o.MasteryXpPerQiCost = v, o -> o.MasteryXpPerQiCost).add()
        .append(new KeyedCodec<>("Description-Mastery", Codec.STRING), (o, v) -> o.MasteryDesc = v, o -> o.MasteryDesc).add()
        .append(new KeyedCodec<>("Enlightenment-Enabled", Codec.BOOLEAN), (o, v) -> o.EnlightenmentEnabled = v, o -> o.EnlightenmentEnabled).add()
        .append(new KeyedCodec<>("Enlightenment-Chance-Per-Second", Codec.FLOAT), (o, v) -> o.EnlightenmentChancePerSecond = v, o -> o.EnlightenmentChancePerSecond).add()
        .append(new KeyedCodec<>("Enlightenment-Vein-Bonus-Multiplier", Codec.FLOAT), (o, v) -> o.EnlightenmentVeinBonusMultiplier = v, o -> o.EnlightenmentVeinBonusMultiplier).add()
        .append(new KeyedCodec<>("Breakthrough-Grants-Art", Codec.BOOLEAN), (o, v) -> o.BreakthroughGrantsArt = v, o -> o.BreakthroughGrantsArt).add()
        .append(new KeyedCodec<>("Description-Unlocking", Codec.STRING), (o, v) -> o.UnlockingDesc = v, o -> o.UnlockingDesc).add()
        .append(new KeyedCodec<>("Mastery-Stages", ArrayCodec.ofBuilderCodec(MasteryStageRule.CODEC, MasteryStageRule[]::new)), (o, v) -> o.MasteryStages = v, o -> o.MasteryStages).add()
        .append(new KeyedCodec<>("Techniques", ArrayCodec.ofBuilderCodec(TechniqueRule.CODEC, TechniqueRule[]::new)), (o, v) -> o.Techniques = v, o -> o.Techniques).add()
        .append(new KeyedCodec<>("Description-Technique-Rules", Codec.STRING), (o, v) -> o.TechniqueRulesDesc = v, o -> o.TechniqueRulesDesc).add()
        .append(new KeyedCodec<>("Fusion-Enabled", Codec.BOOLEAN), (o, v) -> o.FusionEnabled = v, o -> o.FusionEnabled).add()
        .append(new KeyedCodec<>("Description-Fusion", Codec.STRING), (o, v) -> o.FusionDesc = v, o -> o.FusionDesc).add()
        .append(new KeyedCodec<>("Fusions", ArrayCodec.ofBuilderCodec(TechniqueFusionRule.CODEC, TechniqueFusionRule[]::new)), (o, v) -> o.Fusions = v, o -> o.Fusions).add()
        .append(new KeyedCodec<>("Description-Fusion-Rules", Codec.STRING), (o, v) -> o.FusionRulesDesc = v, o -> o.FusionRulesDesc).add()
        .append(new KeyedCodec<>("Off-Race-Access-Enabled", Codec.BOOLEAN), (o, v) -> o.OffRaceAccessEnabled = v, o -> o.OffRaceAccessEnabled).add()
        .append(new KeyedCodec<>("Off-Race-Realm-Offset", Codec.INTEGER), (o, v) -> o.OffRaceRealmOffset = Math.max(0, v), o -> o.OffRaceRealmOffset).add()
        .append(new KeyedCodec<>("Off-Race-Qi-Cost-Multiplier", Codec.FLOAT), (o, v) -> o.OffRaceQiCostMultiplier = v, o -> o.OffRaceQiCostMultiplier).add()
        .append(new KeyedCodec<>("Off-Race-Cooldown-Multiplier", Codec.FLOAT), (o, v) -> o.OffRaceCooldownMultiplier = v, o -> o.OffRaceCooldownMultiplier).add()
        .append(new KeyedCodec<>("Off-Race-Failure-Chance-Percent", Codec.FLOAT), (o, v) -> o.OffRaceFailureChancePercent = v, o -> o.OffRaceFailureChancePercent).add()
        .append(new KeyedCodec<>("Off-Race-Backfire-Chance-Percent", Codec.FLOAT), (o, v) -> o.OffRaceBackfireChancePercent = v, o -> o.OffRaceBackfireChancePercent).add()
        .append(new KeyedCodec<>("Description-Off-Race", Codec.STRING), (o, v) -> o.OffRaceDesc = v, o -> o.OffRaceDesc).add()
        .build();

    /** Restores the name and description texts to their defaults and raises an outdated version; returns whether anything changed. */
    public boolean ifConfigUpdate() {
        // Each check below runs regardless of the earlier ones, so a single call repairs every
        // outdated field instead of stopping at the first.
        boolean configUpdated = false;
        // Compared ignoring case: only a name that differs in more than letter case is replaced.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // One-way bump: a stored version newer than the default is kept, so a file written by a
        // later schema is not downgraded.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // Like the later description checks, TechniquesDesc and TechniqueRulesDesc are
        // null-tested before being compared.
        if (TechniquesDesc == null || !TechniquesDesc.equalsIgnoreCase(TechniquesDescDefault)) {
            configUpdated = true;
            TechniquesDesc = TechniquesDescDefault;
        }
        if (TechniqueRulesDesc == null || !TechniqueRulesDesc.equalsIgnoreCase(TechniqueRulesDescDefault)) {
            configUpdated = true;
            TechniqueRulesDesc = TechniqueRulesDescDefault;
        }
        if (TechniqueHotkeysDesc == null || !TechniqueHotkeysDesc.equalsIgnoreCase(TechniqueHotkeysDescDefault)) {
            configUpdated = true;
            TechniqueHotkeysDesc = TechniqueHotkeysDescDefault;
        }
        if (OverchargeDesc == null || !OverchargeDesc.equalsIgnoreCase(OverchargeDescDefault)) {
            configUpdated = true;
            OverchargeDesc = OverchargeDescDefault;
        }
        if (UnlockingDesc == null || !UnlockingDesc.equalsIgnoreCase(UnlockingDescDefault)) {
            configUpdated = true;
            UnlockingDesc = UnlockingDescDefault;
        }
        if (MasteryDesc == null || !MasteryDesc.equalsIgnoreCase(MasteryDescDefault)) {
            configUpdated = true;
            MasteryDesc = MasteryDescDefault;
        }
        if (FusionDesc == null || !FusionDesc.equalsIgnoreCase(FusionDescDefault)) {
            configUpdated = true;
            FusionDesc = FusionDescDefault;
        }
        if (FusionRulesDesc == null || !FusionRulesDesc.equalsIgnoreCase(FusionRulesDescDefault)) {
            configUpdated = true;
            FusionRulesDesc = FusionRulesDescDefault;
        }
        if (OffRaceDesc == null || !OffRaceDesc.equalsIgnoreCase(OffRaceDescDefault)) {
            configUpdated = true;
            OffRaceDesc = OffRaceDescDefault;
        }
        // True when at least one field was reset. Toggles, numbers and the three rule arrays are
        // never touched here, so server tuning survives this pass.
        return configUpdated;
    }

    public boolean isTechniquesEnabled() { return TechniquesEnabled; }

    public void setTechniquesEnabled(boolean v) { this.TechniquesEnabled = v; }

    public boolean isTechniqueHotkeysEnabled() { return TechniqueHotkeysEnabled; }

    public void setTechniqueHotkeysEnabled(boolean v) { this.TechniqueHotkeysEnabled = v; }

    public boolean isTechniqueHotkeysQEREnabled() { return TechniqueHotkeysQEREnabled; }

    public void setTechniqueHotkeysQEREnabled(boolean v) { this.TechniqueHotkeysQEREnabled = v; }

    public boolean isOverchargeEnabled() { return OverchargeEnabled; }

    public void setOverchargeEnabled(boolean v) { this.OverchargeEnabled = v; }

    /**
     * Clamped here as well as on decode because setOverchargeGraceSeconds stores its argument
     * unchecked: setting -1 reads back as 0.
     */
    public float getOverchargeGraceSeconds() { return Math.max(0f, OverchargeGraceSeconds); }

    public void setOverchargeGraceSeconds(float v) { this.OverchargeGraceSeconds = v; }

    /**
     * Same guard as on decode, for values given to the setter: 0.5 reads back as 1.
     */
    public float getOverchargeQiDrainMultiplierAtMax() { return Math.max(1f, OverchargeQiDrainMultiplierAtMax); }

    public void setOverchargeQiDrainMultiplierAtMax(float v) { this.OverchargeQiDrainMultiplierAtMax = v; }

    public boolean isEnlightenmentEnabled() { return EnlightenmentEnabled; }

    public void setEnlightenmentEnabled(boolean v) { this.EnlightenmentEnabled = v; }

    /**
     * Floors at 0 only; a value above 1 is returned as is.
     */
    public float getEnlightenmentChancePerSecond() { return Math.max(0f, EnlightenmentChancePerSecond); }

    public void setEnlightenmentChancePerSecond(float v) { this.EnlightenmentChancePerSecond = v; }

    public float getEnlightenmentVeinBonusMultiplier() { return Math.max(0f, EnlightenmentVeinBonusMultiplier); }

    public void setEnlightenmentVeinBonusMultiplier(float v) { this.EnlightenmentVeinBonusMultiplier = v; }

    public boolean isBreakthroughGrantsArt() { return BreakthroughGrantsArt; }

    public void setBreakthroughGrantsArt(boolean v) { this.BreakthroughGrantsArt = v; }

    public boolean isMasteryEnabled() { return MasteryEnabled; }

    public void setMasteryEnabled(boolean v) { this.MasteryEnabled = v; }

    public float getMasteryXpPerUse() { return MasteryXpPerUse; }

    public void setMasteryXpPerUse(float v) { this.MasteryXpPerUse = v; }

    public float getMasteryXpPerQiCost() { return MasteryXpPerQiCost; }

    public void setMasteryXpPerQiCost(float v) { this.MasteryXpPerQiCost = v; }

    /**
     * Returns the array this config holds, not a copy, so element changes made by a caller are
     * seen by every later reader and by the next encode.
     */
    public MasteryStageRule[] getMasteryStages() { return MasteryStages; }

    /**
     * Same shared array the codec writes; changes to its elements persist in this config.
     */
    public TechniqueRule[] getTechniques() { return Techniques; }

    public boolean isFusionEnabled() { return FusionEnabled; }

    public void setFusionEnabled(boolean v) { this.FusionEnabled = v; }

    /**
     * Same as the other rule arrays: the held array itself, with no copy made.
     */
    public TechniqueFusionRule[] getFusions() { return Fusions; }

    public boolean isOffRaceAccessEnabled() { return OffRaceAccessEnabled; }

    public void setOffRaceAccessEnabled(boolean v) { this.OffRaceAccessEnabled = v; }

    /**
     * Floors at 0. The decoder already does this, so the guard matters only for values given to
     * setOffRaceRealmOffset.
     */
    public int getOffRaceRealmOffset() { return Math.max(0, OffRaceRealmOffset); }

    public void setOffRaceRealmOffset(int v) { this.OffRaceRealmOffset = v; }

    public float getOffRaceQiCostMultiplier() { return OffRaceQiCostMultiplier; }

    public void setOffRaceQiCostMultiplier(float v) { this.OffRaceQiCostMultiplier = v; }

    public float getOffRaceCooldownMultiplier() { return OffRaceCooldownMultiplier; }

    public void setOffRaceCooldownMultiplier(float v) { this.OffRaceCooldownMultiplier = v; }

    /**
     * Clamps into 0-100: -5 reads as 0 and 150 reads as 100, while the raw field, which the codec
     * writes, keeps the original number.
     */
    public float getOffRaceFailureChancePercent() { return Math.max(0f, Math.min(100f, OffRaceFailureChancePercent)); }

    public void setOffRaceFailureChancePercent(float v) { this.OffRaceFailureChancePercent = v; }

    /**
     * Same 0-100 clamp as the failure chance, applied on read only.
     */
    public float getOffRaceBackfireChancePercent() { return Math.max(0f, Math.min(100f, OffRaceBackfireChancePercent)); }

    public void setOffRaceBackfireChancePercent(float v) { this.OffRaceBackfireChancePercent = v; }
}
