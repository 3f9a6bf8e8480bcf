/*
 * Builds the server's built-in admin configuration tabs and registers them with CultivationAPI.
 * registerBuiltins starts the sort order at 100, and builtins calls one factory per tab in display
 * order, raising the order by 100 after each. Each factory fetches a Config holder from
 * CultivationConfigs and pairs field keys with getter and setter lambdas through number, integer
 * or bool. Those helpers derive a display label from the key with label and pass everything to the
 * API's field factories. section then adds the title and hint lang keys, the sort order and a save
 * action that writes the holder and runs any extra step. The lambdas reach the live config through
 * holder.get() on every read and write, so the holder is the state a tab's fields and its save
 * action share.
 */
package plugin.siren.Utils.UI.Admin;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import javax.annotation.Nonnull;

import plugin.siren.API.AdminConfigField;
import plugin.siren.API.AdminConfigSection;
import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationConfigs;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.Config.AllianceConfig;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.BreedingConfig;
import plugin.siren.Utils.Config.CampaignConfig;
import plugin.siren.Utils.Config.CelestialConfig;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.Config.DaoComprehensionConfig;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.Config.DreamTrialConfig;
import plugin.siren.Utils.Config.DuelConfig;
import plugin.siren.Utils.Config.DungeonConfig;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.Config.EndlessLevelingConfig;
import plugin.siren.Utils.Config.FactionConfig;
import plugin.siren.Utils.Config.ForgingConfig;
import plugin.siren.Utils.Config.FormationConfig;
import plugin.siren.Utils.Config.LifeBoundConfig;
import plugin.siren.Utils.Config.ManualConfig;
import plugin.siren.Utils.Config.MarketConfig;
import plugin.siren.Utils.Config.MasterDiscipleConfig;
import plugin.siren.Utils.Config.OathConfig;
import plugin.siren.Utils.Config.PartnerConfig;
import plugin.siren.Utils.Config.PartyConfig;
import plugin.siren.Utils.Config.PathWarConfig;
import plugin.siren.Utils.Config.QiDeviationConfig;
import plugin.siren.Utils.Config.RaceSystemConfig;
import plugin.siren.Utils.Config.RefinementConfig;
import plugin.siren.Utils.Config.RivalConfig;
import plugin.siren.Utils.Config.SecretRealmConfig;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Config.SkillTreeConfig;
import plugin.siren.Utils.Config.SpiritCoreConfig;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.Config.TalismanConfig;
import plugin.siren.Utils.Config.TechniqueConfig;
import plugin.siren.Utils.Config.TideConfig;
import plugin.siren.Utils.Config.TournamentConfig;
import plugin.siren.Utils.Config.TreasureConfig;
import plugin.siren.Utils.Config.UpdateConfig;
import plugin.siren.Utils.Config.WarConfig;
import plugin.siren.Utils.Config.WeaponSpiritConfig;
import plugin.siren.Utils.Config.WebStoreConfig;
import plugin.siren.Utils.PathWar.PathWarManager;
import plugin.siren.Utils.Season.SeasonConfig;

/**
 * The built-in admin config sections, one per config holder. Each section is built with
 * {@link CultivationAPI#newAdminConfigSection} and registered through
 * {@link CultivationAPI#registerAdminConfigSection}.
 *
 * <p>Field labels are derived from each field's key by splitting PascalCase and fixing a few
 * acronyms, so they need no translation entries. Section titles and hints use lang keys.
 */
public final class CultivationConfigSections {

    /**
     * Each of the 47 keys below names one tab, and the values are all different. Passed through
     * section, a key also ends both lang keys of its tab: "cultivation" gives
     * "server.customUI.cultivation.admin.section.cultivation" for the title and
     * "server.customUI.cultivation.admin.sectionHint.cultivation" for the hint, so renaming a key
     * also means renaming its lang entries. The order of declaration here does not set the display
     * order; the sequence of calls in builtins does.
     */
    public static final String KEY_CULTIVATION   = "cultivation";
    public static final String KEY_SPIRIT_CORES  = "spiritCores";
    public static final String KEY_SPIRIT_VEINS  = "spiritVeins";
    public static final String KEY_BREAKTHROUGH  = "breakthrough";
    public static final String KEY_SKILL_TREE    = "skillTree";
    /**
     * Two separate keys, dao and daoComprehension, give two tabs backed by two different holders,
     * DaoConfig and DaoComprehensionConfig, even though their names share a prefix.
     */
    public static final String KEY_DAO               = "dao";
    public static final String KEY_DAO_COMPREHENSION = "daoComprehension";
    public static final String KEY_ALCHEMY       = "alchemy";
    public static final String KEY_LIFE_BOUND    = "lifeBound";
    public static final String KEY_SECTS         = "sects";
    public static final String KEY_TECHNIQUES    = "techniques";
    public static final String KEY_BEASTS        = "beasts";
    /**
     * A second key over the beast holder: beasts and beastGrowth both read
     * CultivationConfigs.beast(), and this key gives the evolution, arts and mount fields their
     * own tab, title and hint lang keys.
     */
    public static final String KEY_BEAST_GROWTH  = "beastGrowth";
    public static final String KEY_DWELLINGS      = "dwellings";
    public static final String KEY_FORMATIONS    = "formations";
    public static final String KEY_DUELS         = "duels";
    public static final String KEY_WARS          = "wars";
    public static final String KEY_ALLIANCE      = "alliance";
    public static final String KEY_REFINEMENT    = "refinement";
    public static final String KEY_MANUALS       = "manuals";
    public static final String KEY_PARTNER       = "partner";
    public static final String KEY_RACE_SYSTEM    = "raceSystem";
    /**
     * The tab registered under this key is the one wrapped in endlessLeveling below, with a
     * visibility check added on top of what section builds.
     */
    public static final String KEY_ENDLESS_LEVELING = "endlessLeveling";
    public static final String KEY_UPDATES        = "updates";
    public static final String KEY_WEB_STORE      = "webStore";
    public static final String KEY_TALISMANS     = "talismans";
    public static final String KEY_FORGING       = "forging";
    public static final String KEY_OATHS         = "oaths";
    public static final String KEY_WEAPON_SPIRIT = "weaponSpirit";
    public static final String KEY_BREEDING      = "breeding";
    public static final String KEY_MARKET        = "market";
    /**
     * secretRealms and immortalCourt, the next key, both edit the SecretRealmConfig holder; the
     * separate keys keep their tabs and lang keys apart.
     */
    public static final String KEY_SECRET_REALMS    = "secretRealms";
    public static final String KEY_IMMORTAL_COURT   = "immortalCourt";
    /**
     * This key names the tab whose fields come from CultivationConfigs.tide(), so the key and the
     * holder accessor have different names.
     */
    public static final String KEY_BEAST_TIDE       = "beastTide";
    public static final String KEY_CELESTIAL        = "celestial";
    public static final String KEY_MASTER_DISCIPLE = "masterDisciple";
    public static final String KEY_QI_DEVIATION    = "qiDeviation";
    public static final String KEY_TOURNAMENT      = "tournament";
    public static final String KEY_PARTY            = "party";
    public static final String KEY_FACTION          = "faction";
    public static final String KEY_DREAM_TRIAL      = "dreamTrial";
    public static final String KEY_CAMPAIGN         = "campaign";
    public static final String KEY_DUNGEON          = "dungeon";
    public static final String KEY_RIVAL            = "rival";
    public static final String KEY_TREASURE         = "treasure";
    /**
     * The tab under this key is the one built with an extra save step, which runs the path war
     * manager's refresh after the holder is written.
     */
    public static final String KEY_PATH_WAR        = "pathWar";
    public static final String KEY_SEASON          = "season";

    /**
     * With the private constructor and the final class, the class can neither be instantiated nor
     * subclassed; it is used only through its static methods.
     */
    private CultivationConfigSections() {}

    /**
     * Registers all built-in sections with the API, with sort orders starting at 100.
     */
    public static void registerBuiltins() {
        // Starting at 100 and stepping by 100 gives the 47 tabs the orders 100 through 4700,
        // leaving 99 unused values between neighbours, such as 150, for any other section given
        // its own order.
        int order = 100;
        // Registration follows list order, one API call per tab. builtins builds a fresh list of
        // sections on every call, so calling registerBuiltins a second time hands each key to the
        // API again; what happens to a repeated key is decided inside registerAdminConfigSection.
        for (AdminConfigSection section : builtins(order)) {
            CultivationAPI.registerAdminConfigSection(section);
        }
    }

    /**
     * Builds the built-in sections in display order, with sort orders starting at
     * {@code firstOrder} and rising by 100 per section.
     *
     * @return the built-in sections, in display order
     */
    @Nonnull
    private static List<AdminConfigSection> builtins(int firstOrder) {
        // The list is filled in the order the tabs are meant to appear, and the only caller shown
        // simply iterates it once to register each entry.
        List<AdminConfigSection> sections = new ArrayList<>();
        int order = firstOrder;
        // Each line adds one tab and then raises order, so a tab's sort order follows from its
        // position: the tab at position p gets firstOrder + (p - 1) × 100. With firstOrder 100,
        // cultivation gets 100 and spiritCores 200. Moving a line shifts the order of every tab
        // between its old and new place.
        sections.add(cultivation(order));   order += 100;
        sections.add(spiritCores(order));   order += 100;
        sections.add(spiritVeins(order));   order += 100;
        sections.add(breakthrough(order));  order += 100;
        sections.add(skillTree(order));     order += 100;
        sections.add(dao(order));           order += 100;
        sections.add(daoComprehension(order)); order += 100;
        // techniques comes before alchemy here although the key constants list them the other way
        // round; this list, not the constants, decides which tab sorts first.
        sections.add(techniques(order));    order += 100;
        sections.add(alchemy(order));       order += 100;
        sections.add(refinement(order));    order += 100;
        sections.add(manuals(order));       order += 100;
        sections.add(lifeBound(order));     order += 100;
        sections.add(beasts(order));        order += 100;
        // beastGrowth is placed right after beasts, so with firstOrder 100 the two beast tabs sit
        // next to each other at 1300 and 1400.
        sections.add(beastGrowth(order));   order += 100;
        sections.add(sects(order));         order += 100;
        sections.add(formations(order));    order += 100;
        sections.add(dwellings(order));     order += 100;
        sections.add(duels(order));         order += 100;
        sections.add(wars(order));          order += 100;
        sections.add(alliance(order));      order += 100;
        sections.add(partner(order));       order += 100;
        sections.add(raceSystem(order));    order += 100;
        // endlessLeveling is position 23, so it gets 2300 with firstOrder 100. Its wrapper keeps
        // that order even while the tab is hidden.
        sections.add(endlessLeveling(order)); order += 100;
        sections.add(updates(order));       order += 100;
        sections.add(webStore(order));      order += 100;
        sections.add(talismans(order));     order += 100;
        sections.add(forging(order));       order += 100;
        sections.add(oaths(order));         order += 100;
        sections.add(weaponSpirit(order));  order += 100;
        sections.add(breeding(order));      order += 100;
        sections.add(market(order));        order += 100;
        sections.add(secretRealms(order));  order += 100;
        // immortalCourt follows secretRealms, giving the two tabs over the SecretRealmConfig
        // holder the adjacent orders 3200 and 3300 with firstOrder 100.
        sections.add(immortalCourt(order));  order += 100;
        sections.add(beastTide(order));  order += 100;
        sections.add(celestial(order));   order += 100;
        sections.add(masterDisciple(order));   order += 100;
        sections.add(qiDeviation(order));   order += 100;
        sections.add(tournament(order));    order += 100;
        sections.add(party(order));         order += 100;
        sections.add(faction(order));       order += 100;
        sections.add(dreamTrial(order));    order += 100;
        sections.add(campaign(order));      order += 100;
        sections.add(dungeon(order));       order += 100;
        sections.add(rival(order));         order += 100;
        sections.add(treasure(order));      order += 100;
        // pathWar, at 4600 with firstOrder 100, is the only tab here built through the overload
        // that runs an extra action after saving.
        sections.add(pathWar(order));      order += 100;
        // The last tab takes no increment after it; with firstOrder 100, season gets 100 + 46 ×
        // 100 = 4700.
        sections.add(season(order));
        return sections;
    }

    /**
     * Six float knobs of the base cultivation holder. Each value reaches the setter lambda as a
     * double and is narrowed with (float), so a typed 0.1 is stored as the nearest float, and a
     * double beyond the float range becomes infinity under that cast.
     */
    @Nonnull
    private static AdminConfigSection cultivation(int order) {
        // holder is captured by every lambda in the list. Each lambda calls holder.get() when it
        // runs, not when the tab is built, so reads and writes go to whatever object the holder
        // returns at that moment.
        Config<CultivationConfig> holder = CultivationConfigs.cultivation();
        // Labels come out as, for example, "Base Qi Requirement" and "Damage Percent Per Level".
        // Only a trailing Percent word becomes a % sign, so the second label keeps the word.
        return section(KEY_CULTIVATION, order, holder, List.of(
                number("BaseQiRequirement", () -> holder.get().getBaseQiRequirement(), v -> holder.get().setBaseQiRequirement((float) v)),
                number("SubstageGrowthRate", () -> holder.get().getSubstageGrowthRate(), v -> holder.get().setSubstageGrowthRate((float) v)),
                number("RealmBaseMultiplier", () -> holder.get().getRealmBaseMultiplier(), v -> holder.get().setRealmBaseMultiplier((float) v)),
                number("RealmBreakthroughMultiplier", () -> holder.get().getRealmBreakthroughMultiplier(), v -> holder.get().setRealmBreakthroughMultiplier((float) v)),
                number("HealthPerLevel", () -> holder.get().getHealthPerLevel(), v -> holder.get().setHealthPerLevel((float) v)),
                number("DamagePercentPerLevel", () -> holder.get().getDamagePercentPerLevel(), v -> holder.get().setDamagePercentPerLevel((float) v))));
    }

    /**
     * Four float knobs for the spirit core Qi values and the meditation bonus; labels such as
     * "Meditation Core Bonus Multiplier" come straight from splitting the key.
     */
    @Nonnull
    private static AdminConfigSection spiritCores(int order) {
        Config<SpiritCoreConfig> holder = CultivationConfigs.spiritCores();
        return section(KEY_SPIRIT_CORES, order, holder, List.of(
                number("SpiritCoreQiValue", () -> holder.get().getSpiritCoreQiValue(), v -> holder.get().setSpiritCoreQiValue((float) v)),
                number("ProfoundCoreQiValue", () -> holder.get().getProfoundCoreQiValue(), v -> holder.get().setProfoundCoreQiValue((float) v)),
                number("DivineCoreQiValue", () -> holder.get().getDivineCoreQiValue(), v -> holder.get().setDivineCoreQiValue((float) v)),
                number("MeditationCoreBonusMultiplier", () -> holder.get().getMeditationCoreBonusMultiplier(), v -> holder.get().setMeditationCoreBonusMultiplier((float) v))));
    }

    /**
     * Nine spirit-vein knobs: one switch and eight numbers, two of which are scaled for display.
     */
    @Nonnull
    private static AdminConfigSection spiritVeins(int order) {
        // The accessor is the singular spiritVein(), although the tab key is spiritVeins.
        Config<SpiritVeinConfig> holder = CultivationConfigs.spiritVein();
        // Field keys need not match accessor names: VeinRegenPerSecond edits the
        // SpiritVeinRegenPerSecond value, and the label comes from the key alone. The two chance
        // fields hold one hundredth of the shown number: the getter multiplies by 100f and the
        // setter divides by 100.0 before narrowing. A held 0.05 reads as about 5, and typing 12.5
        // stores 0.125. Their keys end in Percent, so the labels read "Vein Rich Chance %" and
        // "Vein Dragon Chance %".
        return section(KEY_SPIRIT_VEINS, order, holder, List.of(
                bool("SpiritSenseEnabled", () -> holder.get().isSpiritSenseEnabled(), v -> holder.get().setSpiritSenseEnabled(v)),
                number("VeinRegenPerSecond", () -> holder.get().getSpiritVeinRegenPerSecond(), v -> holder.get().setSpiritVeinRegenPerSecond((float) v)),
                number("VeinDrainPerSecond", () -> holder.get().getSpiritVeinDrainPerSecond(), v -> holder.get().setSpiritVeinDrainPerSecond((float) v)),
                number("VeinRichChancePercent", () -> holder.get().getSpiritVeinRichChance() * 100f, v -> holder.get().setSpiritVeinRichChance((float) (v / 100.0))),
                number("VeinRichRegenMultiplier", () -> holder.get().getSpiritVeinRichRegenMultiplier(), v -> holder.get().setSpiritVeinRichRegenMultiplier((float) v)),
                number("VeinDragonChancePercent", () -> holder.get().getSpiritVeinDragonChance() * 100f, v -> holder.get().setSpiritVeinDragonChance((float) (v / 100.0))),
                number("VeinDragonMinQi", () -> holder.get().getSpiritVeinDragonMinQi(), v -> holder.get().setSpiritVeinDragonMinQi((float) v)),
                number("VeinDragonMaxQi", () -> holder.get().getSpiritVeinDragonMaxQi(), v -> holder.get().setSpiritVeinDragonMaxQi((float) v)),
                number("VeinDragonRegenMultiplier", () -> holder.get().getSpiritVeinDragonRegenMultiplier(), v -> holder.get().setSpiritVeinDragonRegenMultiplier((float) v))));
    }

