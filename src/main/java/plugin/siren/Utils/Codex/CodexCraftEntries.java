/*
 * Registers six codex entries in the "craft" category, each a CodexEntry built from an id, a sort
 * order, title and summary keys and a body callback that fills a CodexPage. register() runs the
 * six private methods in turn, and each passes its built entry to
 * CultivationAPI.registerCodexEntry. Each body callback reads its config through the matching
 * Cultivation getter at the moment the callback runs, not when the entry is registered.
 * Refinement, manuals, talismans and forging check an enabled flag first and show only a disabled
 * note when it is off. Alchemy and treasures have no such check.
 */
package plugin.siren.Utils.Codex;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.Config.ForgingConfig;
import plugin.siren.Utils.Config.ManualConfig;
import plugin.siren.Utils.Config.RefinementConfig;
import plugin.siren.Utils.Config.SpiritCoreConfig;
import plugin.siren.Utils.Config.TalismanConfig;
import plugin.siren.Utils.Forging.ForgingManager;
import plugin.siren.Utils.Text;

/**
 * Codex entries for the "craft" category (sort 100 to 600).
 *
 * <p>Page bodies are filled directly from the active config.
 */
final class CodexCraftEntries {

    /**
     * Prefix shared by every translation key built in this class. The trailing dot matters: K +
     * "alchemy.title" gives "server.customUI.cultivation.codex.alchemy.title", and dropping the
     * dot would merge "codex" with the entry name.
     */
    private static final String K = "server.customUI.cultivation.codex.";

    /**
     * The private constructor stops instantiation, because the class holds only static
     * registration code.
     */
    private CodexCraftEntries() { }

    /**
     * Each call below registers one entry, and the call order follows the ascending sortOrder
     * values 100 through 600 set inside each method. Since every entry has a fixed id, calling
     * this a second time would submit the same ids again.
     */
    static void register() {
        alchemy();
        refinement();
        manuals();
        treasures();
        talismans();
        forging();
    }

