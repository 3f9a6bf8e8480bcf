/*
 * Registers four codex entries for the path category, one per private method, each built with
 * CodexEntry.builder and handed to CultivationAPI.registerCodexEntry. Nothing in the body lambdas
 * runs at registration. Each lambda fills its CodexPage later: it fetches its own config with
 * get() as its first step, then chains paragraph, heading, stat and note calls in display order.
 * The entries share no state beyond the key prefix. The retreat and reincarnation pages stop after
 * a single note when their feature is off, while the breakthrough page always shows its numbers
 * and only adds notes for the parts that are switched off.
 */
package plugin.siren.Utils.Codex;

import com.hypixel.hytale.server.core.Message;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.Config.ReincarnationConfig;
import plugin.siren.Utils.Config.RetreatConfig;
import plugin.siren.Utils.Text;

/**
 * Codex entries for the "path" category (sort 100 to 400): the realms, breakthroughs and their
 * tribulations, secluded retreat, and reincarnation. Numbers are read from the live configs when
 * a page is built.
 */
final class CodexPathEntries {

    /** Prefix shared by every translation key in this class. */
    private static final String K = "server.customUI.cultivation.codex.";

    /**
     * Holds only static registration code, so it is never instantiated.
     */
    private CodexPathEntries() { }

    /**
     * Registers the four entries one after another; the ids are fixed strings, so each call hands
     * the same ids to the registry again.
     */
    static void register() {
        realms();
        breakthrough();
        retreat();
        reincarnation();
    }