    /**
     * The widest mix of field kinds in one tab: switches through bool, floats through number, and
     * two ints through integer, grouped by the comments in the list into tribulation, advancement,
     * heart-demon, storm, world-event, boss-bar and death-penalty knobs.
     */
    @Nonnull
    private static AdminConfigSection breakthrough(int order) {
        // Every field below reads and writes this one holder, so a single save() on it covers all
        // the breakthrough groups at once.
        Config<BreakthroughConfig> holder = CultivationConfigs.breakthrough();
        // The int fields here are TribulationWorldEventMinRealmIndex and
        // TribulationEncounterWitnessRadiusBlocks. Their setters cast the double with (int), which
        // drops the fraction toward zero, so 7.9 becomes 7 and -2.5 becomes -2; NaN becomes 0 and
        // values past the int range clamp to Integer.MAX_VALUE or MIN_VALUE. The key
        // TribulationDamagePercent edits the OfMaxHealth value and is labelled "Tribulation Damage
        // %".
        return section(KEY_BREAKTHROUGH, order, holder, List.of(
                number("BreakthroughMinChunkQi", () -> holder.get().getBreakthroughMinChunkQi(), v -> holder.get().setBreakthroughMinChunkQi((float) v)),
                number("BreakthroughBaseSeconds", () -> holder.get().getBreakthroughBaseSeconds(), v -> holder.get().setBreakthroughBaseSeconds((float) v)),
                number("BreakthroughDurationRealmMultiplier", () -> holder.get().getBreakthroughDurationRealmMultiplier(), v -> holder.get().setBreakthroughDurationRealmMultiplier((float) v)),
                number("AdvancementMinChunkQi", () -> holder.get().getAdvancementMinChunkQi(), v -> holder.get().setAdvancementMinChunkQi((float) v)),
                number("AdvancementBaseSeconds", () -> holder.get().getAdvancementBaseSeconds(), v -> holder.get().setAdvancementBaseSeconds((float) v)),
                number("AdvancementDurationRealmMultiplier", () -> holder.get().getAdvancementDurationRealmMultiplier(), v -> holder.get().setAdvancementDurationRealmMultiplier((float) v)),
                // Breakthrough tribulation.
                bool("TribulationEnabled", () -> holder.get().isTribulationEnabled(), v -> holder.get().setTribulationEnabled(v)),
                bool("TribulationLethal", () -> holder.get().isTribulationLethal(), v -> holder.get().setTribulationLethal(v)),
                number("TribulationStrikeIntervalSeconds", () -> holder.get().getTribulationStrikeIntervalSeconds(), v -> holder.get().setTribulationStrikeIntervalSeconds((float) v)),
                number("TribulationDamagePercent", () -> holder.get().getTribulationDamagePercentOfMaxHealth(), v -> holder.get().setTribulationDamagePercentOfMaxHealth((float) v)),
                number("TribulationDamageRealmMultiplier", () -> holder.get().getTribulationDamageRealmMultiplier(), v -> holder.get().setTribulationDamageRealmMultiplier((float) v)),
                // Within-realm advancement tribulation.
                bool("AdvancementTribulationEnabled", () -> holder.get().isAdvancementTribulationEnabled(), v -> holder.get().setAdvancementTribulationEnabled(v)),
                number("AdvancementTribulationDamagePercent", () -> holder.get().getAdvancementTribulationDamagePercentOfMaxHealth(), v -> holder.get().setAdvancementTribulationDamagePercentOfMaxHealth((float) v)),
                // Heart-demon trials.
                bool("HeartDevilEnabled", () -> holder.get().isHeartDevilEnabled(), v -> holder.get().setHeartDevilEnabled(v)),
                bool("HeartDevilDeviationDemotes", () -> holder.get().isHeartDevilDeviationDemotes(), v -> holder.get().setHeartDevilDeviationDemotes(v)),
                bool("HeartDevilOnAdvancement", () -> holder.get().isHeartDevilOnAdvancement(), v -> holder.get().setHeartDevilOnAdvancement(v)),
                // Tribulation storm.
                bool("TribulationStormEnabled", () -> holder.get().isTribulationStormEnabled(), v -> holder.get().setTribulationStormEnabled(v)),
                number("TribulationStormRadius", () -> holder.get().getTribulationStormRadius(), v -> holder.get().setTribulationStormRadius((float) v)),
                number("TribulationStormTransitionSeconds", () -> holder.get().getTribulationStormTransitionSeconds(), v -> holder.get().setTribulationStormTransitionSeconds((float) v)),
                // World event on tribulation, from a minimum realm index.
                bool("TribulationWorldEventEnabled", () -> holder.get().isTribulationWorldEventEnabled(), v -> holder.get().setTribulationWorldEventEnabled(v)),
                integer("TribulationWorldEventMinRealmIndex", () -> holder.get().getTribulationWorldEventMinRealmIndex(), v -> holder.get().setTribulationWorldEventMinRealmIndex((int) v)),
                // Encounter boss bar and the radius within which witnesses see it.
                bool("TribulationEncounterBossBarEnabled", () -> holder.get().isTribulationEncounterBossBarEnabled(), v -> holder.get().setTribulationEncounterBossBarEnabled(v)),
                integer("TribulationEncounterWitnessRadiusBlocks", () -> holder.get().getTribulationEncounterWitnessRadiusBlocks(), v -> holder.get().setTribulationEncounterWitnessRadiusBlocks((int) v)),
                // Tribulation-death penalty: item loss and durability loss.
                bool("TribulationDeathPenaltyEnabled", () -> holder.get().isTribulationDeathPenaltyEnabled(), v -> holder.get().setTribulationDeathPenaltyEnabled(v)),
                number("TribulationDeathItemLossPercent", () -> holder.get().getTribulationDeathItemLossPercent(), v -> holder.get().setTribulationDeathItemLossPercent((float) v)),
                number("TribulationDeathDurabilityLossPercent", () -> holder.get().getTribulationDeathDurabilityLossPercent(), v -> holder.get().setTribulationDeathDurabilityLossPercent((float) v))));
    }

    /**
     * Skill point grants are ints, cast from the typed double, so typing 2.9 grants 2 points per
     * step.
     */
    @Nonnull
    private static AdminConfigSection skillTree(int order) {
        Config<SkillTreeConfig> holder = CultivationConfigs.skillTree();
        // SkillTreeQiCostReductionCap edits a value whose accessor names a percent, but its key
        // does not end in Percent, so the label "Skill Tree Qi Cost Reduction Cap" shows no %
        // sign.
        return section(KEY_SKILL_TREE, order, holder, List.of(
                integer("SkillTreePointsPerAdvancement", () -> holder.get().getPointsPerAdvancement(), v -> holder.get().setPointsPerAdvancement((int) v)),
                integer("SkillTreePointsPerBreakthrough", () -> holder.get().getPointsPerBreakthrough(), v -> holder.get().setPointsPerBreakthrough((int) v)),
                number("SkillTreeQiCostReductionCap", () -> holder.get().getQiCostReductionCapPercent(), v -> holder.get().setQiCostReductionCapPercent((float) v)),
                // Whether skill points may be reset.
                bool("RespecEnabled", () -> holder.get().isRespecEnabled(), v -> holder.get().setRespecEnabled(v))));
    }

    /**
     * Dao tab: switches for each mechanic and float tuning values, all unscaled. Labels include
     * "Dao Counter Penalty %", "Dao Wood Heal Percent Of Damage" and "Yin Yang Endgame Only".
     */
    @Nonnull
    private static AdminConfigSection dao(int order) {
        // Every lambda below reads and writes through this one DaoConfig holder, which section's
        // save action later writes.
        Config<DaoConfig> holder = CultivationConfigs.dao();
        // The switches here only store booleans in the holder; what each one turns on or off is
        // decided by the code that reads DaoConfig.
        return section(KEY_DAO, order, holder, List.of(
                // Whether Dao mechanics are active at all.
                bool("DaoEnabled", () -> holder.get().isDaoEnabled(), v -> holder.get().setDaoEnabled(v)),
                // Whether players may roll mutant roots.
                bool("DaoMutantRootsEnabled", () -> holder.get().isMutantRootsEnabled(), v -> holder.get().setMutantRootsEnabled(v)),
                number("DaoDamageBonusPercent", () -> holder.get().getDaoDamageBonusPercent(), v -> holder.get().setDaoDamageBonusPercent((float) v)),
                number("DaoCounterBonusPercent", () -> holder.get().getDaoCounterBonusPercent(), v -> holder.get().setDaoCounterBonusPercent((float) v)),
                number("DaoCounterPenaltyPercent", () -> holder.get().getDaoCounterPenaltyPercent(), v -> holder.get().setDaoCounterPenaltyPercent((float) v)),
                number("DaoWoodHealPercentOfDamage", () -> holder.get().getDaoWoodHealPercentOfDamage(), v -> holder.get().setDaoWoodHealPercentOfDamage((float) v)),
                bool("DaoSwitchEnabled", () -> holder.get().isDaoSwitchEnabled(), v -> holder.get().setDaoSwitchEnabled(v)),
                number("DaoSwitchBaseQiCost", () -> holder.get().getDaoSwitchBaseQiCost(), v -> holder.get().setDaoSwitchBaseQiCost((float) v)),
                bool("DaoDriftEnabled", () -> holder.get().isDaoDriftEnabled(), v -> holder.get().setDaoDriftEnabled(v)),
                // The Balance (Yin/Yang) knobs.
                number("DaoBalanceBonusPercent", () -> holder.get().getBalanceBonusPercent(), v -> holder.get().setBalanceBonusPercent((float) v)),
                bool("YinYangEndgameOnly", () -> holder.get().isYinYangEndgameOnly(), v -> holder.get().setYinYangEndgameOnly(v)),
                bool("NightKillYinEnabled", () -> holder.get().isNightKillYinEnabled(), v -> holder.get().setNightKillYinEnabled(v)),
                bool("PathEnabled", () -> holder.get().isPathEnabled(), v -> holder.get().setPathEnabled(v)),
                // The Karma track.
                bool("KarmaEnabled", () -> holder.get().isKarmaEnabled(), v -> holder.get().setKarmaEnabled(v)),
                // Weather-driven Qi.
                bool("WeatherQiEnabled", () -> holder.get().isWeatherQiEnabled(), v -> holder.get().setWeatherQiEnabled(v)),
                // Terrain Dao affinity.
                bool("TerrainDaoEnabled", () -> holder.get().isTerrainDaoEnabled(), v -> holder.get().setTerrainDaoEnabled(v)),
                number("TerrainMatchedMultiplier", () -> holder.get().getTerrainMatchedMultiplier(), v -> holder.get().setTerrainMatchedMultiplier((float) v)),
                number("TerrainAmbientMultiplier", () -> holder.get().getTerrainAmbientMultiplier(), v -> holder.get().setTerrainAmbientMultiplier((float) v)),
                number("TerrainAffinityIntervalSeconds", () -> holder.get().getTerrainAffinityIntervalSeconds(), v -> holder.get().setTerrainAffinityIntervalSeconds((float) v)),
                number("TerrainAffinityPerInterval", () -> holder.get().getTerrainAffinityPerInterval(), v -> holder.get().setTerrainAffinityPerInterval((float) v))));
    }