    private static void alchemy() {
        // The alchemy page is always built in full, with no enabled gate. Only the tending section
        // adds a conditional note. Each of the four pill sections follows the same pattern:
        // heading, paragraph, two stats, then the pill's recipe id.
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:alchemy")
                .category("craft")
                .sortOrder(100)
                .title(K + "alchemy.title")
                .summary(K + "alchemy.summary")
                .body(page -> {
                    // The config is fetched inside the lambda, so the page shows whatever values
                    // the config holds when the body runs.
                    AlchemyConfig cfg = Cultivation.getAlchemyConfig().get();

                    // In the tending block, the window and sharp-fraction stats are built as
                    // novice-to-master ranges by the helpers below. The singe value goes through
                    // formatNumber with a literal "%" appended, so its config value is treated as
                    // already in percent units and is not scaled by formatPercent. The disabled
                    // note appears only when tending is off, and the rest of the tending section
                    // is still shown in that case.
                    page.paragraph(K + "alchemy.body1")
                            .paragraph(K + "alchemy.body2")
                            .note(K + "alchemy.solarTermNote")

                            // Qi-Gathering Pill.
                            .heading(K + "alchemy.qiGathering")
                            .paragraph(K + "alchemy.qiGatheringBody")
                            .stat(K + "alchemy.qiMultiplier", cfg.getQiPillGainMultiplier())
                            .stat(K + "alchemy.qiDuration", cfg.getQiPillDurationSeconds())
                            .recipe("Cultivation_QiGatheringPill")

                            // Clarity Pill.
                            .heading(K + "alchemy.clarity")
                            .paragraph(K + "alchemy.clarityBody")
                            .stat(K + "alchemy.claritySpeed", cfg.getClarityPillRitualSpeedMultiplier())
                            .stat(K + "alchemy.clarityDuration", cfg.getClarityPillDurationSeconds())
                            .recipe("Cultivation_ClarityPill")

                            // Tribulation Ward Pill.
                            .heading(K + "alchemy.ward")
                            .paragraph(K + "alchemy.wardBody")
                            .stat(K + "alchemy.wardCharges", cfg.getWardPillShieldCharges())
                            .stat(K + "alchemy.wardMax", cfg.getWardPillMaxStoredCharges())
                            .recipe("Cultivation_TribulationWardPill")

                            // Clear Mind Pill.
                            .heading(K + "alchemy.clearMind")
                            .paragraph(K + "alchemy.clearMindBody")
                            .stat(K + "alchemy.clearMindCharges", cfg.getClearMindPillCharges())
                            .stat(K + "alchemy.clearMindMax", cfg.getClearMindPillMaxStoredCharges())
                            .recipe("Cultivation_ClearMindPill")

                            // Pill tending; a note is added when the feature is disabled in config.
                            .heading(K + "alchemy.tending")
                            .paragraph(K + "alchemy.tendingBody1")
                            .paragraph(K + "alchemy.tendingBody2")
                            .paragraph(K + "alchemy.tendingBody3")
                            .stat(K + "alchemy.tendingWindow", tendWindowLine(cfg))
                            .stat(K + "alchemy.tendingSharpFraction", tendSharpFractionLine(cfg))
                            .stat(K + "alchemy.tendingXpPerSharp", cfg.getMasteryXpPerSharpTend())
                            .stat(K + "alchemy.tendingSingePercent",
                                    CodexPage.formatNumber(cfg.getTendFumbleSingePercentOfMaxHealth()) +"%")
                            .noteIf(!cfg.isTendingEnabled(), K + "alchemy.tendingDisabledNote");
                })
                .build());
    }

    /**
     * Joins the novice and master window lengths into a single range by plain string
     * concatenation, with no CodexPage formatting. If the getters return 4 and 8, the result is
     * "4s - 8s". Whatever Java's own number-to-string conversion produces for the getter's type is
     * what appears.
     */
    private static String tendWindowLine(AlchemyConfig cfg) {
        return cfg.getTendWindowSecondsNovice() +"s - "
                + cfg.getTendWindowSecondsMaster() +"s";
    }

    /**
     * Builds the novice-to-master range of sharp-tend fractions, formatting each end with
     * CodexPage.formatPercent. This means the config values here are read as fractions, unlike the
     * singe value that gets a literal "%".
     */
    private static String tendSharpFractionLine(AlchemyConfig cfg) {
        return CodexPage.formatPercent(cfg.getTendSharpFractionNovice())
                +" - "
                + CodexPage.formatPercent(cfg.getTendSharpFractionMaster());
    }

    /**
     * When refinement is disabled, the page holds a single note. Otherwise it has three sections:
     * doing, risk and reward.
     */
    private static void refinement() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:refinement")
                .category("craft")
                .sortOrder(200)
                .title(K + "refinement.title")
                .summary(K + "refinement.summary")
                .body(page -> {
                    RefinementConfig cfg = Cultivation.getRefinementConfig().get();
                    // The early return leaves only the disabled note on the page, so none of the
                    // stats below are built while the feature is off.
                    if (!cfg.isRefinementEnabled()) {
                        page.note(K +"refinement.disabled");
                        return;
                    }
                    // fromName may return null when the configured name matches no realm. The
                    // unlock stat below handles that case by showing the generic "any realm" text
                    // instead of a realm name.
                    CultivationRealm unlock = CultivationRealm.fromName(cfg.getRefinementUnlockRealm());

                    // Every chance, damage and bonus stat here uses formatNumber plus a literal
                    // "%", so these config values are expected to be in percent units already. The
                    // destroy and demote notes use opposite conditions on the same flag, so
                    // exactly one of them is shown.
                    page.paragraph(K + "refinement.body1")
                            .paragraph(K + "refinement.body2")
                            .heading(K +"refinement.doing")
                            .stat(K +"refinement.unlockRealm", unlock != null
                                    ? Text.of(unlock.getTranslationKey())
                                    : Text.of(K +"refinement.anyRealm"))
                            .stat(K +"refinement.maxTier", cfg.getRefinementMaxTier())
                            .stat(K +"refinement.minChunkQi", cfg.getRefinementMinChunkQi())
                            .stat(K +"refinement.baseDuration", cfg.getRefinementBaseDurationSeconds())
                            .stat(K +"refinement.baseQiCost", cfg.getRefinementBaseQiCost())
                            .paragraph(K +"refinement.doingBody")

                            .heading(K +"refinement.risk")
                            .stat(K +"refinement.baseChance", CodexPage.formatNumber(cfg.getRefinementBaseSuccessChance()) +"%")
                            .stat(K +"refinement.chanceLoss", CodexPage.formatNumber(cfg.getRefinementSuccessChanceLossPerTier()) +"%")
                            .stat(K +"refinement.minChance", CodexPage.formatNumber(cfg.getRefinementMinSuccessChance()) +"%")
                            .stat(K +"refinement.tribulationDamage", CodexPage.formatNumber(cfg.getRefinementTribulationDamagePercentOfMaxHealth()) +"%")
                            .paragraph(K +"refinement.riskBody")
                            .noteIf(cfg.isRefinementDestroyOnFail(), K +"refinement.destroyNote")
                            .noteIf(!cfg.isRefinementDestroyOnFail(), K +"refinement.demoteNote")

                            .heading(K +"refinement.reward")
                            .stat(K +"refinement.damagePerTier", CodexPage.formatNumber(cfg.getRefinementDamageBonusPercentPerTier()) +"%")
                            .stat(K +"refinement.resonance", CodexPage.formatNumber(cfg.getRefinementResonanceBonusPercent()) +"%")
                            .paragraph(K +"refinement.rewardBody");
                })
                .build());
    }

    /**
     * The manuals page is gated like refinement. It lists three drop chances and then a note about
     * whether a manual is used up.
     */
    private static void manuals() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:manuals")
                .category("craft")
                .sortOrder(300)
                .title(K + "manuals.title")
                .summary(K + "manuals.summary")
                .body(page -> {
                    ManualConfig cfg = Cultivation.getManualConfig().get();
                    // When manuals are disabled, the page ends after the single disabled note.
                    if (!cfg.isManualsEnabled()) {
                        page.note(K +"manuals.disabled");
                        return;
                    }
                    // All three drop chances go through formatPercent, so they are fractions in
                    // config. The consumed and kept notes test the same flag with opposite signs,
                    // so exactly one of them appears.
                    page.paragraph(K + "manuals.body1")
                            .paragraph(K + "manuals.body2")
                            .heading(K +"manuals.finding")
                            .stat(K +"manuals.tribulationDrop", CodexPage.formatPercent(cfg.getManualTribulationDropChance()))
                            .stat(K +"manuals.cultivatorDrop", CodexPage.formatPercent(cfg.getManualDemonicCultivatorDropChance()))
                            .stat(K +"manuals.playerKillDrop", CodexPage.formatPercent(cfg.getManualPlayerKillDropChance()))
                            .paragraph(K +"manuals.findingBody")
                            .noteIf(cfg.isManualConsumedOnUse(), K +"manuals.consumedNote")
                            .noteIf(!cfg.isManualConsumedOnUse(), K +"manuals.keptNote");
                })
                .build());
    }

    /**
     * The treasures page has no enabled gate. It covers spirit cores with their config values,
     * then talismans and flags with fixed recipe ids, and ends with formation stones, which have
     * text but no recipe.
     */
    private static void treasures() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:treasures")
                .category("craft")
                .sortOrder(400)
                .title(K +"treasures.title")
                .summary(K +"treasures.summary")
                .body(page -> {
                    // Only the core stats come from config. The talisman and flag sections rely
                    // entirely on hard-coded recipe ids.
                    SpiritCoreConfig cfg = Cultivation.getSpiritCoreConfig().get();

                    // Each core line pairs that core's Qi value with its drop chance through
                    // coreLine, while the meditation bonus is passed unformatted.
                    page.paragraph(K +"treasures.body1")

                            // Spirit Cores.
                            .heading(K +"treasures.cores")
                            .paragraph(K +"treasures.coresBody")
                            .stat(K +"treasures.spiritCore", coreLine(cfg.getSpiritCoreQiValue(), cfg.getSpiritCoreDropChance()))
                            .stat(K +"treasures.profoundCore", coreLine(cfg.getProfoundCoreQiValue(), cfg.getProfoundCoreDropChance()))
                            .stat(K +"treasures.divineCore", coreLine(cfg.getDivineCoreQiValue(), cfg.getDivineCoreDropChance()))
                            .stat(K +"treasures.meditationBonus", cfg.getMeditationCoreBonusMultiplier())
                            .note(K +"treasures.coresNote")

                            // Talismans.
                            .heading(K +"treasures.talismans")
                            .paragraph(K +"treasures.talismansBody")
                            .recipe("Cultivation_QiGatheringTalisman")
                            .recipe("Cultivation_BeastTamingTalisman")

                            // Flags.
                            .heading(K +"treasures.flags")
                            .paragraph(K +"treasures.flagsBody")
                            .recipe("Cultivation_SpiritGatheringFlag")
                            .recipe("Cultivation_MountainGuardingFlag")
                            .recipe("Cultivation_ImmortalBindingFlag")

                            // Formation stones (no recipe shown).
                            .heading(K +"treasures.stones")
                            .paragraph(K +"treasures.stonesBody");
                })
                .build());
    }

    /**
     * Formats one core as its Qi value, then " Qi / ", then its drop chance. The Qi value goes
     * through formatNumber and the chance through formatPercent, so the drop chance is read as a
     * fraction. For a core worth 50 Qi with chance 0.1, the line is the formatNumber text for 50,
     * then " Qi / ", then the formatPercent text for 0.1.
     */
    private static String coreLine(float qiValue, float dropChance) {
        return CodexPage.formatNumber(qiValue) +" Qi / "
                + CodexPage.formatPercent(dropChance);
    }

    /**
     * The talismans page is gated on the talisman flag. It shows the desk stats, a grade section
     * with no numbers, and the base durations for the two concealing talismans.
     */
    private static void talismans() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:talismans")
                .category("craft")
                .sortOrder(500)
                .title(K +"talismans.title")
                .summary(K +"talismans.summary")
                .body(page -> {
                    TalismanConfig cfg = Cultivation.getTalismanConfig().get();
                    // The early return leaves only the disabled note, so no desk or duration
                    // values are read while talismans are off.
                    if (!cfg.isTalismanEnabled()) {
                        page.note(K +"talismans.disabled");
                        return;
                    }
                    // The concealing caveat note is added every time, not based on any config
                    // value.
                    page.paragraph(K +"talismans.body1")
                            .paragraph(K +"talismans.body2")
                            .heading(K +"talismans.desk")
                            .stat(K +"talismans.materialsRequired", cfg.getMaterialsRequiredPerInscribe())
                            .stat(K +"talismans.inscribeDuration", cfg.getInscribeDurationSeconds())
                            .stat(K +"talismans.deskRadius", cfg.getDeskInteractionRadiusBlocks())
                            .paragraph(K +"talismans.deskBody")
                            .heading(K +"talismans.grade")
                            .paragraph(K +"talismans.gradeBody")
                            .heading(K +"talismans.breathConcealing")
                            .paragraph(K +"talismans.breathConcealingBody")
                            .stat(K +"talismans.breathConcealingDuration", cfg.getBreathConcealingBaseDurationSeconds())
                            .heading(K +"talismans.concealing")
                            .paragraph(K +"talismans.concealingBody")
                            .stat(K +"talismans.concealingDuration", cfg.getConcealingBaseDurationSeconds())
                            .note(K +"talismans.concealingCaveat");
                })
                .build());
    }

    /**
     * The forging page is gated on the forging flag. It covers anchor, items, materials per tier,
     * risk and grade sections, and ends with one line for each forgeable item.
     */
    private static void forging() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:forging")
                .category("craft")
                .sortOrder(600)
                .title(K +"forging.title")
                .summary(K +"forging.summary")
                .body(page -> {
                    ForgingConfig cfg = Cultivation.getForgingConfig().get();
                    // With forging disabled, the body stops after the single note, and the
                    // forgeable-item loop below does not run either.
                    if (!cfg.isForgingEnabled()) {
                        page.note(K +"forging.disabled");
                        return;
                    }
                    // Failure chances and grade thresholds use formatPercent and are fractions,
                    // while botch damage uses formatNumber plus "%" and is already a percent. The
                    // lethal and survivable notes are mutually exclusive. The demote note appears
                    // only when the demote tier is above zero, so a value of 0 or less hides it,
                    // and the tier number is passed into the text as the "tier" parameter.
                    page.paragraph(K +"forging.body1")
                            .paragraph(K +"forging.body2")
                            .heading(K +"forging.anchorHeading")
                            .paragraph(K +"forging.anchorBody")
                            .stat(K +"forging.anchorRadius", cfg.getForgeAnchorInteractionRadiusBlocks())
                            .stat(K +"forging.ritualDuration", cfg.getForgeRitualDurationSeconds())
                            .stat(K +"forging.qiDrain", cfg.getForgeQiDrainPerSecond())
                            .stat(K +"forging.minimumQi", cfg.getForgeMinimumQiToStart())
                            .heading(K +"forging.itemsHeading")
                            .paragraph(K +"forging.itemsBody")
                            .stat(K +"forging.maxTier", cfg.getForgeMaxTier())
                            .heading(K +"forging.materialsHeading")
                            .paragraph(K +"forging.materialsBody")
                            .stat(K +"forging.materialsTier2", cfg.getForgeMaterialsRequiredTier2())
                            .stat(K +"forging.materialsTier3", cfg.getForgeMaterialsRequiredTier3())
                            .stat(K +"forging.materialsTier4", cfg.getForgeMaterialsRequiredTier4())
                            .stat(K +"forging.materialsTier5", cfg.getForgeMaterialsRequiredTier5())
                            // Failure / botch risk; the notes follow the actual config values.
                            .heading(K +"forging.riskHeading")
                            .paragraph(K +"forging.riskBody")
                            .stat(K +"forging.baseFailure", CodexPage.formatPercent(cfg.getForgeBaseFailureChance()))
                            .stat(K +"forging.failurePerTier", CodexPage.formatPercent(cfg.getForgeFailureChanceIncreasePerTier()))
                            .stat(K +"forging.minFailure", CodexPage.formatPercent(cfg.getForgeMinFailureChance()))
                            .stat(K +"forging.botchChance", CodexPage.formatPercent(cfg.getForgeBotchChanceOfFailure()))
                            .stat(K +"forging.botchDamage", CodexPage.formatNumber(cfg.getForgeBotchExplosionDamagePercentOfMaxHealth()) +"%")
                            .noteIf(cfg.isForgeBotchExplosionLethal(), K +"forging.botchLethalNote")
                            .noteIf(!cfg.isForgeBotchExplosionLethal(), K +"forging.botchSurvivableNote")
                            .noteIf(cfg.getForgeDemoteOnFailFromTier() > 0,
                                    Text.of(K +"forging.demoteNote")
                                    .param("tier", cfg.getForgeDemoteOnFailFromTier()))
                            // Mastery grade thresholds.
                            .heading(K +"forging.gradeHeading")
                            .paragraph(K +"forging.gradeBody")
                            .stat(K +"forging.gradeMidThreshold", CodexPage.formatPercent(cfg.getGradeThresholdMid()))
                            .stat(K +"forging.gradeHighThreshold", CodexPage.formatPercent(cfg.getGradeThresholdHigh()))
                            .stat(K +"forging.gradePerfectThreshold", CodexPage.formatPercent(cfg.getGradeThresholdPerfect()))
                            .note(K +"forging.gradeCosmeticNote");
                    // One line per forgeable item, labelled by the item's name with a marker value.
                    for (String itemId : ForgingManager.FORGEABLE_ITEM_IDS) {
                        // The loop runs after the chain ends, so the item lines come after the
                        // grade note. Each line takes its label from the item's name key and uses
                        // the same marker text as its value. If FORGEABLE_ITEM_IDS is empty, no
                        // item lines are added.
                        page.stat(Text.of("server.items." + itemId + ".name"),
                                Text.of(K + "forging.forgeableMarker"));
                    }
                })
                .build());
    }
}
