/*
 * Builds the player-facing codex chapters in the "self" category and hands each to
 * CultivationAPI.registerCodexEntry. Every chapter has an id, a sortOrder, title and summary keys,
 * and a body lambda. The lambda runs against a CodexPage and appends paragraphs, headings, stats
 * and notes. Bodies fetch their config through Cultivation's getters inside the lambda, so the
 * figures track the loaded config rather than values captured at registration. Many bodies stop
 * after a single note when their feature flag is off, and many end with a personal section that
 * reads the viewer's components through page.getAccessor() and page.getRef(), or looks them up by
 * the viewer's UUID. register() is the one entry point, and the two helpers at the bottom only
 * format values.
 */
package plugin.siren.Utils.Codex;

import com.hypixel.hytale.server.core.Message;

import java.util.List;
import java.util.UUID;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.ECS.Components.CultivationAchievementsComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.FistComponent;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Meridian.MeridianInjury;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.BodyTemperingManager;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BodyTemperingConfig;
import plugin.siren.Utils.Config.BreedingConfig;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.Config.DaoInheritanceConfig;
import plugin.siren.Utils.Config.InnerDemonConfig;
import plugin.siren.Utils.Config.LifeBoundConfig;
import plugin.siren.Utils.Config.MasterDiscipleConfig;
import plugin.siren.Utils.Config.MeridianConfig;
import plugin.siren.Utils.Config.PartnerConfig;
import plugin.siren.Utils.Config.RaceConfig;
import plugin.siren.Utils.Config.SkillTreeConfig;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.Config.WeaponSpiritConfig;
import plugin.siren.Utils.CultivationAchievements;
import plugin.siren.Utils.DaoInheritance.DaoInheritanceGraph;
import plugin.siren.Utils.DaoInheritance.DaoInheritanceManager;
import plugin.siren.Utils.FistManager;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.Refinement.RefinementManager;
import plugin.siren.Utils.Rival.RivalNemesisData;
import plugin.siren.Utils.Rival.RivalNemesisManager;
import plugin.siren.Utils.TechniqueChargeManager;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.TechniqueUnlockManager;
import plugin.siren.Utils.Text;

/**
 * Self-progression codex chapters - races, skill trees, techniques and related
 * player-side systems. Numbers are read from the live configs when a page is
 * built so a tuned server still reads truthfully.
 */
final class CodexSelfEntries {

    /**
     * Shared prefix for nearly every translation key here. The keys are built by plain
     * concatenation, so renaming a chapter's keys in the language files means changing the
     * suffixes below. The two house keys in daoInheritance() spell out a different prefix in full.
     */
    private static final String KEY = "server.customUI.cultivation.codex.";

    /**
     * The class holds only static registration code and is never instantiated.
     */
    private CodexSelfEntries() {
    }

    /**
     * Registers each chapter by calling its method once. The sequence here does not follow the
     * sortOrder values: milestones (780) is registered after innerDemonRival (790). Any ordering
     * that depends on sortOrder is therefore not driven by this call order.
     */
    static void register() {
        races();
        skillTree();
        dao();
        yinYang();
        techniques();
        fistArts();
        lifeBound();
        bodyTempering();
        weaponSpirit();
        beasts();
        beastBreeding();
        twinPact();
        meridianInjuries();
        innerDemonRival();
        milestones();
        achievements();
        lineage();
        daoInheritance();
    }