    /**
     * The largest tab. Its headings exist only as source comments, so section receives one list of
     * fields in the order written; reordering lines here reorders the fields handed to the API.
     */
    @Nonnull
    private static AdminConfigSection daoComprehension(int order) {
        // All Heavenly, Personal and manifested Dao knobs below go through this one holder and are
        // saved together.
        Config<DaoComprehensionConfig> holder = CultivationConfigs.daoComprehension();
        // PersonalDaoMaxManifested and SlaughterDaoMaxStacks are integers, edited with integer(),
        // and truncate on set.
        // HeavenlyDaoTribulationExtraStrikesAtMax is a float field and keeps fractions. Every
        // other field here is a float or a switch, edited unscaled.
        return section(KEY_DAO_COMPREHENSION, order, holder, List.of(
                // ── Heavenly Dao ──
                bool("HeavenlyDaoEnabled", () -> holder.get().isHeavenlyDaoEnabled(), v -> holder.get().setHeavenlyDaoEnabled(v)),
                number("HeavenlyDaoMax", () -> holder.get().getHeavenlyDaoMax(), v -> holder.get().setHeavenlyDaoMax((float) v)),
                number("HeavenlyDaoPerMeditationSecond", () -> holder.get().getHeavenlyDaoPerMeditationSecond(), v -> holder.get().setHeavenlyDaoPerMeditationSecond((float) v)),
                number("HeavenlyDaoPerTribulationSurvived", () -> holder.get().getHeavenlyDaoPerTribulationSurvived(), v -> holder.get().setHeavenlyDaoPerTribulationSurvived((float) v)),
                number("HeavenlyDaoPerAdvancement", () -> holder.get().getHeavenlyDaoPerAdvancement(), v -> holder.get().setHeavenlyDaoPerAdvancement((float) v)),
                number("HeavenlyDaoPerBreakthrough", () -> holder.get().getHeavenlyDaoPerBreakthrough(), v -> holder.get().setHeavenlyDaoPerBreakthrough((float) v)),
                // Tribulation scaling
                number("HeavenlyDaoTribulationDamagePercentAtMax", () -> holder.get().getHeavenlyDaoTribulationDamagePercentAtMax(), v -> holder.get().setHeavenlyDaoTribulationDamagePercentAtMax((float) v)),
                number("HeavenlyDaoTribulationExtraStrikesAtMax", () -> holder.get().getHeavenlyDaoTribulationExtraStrikesAtMax(), v -> holder.get().setHeavenlyDaoTribulationExtraStrikesAtMax((float) v)),
                // Qi gain scaling
                number("HeavenlyDaoQiGainPercentAtMax", () -> holder.get().getHeavenlyDaoQiGainPercentAtMax(), v -> holder.get().setHeavenlyDaoQiGainPercentAtMax((float) v)),
                // Enlightenment scaling
                number("HeavenlyDaoEnlightenmentChanceMultiplierAtMax", () -> holder.get().getHeavenlyDaoEnlightenmentChanceMultiplierAtMax(), v -> holder.get().setHeavenlyDaoEnlightenmentChanceMultiplierAtMax((float) v)),
                // ── Personal Dao ──
                bool("PersonalDaoEnabled", () -> holder.get().isPersonalDaoEnabled(), v -> holder.get().setPersonalDaoEnabled(v)),
                integer("PersonalDaoMaxManifested", () -> holder.get().getPersonalDaoMaxManifested(), v -> holder.get().setPersonalDaoMaxManifested((int) v)),
                number("PersonalDaoSetAsideCooldownHours", () -> holder.get().getPersonalDaoSetAsideCooldownHours(), v -> holder.get().setPersonalDaoSetAsideCooldownHours((float) v)),
                // --- Sword Dao ---
                number("SwordDaoManifestThreshold", () -> holder.get().getSwordDaoManifestThreshold(), v -> holder.get().setSwordDaoManifestThreshold((float) v)),
                number("SwordDaoMaxComprehension", () -> holder.get().getSwordDaoMaxComprehension(), v -> holder.get().setSwordDaoMaxComprehension((float) v)),
                number("SwordDaoPerSwordKill", () -> holder.get().getSwordDaoPerSwordKill(), v -> holder.get().setSwordDaoPerSwordKill((float) v)),
                number("SwordDaoPerSwordTechnique", () -> holder.get().getSwordDaoPerSwordTechnique(), v -> holder.get().setSwordDaoPerSwordTechnique((float) v)),
                number("SwordDaoDamagePercentAtMax", () -> holder.get().getSwordDaoDamagePercentAtMax(), v -> holder.get().setSwordDaoDamagePercentAtMax((float) v)),
                number("SwordDaoTechniqueCooldownPercentAtMax", () -> holder.get().getSwordDaoTechniqueCooldownPercentAtMax(), v -> holder.get().setSwordDaoTechniqueCooldownPercentAtMax((float) v)),
                // --- Slaughter Dao ---
                number("SlaughterDaoManifestThreshold", () -> holder.get().getSlaughterDaoManifestThreshold(), v -> holder.get().setSlaughterDaoManifestThreshold((float) v)),
                number("SlaughterDaoMaxComprehension", () -> holder.get().getSlaughterDaoMaxComprehension(), v -> holder.get().setSlaughterDaoMaxComprehension((float) v)),
                number("SlaughterDaoPerKill", () -> holder.get().getSlaughterDaoPerKill(), v -> holder.get().setSlaughterDaoPerKill((float) v)),
                number("SlaughterDaoPlayerKillMultiplier", () -> holder.get().getSlaughterDaoPlayerKillMultiplier(), v -> holder.get().setSlaughterDaoPlayerKillMultiplier((float) v)),
                number("SlaughterDaoDamagePercentPerStack", () -> holder.get().getSlaughterDaoDamagePercentPerStack(), v -> holder.get().setSlaughterDaoDamagePercentPerStack((float) v)),
                integer("SlaughterDaoMaxStacks", () -> holder.get().getSlaughterDaoMaxStacks(), v -> holder.get().setSlaughterDaoMaxStacks((int) v)),
                number("SlaughterDaoStackSeconds", () -> holder.get().getSlaughterDaoStackSeconds(), v -> holder.get().setSlaughterDaoStackSeconds((float) v)),
                // --- Space Dao ---
                number("SpaceDaoManifestThreshold", () -> holder.get().getSpaceDaoManifestThreshold(), v -> holder.get().setSpaceDaoManifestThreshold((float) v)),
                number("SpaceDaoMaxComprehension", () -> holder.get().getSpaceDaoMaxComprehension(), v -> holder.get().setSpaceDaoMaxComprehension((float) v)),
                number("SpaceDaoPerTeleport", () -> holder.get().getSpaceDaoPerTeleport(), v -> holder.get().setSpaceDaoPerTeleport((float) v)),
                number("SpaceDaoPerSecretRealmEntry", () -> holder.get().getSpaceDaoPerSecretRealmEntry(), v -> holder.get().setSpaceDaoPerSecretRealmEntry((float) v)),
                number("SpaceDaoOneStepQiPercentAtMax", () -> holder.get().getSpaceDaoOneStepQiPercentAtMax(), v -> holder.get().setSpaceDaoOneStepQiPercentAtMax((float) v)),
                number("SpaceDaoOneStepCooldownPercentAtMax", () -> holder.get().getSpaceDaoOneStepCooldownPercentAtMax(), v -> holder.get().setSpaceDaoOneStepCooldownPercentAtMax((float) v)),
                // --- Beast-Taming Dao ---
                number("BeastTamingDaoManifestThreshold", () -> holder.get().getBeastTamingDaoManifestThreshold(), v -> holder.get().setBeastTamingDaoManifestThreshold((float) v)),
                number("BeastTamingDaoMaxComprehension", () -> holder.get().getBeastTamingDaoMaxComprehension(), v -> holder.get().setBeastTamingDaoMaxComprehension((float) v)),
                number("BeastTamingDaoPerSuccessfulTame", () -> holder.get().getBeastTamingDaoPerSuccessfulTame(), v -> holder.get().setBeastTamingDaoPerSuccessfulTame((float) v)),
                number("BeastTamingDaoDamagePercentAtMax", () -> holder.get().getBeastTamingDaoDamagePercentAtMax(), v -> holder.get().setBeastTamingDaoDamagePercentAtMax((float) v)),
                // --- Devil Dao ---
                number("DevilDaoManifestThreshold", () -> holder.get().getDevilDaoManifestThreshold(), v -> holder.get().setDevilDaoManifestThreshold((float) v)),
                number("DevilDaoMaxComprehension", () -> holder.get().getDevilDaoMaxComprehension(), v -> holder.get().setDevilDaoMaxComprehension((float) v)),
                number("DevilDaoPerPvpKill", () -> holder.get().getDevilDaoPerPvpKill(), v -> holder.get().setDevilDaoPerPvpKill((float) v)),
                number("DevilDaoDecayPerHour", () -> holder.get().getDevilDaoDecayPerHour(), v -> holder.get().setDevilDaoDecayPerHour((float) v)),
                number("DevilDaoDamagePercentMinAtMax", () -> holder.get().getDevilDaoDamagePercentMinAtMax(), v -> holder.get().setDevilDaoDamagePercentMinAtMax((float) v)),
                number("DevilDaoDamagePercentMaxAtMax", () -> holder.get().getDevilDaoDamagePercentMaxAtMax(), v -> holder.get().setDevilDaoDamagePercentMaxAtMax((float) v)),
                // --- Body-Refinement Dao ---
                number("BodyRefinementDaoManifestThreshold", () -> holder.get().getBodyRefinementDaoManifestThreshold(), v -> holder.get().setBodyRefinementDaoManifestThreshold((float) v)),
                number("BodyRefinementDaoMaxComprehension", () -> holder.get().getBodyRefinementDaoMaxComprehension(), v -> holder.get().setBodyRefinementDaoMaxComprehension((float) v)),
                number("BodyRefinementDaoPerXpGranted", () -> holder.get().getBodyRefinementDaoPerXpGranted(), v -> holder.get().setBodyRefinementDaoPerXpGranted((float) v)),
                number("BodyRefinementDaoDamagePercentAtMax", () -> holder.get().getBodyRefinementDaoDamagePercentAtMax(), v -> holder.get().setBodyRefinementDaoDamagePercentAtMax((float) v)),
                // --- Elemental Dao ---
                number("ElementalDaoManifestThreshold", () -> holder.get().getElementalDaoManifestThreshold(), v -> holder.get().setElementalDaoManifestThreshold((float) v)),
                number("ElementalDaoMaxComprehension", () -> holder.get().getElementalDaoMaxComprehension(), v -> holder.get().setElementalDaoMaxComprehension((float) v)),
                number("ElementalDaoPerNewElement", () -> holder.get().getElementalDaoPerNewElement(), v -> holder.get().setElementalDaoPerNewElement((float) v)),
                number("ElementalDaoDamagePercentAtMax", () -> holder.get().getElementalDaoDamagePercentAtMax(), v -> holder.get().setElementalDaoDamagePercentAtMax((float) v)),
                // ── Dao Enlightenment ──
                bool("DaoEnlightenmentEnabled", () -> holder.get().isDaoEnlightenmentEnabled(), v -> holder.get().setDaoEnlightenmentEnabled(v)),
                number("DaoEnlightenmentChancePerComprehension", () -> holder.get().getDaoEnlightenmentChancePerComprehension(), v -> holder.get().setDaoEnlightenmentChancePerComprehension((float) v)),
                number("DaoEnlightenmentCooldownHours", () -> holder.get().getDaoEnlightenmentCooldownHours(), v -> holder.get().setDaoEnlightenmentCooldownHours((float) v)),
                number("DaoEnlightenmentComprehensionPercentOfMax", () -> holder.get().getDaoEnlightenmentComprehensionPercentOfMax(), v -> holder.get().setDaoEnlightenmentComprehensionPercentOfMax((float) v)),
                number("DaoEnlightenmentQiPercentOfRequirement", () -> holder.get().getDaoEnlightenmentQiPercentOfRequirement(), v -> holder.get().setDaoEnlightenmentQiPercentOfRequirement((float) v)),
                number("DaoEnlightenmentQiCapFractionOfRequirement", () -> holder.get().getDaoEnlightenmentQiCapFractionOfRequirement(), v -> holder.get().setDaoEnlightenmentQiCapFractionOfRequirement((float) v)),
                bool("DaoEnlightenmentBroadcastManifestations", () -> holder.get().isDaoEnlightenmentBroadcastManifestations(), v -> holder.get().setDaoEnlightenmentBroadcastManifestations(v))));
    }

    /**
     * Three switches. The QER key shows how label treats a run of capitals:
     * "TechniqueHotkeysQEREnabled" splits to "Technique Hotkeys QEREnabled", because no space goes
     * between two capitals, and the ACRONYMS entry then rewrites it to "Technique Hotkeys Q/E/R
     * Enabled".
     */
    @Nonnull
    private static AdminConfigSection techniques(int order) {
        // The accessor is the singular technique() although the tab key is techniques.
        Config<TechniqueConfig> holder = CultivationConfigs.technique();
        return section(KEY_TECHNIQUES, order, holder, List.of(
                // Whether techniques are usable at all.
                bool("TechniquesEnabled", () -> holder.get().isTechniquesEnabled(), v -> holder.get().setTechniquesEnabled(v)),
                // Technique hotkeys, including the Q/E/R bindings.
                bool("TechniqueHotkeysEnabled", () -> holder.get().isTechniqueHotkeysEnabled(), v -> holder.get().setTechniqueHotkeysEnabled(v)),
                bool("TechniqueHotkeysQEREnabled", () -> holder.get().isTechniqueHotkeysQEREnabled(), v -> holder.get().setTechniqueHotkeysQEREnabled(v))));
    }

    /**
     * Pill and tending knobs. The two ward-pill counts are ints; the rest are floats or a switch.
     * Keys and accessor names differ, e.g. AlchemyWardPillCharges edits WardPillShieldCharges and
     * AlchemyClarityPillRitualMultiplier edits ClarityPillRitualSpeedMultiplier.
     */
    @Nonnull
    private static AdminConfigSection alchemy(int order) {
        Config<AlchemyConfig> holder = CultivationConfigs.alchemy();
        // The Xp rule in ACRONYMS turns "AlchemyMasteryXpPerSharpTend" into "Alchemy Mastery XP
        // Per Sharp Tend".
        return section(KEY_ALCHEMY, order, holder, List.of(
                number("AlchemyQiPillGainMultiplier", () -> holder.get().getQiPillGainMultiplier(), v -> holder.get().setQiPillGainMultiplier((float) v)),
                number("AlchemyQiPillDurationSeconds", () -> holder.get().getQiPillDurationSeconds(), v -> holder.get().setQiPillDurationSeconds((float) v)),
                number("AlchemyClarityPillRitualMultiplier", () -> holder.get().getClarityPillRitualSpeedMultiplier(), v -> holder.get().setClarityPillRitualSpeedMultiplier((float) v)),
                number("AlchemyClarityPillDurationSeconds", () -> holder.get().getClarityPillDurationSeconds(), v -> holder.get().setClarityPillDurationSeconds((float) v)),
                integer("AlchemyWardPillCharges", () -> holder.get().getWardPillShieldCharges(), v -> holder.get().setWardPillShieldCharges((int) v)),
                integer("AlchemyWardPillMaxStoredCharges", () -> holder.get().getWardPillMaxStoredCharges(), v -> holder.get().setWardPillMaxStoredCharges((int) v)),
                // The tending knobs.
                bool("AlchemyTendingEnabled", () -> holder.get().isTendingEnabled(), v -> holder.get().setTendingEnabled(v)),
                number("AlchemyTendMissPenalty", () -> holder.get().getTendMissPenalty(), v -> holder.get().setTendMissPenalty((float) v)),
                number("AlchemyTendFumblePenalty", () -> holder.get().getTendFumblePenalty(), v -> holder.get().setTendFumblePenalty((float) v)),
                number("AlchemyMasteryXpPerSharpTend", () -> holder.get().getMasteryXpPerSharpTend(), v -> holder.get().setMasteryXpPerSharpTend((float) v))));
    }

    /**
     * Two switches only. With bool, the setter lambda receives a Boolean from Consumer<Boolean>
     * and passes it straight to the holder's setter.
     */
    @Nonnull
    private static AdminConfigSection refinement(int order) {
        Config<RefinementConfig> holder = CultivationConfigs.refinement();
        return section(KEY_REFINEMENT, order, holder, List.of(
                // Whether refinement is active at all.
                bool("RefinementEnabled", () -> holder.get().isRefinementEnabled(), v -> holder.get().setRefinementEnabled(v)),
                // Whether a failed refinement destroys the item.
                bool("RefinementDestroyOnFail", () -> holder.get().isRefinementDestroyOnFail(), v -> holder.get().setRefinementDestroyOnFail(v))));
    }

    /**
     * Two switches; the accessor is the singular manual() although the tab key is manuals.
     */
    @Nonnull
    private static AdminConfigSection manuals(int order) {
        Config<ManualConfig> holder = CultivationConfigs.manual();
        return section(KEY_MANUALS, order, holder, List.of(
                // Whether cultivation manuals can be used at all.
                bool("ManualsEnabled", () -> holder.get().isManualsEnabled(), v -> holder.get().setManualsEnabled(v)),
                // Whether a manual is consumed on use.
                bool("ManualConsumedOnUse", () -> holder.get().isManualConsumedOnUse(), v -> holder.get().setManualConsumedOnUse(v))));
    }

    /**
     * LifeBoundMaxLevel is the one int field here. The Xp rule gives labels such as "Life Bound
     * Base XP Requirement".
     */
    @Nonnull
    private static AdminConfigSection lifeBound(int order) {
        Config<LifeBoundConfig> holder = CultivationConfigs.lifeBound();
        return section(KEY_LIFE_BOUND, order, holder, List.of(
                number("LifeBoundBaseXpRequirement", () -> holder.get().getLifeBoundBaseXpRequirement(), v -> holder.get().setLifeBoundBaseXpRequirement((float) v)),
                number("LifeBoundXpGrowthRate", () -> holder.get().getLifeBoundXpGrowthRate(), v -> holder.get().setLifeBoundXpGrowthRate((float) v)),
                integer("LifeBoundMaxLevel", () -> holder.get().getLifeBoundMaxLevel(), v -> holder.get().setLifeBoundMaxLevel((int) v)),
                number("LifeBoundWeaponXpPerDamageDealt", () -> holder.get().getLifeBoundWeaponXpPerDamageDealt(), v -> holder.get().setLifeBoundWeaponXpPerDamageDealt((float) v)),
                number("LifeBoundArmorXpPerDamageTaken", () -> holder.get().getLifeBoundArmorXpPerDamageTaken(), v -> holder.get().setLifeBoundArmorXpPerDamageTaken((float) v)),
                number("LifeBoundWeaponDamagePercentPerLevel", () -> holder.get().getLifeBoundWeaponDamagePercentPerLevel(), v -> holder.get().setLifeBoundWeaponDamagePercentPerLevel((float) v)),
                number("LifeBoundWeaponMaxDamagePercent", () -> holder.get().getLifeBoundWeaponMaxDamagePercent(), v -> holder.get().setLifeBoundWeaponMaxDamagePercent((float) v)),
                number("LifeBoundArmorReductionPercentAtMaxLevel", () -> holder.get().getLifeBoundArmorReductionPercentAtMaxLevel(), v -> holder.get().setLifeBoundArmorReductionPercentAtMaxLevel((float) v)),
                number("LifeBoundArmorMaxDamageReductionPercent", () -> holder.get().getLifeBoundArmorMaxDamageReductionPercent(), v -> holder.get().setLifeBoundArmorMaxDamageReductionPercent((float) v)),
                // The Awakened bonus; the proc chance is stored as a fraction and shown as a percent.
                number("LifeBoundAwakenedBonusPercent", () -> holder.get().getAwakenedBonusPercent(), v -> holder.get().setAwakenedBonusPercent((float) v)),
                number("LifeBoundAwakenedProcChancePercent", () -> holder.get().getAwakenedProcChance() * 100f, v -> holder.get().setAwakenedProcChance((float) (v / 100.0))),
                bool("LifeBoundResetOnTransfer", () -> holder.get().isLifeBoundResetOnTransfer(), v -> holder.get().setLifeBoundResetOnTransfer(v))));
    }

    /**
     * The first of two tabs over the beast holder, with the core switches and the meditation
     * share.
     */
    @Nonnull
    private static AdminConfigSection beasts(int order) {
        // Same accessor as beastGrowth, so both tabs read and write their fields through holder
        // objects obtained from CultivationConfigs.beast().
        Config<BeastConfig> holder = CultivationConfigs.beast();
        return section(KEY_BEASTS, order, holder, List.of(
                // Whether beasts are active at all.
                bool("BeastsEnabled", () -> holder.get().isBeastsEnabled(), v -> holder.get().setBeastsEnabled(v)),
                // Whether a beast's realm is capped by its owner's realm.
                bool("BeastRealmCappedByOwner", () -> holder.get().isBeastRealmCappedByOwner(), v -> holder.get().setBeastRealmCappedByOwner(v)),
                // Whether a failed tame consumes the talisman.
                bool("TameConsumeTalismanOnFailure", () -> holder.get().isTameConsumeTalismanOnFailure(), v -> holder.get().setTameConsumeTalismanOnFailure(v)),
                // Whether the beast's meditation Qi share is taken from the owner.
                bool("MeditationShareTakenFromOwner", () -> holder.get().isMeditationShareTakenFromOwner(), v -> holder.get().setMeditationShareTakenFromOwner(v)),
                number("MeditationQiSharePercent", () -> holder.get().getMeditationQiSharePercent(), v -> holder.get().setMeditationQiSharePercent((float) v))));
    }