    /**
     * The realm page: a ladder of every realm, the reader's own realm when they have one, then the
     * qi cost factors and the per-level gains.
     */
    private static void realms() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:realms")
                .category("path")
                .sortOrder(100)
                .title(K + "realms.title")
                .summary(K + "realms.summary")
                .body(page -> {
                    // Taken once per build, so every number on this page comes from the same
                    // config object as it stands when the page is built.
                    CultivationConfig cfg = Cultivation.getCultivationConfig().get();
                    page.paragraph(K + "realms.body1")
                            .paragraph(K + "realms.body2")
                            .heading(K + "realms.ladder");
                    // One line per realm, numbered from 1 as players count them.
                    for (CultivationRealm realm : CultivationRealm.values()) {
                        // Lines follow the enum's declaration order and are numbered from ordinal
                        // plus one, so the first constant (ordinal 0) reads 1; reordering the enum
                        // changes both the order and the numbers.
                        page.stat(Text.of(realm.getTranslationKey()),
                                Text.of(K + "realms.realmNumber").param("number", realm.ordinal() + 1));
                    }
                    // The reader's own standing; a reader without cultivation sees none.
                    CultivationRealm own = CultivationAPI.getRealm(page.getAccessor(), page.getRef());
                    // Without this check a reader with no realm would reach getTranslationKey on
                    // null; for that reader the only difference is that this line is left out.
                    if (own != null) {
                        page.stat(K + "realms.yourRealm", Text.of(own.getTranslationKey()));
                    }
                    // The cost and gain stats come after the realm ladder and are always shown;
                    // the damage gain is formatted as a plain number with a literal percent sign
                    // added, rather than through formatPercent as chance values are on other
                    // pages.
                    page.heading(K + "realms.costs")
                            .paragraph(K + "realms.costsBody")
                            .stat(K + "realms.baseQi", cfg.getBaseQiRequirement())
                            .stat(K + "realms.substageGrowth", cfg.getSubstageGrowthRate())
                            .stat(K + "realms.realmMultiplier", cfg.getRealmBaseMultiplier())
                            .stat(K + "realms.breakthroughMultiplier", cfg.getRealmBreakthroughMultiplier())
                            .heading(K + "realms.gains")
                            .stat(K + "realms.healthPerLevel", cfg.getHealthPerLevel())
                            .stat(K + "realms.damagePerLevel",
                                    CodexPage.formatNumber(cfg.getDamagePercentPerLevel()) + "%");
                })
                .build());
    }

    /**
     * The breakthrough page: ritual timing, then the tribulation and heart devil sections, each
     * always listed with its numbers.
     */
    private static void breakthrough() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:breakthrough")
                .category("path")
                .sortOrder(200)
                .title(K + "breakthrough.title")
                .summary(K + "breakthrough.summary")
                .body(page -> {
                    // Fetched when the page is built, not when the entry is registered.
                    BreakthroughConfig cfg = Cultivation.getBreakthroughConfig().get();
                    // There is no early return here, so a trial that is switched off still shows
                    // its stats, followed by a note saying it is off. The lethal and disabled
                    // notes are checked separately, so a lethal but disabled tribulation shows
                    // both notes.
                    page.paragraph(K + "breakthrough.body1")
                            .paragraph(K + "breakthrough.body2")
                            .stat(K + "breakthrough.ritualSeconds", cfg.getBreakthroughBaseSeconds())
                            .stat(K + "breakthrough.minChunkQi", cfg.getBreakthroughMinChunkQi())

                            // The tribulation; a note replaces the numbers' meaning when it is off.
                            .heading(K + "breakthrough.tribulation")
                            .paragraph(K + "breakthrough.tribulationBody")
                            .stat(K + "breakthrough.strikeInterval", cfg.getTribulationStrikeIntervalSeconds())
                            .stat(K + "breakthrough.strikeDamage",
                                    CodexPage.formatNumber(cfg.getTribulationDamagePercentOfMaxHealth()) + "%")
                            .noteIf(cfg.isTribulationLethal(), K + "breakthrough.lethalNote")
                            .noteIf(!cfg.isTribulationEnabled(), K + "breakthrough.tribulationDisabledNote")

                            // The heart devil trial.
                            .heading(K + "breakthrough.heartDevil")
                            .paragraph(K + "breakthrough.heartDevilBody")
                            .stat(K + "breakthrough.heartDevilComposure", cfg.getHeartDevilMaxComposure())
                            .noteIf(cfg.isHeartDevilDeviationDemotes(), K + "breakthrough.heartDevilDemotesNote")
                            .noteIf(!cfg.isHeartDevilEnabled(), K + "breakthrough.heartDevilDisabledNote");
                })
                .build());
    }

    /**
     * The retreat page: duration, cooldown, qi payout factors and enlightenment chance, then the
     * retreat trial's chance.
     */
    private static void retreat() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:retreat")
                .category("path")
                .sortOrder(300)
                .title(K + "retreat.title")
                .summary(K + "retreat.summary")
                .body(page -> {
                    RetreatConfig cfg = Cultivation.getRetreatConfig().get();
                    // With retreat off, the page holds only the disabled note and none of the
                    // config numbers below.
                    if (!cfg.isRetreatEnabled()) {
                        page.note(K + "retreat.disabled");
                        return;
                    }
                    // Chances go through formatPercent while counts and multipliers are passed
                    // raw; the trial chance is still listed when the trial is off, followed by its
                    // disabled note.
                    page.paragraph(K + "retreat.body1")
                            .paragraph(K + "retreat.body2")
                            .stat(K + "retreat.duration", cfg.getRetreatDurationMinutes())
                            .stat(K + "retreat.cooldown", cfg.getRetreatCooldownSecondsAfterSuccess())
                            .stat(K + "retreat.qiBase", cfg.getRetreatQiPayoutBase())
                            .stat(K + "retreat.qiRealmMultiplier", cfg.getRetreatQiPayoutRealmMultiplier())
                            .stat(K + "retreat.enlightenment",
                                    CodexPage.formatPercent(cfg.getRetreatGuaranteedEnlightenmentChance()))
                            .heading(K + "retreat.trial")
                            .paragraph(K + "retreat.trialBody")
                            .stat(K + "retreat.trialChance", CodexPage.formatPercent(cfg.getRetreatTrialChance()))
                            .noteIf(!cfg.isRetreatTrialEnabled(), K + "retreat.trialDisabledNote");
                })
                .build());
    }

    /**
     * The reincarnation page: the minimum realm, the realms dropped and the ritual time, then the
     * bloodline bonus numbers and the cooldown after success.
     */
    private static void reincarnation() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:reincarnation")
                .category("path")
                .sortOrder(400)
                .title(K + "reincarnation.title")
                .summary(K + "reincarnation.summary")
                .body(page -> {
                    ReincarnationConfig cfg = Cultivation.getReincarnationConfig().get();
                    // As with retreat, a disabled reincarnation shows only a note and skips the
                    // realm lookup below.
                    if (!cfg.isReincarnationEnabled()) {
                        page.note(K + "reincarnation.disabled");
                        return;
                    }
                    // The minimum realm is kept in the config as an ordinal and is turned into the
                    // realm's translated name here, before the chain, because the stat takes a
                    // Message rather than the raw number.
                    Message minRealm = Text.of(CultivationRealm.get(cfg.getReincarnationMinRealmOrdinal()).getTranslationKey());
                    // The bonus per point and the cap are both plain numbers with a percent sign
                    // appended, as with the damage gain on the realm page.
                    page.paragraph(K + "reincarnation.body1")
                            .paragraph(K + "reincarnation.body2")
                            .stat(K + "reincarnation.minRealm", minRealm)
                            .stat(K + "reincarnation.realmsDropped", cfg.getReincarnationRealmsDropped())
                            .stat(K + "reincarnation.ritualSeconds", cfg.getReincarnationBaseSeconds())
                            .noteIf(cfg.isReincarnationLethal(), K + "reincarnation.lethalNote")
                            .heading(K + "reincarnation.bloodline")
                            .paragraph(K + "reincarnation.bloodlineBody")
                            .stat(K + "reincarnation.pointsPerRealm", cfg.getReincarnationBloodlinePointsPerRealm())
                            .stat(K + "reincarnation.bonusPerPoint",
                                    CodexPage.formatNumber(cfg.getReincarnationBloodlineBonusPerPointPercent()) + "%")
                            .stat(K + "reincarnation.bonusCap",
                                    CodexPage.formatNumber(cfg.getReincarnationBloodlineBonusCapPercent()) + "%")
                            .stat(K + "reincarnation.cooldown", cfg.getReincarnationCooldownHoursOnSuccess());
                })
                .build());
    }
}