    /**
     * Race chapter: every race with the realm that unlocks it, followed by the viewer's current
     * race and remaining race changes.
     */
    private static void races() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:races")
            .category("self").sortOrder(100)
            .title(KEY + "races.title").summary(KEY + "races.summary")
            .body(page -> {
                // This lambda runs when the page is built, not when it is registered, so race
                // configs changed after startup are still reflected.
                page.paragraph(KEY + "races.body1")
                    .paragraph(KEY + "races.body2")
                    .heading(KEY + "races.available");
                // One stat row per race, in the order PlayerRace.all() returns them.
                for (PlayerRace race : PlayerRace.all()) {
                    RaceConfig cfg = Cultivation.getRaceConfig(race);
                    // A missing RaceConfig and a realm name that fromName resolves to null both
                    // leave unlock null. Either way the row shows the "unlockAny" text instead of
                    // a realm.
                    CultivationRealm unlock = cfg == null ? null
                        : CultivationRealm.fromName(cfg.getUnlockRealm());
                    page.stat(race.toMessage(), unlock == null
                        ? Text.of(KEY + "races.unlockAny")
                        : Text.of(KEY + "races.unlockAt").param("realm", Text.of(unlock.getTranslationKey())));
                }
                page.heading(KEY + "races.choosing").paragraph(KEY + "races.choosingBody");
                // The personal footer appears only when the viewer has a RaceComponent. A
                // component whose race is still null shows the "none" key in place of a race name.
                RaceComponent rc = CultivationAPI.getRaceComponent(page.getAccessor(), page.getRef());
                if (rc != null) {
                    PlayerRace current = rc.getRace();
                    page.divider().note(Text.of(KEY + "races.you")
                        .param("race", current != null ? current.toMessage() : Text.of(KEY + "races.none"))
                        .param("changes", rc.getRaceChangesAvailable()));
                }
            })
            .build());
    }

    /**
     * Skill tree chapter: point income per advancement and per breakthrough, the Qi cost reduction
     * cap, the respec state and the viewer's unspent points.
     */
    private static void skillTree() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:skillTree")
            .category("self").sortOrder(200)
            .title(KEY + "skillTree.title").summary(KEY + "skillTree.summary")
            .body(page -> {
                // Read on every build through get(), so a reloaded config shows here without
                // registering again.
                SkillTreeConfig cfg = Cultivation.getSkillTreeConfig().get();
                page.paragraph(KEY + "skillTree.body1")
                    .paragraph(KEY + "skillTree.body2")
                    .heading(KEY + "skillTree.points")
                    .stat(KEY + "skillTree.perAdvancement", cfg.getPointsPerAdvancement())
                    .stat(KEY + "skillTree.perBreakthrough", cfg.getPointsPerBreakthrough())
                    .stat(KEY + "skillTree.qiCostCap", CodexPage.formatNumber(cfg.getQiCostReductionCapPercent()) + "%")
                    .paragraph(KEY + "skillTree.pointsBody")
                    .noteIf(cfg.isRespecEnabled(), KEY + "skillTree.respecOn")
                    .noteIf(!cfg.isRespecEnabled(), KEY + "skillTree.respecOff");
                // No SkillTreeComponent means no divider and no unspent-points line. The general
                // part above is still shown.
                SkillTreeComponent st = page.getAccessor().getComponent(page.getRef(), SkillTreeComponent.getComponentType());
                if (st != null) {
                    page.divider().note(Text.of(KEY + "skillTree.you").param("unspent", st.getAvailablePoints()));
                }
            })
            .build());
    }

    /**
     * Dao chapter: the element cycle, combat percentages, choosing and switching costs, drift,
     * mutant roots, terrain affinity, and the viewer's chosen element.
     */
    private static void dao() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:dao")
            .category("self").sortOrder(300)
            .title(KEY + "dao.title").summary(KEY + "dao.summary")
            .body(page -> {
                DaoConfig cfg = Cultivation.getDaoConfig().get();
                // With Dao disabled the page holds only this note. The return also skips the
                // personal section.
                if (!cfg.isDaoEnabled()) {
                    page.note(KEY + "dao.disabled");
                    return;
                }
                page.paragraph(KEY + "dao.body1")
                    .paragraph(KEY + "dao.body2")
                    .heading(KEY + "dao.elements");
                // Elements flagged off-ring are left out. Each remaining element gets a row naming
                // the element its overcomes() returns, e.g. A beats B.
                for (DaoElement el : DaoElement.values()) {
                    if (el.isOffRing()) continue;
                    page.stat(Text.of(el.getTranslationKey()),
                        Text.of(KEY + "dao.beats").param("other", Text.of(el.overcomes().getTranslationKey())));
                }
                page.heading(KEY + "dao.combat")
                    .stat(KEY + "dao.damageBonus", CodexPage.formatNumber(cfg.getDaoDamageBonusPercent()) + "%")
                    .stat(KEY + "dao.counterBonus", CodexPage.formatNumber(cfg.getDaoCounterBonusPercent()) + "%")
                    .stat(KEY + "dao.counterPenalty", CodexPage.formatNumber(cfg.getDaoCounterPenaltyPercent()) + "%")
                    .stat(KEY + "dao.woodHeal", CodexPage.formatNumber(cfg.getDaoWoodHealPercentOfDamage()) + "%")
                    .heading(KEY + "dao.choosing")
                    .stat(KEY + "dao.unlockRealm", Text.of(unlockRealmKey(cfg.getDaoUnlockRealm())))
                    .stat(KEY + "dao.switchCost", cfg.getDaoSwitchBaseQiCost())
                    .stat(KEY + "dao.switchCooldown", cfg.getDaoSwitchCooldownHours())
                    .paragraph(KEY + "dao.choosingBody")
                    .heading(KEY + "dao.drift")
                    .paragraph(KEY + "dao.driftBody")
                    .stat(KEY + "dao.driftMargin", cfg.getDaoDriftMargin())
                    .stat(KEY + "dao.affinityPerKill", cfg.getDaoAffinityPerElementalKill());
                // The mutant roots heading and body appear whenever Dao is enabled. Only the
                // trailing note depends on the mutant roots flag.
                page.heading(KEY + "dao.mutantRoots")
                    .paragraph(KEY + "dao.mutantRootsBody")
                    .noteIf(cfg.isMutantRootsEnabled(), KEY + "dao.mutantRootsEnabled");
                // The whole terrain section, heading included, is omitted when terrain Dao is off.
                if (cfg.isTerrainDaoEnabled()) {
                    page.heading(KEY + "dao.terrain")
                        .paragraph(KEY + "dao.terrainBody")
                        .stat(KEY + "dao.terrainInterval", cfg.getTerrainAffinityIntervalSeconds())
                        .stat(KEY + "dao.terrainAffinity", cfg.getTerrainAffinityPerInterval());
                }
                // The personal line needs both a DaoComponent and a chosen element. A player who
                // has not picked yet sees no divider.
                DaoComponent dao = page.getAccessor().getComponent(page.getRef(), DaoComponent.getComponentType());
                if (dao != null && dao.getChosenElement() != null) {
                    page.divider().note(Text.of(KEY + "dao.you")
                        .param("element", Text.of(dao.getChosenElement().getTranslationKey())));
                }
            })
            .build());
    }

    /**
     * Yin-yang chapter built from the same DaoConfig as dao(). Unlike dao(), this body checks no
     * enable flag, so it renders the same sections whatever isDaoEnabled returns.
     */
    private static void yinYang() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:yinYang")
            .category("self").sortOrder(400)
            .title(KEY + "yinYang.title").summary(KEY + "yinYang.summary")
            .body(page -> {
                DaoConfig cfg = Cultivation.getDaoConfig().get();
                page.paragraph(KEY + "yinYang.body1")
                    .paragraph(KEY + "yinYang.body2")
                    .heading(KEY + "yinYang.balance")
                    .stat(KEY + "yinYang.unlockRealm", Text.of(unlockRealmKey(cfg.getYinYangUnlockRealm())))
                    .stat(KEY + "yinYang.balanceWindow", CodexPage.formatNumber(cfg.getBalanceWindowPercent()) + "%")
                    .stat(KEY + "yinYang.balanceBonus", CodexPage.formatNumber(cfg.getBalanceBonusPercent()) + "%")
                    .stat(KEY + "yinYang.leanThreshold", CodexPage.formatNumber(cfg.getLeanThresholdPercent()) + "%")
                    .heading(KEY + "yinYang.leaning")
                    .paragraph(KEY + "yinYang.leaningBody")
                    .stat(KEY + "yinYang.yinDamage", CodexPage.formatNumber(cfg.getYinPowerDamagePercent()) + "%")
                    .stat(KEY + "yinYang.yinLifedrain", CodexPage.formatNumber(cfg.getYinLifedrainPercent()) + "%")
                    .stat(KEY + "yinYang.yangDefense", CodexPage.formatNumber(cfg.getYangDefensePercent()) + "%")
                    .stat(KEY + "yinYang.yangHeal", CodexPage.formatNumber(cfg.getYangHealBonusPercent()) + "%");
                // The path threshold goes through formatPercent rather than formatNumber plus a
                // literal percent sign. The chance values in the beast chapters are formatted the
                // same way.
                page.heading(KEY + "yinYang.paths")
                    .paragraph(KEY + "yinYang.pathsBody")
                    .stat(KEY + "yinYang.pathThreshold", CodexPage.formatPercent(cfg.getPathLeanFractionThreshold()))
                    .stat(KEY + "yinYang.devilVsRighteous", CodexPage.formatNumber(cfg.getPathDevilDamageVsRighteousPercent()) + "%")
                    .stat(KEY + "yinYang.righteousVsDevil", CodexPage.formatNumber(cfg.getPathRighteousDamageVsDevilPercent()) + "%");
                // The karma section is static config figures; no player karma value is read here.
                page.heading(KEY + "yinYang.karma")
                    .paragraph(KEY + "yinYang.karmaBody")
                    .stat(KEY + "yinYang.karmaPerKill", cfg.getKarmaPerPlayerKill())
                    .stat(KEY + "yinYang.karmaDecay", cfg.getKarmaDecayPerHour())
                    .stat(KEY + "yinYang.karmaMax", cfg.getKarmaMax())
                    .note(KEY + "yinYang.karmaNote");
            })
            .build());
    }

    /**
     * Technique chapter: one status row per technique, then explanatory sections and a count of
     * techniques the viewer knows.
     */
    private static void techniques() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:techniques")
            .category("self").sortOrder(500)
            .title(KEY + "techniques.title").summary(KEY + "techniques.summary")
            .body(page -> {
                page.paragraph(KEY + "techniques.body1")
                    .paragraph(KEY + "techniques.body2")
                    .heading(KEY + "techniques.known");
                // Counts only techniques that are both enabled and known. Disabled ones hit the
                // continue before knows() is called, so they never add to this total.
                int known = 0;
                for (Technique technique : Technique.all()) {
                    TechniqueRule rule = TechniqueManager.getRule(technique);
                    // Uses the translated name key when there is one, otherwise the raw display
                    // name.
                    Message name = technique.getNameKey() != null
                        ? Text.of(technique.getNameKey())
                        : Message.raw(technique.getDisplayName());
                    // A null rule is treated as enabled. Only a rule that exists and reports
                    // disabled produces the "disabled" row.
                    if (rule != null && !rule.isEnabled()) {
                        page.stat(name, Text.of(KEY + "techniques.disabled"));
                        continue;
                    }
                    // Four outcomes per technique. Known and charged shows knownCharged; known and
                    // not charged shows useWith; both known variants get the technique id as a
                    // param. Unknown but eligible shows lockedReady, and unknown and not eligible
                    // shows locked. For example, a known uncharged technique with id "x" renders
                    // useWith with id x.
                    boolean has = TechniqueUnlockManager.knows(page.getAccessor(), page.getRef(), technique);
                    if (has) known++;
                    page.stat(name, has
                        ? Text.of(TechniqueChargeManager.isCharged(technique)
                            ? KEY + "techniques.knownCharged" : KEY + "techniques.useWith")
                              .param("id", technique.getId())
                        : Text.of(TechniqueUnlockManager.isEligible(page.getAccessor(), page.getRef(), technique)
                            ? KEY + "techniques.lockedReady" : KEY + "techniques.locked"));
                }
                page.heading(KEY + "techniques.learning").paragraph(KEY + "techniques.learningBody")
                    .paragraph(KEY + "techniques.learningBody2");
                page.heading(KEY + "techniques.charging").paragraph(KEY + "techniques.chargingBody");
                page.heading(KEY + "techniques.offRace").paragraph(KEY + "techniques.offRaceBody");
                // Shown for every viewer; with nothing learned the count reads 0.
                page.divider().note(Text.of(KEY + "techniques.you").param("known", known));
            })
            .build());
    }

    /**
     * Fist arts chapter: three intro paragraphs, then the viewer's level, damage bonus and whether
     * their hands are free.
     */
    private static void fistArts() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:fistArts")
            .category("self").sortOrder(550)
            .title(KEY + "fistArts.title").summary(KEY + "fistArts.summary")
            .body(page -> {
                page.paragraph(KEY + "fistArts.body1")
                    .paragraph(KEY + "fistArts.body2")
                    .paragraph(KEY + "fistArts.body3");
                FistComponent fist = page.getAccessor().getComponent(page.getRef(), FistComponent.getComponentType());
                // A missing FistComponent or a disabled fist system ends the page after the intro.
                // The component check comes first, so the manager is not consulted when the
                // component is absent.
                if (fist == null || !FistManager.isEnabled()) return;
                page.heading(KEY + "fistArts.you");
                // At max level only the level is shown. Below it the row also carries the
                // manager's max level, e.g. level 3 of 10.
                page.stat(Text.of(KEY + "fistArts.statLevel"), fist.isMaxLevel()
                    ? Text.of(KEY + "fistArts.levelMax").param("level", fist.getLevel())
                    : Text.of(KEY + "fistArts.level").param("level", fist.getLevel()).param("max", FistManager.getMaxLevel()));
                // The bonus is rounded to a whole percent with Math.round. A bonus of 12.5 shows
                // as 13 and 12.4 as 12.
                page.stat(Text.of(KEY + "fistArts.statDamage"),
                    Text.of(KEY + "fistArts.damage").param("percent",
                        Math.round(FistManager.getDamageBonusPercent(page.getAccessor(), page.getRef()))));
                // Whether FistManager sees the viewer as unarmed picks between the free-hand and
                // armed keys.
                page.stat(Text.of(KEY + "fistArts.statHand"), Text.of(
                    FistManager.isUnarmed(page.getAccessor(), page.getRef())
                        ? KEY + "fistArts.handFree" : KEY + "fistArts.handArmed"));
            })
            .build());
    }

    /**
     * Life-bound chapter: static config figures only, with no per-player section.
     */
    private static void lifeBound() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:lifeBound")
            .category("self").sortOrder(600)
            .title(KEY + "lifeBound.title").summary(KEY + "lifeBound.summary")
            .body(page -> {
                LifeBoundConfig cfg = Cultivation.getLifeBoundConfig().get();
                page.paragraph(KEY + "lifeBound.body1")
                    .paragraph(KEY + "lifeBound.body2")
                    .heading(KEY + "lifeBound.growth")
                    .stat(KEY + "lifeBound.maxLevel", cfg.getLifeBoundMaxLevel())
                    .stat(KEY + "lifeBound.baseXp", cfg.getLifeBoundBaseXpRequirement())
                    .stat(KEY + "lifeBound.xpGrowth", cfg.getLifeBoundXpGrowthRate())
                    .heading(KEY + "lifeBound.bonuses")
                    .stat(KEY + "lifeBound.weaponPerLevel", CodexPage.formatNumber(cfg.getLifeBoundWeaponDamagePercentPerLevel()) + "%")
                    .stat(KEY + "lifeBound.weaponMax", CodexPage.formatNumber(cfg.getLifeBoundWeaponMaxDamagePercent()) + "%")
                    .stat(KEY + "lifeBound.armorMax", CodexPage.formatNumber(cfg.getLifeBoundArmorMaxDamageReductionPercent()) + "%")
                    .heading(KEY + "lifeBound.awakening")
                    .paragraph(KEY + "lifeBound.awakeningBody")
                    .stat(KEY + "lifeBound.awakenedBonus", CodexPage.formatNumber(cfg.getAwakenedBonusPercent()) + "%")
                    .stat(KEY + "lifeBound.awakenedChance", CodexPage.formatPercent(cfg.getAwakenedProcChance()))
                    .noteIf(cfg.isLifeBoundResetOnTransfer(), KEY + "lifeBound.resetNote");
            })
            .build());
    }

    /**
     * Body tempering chapter: the XP curve with derived totals, attrition, the armour trade-off,
     * the damage reduction reward, and the viewer's own state.
     */
    private static void bodyTempering() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:bodyTempering")
            .category("self").sortOrder(620)
            .title(KEY + "bodyTempering.title").summary(KEY + "bodyTempering.summary")
            .body(page -> {
                BodyTemperingConfig cfg = Cultivation.getBodyTemperingConfig().get();
                // When tempering is disabled only this note is written, and the derived totals
                // below are not computed.
                if (!cfg.isBodyTemperingEnabled()) {
                    page.note(KEY + "bodyTempering.disabled");
                    return;
                }
                // The level cap comes from the config, but the per-level costs are summed through
                // BodyTemperingManager in totalXpToMaxLevel.
                int maxLevel = cfg.getMaxLevel();
                float totalXp = totalXpToMaxLevel(maxLevel);
                // XP earned per point of damage taken bare-skinned, as the product of the two
                // config factors. With 0.5 XP per damage and a bare-skin multiplier of 4, each
                // point of damage gives 2 XP.
                float bareMultiplier = cfg.getXpPerDamageTaken() * cfg.getBareSkinXpMultiplier();
                // Damage needed to reach max level with no armour, as total XP divided by the
                // bare-skin rate. With a total of 1000 XP and that rate of 2, it is 500 damage. A
                // rate of zero or below shows 0 instead of dividing.
                float totalDamageBareSkinned = bareMultiplier > 0.0F ? totalXp / bareMultiplier : 0.0F;
                page.paragraph(KEY + "bodyTempering.body1")
                    .paragraph(KEY + "bodyTempering.body2")
                    .heading(KEY + "bodyTempering.curveHeading")
                    .paragraph(KEY + "bodyTempering.curveBody")
                    .stat(KEY + "bodyTempering.maxLevel", maxLevel)
                    .stat(KEY + "bodyTempering.baseXp", cfg.getBaseXpRequirement())
                    .stat(KEY + "bodyTempering.xpGrowth", cfg.getXpGrowthRate())
                    .stat(KEY + "bodyTempering.minDamage", cfg.getMinDamageForXp())
                    .stat(KEY + "bodyTempering.totalXp", CodexPage.formatNumber(totalXp))
                    .stat(KEY + "bodyTempering.totalDamage", CodexPage.formatNumber(totalDamageBareSkinned))
                    .heading(KEY + "bodyTempering.attritionHeading")
                    .paragraph(KEY + "bodyTempering.attritionBody")
                    .stat(KEY + "bodyTempering.attritionMinDamage",
                        CodexPage.formatNumber(cfg.getAttritionMinDamagePercentOfMaxHealth()) + "%")
                    .stat(KEY + "bodyTempering.attritionInterval", cfg.getAttritionXpIntervalSeconds())
                    .heading(KEY + "bodyTempering.armorHeading")
                    .paragraph(KEY + "bodyTempering.armorBody")
                    .stat(KEY + "bodyTempering.bareSkinXp", cfg.getBareSkinXpMultiplier())
                    .stat(KEY + "bodyTempering.fullArmorXp", cfg.getFullArmorXpMultiplier())
                    .heading(KEY + "bodyTempering.rewardHeading")
                    .paragraph(KEY + "bodyTempering.rewardBody")
                    .stat(KEY + "bodyTempering.bareSkinReduction",
                        CodexPage.formatNumber(cfg.getBareSkinReductionPercent()) + "%")
                    .stat(KEY + "bodyTempering.fullArmorReduction",
                        CodexPage.formatNumber(cfg.getFullArmorReductionPercent()) + "%")
                    .note(KEY + "bodyTempering.noticesNote");
                // The component is read after the static sections, so everything above renders
                // even for a viewer without one.
                BodyTemperingComponent bt = page.getAccessor().getComponent(page.getRef(),
                    BodyTemperingComponent.getComponentType());
                // The divider and "you" heading are added before the null check, so a viewer
                // without the component still gets the heading followed by the youNone note.
                page.divider().heading(KEY + "bodyTempering.you");
                if (bt == null) {
                    page.note(KEY + "bodyTempering.youNone");
                    return;
                }
                // Same pattern as the fist chapter: at max level only the level is shown,
                // otherwise level out of the config's maxLevel.
                page.stat(Text.of(KEY + "bodyTempering.statLevel"), bt.isMaxLevel()
                    ? Text.of(KEY + "bodyTempering.levelMax").param("level", bt.getLevel())
                    : Text.of(KEY + "bodyTempering.level").param("level", bt.getLevel()).param("max", maxLevel));
                // The reduction depends on the current protection score, which is derived from the
                // viewer's state, so the figure shown is the reduction for the gear worn right
                // now.
                float score = BodyTemperingManager.getProtectionScore(page.getAccessor(), page.getRef());
                float reduction = BodyTemperingManager.getDamageReductionPercent(bt, score);
                page.stat(Text.of(KEY + "bodyTempering.statReduction"),
                    Text.of(KEY + "bodyTempering.reduction").param("percent", CodexPage.formatNumber(reduction)));
                // Lifetime XP passes through formatNumber like the other fractional figures.
                page.stat(Text.of(KEY + "bodyTempering.statLifetime"),
                    Text.of(KEY + "bodyTempering.lifetime").param("xp", CodexPage.formatNumber(bt.getLifetimeXp())));
            })
            .build());
    }

    /**
     * Sums the cost of each step from level 1 up to maxLevel, covering levels 1 through maxLevel -
     * 1. With maxLevel 4 it adds the costs at levels 1, 2 and 3. A maxLevel of 1 or less skips the
     * loop and returns 0.
     */
    private static float totalXpToMaxLevel(int maxLevel) {
        float total = 0.0F;
        for (int level = 1; level < maxLevel; level++) {
            float needed = BodyTemperingManager.getXpRequiredForNext(level);
            // A step cost equal to Float.MAX_VALUE ends the sum, and the total so far is returned.
            // This keeps that value from swamping the total.
            if (needed == Float.MAX_VALUE) break;
            total += needed;
        }
        return total;
    }

    /**
     * Weapon spirit chapter: awakening requirements, growth, the devotion perks by level and the
     * maturity section, all from config with no personal section.
     */
    private static void weaponSpirit() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:weaponSpirit")
            .category("self").sortOrder(650)
            .title(KEY + "weaponSpirit.title").summary(KEY + "weaponSpirit.summary")
            .body(page -> {
                WeaponSpiritConfig cfg = Cultivation.getWeaponSpiritConfig().get();
                if (!cfg.isWeaponSpiritEnabled()) {
                    page.note(KEY + "weaponSpirit.disabled");
                    return;
                }
                // The required refinement tier is shown through RefinementManager.getTierNumeral
                // rather than as the raw config number.
                page.paragraph(KEY + "weaponSpirit.body1")
                    .paragraph(KEY + "weaponSpirit.body2")
                    .heading(KEY + "weaponSpirit.bar")
                    .stat(KEY + "weaponSpirit.requiredTier",
                        RefinementManager.getTierNumeral(cfg.getWeaponSpiritAwakenRequiredRefinementTier()))
                    .stat(KEY + "weaponSpirit.requiredKills", cfg.getWeaponSpiritAwakenRequiredKills())
                    .paragraph(KEY + "weaponSpirit.barBody")
                    .heading(KEY + "weaponSpirit.temperament")
                    .paragraph(KEY + "weaponSpirit.temperamentBody")
                    .heading(KEY + "weaponSpirit.growth")
                    .stat(KEY + "weaponSpirit.maxLevel", cfg.getWeaponSpiritMaxLevel())
                    .stat(KEY + "weaponSpirit.nurtureRate", cfg.getWeaponSpiritNurtureQiToXpRate())
                    .heading(KEY + "weaponSpirit.devotion")
                    .paragraph(KEY + "weaponSpirit.devotionBody")
                    .stat(KEY + "weaponSpirit.perkL2", CodexPage.formatNumber(cfg.getWeaponSpiritPerkL2DamageBonusPercent()) + "%")
                    .stat(KEY + "weaponSpirit.perkL3", CodexPage.formatNumber(cfg.getWeaponSpiritPerkL3DamageReductionPercent()) + "%")
                    .stat(KEY + "weaponSpirit.perkL4", CodexPage.formatNumber(cfg.getWeaponSpiritPerkL4ChargeTimeReductionPercent()) + "%")
                    .heading(KEY + "weaponSpirit.maturity")
                    .paragraph(KEY + "weaponSpirit.maturityBody");
            })
            .build());
    }

    /**
     * Beast chapter: taming odds, egg drops, beast kinds and growth, plus the arts, evolution and
     * mounts sections, each behind its own flag.
     */
    private static void beasts() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:beasts")
            .category("self").sortOrder(700)
            .title(KEY + "beasts.title").summary(KEY + "beasts.summary")
            .body(page -> {
                BeastConfig cfg = Cultivation.getBeastConfig().get();
                // With beasts disabled the page is just this note, and the sub-feature flags below
                // are never read.
                if (!cfg.isBeastsEnabled()) {
                    page.note(KEY + "beasts.disabled");
                    return;
                }
                // Tame health goes through formatNumber plus a percent sign, while the chance
                // values go through formatPercent. The gatherer Qi multiplier is passed
                // unformatted.
                page.paragraph(KEY + "beasts.body1")
                    .heading(KEY + "beasts.taming")
                    .paragraph(KEY + "beasts.tamingBody")
                    .stat(KEY + "beasts.tameHealth", CodexPage.formatNumber(cfg.getTameMaxHealthPercent()) + "%")
                    .stat(KEY + "beasts.tamePerRealm", CodexPage.formatPercent(cfg.getTameChanceBonusPerRealm()))
                    .stat(KEY + "beasts.tameElement", CodexPage.formatPercent(cfg.getTameChanceElementMatchBonus()))
                    .stat(KEY + "beasts.tameMax", CodexPage.formatPercent(cfg.getTameChanceMax()))
                    .stat(KEY + "beasts.eggDrop", CodexPage.formatPercent(cfg.getEggKillDropChance()))
                    .heading(KEY + "beasts.kinds")
                    .stat(KEY + "beasts.guardian", CodexPage.formatNumber(cfg.getGuardianDamagePercentBase()) + "%")
                    .stat(KEY + "beasts.warden", CodexPage.formatNumber(cfg.getWardenReductionPercentBase()) + "%")
                    .stat(KEY + "beasts.gatherer", cfg.getGathererQiMultiplierBase())
                    .paragraph(KEY + "beasts.kindsBody")
                    .heading(KEY + "beasts.growth")
                    .stat(KEY + "beasts.xpPerKill", cfg.getBeastXpPerKill())
                    .stat(KEY + "beasts.leash", cfg.getLeashDistance())
                    .noteIf(cfg.isBeastRealmCappedByOwner(), KEY + "beasts.cappedNote");
                // The arts section appears only with beast arts on. Its three notes are
                // independent, so any combination of autonomous, commanded and defend-owner notes
                // can show.
                if (cfg.isBeastArtsEnabled()) {
                    page.heading(KEY + "beasts.arts")
                        .paragraph(KEY + "beasts.artsBody")
                        .noteIf(cfg.isBeastArtsAutonomous(), KEY + "beasts.artsAutonomousNote")
                        .noteIf(cfg.isBeastArtsOwnerCommanded(), KEY + "beasts.artsCommandedNote")
                        .noteIf(cfg.isBeastDefendOwnerEnabled(), KEY + "beasts.defendOwnerNote");
                }
                // The evolution section is shown only when evolution is enabled. The demote note
                // additionally needs the demote-on-fail flag.
                if (cfg.isBeastEvolutionEnabled()) {
                    page.heading(KEY + "beasts.evolution")
                        .paragraph(KEY + "beasts.evolutionBody")
                        .stat(KEY + "beasts.evolutionCost", cfg.getEvolutionQiCost())
                        .stat(KEY + "beasts.evolutionDuration", cfg.getEvolutionDurationSeconds())
                        .stat(KEY + "beasts.evolutionChance", CodexPage.formatPercent(cfg.getEvolutionBaseSuccessChance()))
                        .noteIf(cfg.isEvolutionDemoteOnFail(), KEY + "beasts.evolutionFailNote");
                }
                // The mounts section is a heading and paragraph with no figures, shown only when
                // mounts are enabled.
                if (cfg.isBeastMountsEnabled()) {
                    page.heading(KEY + "beasts.mounts").paragraph(KEY + "beasts.mountsBody");
                }
            })
            .build());
    }

    /**
     * Breeding chapter: pen radius, ritual duration and minimum Qi, the incubation window and the
     * trait inheritance chances.
     */
    private static void beastBreeding() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:beastBreeding")
            .category("self").sortOrder(750)
            .title(KEY + "beastBreeding.title").summary(KEY + "beastBreeding.summary")
            .body(page -> {
                BreedingConfig cfg = Cultivation.getBreedingConfig().get();
                // Disabled breeding leaves only this note.
                if (!cfg.isBreedingEnabled()) {
                    page.note(KEY + "beastBreeding.disabled");
                    return;
                }
                page.paragraph(KEY + "beastBreeding.body1")
                    .paragraph(KEY + "beastBreeding.body2")
                    .heading(KEY + "beastBreeding.pen")
                    .stat(KEY + "beastBreeding.penRadius", cfg.getBreedingPenRadiusBlocks())
                    .paragraph(KEY + "beastBreeding.penBody")
                    .heading(KEY + "beastBreeding.ritual")
                    .stat(KEY + "beastBreeding.ritualDuration", cfg.getBreedingRitualDurationSeconds())
                    .stat(KEY + "beastBreeding.minimumQi", cfg.getBreedingMinimumQiToStart())
                    .paragraph(KEY + "beastBreeding.ritualBody")
                    .heading(KEY + "beastBreeding.egg")
                    .stat(KEY + "beastBreeding.incubationRange", incubationRange(cfg))
                    .paragraph(KEY + "beastBreeding.eggBody")
                    .heading(KEY + "beastBreeding.traits")
                    .stat(KEY + "beastBreeding.parentAChance", CodexPage.formatPercent(cfg.getTraitInheritanceParentAChance()))
                    .stat(KEY + "beastBreeding.speciesMatchChance", CodexPage.formatPercent(cfg.getTraitInheritanceSpeciesMatchChance()))
                    .paragraph(KEY + "beastBreeding.traitsBody");
            })
            .build());
    }

    /**
     * Twin pact chapter: a disabled note or two fixed paragraphs, with no config figures beyond
     * the flag.
     */
    private static void twinPact() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:twinPact")
            .category("self").sortOrder(760)
            .title(KEY + "twinPact.title").summary(KEY + "twinPact.summary")
            .body(page -> {
                PartnerConfig cfg = Cultivation.getPartnerConfig().get();
                if (!cfg.isTwinPactEnabled()) {
                    page.note(KEY + "twinPact.disabled");
                    return;
                }
                page.paragraph(KEY + "twinPact.body1").paragraph(KEY + "twinPact.body2");
            })
            .build());
    }

    /**
     * Meridian injury chapter: a band row per injury type, the carry cap and recovery rates,
     * techniques that can overcharge, and the injuries the viewer carries now.
     */
    private static void meridianInjuries() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:meridianInjuries")
            .category("self").sortOrder(770)
            .title(KEY + "meridianInjuries.title").summary(KEY + "meridianInjuries.summary")
            .body(page -> {
                MeridianConfig cfg = Cultivation.getMeridianConfig().get();
                if (!cfg.isEnabled()) {
                    page.note(KEY + "meridianInjuries.disabled");
                    return;
                }
                page.paragraph(KEY + "meridianInjuries.body1")
                    .paragraph(KEY + "meridianInjuries.body2")
                    .heading(KEY + "meridianInjuries.bands");
                // One row per MeridianInjury value, in enum order. Magnitudes are rounded to whole
                // percents, and recovery seconds are divided by 60 and rounded to whole minutes. A
                // 90-second bound shows as 2 minutes and a 29-second bound as 0.
                for (MeridianInjury injury : MeridianInjury.values()) {
                    page.stat(Text.of(injury.getNameKey()), Text.of(KEY + "meridianInjuries.band")
                        .param("magMin", Math.round(cfg.getMagnitudeMinPercent(injury)))
                        .param("magMax", Math.round(cfg.getMagnitudeMaxPercent(injury)))
                        .param("recMin", Math.round(cfg.getRecoveryMinSeconds(injury) / 60.0F))
                        .param("recMax", Math.round(cfg.getRecoveryMaxSeconds(injury) / 60.0F)));
                }
                // The recovery rates go through formatNumber with no unit appended.
                page.stat(KEY + "meridianInjuries.maxCarried", cfg.getMaxSimultaneousInjuries())
                    .paragraph(KEY + "meridianInjuries.capBody")
                    .heading(KEY + "meridianInjuries.cures")
                    .stat(KEY + "meridianInjuries.recoveryIdle", CodexPage.formatNumber(cfg.getRecoveryRateIdle()))
                    .stat(KEY + "meridianInjuries.recoveryMeditating", CodexPage.formatNumber(cfg.getRecoveryRateMeditating()))
                    .stat(KEY + "meridianInjuries.recoveryCompanion", CodexPage.formatNumber(cfg.getRecoveryRateMeditatingWithCompanion()))
                    .paragraph(KEY + "meridianInjuries.curesBody");
                page.heading(KEY + "meridianInjuries.overcharge").paragraph(KEY + "meridianInjuries.overchargeBody");
                boolean any = false;
                // Lists each technique whose rule sets OverchargeMaxSeconds. A rule that lacks the
                // param returns the -1 default and is skipped, and so is a technique with no rule.
                for (Technique technique : Technique.all()) {
                    TechniqueRule rule = TechniqueManager.getRule(technique);
                    if (rule == null || rule.getParam("OverchargeMaxSeconds", -1.0F) < 0.0F) continue;
                    any = true;
                    Message name = technique.getNameKey() != null
                        ? Text.of(technique.getNameKey()) : Message.raw(technique.getDisplayName());
                    // The param is known to be present here, so the 0 default is not reached. A
                    // value of 7.6 seconds shows as 8.
                    page.stat(name, Text.of(KEY + "meridianInjuries.overchargeSeconds")
                        .param("seconds", Math.round(rule.getParam("OverchargeMaxSeconds", 0.0F))));
                }
                // The fallback note is written only when the loop above listed no technique.
                page.noteIf(!any, KEY + "meridianInjuries.overchargeNone");
                // The component is passed straight to has, magnitudeOf and remainingSecondsOf
                // rather than being null-checked in this class.
                MeridianInjuryComponent mic = MeridianInjuryManager.getIfPresent(page.getAccessor(), page.getRef());
                page.divider().heading(KEY + "meridianInjuries.you");
                boolean carrying = false;
                for (MeridianInjury injury : MeridianInjury.values()) {
                    if (!MeridianInjuryManager.has(mic, injury)) continue;
                    carrying = true;
                    // Magnitude is treated as a fraction and scaled by 100, so 0.25 reads 25.
                    // Minutes are clamped to at least 1, so an injury with 20 seconds left, which
                    // rounds to 0, still reads 1 minute.
                    page.stat(Text.of(injury.getNameKey()), Text.of(KEY + "meridianInjuries.youCarry")
                        .param("percent", Math.round(MeridianInjuryManager.magnitudeOf(mic, injury) * 100.0F))
                        .param("minutes", Math.max(1, Math.round(MeridianInjuryManager.remainingSecondsOf(mic, injury) / 60.0F))));
                }
                // With no injury found in the loop, the none note appears under the "you" heading.
                page.noteIf(!carrying, KEY + "meridianInjuries.youNone");
            })
            .build());
    }

    /**
     * Inner demon and rival chapter: entry realm, duel duration and cooldown, stakes, and the
     * viewer's active nemesis if any.
     */
    private static void innerDemonRival() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:innerDemonRival")
            .category("self").sortOrder(790)
            .title(KEY + "innerDemonRival.title").summary(KEY + "innerDemonRival.summary")
            .body(page -> {
                InnerDemonConfig cfg = Cultivation.getInnerDemonConfig().get();
                if (!cfg.isInnerDemonEnabled()) {
                    page.note(KEY + "innerDemonRival.disabled");
                    return;
                }
                page.paragraph(KEY + "innerDemonRival.body1")
                    .paragraph(KEY + "innerDemonRival.body2")
                    .heading(KEY + "innerDemonRival.echo").paragraph(KEY + "innerDemonRival.echoBody")
                    .heading(KEY + "innerDemonRival.duel")
                    .stat(KEY + "innerDemonRival.minRealm",
                        Text.of(CultivationRealm.get(cfg.getInnerDemonMinEntryRealm()).getTranslationKey()))
                    .stat(KEY + "innerDemonRival.duration", cfg.getInnerDemonDurationSeconds())
                    .stat(KEY + "innerDemonRival.cooldown", Math.round(cfg.getInnerDemonCooldownSeconds() / 60.0F))
                    .paragraph(KEY + "innerDemonRival.duelBody")
                    .heading(KEY + "innerDemonRival.stakes").paragraph(KEY + "innerDemonRival.stakesBody")
                    .note(KEY + "innerDemonRival.clearMindNote");
                // The nemesis is looked up by the viewer's UUID as a string.
                RivalNemesisData.NemesisRecord nemesis = RivalNemesisManager.getActive(
                    page.getPlayerRef().getUuid().toString());
                // Both keys receive the name and tier params. When there is no nemesis,
                // placeholder values fill them so the generic key gets the same parameter set.
                page.divider().note(Text.of(nemesis != null ? KEY + "innerDemonRival.youNemesis" : KEY + "innerDemonRival.youGeneric")
                    .param("name", nemesis != null ? nemesis.getName() : "")
                    .param("tier", nemesis != null ? nemesis.getTier() : 0));
            })
            .build());
    }

    /**
     * Milestones chapter: two fixed paragraphs and no flag. Its sortOrder of 780 places it between
     * meridian injuries (770) and inner demon (790).
     */
    private static void milestones() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:milestones")
            .category("self").sortOrder(780)
            .title(KEY + "milestones.title").summary(KEY + "milestones.summary")
            .body(page -> page.paragraph(KEY + "milestones.body1").paragraph(KEY + "milestones.body2"))
            .build());
    }

    /**
     * Achievement chapter: title thresholds, then the viewer's counters under the same five keys.
     */
    private static void achievements() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:achievements")
            .category("self").sortOrder(795)
            .title(KEY + "achievements.title").summary(KEY + "achievements.summary")
            .body(page -> {
                if (!CultivationAchievements.isEnabled()) {
                    page.note(KEY + "achievements.disabled");
                    return;
                }
                // The five threshold figures are literals in this method, not reads from a config,
                // and the achievements heading pairs each with its counter key.
                page.paragraph(KEY + "achievements.body1")
                    .paragraph(KEY + "achievements.body2")
                    .heading(KEY + "achievements.titlesHeading")
                    .stat(KEY + "achievements.statTribulations", 10)
                    .stat(KEY + "achievements.statBeasts", 5)
                    .stat(KEY + "achievements.statSectLeader", 1)
                    .stat(KEY + "achievements.statTechniques", 3)
                    .stat(KEY + "achievements.statFormations", 10)
                    .paragraph(KEY + "achievements.commandNote");
                CultivationAchievementsComponent ca = page.getAccessor().getComponent(page.getRef(),
                    CultivationAchievementsComponent.getComponentType());
                // Viewers without the achievements component see only the general part.
                if (ca == null) return;
                // Each counter reuses the threshold key above, so the same label shows first the
                // requirement and then the viewer's progress.
                page.divider().heading(KEY + "achievements.you")
                    .stat(KEY + "achievements.statTribulations", ca.getTribulationsSurvived())
                    .stat(KEY + "achievements.statBeasts", ca.getBeastsBound())
                    .stat(KEY + "achievements.statSectLeader", ca.getTimesSectLeader())
                    .stat(KEY + "achievements.statTechniques", ca.getTechniquesMasteredMax())
                    .stat(KEY + "achievements.statFormations", ca.getFormationsPlaced());
            })
            .build());
    }

    /**
     * Lineage chapter: bond offers, gates, optional tutelage, bond bonuses, teaching and
     * dissolving, then the viewer's master and disciples.
     */
    private static void lineage() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:lineage")
            .category("self").sortOrder(796)
            .title(KEY + "lineage.title").summary(KEY + "lineage.summary")
            .body(page -> {
                // The flag comes from MasterDiscipleManager rather than the config object, and the
                // config is read only after this check passes.
                if (!MasterDiscipleManager.isEnabled()) {
                    page.note(KEY + "lineage.disabled");
                    return;
                }
                MasterDiscipleConfig cfg = Cultivation.getMasterDiscipleConfig().get();
                page.paragraph(KEY + "lineage.body1")
                    .paragraph(KEY + "lineage.body2")
                    .heading(KEY + "lineage.formingHeading").paragraph(KEY + "lineage.formingBody")
                    .stat(KEY + "lineage.offerExpiry", cfg.getBondOfferExpirySeconds())
                    .heading(KEY + "lineage.gatesHeading").paragraph(KEY + "lineage.gatesBody")
                    .stat(KEY + "lineage.minRealmGap", cfg.getBondMinRealmGap())
                    .stat(KEY + "lineage.maxDisciples", cfg.getBondMaxDisciplesPerMaster());
                // Tutelage cost multipliers are shown as whole percents, so 0.75 reads 75. The
                // mastery XP multiplier is passed as is.
                if (cfg.isLineageEnabled()) {
                    page.heading(KEY + "lineage.tutelageHeading").paragraph(KEY + "lineage.tutelageBody")
                        .stat(KEY + "lineage.tutelageQiMin", Math.round(cfg.getLineageTutelageQiCostMinMultiplier() * 100.0F))
                        .stat(KEY + "lineage.tutelageQiMax", Math.round(cfg.getLineageTutelageQiCostMaxMultiplier() * 100.0F))
                        .stat(KEY + "lineage.tutelageXp", cfg.getLineageTutelageMasteryXpMultiplier())
                        .stat(KEY + "lineage.maxDepth", cfg.getLineageMaxDepth());
                }
                page.heading(KEY + "lineage.bondedHeading").paragraph(KEY + "lineage.bondedBody")
                    .stat(KEY + "lineage.bondRadius", cfg.getBondRadiusBlocks())
                    .stat(KEY + "lineage.bondMultiplier", cfg.getBondQiMultiplier())
                    .paragraph(KEY + "lineage.breakthroughBody")
                    .stat(KEY + "lineage.breakthroughReward", cfg.getBondBreakthroughQiRewardBase())
                    .noteIf(cfg.isBondBreakthroughSectContributionEnabled(), KEY + "lineage.breakthroughSectNote");
                page.heading(KEY + "lineage.teachingHeading").paragraph(KEY + "lineage.teachingBody")
                    .stat(KEY + "lineage.teachCooldown", cfg.getBondTeachCooldownHours());
                page.heading(KEY + "lineage.endingHeading").paragraph(KEY + "lineage.endingBody")
                    .stat(KEY + "lineage.dissolveCooldown", cfg.getBondDissolveCooldownHours());
                // The personal section is keyed by the viewer's UUID rather than an ECS component.
                UUID self = page.getPlayerRef().getUuid();
                String myMaster = MasterDiscipleManager.getMasterNameOf(self);
                List<String> myDisciples = MasterDiscipleManager.getDiscipleNamesOf(self);
                page.divider().heading(KEY + "lineage.you");
                // A null or empty master name counts as having no master and shows the noMaster
                // note.
                if (myMaster != null && !myMaster.isEmpty()) {
                    page.stat(KEY + "lineage.yourMaster", Text.of(myMaster));
                } else {
                    page.note(KEY + "lineage.noMaster");
                }
                // Each disciple gets its own row. A null or empty name in the list shows as "?" so
                // the row is still written, and an empty list shows the noDisciples note instead.
                if (!myDisciples.isEmpty()) {
                    for (String name : myDisciples) {
                        page.stat(KEY + "lineage.yourDisciple", Text.of(name != null && !name.isEmpty() ? name : "?"));
                    }
                } else {
                    page.note(KEY + "lineage.noDisciples");
                }
            })
            .build());
    }

    /**
     * Dao inheritance chapter: the bonus per point and its cap, the heir confirmation note, the
     * duel rivalry reward, and the viewer's house and current bonus.
     */
    private static void daoInheritance() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:daoInheritance")
            .category("self").sortOrder(797)
            .title(KEY + "daoInheritance.title").summary(KEY + "daoInheritance.summary")
            .body(page -> {
                // As in lineage(), the feature flag is checked before the config is read.
                if (!DaoInheritanceManager.isEnabled()) {
                    page.note(KEY + "daoInheritance.disabled");
                    return;
                }
                DaoInheritanceConfig cfg = Cultivation.getDaoInheritanceConfig().get();
                page.paragraph(KEY + "daoInheritance.body1")
                    .paragraph(KEY + "daoInheritance.body2")
                    .heading(KEY + "daoInheritance.bonusHeading").paragraph(KEY + "daoInheritance.bonusBody")
                    .stat(KEY + "daoInheritance.perPoint", CodexPage.formatNumber(cfg.getDaoInheritanceBonusPerPointPercent()) + "%")
                    .stat(KEY + "daoInheritance.cap", CodexPage.formatNumber(cfg.getDaoInheritanceBonusCapPercent()) + "%")
                    .noteIf(cfg.isDaoInheritanceHeirConfirmationRequired(), KEY + "daoInheritance.confirmationRequiredNote")
                    .heading(KEY + "daoInheritance.rivalryHeading").paragraph(KEY + "daoInheritance.rivalryBody")
                    .stat(KEY + "daoInheritance.duelReward", cfg.getDaoInheritanceDuelRivalryHeavenlyReward());
                UUID self = page.getPlayerRef().getUuid();
                // No house maps to the "none" key. Both house keys use a full prefix outside KEY.
                String myHouse = DaoInheritanceGraph.currentHouseNameOf(self);
                float comprehension = DaoInheritanceManager.getComprehensionMultiplier(self);
                page.divider().heading(KEY + "daoInheritance.you")
                    .stat(KEY + "daoInheritance.yourHouse", myHouse != null
                        ? Text.of("server.customUI.cultivation.daoInheritance.house.named").param("name", myHouse)
                        : Text.of("server.customUI.cultivation.daoInheritance.house.none"))
                    .stat(KEY + "daoInheritance.yourBonus", Math.round((comprehension - 1.0F) * 100.0F));
            })
            .build());
    }

    /** Formats the configured min-max incubation window for the breeding chapter. */
    private static String incubationRange(BreedingConfig cfg) {
        // Each bound goes through formatNumber on its own, and the two are joined by a spaced
        // hyphen.
        return CodexPage.formatNumber(cfg.getIncubationHoursMin()) + " - " + CodexPage.formatNumber(cfg.getIncubationHoursMax());
    }

    /** Translation key for a configured realm name, falling back to the body refinement realm. */
    private static String unlockRealmKey(String realmName) {
        CultivationRealm realm = CultivationRealm.fromName(realmName);
        // Used by the dao and yin-yang unlock rows. races() resolves names with fromName too, but
        // shows its unlockAny text on null instead of this fallback.
        return realm != null ? realm.getTranslationKey() : CultivationRealm.BODY_REFINEMENT.getTranslationKey();
    }
}