    /** Beast evolution, arts and mounts. */
    @Nonnull
    private static AdminConfigSection beastGrowth(int order) {
        // Same accessor as beasts. If beast() returns the same holder both times, saving either
        // tab writes the values edited under the other as well, since save() writes the whole
        // holder.
        Config<BeastConfig> holder = CultivationConfigs.beast();
        // The evolution chance fields are edited unscaled; their keys do not end in Percent, so
        // "Evolution Base Success Chance" and its neighbours carry no % sign. The evolution cost,
        // duration and chance values are all floats.
        return section(KEY_BEAST_GROWTH, order, holder, List.of(
                // Evolution.
                bool("BeastEvolutionEnabled", () -> holder.get().isBeastEvolutionEnabled(), v -> holder.get().setBeastEvolutionEnabled(v)),
                number("EvolutionQiCost", () -> holder.get().getEvolutionQiCost(), v -> holder.get().setEvolutionQiCost((float) v)),
                number("EvolutionQiCostPerEvolution", () -> holder.get().getEvolutionQiCostPerEvolution(), v -> holder.get().setEvolutionQiCostPerEvolution((float) v)),
                number("EvolutionDurationSeconds", () -> holder.get().getEvolutionDurationSeconds(), v -> holder.get().setEvolutionDurationSeconds((float) v)),
                number("EvolutionMinChunkQi", () -> holder.get().getEvolutionMinChunkQi(), v -> holder.get().setEvolutionMinChunkQi((float) v)),
                // Evolution success chance and how it falls per evolution.
                number("EvolutionBaseSuccessChance", () -> holder.get().getEvolutionBaseSuccessChance(), v -> holder.get().setEvolutionBaseSuccessChance((float) v)),
                number("EvolutionSuccessChanceLossPerEvolution", () -> holder.get().getEvolutionSuccessChanceLossPerEvolution(), v -> holder.get().setEvolutionSuccessChanceLossPerEvolution((float) v)),
                number("EvolutionMinSuccessChance", () -> holder.get().getEvolutionMinSuccessChance(), v -> holder.get().setEvolutionMinSuccessChance((float) v)),
                // Whether a failed evolution demotes the beast.
                bool("EvolutionDemoteOnFail", () -> holder.get().isEvolutionDemoteOnFail(), v -> holder.get().setEvolutionDemoteOnFail(v)),
                // Beast arts.
                bool("BeastArtsEnabled", () -> holder.get().isBeastArtsEnabled(), v -> holder.get().setBeastArtsEnabled(v)),
                bool("BeastArtsAutonomous", () -> holder.get().isBeastArtsAutonomous(), v -> holder.get().setBeastArtsAutonomous(v)),
                bool("BeastArtsOwnerCommanded", () -> holder.get().isBeastArtsOwnerCommanded(), v -> holder.get().setBeastArtsOwnerCommanded(v)),
                number("BeastArtsAutonomousRange", () -> holder.get().getBeastArtsAutonomousRange(), v -> holder.get().setBeastArtsAutonomousRange((float) v)),
                // Mounts.
                bool("BeastMountsEnabled", () -> holder.get().isBeastMountsEnabled(), v -> holder.get().setBeastMountsEnabled(v))));
    }

    /**
     * Partnered and solo cultivation knobs, all floats or switches. Labels include "Partner
     * Convergence Deadzone %" and "Solo Qi Multiplier Max %", both from trailing Percent.
     */
    @Nonnull
    private static AdminConfigSection partner(int order) {
        // The accessor is partner(), matching the tab key partner.
        Config<PartnerConfig> holder = CultivationConfigs.partner();
        // SoloAlignmentStabilizationFraction is edited as stored, with no ×100 step, even though
        // its name says fraction.
        return section(KEY_PARTNER, order, holder, List.of(
                // Partnered cultivation.
                bool("PartneredCultivationEnabled", () -> holder.get().isPartneredCultivationEnabled(), v -> holder.get().setPartneredCultivationEnabled(v)),
                number("PartnerRadiusBlocks", () -> holder.get().getPartnerRadiusBlocks(), v -> holder.get().setPartnerRadiusBlocks((float) v)),
                number("PartnerQiMultiplier", () -> holder.get().getPartnerQiMultiplier(), v -> holder.get().setPartnerQiMultiplier((float) v)),
                bool("PartnerConvergenceEnabled", () -> holder.get().isPartnerConvergenceEnabled(), v -> holder.get().setPartnerConvergenceEnabled(v)),
                number("PartnerConvergenceShiftPerTick", () -> holder.get().getPartnerConvergenceShiftPerTick(), v -> holder.get().setPartnerConvergenceShiftPerTick((float) v)),
                number("PartnerConvergenceDeadzonePercent", () -> holder.get().getPartnerConvergenceDeadzonePercent(), v -> holder.get().setPartnerConvergenceDeadzonePercent((float) v)),
                // The solo cultivation bonus.
                bool("SoloCultivationBonusEnabled", () -> holder.get().isSoloCultivationBonusEnabled(), v -> holder.get().setSoloCultivationBonusEnabled(v)),
                number("SoloQiMultiplierPercentPerStreakDay", () -> holder.get().getSoloQiMultiplierPercentPerStreakDay(), v -> holder.get().setSoloQiMultiplierPercentPerStreakDay((float) v)),
                number("SoloQiMultiplierMaxPercent", () -> holder.get().getSoloQiMultiplierMaxPercent(), v -> holder.get().setSoloQiMultiplierMaxPercent((float) v)),
                number("SoloAlignmentStabilizationFraction", () -> holder.get().getSoloAlignmentStabilizationFraction(), v -> holder.get().setSoloAlignmentStabilizationFraction((float) v))));
    }

    /**
     * The one built-in tab whose visibility is checked at run time; its fields are built by
     * section as usual and then wrapped.
     */
    @Nonnull
    private static AdminConfigSection endlessLeveling(int order) {
        // The holder is captured by the lambdas inside raw, so the wrapper below needs no
        // reference to it.
        Config<EndlessLevelingConfig> holder = CultivationConfigs.endlessLeveling();
        // Wrap the section so the tab is only visible while Endless Leveling is present.
        AdminConfigSection raw = section(KEY_ENDLESS_LEVELING, order, holder, List.of(
                bool("HandoffHealth", () -> holder.get().isHandoffHealth(), v -> holder.get().setHandoffHealth(v)),
                bool("HandoffDamage", () -> holder.get().isHandoffDamage(), v -> holder.get().setHandoffDamage(v)),
                number("HandoffHealthScale", () -> holder.get().getHandoffHealthScale(), v -> holder.get().setHandoffHealthScale((float) v)),
                number("HandoffDamageScale", () -> holder.get().getHandoffDamageScale(), v -> holder.get().setHandoffDamageScale((float) v))));
        // Every method but isVisible forwards to raw, so the key, the title and hint, the field
        // list, the sort order and the save action are the ones section built.
        return new AdminConfigSection() {
            @Nonnull @Override public String getKey() { return raw.getKey(); }
            @Nonnull @Override public Message getLabel() { return raw.getLabel(); }
            @Nonnull @Override public Message getHint() { return raw.getHint(); }
            @Nonnull @Override public List<AdminConfigField> getFields() { return raw.getFields(); }
            @Override public int getSortOrder() { return raw.getSortOrder(); }
            // Cultivation.ifEndlessLeveling() is called on each visibility check rather than once
            // at build time, so the answer is re-evaluated every time the API asks.
            @Override public boolean isVisible() { return Cultivation.ifEndlessLeveling(); }
            // Saving forwards to raw, which writes the holder; a hidden tab still saves if save()
            // is called on it.
            @Override public void save() { raw.save(); }
        };
    }

    /**
     * A single switch; its label reads "Race Admin Bypasses Realm Gate".
     */
    @Nonnull
    private static AdminConfigSection raceSystem(int order) {
        Config<RaceSystemConfig> holder = CultivationConfigs.raceSystem();
        return section(KEY_RACE_SYSTEM, order, holder, List.of(
                bool("RaceAdminBypassesRealmGate", () -> holder.get().isRaceAdminBypassesRealmGate(), v -> holder.get().setRaceAdminBypassesRealmGate(v))));
    }

    /**
     * The check interval is an int, so a typed 1.5 is stored as 1 hour by the (int) cast.
     */
    @Nonnull
    private static AdminConfigSection updates(int order) {
        // The accessor is the singular update() although the tab key is updates.
        Config<UpdateConfig> holder = CultivationConfigs.update();
        return section(KEY_UPDATES, order, holder, List.of(
                // Whether update checks run at all.
                bool("UpdateCheckEnabled", () -> holder.get().isUpdateCheckEnabled(), v -> holder.get().setUpdateCheckEnabled(v)),
                // Whether admins are told about updates in game.
                bool("AnnounceUpdatesToAdmins", () -> holder.get().isAnnounceUpdatesToAdmins(), v -> holder.get().setAnnounceUpdatesToAdmins(v)),
                // How often to check, in hours.
                integer("UpdateCheckIntervalHours", () -> holder.get().getUpdateCheckIntervalHours(), v -> holder.get().setUpdateCheckIntervalHours((int) v))));
    }

    /**
     * Both intervals are ints. CheckIntervalHours has no prefix, so its label is just "Check
     * Interval Hours".
     */
    @Nonnull
    private static AdminConfigSection webStore(int order) {
        // All four web store fields go through this holder and are written together when the tab
        // saves.
        Config<WebStoreConfig> holder = CultivationConfigs.webStore();
        return section(KEY_WEB_STORE, order, holder, List.of(
                // Whether the web store integration is active.
                bool("WebStoreEnabled", () -> holder.get().isWebStoreEnabled(), v -> holder.get().setWebStoreEnabled(v)),
                // Background re-check interval in hours.
                integer("CheckIntervalHours", () -> holder.get().getCheckIntervalHours(), v -> holder.get().setCheckIntervalHours((int) v)),
                // Whether players may trigger a manual re-check.
                bool("AllowRecheckCommand", () -> holder.get().isAllowRecheckCommand(), v -> holder.get().setAllowRecheckCommand(v)),
                // Per-player manual re-check cooldown, in seconds.
                integer("RecheckCooldownSeconds", () -> holder.get().getRecheckCooldownSeconds(), v -> holder.get().setRecheckCooldownSeconds((int) v))));
    }

    /**
     * TalismanMaterialsRequiredPerInscribe is the int field; the rest are floats or a switch. The
     * failure and botch chances are edited unscaled, as the holder stores them.
     */
    @Nonnull
    private static AdminConfigSection talismans(int order) {
        // The accessor is the singular talisman() although the tab key is talismans.
        Config<TalismanConfig> holder = CultivationConfigs.talisman();
        return section(KEY_TALISMANS, order, holder, List.of(
                // Whether talismans are active at all.
                bool("TalismanEnabled", () -> holder.get().isTalismanEnabled(), v -> holder.get().setTalismanEnabled(v)),
                // How close to the desk you must stand to use it.
                number("TalismanDeskInteractionRadiusBlocks", () -> holder.get().getDeskInteractionRadiusBlocks(), v -> holder.get().setDeskInteractionRadiusBlocks((float) v)),
                // Materials needed per inscription.
                integer("TalismanMaterialsRequiredPerInscribe", () -> holder.get().getMaterialsRequiredPerInscribe(), v -> holder.get().setMaterialsRequiredPerInscribe((int) v)),
                // The inscribing ritual's length and Qi drain.
                number("TalismanInscribeDurationSeconds", () -> holder.get().getInscribeDurationSeconds(), v -> holder.get().setInscribeDurationSeconds((float) v)),
                number("TalismanInscribeQiDrainPerSecond", () -> holder.get().getInscribeQiDrainPerSecond(), v -> holder.get().setInscribeQiDrainPerSecond((float) v)),
                // The base failure chance and the share of failures that botch.
                number("TalismanInscribeBaseFailureChance", () -> holder.get().getInscribeBaseFailureChance(), v -> holder.get().setInscribeBaseFailureChance((float) v)),
                number("TalismanInscribeBotchChanceOfFailure", () -> holder.get().getInscribeBotchChanceOfFailure(), v -> holder.get().setInscribeBotchChanceOfFailure((float) v)),
                // Weights behind the grade roll.
                number("TalismanGradeMasteryWeight", () -> holder.get().getGradeMasteryWeight(), v -> holder.get().setGradeMasteryWeight((float) v)),
                number("TalismanGradeAffinityWeight", () -> holder.get().getGradeAffinityWeight(), v -> holder.get().setGradeAffinityWeight((float) v)),
                // Base durations of the concealing talismans.
                number("TalismanBreathConcealingBaseDurationSeconds", () -> holder.get().getBreathConcealingBaseDurationSeconds(), v -> holder.get().setBreathConcealingBaseDurationSeconds((float) v)),
                number("TalismanConcealingBaseDurationSeconds", () -> holder.get().getConcealingBaseDurationSeconds(), v -> holder.get().setConcealingBaseDurationSeconds((float) v))));
    }

    /**
     * ForgeMaxTier is an int; typing 4.7 stores tier 4. The rest are floats and two switches.
     */
    @Nonnull
    private static AdminConfigSection forging(int order) {
        // Every forging knob below reads and writes through this holder.
        Config<ForgingConfig> holder = CultivationConfigs.forging();
        return section(KEY_FORGING, order, holder, List.of(
                // Whether forging is active at all.
                bool("ForgingEnabled", () -> holder.get().isForgingEnabled(), v -> holder.get().setForgingEnabled(v)),
                // How close to the anchor you must stand to begin the ritual.
                number("ForgeAnchorInteractionRadiusBlocks", () -> holder.get().getForgeAnchorInteractionRadiusBlocks(), v -> holder.get().setForgeAnchorInteractionRadiusBlocks((float) v)),
                // The highest tier reachable by forging.
                integer("ForgeMaxTier", () -> holder.get().getForgeMaxTier(), v -> holder.get().setForgeMaxTier((int) v)),
                // The ritual's length and Qi drain.
                number("ForgeRitualDurationSeconds", () -> holder.get().getForgeRitualDurationSeconds(), v -> holder.get().setForgeRitualDurationSeconds((float) v)),
                number("ForgeQiDrainPerSecond", () -> holder.get().getForgeQiDrainPerSecond(), v -> holder.get().setForgeQiDrainPerSecond((float) v)),
                // The Qi needed to start.
                number("ForgeMinimumQiToStart", () -> holder.get().getForgeMinimumQiToStart(), v -> holder.get().setForgeMinimumQiToStart((float) v)),
                // Whether a botched forge's explosion can kill.
                bool("ForgeBotchExplosionLethal", () -> holder.get().isForgeBotchExplosionLethal(), v -> holder.get().setForgeBotchExplosionLethal(v))));
    }

    /**
     * OathMaxWager is the only int field here. The breach and flaw percents are unscaled, and only
     * the keys ending in Percent get a % label, e.g. "Breach Qi Loss %" and "Flaw Severity %".
     */
    @Nonnull
    private static AdminConfigSection oaths(int order) {
        // The accessor is the singular oath() although the tab key is oaths.
        Config<OathConfig> holder = CultivationConfigs.oath();
        return section(KEY_OATHS, order, holder, List.of(
                // Whether oaths are active at all.
                bool("OathsEnabled", () -> holder.get().isOathsEnabled(), v -> holder.get().setOathsEnabled(v)),
                // Whether the non-aggression oath can be sworn.
                bool("OathNonAggressionEnabled", () -> holder.get().isOathNonAggressionEnabled(), v -> holder.get().setOathNonAggressionEnabled(v)),
                // Whether the sect-loyalty oath can be sworn.
                bool("OathSectLoyaltyEnabled", () -> holder.get().isOathSectLoyaltyEnabled(), v -> holder.get().setOathSectLoyaltyEnabled(v)),
                // Whether the wagered-duel oath can be sworn.
                bool("OathWageredDuelEnabled", () -> holder.get().isOathWageredDuelEnabled(), v -> holder.get().setOathWageredDuelEnabled(v)),
                // Whether the master-teach oath can be sworn.
                bool("OathMasterTeachEnabled", () -> holder.get().isOathMasterTeachEnabled(), v -> holder.get().setOathMasterTeachEnabled(v)),
                // How long a pending oath offer stays open.
                number("OathOfferExpirySeconds", () -> holder.get().getOathOfferExpirySeconds(), v -> holder.get().setOathOfferExpirySeconds((float) v)),
                // The largest wager an oath may carry.
                integer("OathMaxWager", () -> holder.get().getOathMaxWager(), v -> holder.get().setOathMaxWager((int) v)),
                // The cost of breaking an oath.
                number("BreachQiLossPercent", () -> holder.get().getBreachQiLossPercent(), v -> holder.get().setBreachQiLossPercent((float) v)),
                number("BreachKarmaSwing", () -> holder.get().getBreachKarmaSwing(), v -> holder.get().setBreachKarmaSwing((float) v)),
                // The flaw a breach leaves (duration, severity, and the heart-demon risk it adds).
                number("FlawBaseDurationMinutes", () -> holder.get().getFlawBaseDurationMinutes(), v -> holder.get().setFlawBaseDurationMinutes((float) v)),
                number("FlawSeverityPercent", () -> holder.get().getFlawSeverityPercent(), v -> holder.get().setFlawSeverityPercent((float) v)),
                number("FlawHeartDevilRiskIncreasePercent", () -> holder.get().getFlawHeartDevilRiskIncreasePercent(), v -> holder.get().setFlawHeartDevilRiskIncreasePercent((float) v)),
                // A nearby companion speeds the flaw's cure by this multiplier.
                number("FlawCompanionCureMultiplier", () -> holder.get().getFlawCompanionCureMultiplier(), v -> holder.get().setFlawCompanionCureMultiplier((float) v)),
                number("FlawCompanionRadiusBlocks", () -> holder.get().getFlawCompanionRadiusBlocks(), v -> holder.get().setFlawCompanionRadiusBlocks((float) v)),
                number("FlawReminderIntervalSeconds", () -> holder.get().getFlawReminderIntervalSeconds(), v -> holder.get().setFlawReminderIntervalSeconds((float) v))));
    }

    /**
     * Three int fields: the required refinement tier, the required kills and the max level. The Xp
     * rule gives "Weapon Spirit Base XP Requirement" and "Weapon Spirit Nurture Qi To XP Rate".
     */
    @Nonnull
    private static AdminConfigSection weaponSpirit(int order) {
        // All weapon spirit knobs are read and written through this one holder.
        Config<WeaponSpiritConfig> holder = CultivationConfigs.weaponSpirit();
        return section(KEY_WEAPON_SPIRIT, order, holder, List.of(
                // Whether weapon spirits are active at all.
                bool("WeaponSpiritEnabled", () -> holder.get().isWeaponSpiritEnabled(), v -> holder.get().setWeaponSpiritEnabled(v)),
                // Whether awakened spirits speak.
                bool("WeaponSpiritVoiceEnabled", () -> holder.get().isWeaponSpiritVoiceEnabled(), v -> holder.get().setWeaponSpiritVoiceEnabled(v)),
                // Awakening: the refinement tier and kill count it requires.
                integer("WeaponSpiritAwakenRequiredRefinementTier", () -> holder.get().getWeaponSpiritAwakenRequiredRefinementTier(), v -> holder.get().setWeaponSpiritAwakenRequiredRefinementTier((int) v)),
                integer("WeaponSpiritAwakenRequiredKills", () -> holder.get().getWeaponSpiritAwakenRequiredKills(), v -> holder.get().setWeaponSpiritAwakenRequiredKills((int) v)),
                // Leveling curve: level cap, base requirement, and growth rate.
                integer("WeaponSpiritMaxLevel", () -> holder.get().getWeaponSpiritMaxLevel(), v -> holder.get().setWeaponSpiritMaxLevel((int) v)),
                number("WeaponSpiritBaseXpRequirement", () -> holder.get().getWeaponSpiritBaseXpRequirement(), v -> holder.get().setWeaponSpiritBaseXpRequirement((float) v)),
                number("WeaponSpiritXpGrowthRate", () -> holder.get().getWeaponSpiritXpGrowthRate(), v -> holder.get().setWeaponSpiritXpGrowthRate((float) v)),
                // Nurture: Qi-to-XP rate, per-use Qi cap, and cooldown (seconds).
                number("WeaponSpiritNurtureQiToXpRate", () -> holder.get().getWeaponSpiritNurtureQiToXpRate(), v -> holder.get().setWeaponSpiritNurtureQiToXpRate((float) v)),
                number("WeaponSpiritNurtureMaxQiPerUse", () -> holder.get().getWeaponSpiritNurtureMaxQiPerUse(), v -> holder.get().setWeaponSpiritNurtureMaxQiPerUse((float) v)),
                number("WeaponSpiritNurtureCooldownSeconds", () -> holder.get().getWeaponSpiritNurtureCooldownSeconds(), v -> holder.get().setWeaponSpiritNurtureCooldownSeconds((float) v)),
                // Near death: the health threshold and announce cooldown (seconds).
                number("WeaponSpiritNearDeathHealthPercent", () -> holder.get().getWeaponSpiritNearDeathHealthPercent(), v -> holder.get().setWeaponSpiritNearDeathHealthPercent((float) v)),
                number("WeaponSpiritNearDeathAnnounceCooldownSeconds", () -> holder.get().getWeaponSpiritNearDeathAnnounceCooldownSeconds(), v -> holder.get().setWeaponSpiritNearDeathAnnounceCooldownSeconds((float) v))));
    }

    /**
     * Breeding ritual, incubation and trait knobs. The two trait chances are held at one hundredth
     * of the shown number.
     */
    @Nonnull
    private static AdminConfigSection breeding(int order) {
        Config<BreedingConfig> holder = CultivationConfigs.breeding();
        // Field and accessor names differ: TraitInheritanceOffererChancePercent edits the
        // ParentAChance value. Typing 40 stores 0.4, and the label reads "Trait Inheritance
        // Offerer Chance %".
        return section(KEY_BREEDING, order, holder, List.of(
                // Whether beast breeding is active at all.
                bool("BreedingEnabled", () -> holder.get().isBreedingEnabled(), v -> holder.get().setBreedingEnabled(v)),
                // How close the beasts must be to breed.
                number("BreedingPenRadiusBlocks", () -> holder.get().getBreedingPenRadiusBlocks(), v -> holder.get().setBreedingPenRadiusBlocks((float) v)),
                // The ritual's length and Qi cost.
                number("BreedingRitualDurationSeconds", () -> holder.get().getBreedingRitualDurationSeconds(), v -> holder.get().setBreedingRitualDurationSeconds((float) v)),
                number("BreedingQiDrainPerSecond", () -> holder.get().getBreedingQiDrainPerSecond(), v -> holder.get().setBreedingQiDrainPerSecond((float) v)),
                number("BreedingMinimumQiToStart", () -> holder.get().getBreedingMinimumQiToStart(), v -> holder.get().setBreedingMinimumQiToStart((float) v)),
                // How long a pending breeding offer stays open.
                number("BreedingOfferExpirySeconds", () -> holder.get().getBreedingOfferExpirySeconds(), v -> holder.get().setBreedingOfferExpirySeconds((float) v)),
                // The incubation range an egg draws from (hours).
                number("IncubationHoursMin", () -> holder.get().getIncubationHoursMin(), v -> holder.get().setIncubationHoursMin((float) v)),
                number("IncubationHoursMax", () -> holder.get().getIncubationHoursMax(), v -> holder.get().setIncubationHoursMax((float) v)),
                // Trait inheritance: the offerer-parent's chance, and the species-match chance.
                number("TraitInheritanceOffererChancePercent", () -> holder.get().getTraitInheritanceParentAChance() * 100f, v -> holder.get().setTraitInheritanceParentAChance((float) (v / 100.0))),
                number("TraitInheritanceSpeciesMatchChancePercent", () -> holder.get().getTraitInheritanceSpeciesMatchChance() * 100f, v -> holder.get().setTraitInheritanceSpeciesMatchChance((float) (v / 100.0))),
                // Base XP bonus on hatching.
                number("HatchXpBonusBase", () -> holder.get().getHatchXpBonusBase(), v -> holder.get().setHatchXpBonusBase((float) v))));
    }

    /**
     * Auction and travelling merchant knobs. The listing cap, listing duration, max price and the
     * two anchor radii are ints; the house cut is a float shown as "Market Auction House Cut %"
     * without scaling.
     */
    @Nonnull
    private static AdminConfigSection market(int order) {
        // The accessor is market(), matching the tab key market.
        Config<MarketConfig> holder = CultivationConfigs.market();
        return section(KEY_MARKET, order, holder, List.of(
                // Whether the auction house is active at all.
                bool("MarketAuctionEnabled", () -> holder.get().isMarketAuctionEnabled(), v -> holder.get().setMarketAuctionEnabled(v)),
                // Per-player active-listing cap.
                integer("MarketAuctionMaxListingsPerPlayer", () -> holder.get().getMarketAuctionMaxListingsPerPlayer(), v -> holder.get().setMarketAuctionMaxListingsPerPlayer((int) v)),
                // House cut (percent) and listing duration (hours).
                number("MarketAuctionHouseCutPercent", () -> holder.get().getMarketAuctionHouseCutPercent(), v -> holder.get().setMarketAuctionHouseCutPercent((float) v)),
                integer("MarketAuctionListingDurationHours", () -> holder.get().getMarketAuctionListingDurationHours(), v -> holder.get().setMarketAuctionListingDurationHours((int) v)),
                // The highest allowed price.
                integer("MarketAuctionMaxPrice", () -> holder.get().getMarketAuctionMaxPrice(), v -> holder.get().setMarketAuctionMaxPrice((int) v)),
                // Whether the travelling merchant visits at all.
                bool("MarketMerchantEnabled", () -> holder.get().isMarketMerchantEnabled(), v -> holder.get().setMarketMerchantEnabled(v)),
                // Hours between merchant visits (fractional ok).
                number("MarketMerchantVisitIntervalHours", () -> holder.get().getMarketMerchantVisitIntervalHours(), v -> holder.get().setMarketMerchantVisitIntervalHours((float) v)),
                // How long each visit lasts (minutes).
                number("MarketMerchantVisitDurationMinutes", () -> holder.get().getMarketMerchantVisitDurationMinutes(), v -> holder.get().setMarketMerchantVisitDurationMinutes((float) v)),
                // The merchant's spawn ring around the anchor (chunks).
                integer("MarketMerchantAnchorMinRadiusChunks", () -> holder.get().getMarketMerchantAnchorMinRadiusChunks(), v -> holder.get().setMarketMerchantAnchorMinRadiusChunks((int) v)),
                integer("MarketMerchantAnchorMaxRadiusChunks", () -> holder.get().getMarketMerchantAnchorMaxRadiusChunks(), v -> holder.get().setMarketMerchantAnchorMaxRadiusChunks((int) v))));
    }

    /**
     * The secret realm schedule, fragment, size and reward knobs; the court fields in the same
     * holder are edited by immortalCourt instead.
     */
    @Nonnull
    private static AdminConfigSection secretRealms(int order) {
        // Same accessor as immortalCourt, so both tabs read and write their fields through holder
        // objects obtained from CultivationConfigs.secretRealm().
        Config<SecretRealmConfig> holder = CultivationConfigs.secretRealm();
        // The two chance fields whose keys end in Percent are held at one hundredth of the shown
        // number: typing 15 stores 0.15. Radii, counts, realms and the per-world cap are ints.
        // Field keys are only distinct within a tab: ScheduleIntervalMinMinutes appears again in
        // the treasure tab.
        return section(KEY_SECRET_REALMS, order, holder, List.of(
                bool("RealmEnabled", () -> holder.get().isRealmEnabled(), v -> holder.get().setRealmEnabled(v)),
                bool("ScheduleEnabled", () -> holder.get().isScheduleEnabled(), v -> holder.get().setScheduleEnabled(v)),
                number("ScheduleIntervalMinMinutes", () -> holder.get().getScheduleIntervalMinMinutes(), v -> holder.get().setScheduleIntervalMinMinutes((float) v)),
                number("ScheduleIntervalMaxMinutes", () -> holder.get().getScheduleIntervalMaxMinutes(), v -> holder.get().setScheduleIntervalMaxMinutes((float) v)),
                integer("ScheduleAnchorMinRadiusChunks", () -> holder.get().getScheduleAnchorMinRadiusChunks(),
                    v -> holder.get().setScheduleAnchorMinRadiusChunks((int) v)),
                integer("ScheduleAnchorMaxRadiusChunks", () -> holder.get().getScheduleAnchorMaxRadiusChunks(),
                    v -> holder.get().setScheduleAnchorMaxRadiusChunks((int) v)),
                integer("MaxConcurrentPerWorld", () -> holder.get().getMaxConcurrentPerWorld(),
                    v -> holder.get().setMaxConcurrentPerWorld((int) v)),
                bool("FragmentEnabled", () -> holder.get().isFragmentEnabled(), v -> holder.get().setFragmentEnabled(v)),
                bool("FragmentRestrictedToOpenerSect", () -> holder.get().isFragmentRestrictedToOpenerSect(),
                    v -> holder.get().setFragmentRestrictedToOpenerSect(v)),
                number("FragmentKillDropChancePercent", () -> holder.get().getFragmentKillDropChance() * 100f,
                    v -> holder.get().setFragmentKillDropChance((float) (v / 100.0))),
                integer("RadiusChunks", () -> holder.get().getRadiusChunks(), v -> holder.get().setRadiusChunks((int) v)),
                number("DurationMinutes", () -> holder.get().getDurationMinutes(), v -> holder.get().setDurationMinutes((float) v)),
                number("WarningSeconds", () -> holder.get().getWarningSeconds(), v -> holder.get().setWarningSeconds((float) v)),
                number("GraceSeconds", () -> holder.get().getGraceSeconds(), v -> holder.get().setGraceSeconds((float) v)),
                integer("MinEntryRealm", () -> holder.get().getMinEntryRealm(), v -> holder.get().setMinEntryRealm((int) v)),
                number("QiMultiplier", () -> holder.get().getQiMultiplier(), v -> holder.get().setQiMultiplier((float) v)),
                integer("BeastCountMin", () -> holder.get().getBeastCountMin(), v -> holder.get().setBeastCountMin((int) v)),
                integer("BeastCountMax", () -> holder.get().getBeastCountMax(), v -> holder.get().setBeastCountMax((int) v)),
                integer("BeastMinSpeciesRealm", () -> holder.get().getBeastMinSpeciesRealm(), v -> holder.get().setBeastMinSpeciesRealm((int) v)),
                number("ManualBonusDropChancePercent", () -> holder.get().getManualBonusDropChance() * 100f,
                    v -> holder.get().setManualBonusDropChance((float) (v / 100.0))),
                bool("AnnounceEnabled", () -> holder.get().isAnnounceEnabled(), v -> holder.get().setAnnounceEnabled(v)),
                number("AtmosphereTransitionSeconds", () -> holder.get().getAtmosphereTransitionSeconds(),
                    v -> holder.get().setAtmosphereTransitionSeconds((float) v))));
    }

    /**
     * Court, ascension and transcendent knobs over the secret realm holder. If secretRealm()
     * returns the same holder as in secretRealms, saving this tab also writes the values edited
     * there.
     */
    @Nonnull
    private static AdminConfigSection immortalCourt(int order) {
        // The court shares the SecretRealmConfig holder with the secret-realm section; this
        // section edits the court fields.
        Config<SecretRealmConfig> holder = CultivationConfigs.secretRealm();
        // The three chance fields whose keys end in Percent are shown ×100;
        // AscensionRewardManualBonusPercent and CourtTranscendentQiBonusPercent are edited
        // unscaled even though they also get a % label.
        return section(KEY_IMMORTAL_COURT, order, holder, List.of(
                bool("CourtEnabled", () -> holder.get().isCourtEnabled(), v -> holder.get().setCourtEnabled(v)),
                number("CourtScheduleIntervalMinMinutes", () -> holder.get().getCourtScheduleIntervalMinMinutes(), v -> holder.get().setCourtScheduleIntervalMinMinutes((float) v)),
                number("CourtScheduleIntervalMaxMinutes", () -> holder.get().getCourtScheduleIntervalMaxMinutes(), v -> holder.get().setCourtScheduleIntervalMaxMinutes((float) v)),
                integer("CourtMaxConcurrentPerWorld", () -> holder.get().getCourtMaxConcurrentPerWorld(), v -> holder.get().setCourtMaxConcurrentPerWorld((int) v)),
                number("CourtDurationMinutes", () -> holder.get().getCourtDurationMinutes(), v -> holder.get().setCourtDurationMinutes((float) v)),
                number("CourtQiMultiplier", () -> holder.get().getCourtQiMultiplier(), v -> holder.get().setCourtQiMultiplier((float) v)),
                integer("CourtBeastMinSpeciesRealm", () -> holder.get().getCourtBeastMinSpeciesRealm(), v -> holder.get().setCourtBeastMinSpeciesRealm((int) v)),
                number("CourtManualBonusDropChancePercent", () -> holder.get().getCourtManualBonusDropChance() * 100f, v -> holder.get().setCourtManualBonusDropChance((float) (v / 100.0))),
                bool("AscensionRewardEnabled", () -> holder.get().isAscensionRewardEnabled(), v -> holder.get().setAscensionRewardEnabled(v)),
                integer("AscensionRewardFragmentCount", () -> holder.get().getAscensionRewardFragmentCount(), v -> holder.get().setAscensionRewardFragmentCount((int) v)),
                number("AscensionRewardManualBonusPercent", () -> holder.get().getAscensionRewardManualBonusPercent(), v -> holder.get().setAscensionRewardManualBonusPercent((float) v)),
                // Transcendent court rewards.
                number("CourtTranscendentManualBonusDropChancePercent", () -> holder.get().getCourtTranscendentManualBonusDropChance() * 100f, v -> holder.get().setCourtTranscendentManualBonusDropChance((float) (v / 100.0))),
                number("CourtTranscendentFragmentDropChancePercent", () -> holder.get().getCourtTranscendentFragmentDropChance() * 100f, v -> holder.get().setCourtTranscendentFragmentDropChance((float) (v / 100.0))),
                number("CourtTranscendentQiBonusPercent", () -> holder.get().getCourtTranscendentQiBonusPercent(), v -> holder.get().setCourtTranscendentQiBonusPercent((float) v))));
    }

    /**
     * Beast tide timing, wave, integrity, abode, suppression and contribution knobs. The assault
     * cap, wave count, realm ordinal, suppression steps and both contribution values are ints.
     */
    @Nonnull
    private static AdminConfigSection beastTide(int order) {
        // The key prefix Tide is not in the accessor names: TideIntervalMinMinutes edits
        // IntervalMinMinutes and TideWaveCount edits WaveCount.
        Config<TideConfig> holder = CultivationConfigs.tide();
        return section(KEY_BEAST_TIDE, order, holder, List.of(
                bool("TideEnabled", () -> holder.get().isTideEnabled(), v -> holder.get().setTideEnabled(v)),
                bool("TideLethal", () -> holder.get().isTideLethal(), v -> holder.get().setTideLethal(v)),
                number("TideIntervalMinMinutes", () -> holder.get().getIntervalMinMinutes(), v -> holder.get().setIntervalMinMinutes((float) v)),
                number("TideIntervalMaxMinutes", () -> holder.get().getIntervalMaxMinutes(), v -> holder.get().setIntervalMaxMinutes((float) v)),
                integer("TideMaxConcurrentAssaults", () -> holder.get().getMaxConcurrentAssaults(), v -> holder.get().setMaxConcurrentAssaults((int) v)),
                number("TideWarningDurationMinutes", () -> holder.get().getWarningDurationMinutes(), v -> holder.get().setWarningDurationMinutes((float) v)),
                integer("TideWaveCount", () -> holder.get().getWaveCount(), v -> holder.get().setWaveCount((int) v)),
                number("TideWaveSpacingSeconds", () -> holder.get().getWaveSpacingSeconds(), v -> holder.get().setWaveSpacingSeconds((float) v)),
                number("TideResolutionDelaySeconds", () -> holder.get().getResolutionDelaySeconds(), v -> holder.get().setResolutionDelaySeconds((float) v)),
                number("TideBeaconMaxHealth", () -> holder.get().getBeaconMaxHealth(), v -> holder.get().setBeaconMaxHealth((float) v)),
                number("TideLordScaleMultiplier", () -> holder.get().getLordScaleMultiplier(), v -> holder.get().setLordScaleMultiplier((float) v)),
                number("TideAssaultIntegrityMax", () -> holder.get().getAssaultIntegrityMax(), v -> holder.get().setAssaultIntegrityMax((float) v)),
                number("TideBreachIntegrityCostBase", () -> holder.get().getBreachIntegrityCostBase(), v -> holder.get().setBreachIntegrityCostBase((float) v)),
                number("TideBreachIntegrityCostScaleExponent", () -> holder.get().getBreachIntegrityCostScaleExponent(), v -> holder.get().setBreachIntegrityCostScaleExponent((float) v)),
                // Abode assaults and retargeting.
                number("TideAbodeWaveCountScale", () -> holder.get().getAbodeWaveCountScale(), v -> holder.get().setAbodeWaveCountScale((float) v)),
                integer("TideAbodeMinRealmOrdinal", () -> holder.get().getAbodeMinRealmOrdinal(), v -> holder.get().setAbodeMinRealmOrdinal((int) v)),
                number("TideRetargetCooldownMinutes", () -> holder.get().getRetargetCooldownMinutes(), v -> holder.get().setRetargetCooldownMinutes((float) v)),
                // Suppression after a successful defense.
                integer("TideSuppressionTierSteps", () -> holder.get().getSuppressionTierSteps(), v -> holder.get().setSuppressionTierSteps((int) v)),
                number("TideSuppressionDurationMinutes", () -> holder.get().getSuppressionDurationMinutes(), v -> holder.get().setSuppressionDurationMinutes((float) v)),
                // Contribution reward and penalty.
                integer("TideWinContributionReward", () -> holder.get().getWinContributionReward(), v -> holder.get().setWinContributionReward((int) v)),
                integer("TideLossContributionPenalty", () -> holder.get().getLossContributionPenalty(), v -> holder.get().setLossContributionPenalty((int) v))));
    }

    /**
     * Celestial events: a master switch, timing, and per-event switch, weight and effect values.
     * MeteorShowerVeinTier is the only int field.
     */
    @Nonnull
    private static AdminConfigSection celestial(int order) {
        // Every celestial event knob is read and written through this one holder.
        Config<CelestialConfig> holder = CultivationConfigs.celestial();
        // The weights and percents are edited as stored; the percent keys end in Percent, so
        // labels read "Meteor Shower Site Density %" and "Blood Moon Devil Damage Bonus %".
        return section(KEY_CELESTIAL, order, holder, List.of(
                // The master switch, the interval band, and the check interval.
                bool("CelestialEnabled", () -> holder.get().isCelestialEnabled(), v -> holder.get().setCelestialEnabled(v)),
                number("CelestialIntervalMinMinutes", () -> holder.get().getCelestialIntervalMinMinutes(), v -> holder.get().setCelestialIntervalMinMinutes((float) v)),
                number("CelestialIntervalMaxMinutes", () -> holder.get().getCelestialIntervalMaxMinutes(), v -> holder.get().setCelestialIntervalMaxMinutes((float) v)),
                number("CelestialCheckIntervalSeconds", () -> holder.get().getCelestialCheckIntervalSeconds(), v -> holder.get().setCelestialCheckIntervalSeconds((float) v)),
                number("CelestialSkyTransitionSeconds", () -> holder.get().getCelestialSkyTransitionSeconds(), v -> holder.get().setCelestialSkyTransitionSeconds((float) v)),
                bool("CelestialAnnounceTitlesEnabled", () -> holder.get().isCelestialAnnounceTitlesEnabled(), v -> holder.get().setCelestialAnnounceTitlesEnabled(v)),
                // Spirit Tide.
                bool("SpiritTideEnabled", () -> holder.get().isSpiritTideEnabled(), v -> holder.get().setSpiritTideEnabled(v)),
                number("SpiritTideWeight", () -> holder.get().getSpiritTideWeight(), v -> holder.get().setSpiritTideWeight((float) v)),
                number("SpiritTideDurationMinutes", () -> holder.get().getSpiritTideDurationMinutes(), v -> holder.get().setSpiritTideDurationMinutes((float) v)),
                number("SpiritTideVeinRegenMultiplier", () -> holder.get().getSpiritTideVeinRegenMultiplier(), v -> holder.get().setSpiritTideVeinRegenMultiplier((float) v)),
                // Meteor Shower.
                bool("MeteorShowerEnabled", () -> holder.get().isMeteorShowerEnabled(), v -> holder.get().setMeteorShowerEnabled(v)),
                number("MeteorShowerWeight", () -> holder.get().getMeteorShowerWeight(), v -> holder.get().setMeteorShowerWeight((float) v)),
                number("MeteorShowerDurationMinutes", () -> holder.get().getMeteorShowerDurationMinutes(), v -> holder.get().setMeteorShowerDurationMinutes((float) v)),
                number("MeteorShowerSiteDensityPercent", () -> holder.get().getMeteorShowerSiteDensityPercent(), v -> holder.get().setMeteorShowerSiteDensityPercent((float) v)),
                integer("MeteorShowerVeinTier", () -> holder.get().getMeteorShowerVeinTier(), v -> holder.get().setMeteorShowerVeinTier((int) v)),
                number("MeteorShowerVeinQi", () -> holder.get().getMeteorShowerVeinQi(), v -> holder.get().setMeteorShowerVeinQi((float) v)),
                // Blood Moon.
                bool("BloodMoonEnabled", () -> holder.get().isBloodMoonEnabled(), v -> holder.get().setBloodMoonEnabled(v)),
                number("BloodMoonWeight", () -> holder.get().getBloodMoonWeight(), v -> holder.get().setBloodMoonWeight((float) v)),
                number("BloodMoonDurationMinutes", () -> holder.get().getBloodMoonDurationMinutes(), v -> holder.get().setBloodMoonDurationMinutes((float) v)),
                number("BloodMoonDevilDamageBonusPercent", () -> holder.get().getBloodMoonDevilDamageBonusPercent(), v -> holder.get().setBloodMoonDevilDamageBonusPercent((float) v)),
                number("BloodMoonRighteousDamagePenaltyPercent", () -> holder.get().getBloodMoonRighteousDamagePenaltyPercent(), v -> holder.get().setBloodMoonRighteousDamagePenaltyPercent((float) v))));
    }

    /**
     * Master-disciple bond knobs. The realm gap and the disciples-per-master cap are ints, so
     * typing 2.5 allows 2 disciples.
     */
    @Nonnull
    private static AdminConfigSection masterDisciple(int order) {
        // All bond fields go through this holder and are saved together.
        Config<MasterDiscipleConfig> holder = CultivationConfigs.masterDisciple();
        return section(KEY_MASTER_DISCIPLE, order, holder, List.of(
                // Whether master-disciple bonds are offered at all.
                bool("MasterDiscipleEnabled", () -> holder.get().isMasterDiscipleEnabled(), v -> holder.get().setMasterDiscipleEnabled(v)),
                // Bond eligibility: the realm gap, and how many disciples one master may hold.
                integer("BondMinRealmGap", () -> holder.get().getBondMinRealmGap(), v -> holder.get().setBondMinRealmGap((int) v)),
                integer("BondMaxDisciplesPerMaster", () -> holder.get().getBondMaxDisciplesPerMaster(), v -> holder.get().setBondMaxDisciplesPerMaster((int) v)),
                // How close the pair must stand (blocks) for the Qi bonus.
                number("BondRadiusBlocks", () -> holder.get().getBondRadiusBlocks(), v -> holder.get().setBondRadiusBlocks((float) v)),
                number("BondQiMultiplier", () -> holder.get().getBondQiMultiplier(), v -> holder.get().setBondQiMultiplier((float) v)),
                // Offer expiry, the teach and dissolve cooldowns, and the breakthrough rewards.
                number("BondOfferExpirySeconds", () -> holder.get().getBondOfferExpirySeconds(), v -> holder.get().setBondOfferExpirySeconds((float) v)),
                number("BondTeachCooldownHours", () -> holder.get().getBondTeachCooldownHours(), v -> holder.get().setBondTeachCooldownHours((float) v)),
                number("BondDissolveCooldownHours", () -> holder.get().getBondDissolveCooldownHours(), v -> holder.get().setBondDissolveCooldownHours((float) v)),
                number("BondBreakthroughQiRewardBase", () -> holder.get().getBondBreakthroughQiRewardBase(), v -> holder.get().setBondBreakthroughQiRewardBase((float) v)),
                bool("BondBreakthroughSectContributionEnabled", () -> holder.get().isBondBreakthroughSectContributionEnabled(), v -> holder.get().setBondBreakthroughSectContributionEnabled(v))));
    }

    /**
     * Qi deviation knobs: a switch and five floats, with labels such as "Deviation Qi Gain Penalty
     * %".
     */
    @Nonnull
    private static AdminConfigSection qiDeviation(int order) {
        // The accessor qiDeviation() matches the tab key qiDeviation.
        Config<QiDeviationConfig> holder = CultivationConfigs.qiDeviation();
        return section(KEY_QI_DEVIATION, order, holder, List.of(
                // Whether qi deviation can occur at all.
                bool("DeviationEnabled", () -> holder.get().isDeviationEnabled(), v -> holder.get().setDeviationEnabled(v)),
                // The base deviation duration.
                number("DeviationBaseDurationMinutes", () -> holder.get().getDeviationBaseDurationMinutes(), v -> holder.get().setDeviationBaseDurationMinutes((float) v)),
                number("DeviationQiGainPenaltyPercent", () -> holder.get().getDeviationQiGainPenaltyPercent(), v -> holder.get().setDeviationQiGainPenaltyPercent((float) v)),
                number("DeviationHeartDevilRiskIncreasePercent", () -> holder.get().getDeviationHeartDevilRiskIncreasePercent(), v -> holder.get().setDeviationHeartDevilRiskIncreasePercent((float) v)),
                number("DeviationCompanionCureMultiplier", () -> holder.get().getDeviationCompanionCureMultiplier(), v -> holder.get().setDeviationCompanionCureMultiplier((float) v)),
                number("DeviationReminderIntervalSeconds", () -> holder.get().getDeviationReminderIntervalSeconds(), v -> holder.get().setDeviationReminderIntervalSeconds((float) v))));
    }

    /**
     * Tournament knobs. The minimum entrants and champion contribution are ints; the two hour
     * values are floats, so fractions of an hour are kept.
     */
    @Nonnull
    private static AdminConfigSection tournament(int order) {
        // All tournament fields below read and write through this holder.
        Config<TournamentConfig> holder = CultivationConfigs.tournament();
        return section(KEY_TOURNAMENT, order, holder, List.of(
                // Whether tournaments can be held at all.
                bool("TournamentsEnabled", () -> holder.get().isTournamentsEnabled(), v -> holder.get().setTournamentsEnabled(v)),
                // Minimum entrants.
                integer("TournamentMinEntrants", () -> holder.get().getTournamentMinEntrants(), v -> holder.get().setTournamentMinEntrants((int) v)),
                // Sect contribution awarded for the champion.
                integer("TournamentChampionContribution", () -> holder.get().getTournamentChampionContribution(), v -> holder.get().setTournamentChampionContribution((int) v)),
                // Cooldown on manual starts.
                number("TournamentManualCooldownHours", () -> holder.get().getTournamentManualCooldownHours(), v -> holder.get().setTournamentManualCooldownHours((float) v)),
                // Automatic starts.
                bool("TournamentAutoStartEnabled", () -> holder.get().isTournamentAutoStartEnabled(), v -> holder.get().setTournamentAutoStartEnabled(v)),
                number("TournamentAutoStartIntervalHours", () -> holder.get().getTournamentAutoStartIntervalHours(), v -> holder.get().setTournamentAutoStartIntervalHours((float) v))));
    }

    /**
     * Three party knobs: a switch, an int size cap and a float invite expiry in seconds.
     */
    @Nonnull
    private static AdminConfigSection party(int order) {
        // The accessor party() matches the tab key party.
        Config<PartyConfig> holder = CultivationConfigs.party();
        return section(KEY_PARTY, order, holder, List.of(
                // Whether parties are active at all.
                bool("PartyEnabled", () -> holder.get().isPartyEnabled(), v -> holder.get().setPartyEnabled(v)),
                // The size cap.
                integer("PartyMaxSize", () -> holder.get().getPartyMaxSize(), v -> holder.get().setPartyMaxSize((int) v)),
                // How long a party invite stays open.
                number("PartyInviteExpirySeconds", () -> holder.get().getPartyInviteExpirySeconds(), v -> holder.get().setPartyInviteExpirySeconds((float) v))));
    }

    /**
     * Faction standing knobs: a switch and six floats, the three thresholds edited as plain
     * numbers.
     */
    @Nonnull
    private static AdminConfigSection faction(int order) {
        // All faction fields go through this holder and are saved together.
        Config<FactionConfig> holder = CultivationConfigs.faction();
        return section(KEY_FACTION, order, holder, List.of(
                // Whether factions are active at all.
                bool("FactionEnabled", () -> holder.get().isFactionEnabled(), v -> holder.get().setFactionEnabled(v)),
                number("FactionStandingPerQuestChain", () -> holder.get().getFactionStandingPerQuestChain(), v -> holder.get().setFactionStandingPerQuestChain((float) v)),
                number("FriendlyThreshold", () -> holder.get().getFriendlyThreshold(), v -> holder.get().setFriendlyThreshold((float) v)),
                number("HonoredThreshold", () -> holder.get().getHonoredThreshold(), v -> holder.get().setHonoredThreshold((float) v)),
                number("ExaltedThreshold", () -> holder.get().getExaltedThreshold(), v -> holder.get().setExaltedThreshold((float) v)),
                // Opposing-path multipliers.
                number("OpposingPathGainMultiplier", () -> holder.get().getOpposingPathGainMultiplier(), v -> holder.get().setOpposingPathGainMultiplier((float) v)),
                number("OpposingPathExaltedMultiplier", () -> holder.get().getOpposingPathExaltedMultiplier(), v -> holder.get().setOpposingPathExaltedMultiplier((float) v))));
    }

    /**
     * Dream trial knobs. The minimum entry realm is an int; the cooldown, duration and composure
     * values are floats.
     */
    @Nonnull
    private static AdminConfigSection dreamTrial(int order) {
        // Every dream trial field reads and writes through this holder.
        Config<DreamTrialConfig> holder = CultivationConfigs.dreamTrial();
        return section(KEY_DREAM_TRIAL, order, holder, List.of(
                // Whether the dream trial exists at all.
                bool("DreamTrialEnabled", () -> holder.get().isDreamTrialEnabled(), v -> holder.get().setDreamTrialEnabled(v)),
                // The minimum realm to enter.
                integer("DreamTrialMinEntryRealm", () -> holder.get().getDreamTrialMinEntryRealm(), v -> holder.get().setDreamTrialMinEntryRealm((int) v)),
                // Cooldown and duration.
                number("DreamTrialCooldownSeconds", () -> holder.get().getDreamTrialCooldownSeconds(), v -> holder.get().setDreamTrialCooldownSeconds((float) v)),
                number("DreamTrialDurationSeconds", () -> holder.get().getDreamTrialDurationSeconds(), v -> holder.get().setDreamTrialDurationSeconds((float) v)),
                // Composure and its drain per pulse.
                number("DreamTrialMaxComposure", () -> holder.get().getDreamTrialMaxComposure(), v -> holder.get().setDreamTrialMaxComposure((float) v)),
                number("DreamTrialComposureDrainPerPulse", () -> holder.get().getDreamTrialComposureDrainPerPulse(), v -> holder.get().setDreamTrialComposureDrainPerPulse((float) v))));
    }

    /**
     * Campaign chapter knobs. Mentor, ally and antagonist positions are edited as int X, Y and Z,
     * so a typed 10.8 stores 10. Labels such as "Ch1 Mentor X" come from the split rule: a digit
     * is not a capital, so no space goes before it, while the capital after it does get one.
     */
    @Nonnull
    private static AdminConfigSection campaign(int order) {
        // The accessor campaign() matches the tab key campaign.
        Config<CampaignConfig> holder = CultivationConfigs.campaign();
        return section(KEY_CAMPAIGN, order, holder, List.of(
                // Whether the campaign exists at all.
                bool("CampaignEnabled", () -> holder.get().isCampaignEnabled(), v -> holder.get().setCampaignEnabled(v)),
                // Chapter 1.
                integer("Ch1MinRealmOrdinal", () -> holder.get().getCh1MinRealmOrdinal(), v -> holder.get().setCh1MinRealmOrdinal((int) v)),
                integer("Ch1HerbCount", () -> holder.get().getCh1HerbCount(), v -> holder.get().setCh1HerbCount((int) v)),
                integer("Ch1SlayCount", () -> holder.get().getCh1SlayCount(), v -> holder.get().setCh1SlayCount((int) v)),
                number("Ch1RewardQi", () -> holder.get().getCh1RewardQi(), v -> holder.get().setCh1RewardQi((float) v)),
                number("Ch1RewardFactionStanding", () -> holder.get().getCh1RewardFactionStanding(), v -> holder.get().setCh1RewardFactionStanding((float) v)),
                // Mentor position.
                integer("Ch1MentorX", () -> holder.get().getCh1MentorX(), v -> holder.get().setCh1MentorX((int) v)),
                integer("Ch1MentorY", () -> holder.get().getCh1MentorY(), v -> holder.get().setCh1MentorY((int) v)),
                integer("Ch1MentorZ", () -> holder.get().getCh1MentorZ(), v -> holder.get().setCh1MentorZ((int) v)),
                // Chapter 2.
                integer("Ch2MinRealmOrdinal", () -> holder.get().getCh2MinRealmOrdinal(), v -> holder.get().setCh2MinRealmOrdinal((int) v)),
                integer("Ch2SpiritStoneCount", () -> holder.get().getCh2SpiritStoneCount(), v -> holder.get().setCh2SpiritStoneCount((int) v)),
                integer("Ch2SlayCount", () -> holder.get().getCh2SlayCount(), v -> holder.get().setCh2SlayCount((int) v)),
                number("Ch2RewardQi", () -> holder.get().getCh2RewardQi(), v -> holder.get().setCh2RewardQi((float) v)),
                // The manual reward chance, shown as a percent.
                number("Ch2RewardManualChance", () -> holder.get().getCh2RewardManualChance() * 100f, v -> holder.get().setCh2RewardManualChance((float) (v / 100.0))),
                // Ally position.
                integer("Ch2AllyX", () -> holder.get().getCh2AllyX(), v -> holder.get().setCh2AllyX((int) v)),
                integer("Ch2AllyY", () -> holder.get().getCh2AllyY(), v -> holder.get().setCh2AllyY((int) v)),
                integer("Ch2AllyZ", () -> holder.get().getCh2AllyZ(), v -> holder.get().setCh2AllyZ((int) v)),
                // Chapter 3.
                integer("Ch3MinRealmOrdinal", () -> holder.get().getCh3MinRealmOrdinal(), v -> holder.get().setCh3MinRealmOrdinal((int) v)),
                integer("Ch3PaperCount", () -> holder.get().getCh3PaperCount(), v -> holder.get().setCh3PaperCount((int) v)),
                integer("Ch3InkCount", () -> holder.get().getCh3InkCount(), v -> holder.get().setCh3InkCount((int) v)),
                number("Ch3RewardQi", () -> holder.get().getCh3RewardQi(), v -> holder.get().setCh3RewardQi((float) v)),
                integer("Ch3MentorX", () -> holder.get().getCh3MentorX(), v -> holder.get().setCh3MentorX((int) v)),
                integer("Ch3MentorY", () -> holder.get().getCh3MentorY(), v -> holder.get().setCh3MentorY((int) v)),
                integer("Ch3MentorZ", () -> holder.get().getCh3MentorZ(), v -> holder.get().setCh3MentorZ((int) v)),
                // Chapter 4.
                integer("Ch4MinRealmOrdinal", () -> holder.get().getCh4MinRealmOrdinal(), v -> holder.get().setCh4MinRealmOrdinal((int) v)),
                integer("Ch4SlayCount", () -> holder.get().getCh4SlayCount(), v -> holder.get().setCh4SlayCount((int) v)),
                number("Ch4RewardQiTrusted", () -> holder.get().getCh4RewardQiTrusted(), v -> holder.get().setCh4RewardQiTrusted((float) v)),
                number("Ch4RewardQiConfronted", () -> holder.get().getCh4RewardQiConfronted(), v -> holder.get().setCh4RewardQiConfronted((float) v)),
                number("Ch4RewardFactionStandingConfronted", () -> holder.get().getCh4RewardFactionStandingConfronted(), v -> holder.get().setCh4RewardFactionStandingConfronted((float) v)),
                // Antagonist position.
                integer("Ch4AntagonistX", () -> holder.get().getCh4AntagonistX(), v -> holder.get().setCh4AntagonistX((int) v)),
                integer("Ch4AntagonistY", () -> holder.get().getCh4AntagonistY(), v -> holder.get().setCh4AntagonistY((int) v)),
                integer("Ch4AntagonistZ", () -> holder.get().getCh4AntagonistZ(), v -> holder.get().setCh4AntagonistZ((int) v))));
    }

    /** The dungeon section: master switch, entrance, party size, fight tuning, timeout. */
    @Nonnull
    private static AdminConfigSection dungeon(int order) {
        // Unlike the campaign positions, the dungeon entrance X, Y and Z are floats edited through
        // number, so fractional coordinates are kept. Party sizes are ints.
        Config<DungeonConfig> holder = CultivationConfigs.dungeon();
        // Phase keys split as "Dungeon Boss Phase2 Threshold", since the 2 takes no space before
        // it and the T after it does. The thresholds are edited unscaled.
        return section(KEY_DUNGEON, order, holder, List.of(
                // Whether the dungeon is offered at all.
                bool("DungeonEnabled", () -> holder.get().isDungeonEnabled(), v -> holder.get().setDungeonEnabled(v)),
                // The entrance position and its radius.
                number("DungeonEntranceX", () -> holder.get().getEntranceX(), v -> holder.get().setEntranceX((float) v)),
                number("DungeonEntranceY", () -> holder.get().getEntranceY(), v -> holder.get().setEntranceY((float) v)),
                number("DungeonEntranceZ", () -> holder.get().getEntranceZ(), v -> holder.get().setEntranceZ((float) v)),
                number("DungeonEntranceRadiusBlocks", () -> holder.get().getEntranceRadiusBlocks(), v -> holder.get().setEntranceRadiusBlocks((float) v)),
                // The party size range to start.
                integer("DungeonPartyMinSize", () -> holder.get().getPartyMinSize(), v -> holder.get().setPartyMinSize((int) v)),
                integer("DungeonPartyMaxSize", () -> holder.get().getPartyMaxSize(), v -> holder.get().setPartyMaxSize((int) v)),
                // Boss health and phase thresholds.
                number("DungeonBossMaxHealth", () -> holder.get().getBossMaxHealth(), v -> holder.get().setBossMaxHealth((float) v)),
                number("DungeonBossPhase2Threshold", () -> holder.get().getPhase2Threshold(), v -> holder.get().setPhase2Threshold((float) v)),
                number("DungeonBossPhase3Threshold", () -> holder.get().getPhase3Threshold(), v -> holder.get().setPhase3Threshold((float) v)),
                // Hazard damage, radius and interval.
                number("DungeonHazardDamage", () -> holder.get().getHazardDamage(), v -> holder.get().setHazardDamage((float) v)),
                number("DungeonHazardRadiusBlocks", () -> holder.get().getHazardRadiusBlocks(), v -> holder.get().setHazardRadiusBlocks((float) v)),
                number("DungeonHazardIntervalSeconds", () -> holder.get().getHazardIntervalSeconds(), v -> holder.get().setHazardIntervalSeconds((float) v)),
                // Enrage brace damage, radius and interval.
                number("DungeonEnrageBraceDamage", () -> holder.get().getEnrageBraceDamage(), v -> holder.get().setEnrageBraceDamage((float) v)),
                number("DungeonEnrageBraceRadiusBlocks", () -> holder.get().getEnrageBraceRadiusBlocks(), v -> holder.get().setEnrageBraceRadiusBlocks((float) v)),
                number("DungeonEnrageBraceIntervalSeconds", () -> holder.get().getEnrageBraceIntervalSeconds(), v -> holder.get().setEnrageBraceIntervalSeconds((float) v)),
                // The instance timeout (minutes).
                number("DungeonTimeoutMinutes", () -> holder.get().getTimeoutMinutes(), v -> holder.get().setTimeoutMinutes((float) v))));
    }

    /** The rival section: master switch, spawning, lifetime, health and rewards. */
    @Nonnull
    private static AdminConfigSection rival(int order) {
        // The rival reward chances are edited unscaled, unlike campaign's ×100 manual chance. The
        // anchor radii and per-world cap are ints.
        Config<RivalConfig> holder = CultivationConfigs.rival();
        // All rival fields below read and write through this holder.
        return section(KEY_RIVAL, order, holder, List.of(
                // Whether rivals appear at all.
                bool("RivalEnabled", () -> holder.get().isRivalEnabled(), v -> holder.get().setRivalEnabled(v)),
                // The spawn-interval band (minutes).
                number("RivalSpawnIntervalMinMinutes", () -> holder.get().getRivalSpawnIntervalMinMinutes(), v -> holder.get().setRivalSpawnIntervalMinMinutes((float) v)),
                number("RivalSpawnIntervalMaxMinutes", () -> holder.get().getRivalSpawnIntervalMaxMinutes(), v -> holder.get().setRivalSpawnIntervalMaxMinutes((float) v)),
                // The spawn ring around the anchor, in chunks.
                integer("RivalSpawnAnchorMinRadiusChunks", () -> holder.get().getRivalSpawnAnchorMinRadiusChunks(), v -> holder.get().setRivalSpawnAnchorMinRadiusChunks((int) v)),
                integer("RivalSpawnAnchorMaxRadiusChunks", () -> holder.get().getRivalSpawnAnchorMaxRadiusChunks(), v -> holder.get().setRivalSpawnAnchorMaxRadiusChunks((int) v)),
                // Per-world cap.
                integer("RivalMaxConcurrentPerWorld", () -> holder.get().getRivalMaxConcurrentPerWorld(), v -> holder.get().setRivalMaxConcurrentPerWorld((int) v)),
                // How long a rival stays (minutes).
                number("RivalLifetimeMinutes", () -> holder.get().getRivalLifetimeMinutes(), v -> holder.get().setRivalLifetimeMinutes((float) v)),
                number("RivalMaxHealth", () -> holder.get().getRivalMaxHealth(), v -> holder.get().setRivalMaxHealth((float) v)),
                // Rewards: Qi and the manual/material chances.
                number("RivalRewardQi", () -> holder.get().getRivalRewardQi(), v -> holder.get().setRivalRewardQi((float) v)),
                number("RivalRewardManualChance", () -> holder.get().getRivalRewardManualChance(), v -> holder.get().setRivalRewardManualChance((float) v)),
                number("RivalRewardMaterialChance", () -> holder.get().getRivalRewardMaterialChance(), v -> holder.get().setRivalRewardMaterialChance((float) v))));
    }

    /** The treasure section: master switch, scheduling, spacing, caches and vaults. */
    @Nonnull
    private static AdminConfigSection treasure(int order) {
        // The schedule and radius keys repeat ones in the secret realm tab; they only need to be
        // distinct within a tab. The cache and vault chances are unscaled, and the counts, ranges
        // and caps are ints.
        Config<TreasureConfig> holder = CultivationConfigs.treasure();
        // VaultRewardMaterialGuaranteed and VaultRewardMaterialChance are separate fields; both
        // are edited independently, and how they combine is decided by the code that reads the
        // treasure config.
        return section(KEY_TREASURE, order, holder, List.of(
                // Whether treasure is active at all.
                bool("TreasureEnabled", () -> holder.get().isTreasureEnabled(), v -> holder.get().setTreasureEnabled(v)),
                // Sense detection range, in chunks.
                integer("SenseDetectionRangeChunks", () -> holder.get().getSenseDetectionRangeChunks(), v -> holder.get().setSenseDetectionRangeChunks((int) v)),
                // Claim radius, in blocks.
                number("ClaimRadiusBlocks", () -> holder.get().getClaimRadiusBlocks(), v -> holder.get().setClaimRadiusBlocks((float) v)),
                // The spawn-interval band, in minutes.
                number("ScheduleIntervalMinMinutes", () -> holder.get().getScheduleIntervalMinMinutes(), v -> holder.get().setScheduleIntervalMinMinutes((float) v)),
                number("ScheduleIntervalMaxMinutes", () -> holder.get().getScheduleIntervalMaxMinutes(), v -> holder.get().setScheduleIntervalMaxMinutes((float) v)),
                // The spawn ring around an anchor, in chunks.
                integer("ScheduleAnchorMinRadiusChunks", () -> holder.get().getScheduleAnchorMinRadiusChunks(), v -> holder.get().setScheduleAnchorMinRadiusChunks((int) v)),
                integer("ScheduleAnchorMaxRadiusChunks", () -> holder.get().getScheduleAnchorMaxRadiusChunks(), v -> holder.get().setScheduleAnchorMaxRadiusChunks((int) v)),
                integer("MinSeparationChunks", () -> holder.get().getMinSeparationChunks(), v -> holder.get().setMinSeparationChunks((int) v)),
                // Per-world cache cap.
                integer("CacheMaxConcurrentPerWorld", () -> holder.get().getCacheMaxConcurrentPerWorld(), v -> holder.get().setCacheMaxConcurrentPerWorld((int) v)),
                // Cache rewards.
                number("CacheRewardQi", () -> holder.get().getCacheRewardQi(), v -> holder.get().setCacheRewardQi((float) v)),
                number("CacheRewardManualChance", () -> holder.get().getCacheRewardManualChance(), v -> holder.get().setCacheRewardManualChance((float) v)),
                number("CacheRewardMaterialChance", () -> holder.get().getCacheRewardMaterialChance(), v -> holder.get().setCacheRewardMaterialChance((float) v)),
                // Guarded vaults: per-world cap, guardian count and health, and rewards.
                integer("VaultMaxConcurrentPerWorld", () -> holder.get().getVaultMaxConcurrentPerWorld(), v -> holder.get().setVaultMaxConcurrentPerWorld((int) v)),
                integer("VaultGuardianCountMin", () -> holder.get().getVaultGuardianCountMin(), v -> holder.get().setVaultGuardianCountMin((int) v)),
                integer("VaultGuardianCountMax", () -> holder.get().getVaultGuardianCountMax(), v -> holder.get().setVaultGuardianCountMax((int) v)),
                number("VaultGuardianMaxHealth", () -> holder.get().getVaultGuardianMaxHealth(), v -> holder.get().setVaultGuardianMaxHealth((float) v)),
                number("VaultRewardQi", () -> holder.get().getVaultRewardQi(), v -> holder.get().setVaultRewardQi((float) v)),
                number("VaultRewardManualChance", () -> holder.get().getVaultRewardManualChance(), v -> holder.get().setVaultRewardManualChance((float) v)),
                // The vault material reward.
                bool("VaultRewardMaterialGuaranteed", () -> holder.get().isVaultRewardMaterialGuaranteed(), v -> holder.get().setVaultRewardMaterialGuaranteed(v)),
                number("VaultRewardMaterialChance", () -> holder.get().getVaultRewardMaterialChance(), v -> holder.get().setVaultRewardMaterialChance((float) v))));
    }

    /** The path war knobs; saving also refreshes the path war manager. */
    @Nonnull
    private static AdminConfigSection pathWar(int order) {
        // This holder is written first on save, and only then is the path war manager refreshed.
        Config<PathWarConfig> holder = CultivationConfigs.pathWar();
        // PathWarManager::refreshType is passed as the Runnable that section runs after
        // holder.save(), so the manager refresh sees the saved values. The points, realm, title
        // threshold and history cap are ints.
        return section(KEY_PATH_WAR, order, holder, PathWarManager::refreshType, List.of(
                // The master switch and points per kill.
                bool("PathWarEnabled", () -> holder.get().isPathWarEnabled(), v -> holder.get().setPathWarEnabled(v)),
                integer("PathWarPointsPerKill", () -> holder.get().getPathWarPointsPerKill(), v -> holder.get().setPathWarPointsPerKill((int) v)),
                // The minimum victim realm to score.
                integer("PathWarMinVictimRealm", () -> holder.get().getPathWarMinVictimRealm(), v -> holder.get().setPathWarMinVictimRealm((int) v)),
                // Same-victim cooldown, in seconds.
                number("PathWarSameVictimCooldownSeconds", () -> holder.get().getPathWarSameVictimCooldownSeconds(), v -> holder.get().setPathWarSameVictimCooldownSeconds((float) v)),
                number("PathWarWindowScoreMultiplier", () -> holder.get().getPathWarWindowScoreMultiplier(), v -> holder.get().setPathWarWindowScoreMultiplier((float) v)),
                bool("PathWarOverridesWorldPvp", () -> holder.get().isPathWarOverridesWorldPvp(), v -> holder.get().setPathWarOverridesWorldPvp(v)),
                // The victor's Qi bonus.
                number("PathWarVictorQiBonusPercent", () -> holder.get().getPathWarVictorQiBonusPercent(), v -> holder.get().setPathWarVictorQiBonusPercent((float) v)),
                // Veteran title threshold.
                integer("PathWarVeteranTitleThreshold", () -> holder.get().getPathWarVeteranTitleThreshold(), v -> holder.get().setPathWarVeteranTitleThreshold((int) v)),
                // History cap, in windows.
                integer("PathWarHistoryMaxWindows", () -> holder.get().getPathWarHistoryMaxWindows(), v -> holder.get().setPathWarHistoryMaxWindows((int) v)),
                // The war window: switch, weight and duration.
                bool("PathWarWindowEnabled", () -> holder.get().isPathWarWindowEnabled(), v -> holder.get().setPathWarWindowEnabled(v)),
                number("PathWarWindowWeight", () -> holder.get().getPathWarWindowWeight(), v -> holder.get().setPathWarWindowWeight((float) v)),
                number("PathWarWindowDurationMinutes", () -> holder.get().getPathWarWindowDurationMinutes(), v -> holder.get().setPathWarWindowDurationMinutes((float) v))));
    }

    /** The season knobs. */
    @Nonnull
    private static AdminConfigSection season(int order) {
        // Season knobs. The hall-of-fame size and history cap are ints; the season length is a
        // float, so fractional days are kept.
        Config<SeasonConfig> holder = CultivationConfigs.season();
        // A worked label: "SeasonHallOfFameTopNPerLadder" becomes "Season Hall Of Fame Top NPer
        // Ladder", because the P after the capital N gets no space.
        return section(KEY_SEASON, order, holder, List.of(
                // Whether seasons run.
                bool("SeasonEnabled", () -> holder.get().isSeasonEnabled(), v -> holder.get().setSeasonEnabled(v)),
                // The season length.
                number("SeasonLengthDays", () -> holder.get().getSeasonLengthDays(), v -> holder.get().setSeasonLengthDays((float) v)),
                // Hall of fame size per ladder, and the history cap.
                integer("SeasonHallOfFameTopNPerLadder", () -> holder.get().getSeasonHallOfFameTopNPerLadder(), v -> holder.get().setSeasonHallOfFameTopNPerLadder((int) v)),
                integer("SeasonHistoryMaxEntries", () -> holder.get().getSeasonHistoryMaxEntries(), v -> holder.get().setSeasonHistoryMaxEntries((int) v))));
    }

    /** The sect knobs: size, hall gate, hall Qi bonus, invites and inscriptions. */
    @Nonnull
    private static AdminConfigSection sects(int order) {
        // The member cap, hall vein tier and invite expiry are ints; the two hall Qi bonuses are
        // floats labelled "Sect Qi Bonus Percent Rich Hall" and "Sect Qi Bonus Percent Dragon
        // Hall", since Percent is not the last word.
        Config<SectConfig> holder = CultivationConfigs.sect();
        // All sect fields go through this holder; the accessor is the singular sect() although the
        // tab key is sects.
        return section(KEY_SECTS, order, holder, List.of(
                // Whether sects exist at all.
                bool("SectsEnabled", () -> holder.get().isSectsEnabled(), v -> holder.get().setSectsEnabled(v)),
                // The member cap.
                integer("SectMaxMembers", () -> holder.get().getSectMaxMembers(), v -> holder.get().setSectMaxMembers((int) v)),
                // The minimum spirit-vein tier for a hall.
                integer("SectHallMinVeinTier", () -> holder.get().getSectHallMinVeinTier(), v -> holder.get().setSectHallMinVeinTier((int) v)),
                // The hall Qi bonus, as a percent, by vein type.
                number("SectQiBonusPercentRichHall", () -> holder.get().getSectQiBonusPercentRichHall(), v -> holder.get().setSectQiBonusPercentRichHall((float) v)),
                number("SectQiBonusPercentDragonHall", () -> holder.get().getSectQiBonusPercentDragonHall(), v -> holder.get().setSectQiBonusPercentDragonHall((float) v)),
                // The invite lifetime, in seconds.
                integer("SectInviteExpirySeconds", () -> holder.get().getSectInviteExpirySeconds(), v -> holder.get().setSectInviteExpirySeconds((int) v)),
                // Whether sect inscriptions exist at all.
                bool("SectInscriptionEnabled", () -> holder.get().isSectInscriptionEnabled(), v -> holder.get().setSectInscriptionEnabled(v))));
    }

    /** The formation knobs. */
    @Nonnull
    private static AdminConfigSection formations(int order) {
        // Three switches, read and written through the singular formation() holder although the
        // tab key is formations.
        Config<FormationConfig> holder = CultivationConfigs.formation();
        return section(KEY_FORMATIONS, order, holder, List.of(
                // Whether formations exist at all.
                bool("FormationsEnabled", () -> holder.get().isFormationsEnabled(), v -> holder.get().setFormationsEnabled(v)),
                // Whether the Qi gathering formation benefits everyone in range.
                bool("QiGatheringBenefitsEveryone", () -> holder.get().isQiGatheringBenefitsEveryone(), v -> holder.get().setQiGatheringBenefitsEveryone(v)),
                // Whether tripped traps kill.
                bool("TrappingLethal", () -> holder.get().isTrappingLethal(), v -> holder.get().setTrappingLethal(v))));
    }

    /** The dwelling and seclusion knobs. */
    @Nonnull
    private static AdminConfigSection dwellings(int order) {
        // Five switches for dwellings and seclusion, edited through the singular dwelling()
        // holder.
        Config<DwellingConfig> holder = CultivationConfigs.dwelling();
        return section(KEY_DWELLINGS, order, holder, List.of(
                // Dwellings, their upkeep, and the sect hall spring.
                bool("DwellingsEnabled", () -> holder.get().isDwellingsEnabled(), v -> holder.get().setDwellingsEnabled(v)),
                bool("UpkeepEnabled", () -> holder.get().isUpkeepEnabled(), v -> holder.get().setUpkeepEnabled(v)),
                bool("SectHallSpringEnabled", () -> holder.get().isSectHallSpringEnabled(), v -> holder.get().setSectHallSpringEnabled(v)),
                // Seclusion and whether it drains the spring.
                bool("SeclusionEnabled", () -> holder.get().isSeclusionEnabled(), v -> holder.get().setSeclusionEnabled(v)),
                bool("SeclusionDrainsSpring", () -> holder.get().isSeclusionDrainsSpring(), v -> holder.get().setSeclusionDrainsSpring(v))));
    }

    /** The duel knobs. */
    @Nonnull
    private static AdminConfigSection duels(int order) {
        // Two switches, edited through the singular duel() holder although the tab key is duels.
        Config<DuelConfig> holder = CultivationConfigs.duel();
        return section(KEY_DUELS, order, holder, List.of(
                // Whether duels exist at all.
                bool("DuelsEnabled", () -> holder.get().isDuelsEnabled(), v -> holder.get().setDuelsEnabled(v)),
                // Whether duels may bypass world PvP being off.
                bool("DuelOverridesWorldPvp", () -> holder.get().isDuelOverridesWorldPvp(), v -> holder.get().setDuelOverridesWorldPvp(v))));
    }

    /** The sect war knobs. */
    @Nonnull
    private static AdminConfigSection wars(int order) {
        // Two switches, edited through the singular war() holder although the tab key is wars.
        Config<WarConfig> holder = CultivationConfigs.war();
        return section(KEY_WARS, order, holder, List.of(
                // Whether sect wars exist at all.
                bool("WarsEnabled", () -> holder.get().isWarsEnabled(), v -> holder.get().setWarsEnabled(v)),
                // Whether a war needs the defender online.
                bool("WarRequiresDefenderOnline", () -> holder.get().isWarRequiresDefenderOnline(), v -> holder.get().setWarRequiresDefenderOnline(v))));
    }

    /**
     * Alliance and rivalry knobs, with multi-line field calls but the same number, integer and
     * bool helpers as every other tab.
     */
    @Nonnull
    private static AdminConfigSection alliance(int order) {
        // All alliance and rivalry fields read and write through this one holder.
        Config<AllianceConfig> holder = CultivationConfigs.alliance();
        // AllianceTribulationAssistRadiusBlocks is the only int field; a typed 12.9 stores 12. The
        // cooldown hours and expiry minutes are floats, and the rivalry contribution bonus per
        // member is a float too.
        return section(KEY_ALLIANCE, order, holder, List.of(
                // Master switch, proposal expiry, tribulation assist radius and damage cut,
                // non-aggression, trade and its auction-cut reduction, and the relation cooldown.
                bool("AllianceEnabled", () -> holder.get().isAllianceEnabled(), v -> holder.get().setAllianceEnabled(v)),
                number("AllianceProposalExpiryMinutes", () -> holder.get().getAllianceProposalExpiryMinutes(),
                    v -> holder.get().setAllianceProposalExpiryMinutes((float) v)),
                integer("AllianceTribulationAssistRadiusBlocks", () -> holder.get().getAllianceTribulationAssistRadiusBlocks(),
                    v -> holder.get().setAllianceTribulationAssistRadiusBlocks((int) v)),
                number("AllianceTribulationDamageReductionPercent", () -> holder.get().getAllianceTribulationDamageReductionPercent(),
                    v -> holder.get().setAllianceTribulationDamageReductionPercent((float) v)),
                bool("NonAggressionEnabled", () -> holder.get().isNonAggressionEnabled(),
                    v -> holder.get().setNonAggressionEnabled(v)),
                bool("TradeEnabled", () -> holder.get().isTradeEnabled(),
                    v -> holder.get().setTradeEnabled(v)),
                number("TradeAuctionCutReductionPercent", () -> holder.get().getTradeAuctionCutReductionPercent(),
                    v -> holder.get().setTradeAuctionCutReductionPercent((float) v)),
                number("RelationCooldownHours", () -> holder.get().getRelationCooldownHours(),
                    v -> holder.get().setRelationCooldownHours((float) v)),
                // ---- The Rivalry track ----
                bool("RivalryEnabled", () -> holder.get().isRivalryEnabled(),
                    v -> holder.get().setRivalryEnabled(v)),
                number("RivalryWithdrawCooldownHours", () -> holder.get().getRivalryWithdrawCooldownHours(),
                    v -> holder.get().setRivalryWithdrawCooldownHours((float) v)),
                bool("RivalryBlocksProposals", () -> holder.get().isRivalryBlocksProposals(),
                    v -> holder.get().setRivalryBlocksProposals(v)),
                number("RivalryWinContributionBonusPerMember",
                    () -> holder.get().getRivalryWinContributionBonusPerMember(),
                    v -> holder.get().setRivalryWinContributionBonusPerMember((float) v)),
                // Whether a feud disables pair escalation.
                bool("FeudDisablesPairEscalation",
                    () -> holder.get().isFeudDisablesPairEscalation(),
                    v -> holder.get().setFeudDisablesPairEscalation(v))));
    }

    /**
     * The overload used by every tab but pathWar; it supplies a no-op as the extra save step.
     */
    @Nonnull
    private static AdminConfigSection section(@Nonnull String key, int order, @Nonnull Config<?> holder, @Nonnull List<AdminConfigField> fields) {
        // The empty lambda makes saving exactly one holder.save() call for these tabs.
        return section(key, order, holder, () -> {}, fields);
    }

    /** Builds a section whose save writes the holder and then runs {@code extraOnSave}. */
    @Nonnull
    private static AdminConfigSection section(@Nonnull String key, int order, @Nonnull Config<?> holder, @Nonnull Runnable extraOnSave, @Nonnull List<AdminConfigField> fields) {
        // The title and hint are passed as lang keys built from the tab key, e.g. "sects" gives
        // "server.customUI.cultivation.admin.section.sects" and
        // "server.customUI.cultivation.admin.sectionHint.sects"; the API receives key, title key,
        // hint key, order, save action and fields in that argument order.
        return CultivationAPI.newAdminConfigSection(key, "server.customUI.cultivation.admin.section." + key,
                "server.customUI.cultivation.admin.sectionHint." + key, order, () -> {
            // The holder is written before the extra step runs. If save() throws, the exception
            // leaves the lambda and extraOnSave never runs.
            holder.save();
            extraOnSave.run();
        }, fields);
    }

    /** Turns a PascalCase key into a spaced label, fixes acronyms, and shows a trailing "Percent" as "%". */
    @Nonnull
    private static Message label(@Nonnull String key) {
        // The capacity is only a starting size; the builder grows if more spaces are needed than
        // the 8 extra characters allow.
        StringBuilder spaced = new StringBuilder(key.length() + 8);
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // A space goes before a capital only when the previous character is not a capital, so
            // a run of capitals stays joined: "BaseQiRequirement" becomes "Base Qi Requirement",
            // while "TopNPerLadder" becomes "Top NPer Ladder". The first character never gets a
            // space, and digits count as non-capitals.
            if (i > 0 && Character.isUpperCase(c) && !Character.isUpperCase(key.charAt(i - 1))) spaced.append(' ');
            spaced.append(c);
        }
        String result = spaced.toString();
        // Each pair replaces every occurrence of its first string with its second, applied in
        // array order, each to the result of the one before: "Life Bound Base Xp Requirement"
        // becomes "Life Bound Base XP Requirement".
        for (String[] acronym : ACRONYMS) result = result.replace(acronym[0], acronym[1]);
        // Only a final word "Percent" preceded by a space is changed; " Percent" is 8 characters,
        // so "Breach Qi Loss Percent" loses its last 8 characters and gains " %" to give "Breach
        // Qi Loss %". A bare key "Percent" has no leading space and stays unchanged.
        if (result.endsWith(" Percent")) result = result.substring(0, result.length() - " Percent".length()) + " %";
        // The text is wrapped with Message.raw, so the label is shown as built here rather than
        // looked up as a lang key.
        return Message.raw(result);
    }

    /**
     * Read by label each time it builds a text. The array is set during class initialization,
     * which finishes before any static method of this class runs, so its place after label() does
     * no harm. The QER entry matches the joined capital run that the split step leaves behind.
     */
    private static final String[][] ACRONYMS = {
            {"QEREnabled", "Q/E/R Enabled"}, {"Xp", "XP"}, {"Qi ", "Qi "},
    };

    /**
     * Builds a decimal field whose label is computed once, here, from the key; the getter and
     * setter work in double, and each caller's setter narrows to float.
     */
    @Nonnull
    private static AdminConfigField number(@Nonnull String key, @Nonnull DoubleSupplier getter, @Nonnull DoubleConsumer setter) {
        // The key is passed both as the field key and, through label, as the source of the display
        // text, so renaming a key changes both.
        return CultivationAPI.newAdminConfigField(key, label(key), getter, setter);
    }

    /**
     * Takes the same double-based getter and setter as number but uses the API's int field
     * factory. The int conversion happens in each caller's setter lambda with (int), which
     * truncates toward zero.
     */
    @Nonnull
    private static AdminConfigField integer(@Nonnull String key, @Nonnull DoubleSupplier getter, @Nonnull DoubleConsumer setter) {
        // Int getters widen to double through DoubleSupplier, so any int value round-trips exactly
        // before the setter casts it back.
        return CultivationAPI.newAdminIntField(key, label(key), getter, setter);
    }

    /**
     * Builds a switch field: the getter is a BooleanSupplier and the setter a Consumer<Boolean>,
     * so values arrive boxed.
     */
    @Nonnull
    private static AdminConfigField bool(@Nonnull String key, @Nonnull BooleanSupplier getter, @Nonnull Consumer<Boolean> setter) {
        // Same label rule as the numeric helpers, e.g. "SpiritSenseEnabled" becomes "Spirit Sense
        // Enabled".
        return CultivationAPI.newAdminBooleanField(key, label(key), getter, setter);
    }

}
