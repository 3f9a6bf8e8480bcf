/*
 * Registers three codex entries in the "self" category, one per private builder method, in the
 * order register calls them. Each entry's body callback fetches its own config when it runs, so
 * the page reflects the settings in effect at that time. The Grand Dao and Dao duel pages collapse
 * to a single disabled note when their feature is switched off. The Dao mastery page has no such
 * gate and always shows its weights, flagging only the aura as disabled when it is off.
 */
package plugin.siren.Utils.Codex;

import com.hypixel.hytale.server.core.Message;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.DaoDuelConfig;
import plugin.siren.Utils.Config.DaoMasteryConfig;
import plugin.siren.Utils.Config.GrandDaoConfig;
import plugin.siren.Utils.Text;

/**
 * Codex entries for the "self" category that follow the Dao page (sort 310 to 330): the Grand Dao,
 * Dao mastery and its rankings, and the Dao duel.
 */
final class CodexDaoEntries {

    /** Prefix shared by every translation key in this class. */
    private static final String K = "server.customUI.cultivation.codex.";

    private CodexDaoEntries() { }

    /**
     * Each helper builds and registers exactly one entry, so this single call adds all three
     * pages.
     */
    static void register() {
        grandDao();
        daoMastery();
        daoDuel();
    }

    private static void grandDao() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:grandDao")
                .category("self")
                .sortOrder(310)
                .title(K + "grandDao.title")
                .summary(K + "grandDao.summary")
                .body(page -> {
                    GrandDaoConfig cfg = Cultivation.getGrandDaoConfig().get();
                    // The early return keeps the forging tier stat and the aura note off a page
                    // whose feature is disabled.
                    if (!cfg.isGrandDaoEnabled()) {
                        page.note(K + "grandDao.disabled");
                        return;
                    }
                    // The aura note is added only while the aura is enabled, through noteIf's
                    // condition, so a disabled aura simply leaves it out.
                    page.paragraph(K + "grandDao.body1")
                            .paragraph(K + "grandDao.body2")
                            .stat(K + "grandDao.forgingTier", cfg.getGrandDaoForgingMaxTierThreshold())
                            .noteIf(cfg.isGrandDaoAuraEnabled(), K + "grandDao.auraNote");
                })
                .build());
    }

    private static void daoMastery() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:daoMastery")
                .category("self")
                .sortOrder(320)
                .title(K + "daoMastery.title")
                .summary(K + "daoMastery.summary")
                .body(page -> {
                    // Unlike the other two pages, no enabled check comes first; the aura switch
                    // only decides whether the disabled note follows the aura top-N stat.
                    DaoMasteryConfig cfg = Cultivation.getDaoMasteryConfig().get();
                    page.paragraph(K + "daoMastery.body1")
                            .paragraph(K + "daoMastery.body2")
                            .stat(K + "daoMastery.heavenlyWeight", cfg.getDaoMasteryHeavenlyWeight())
                            .stat(K + "daoMastery.personalWeight", cfg.getDaoMasteryPersonalWeight())
                            .stat(K + "daoMastery.manifestBonus", cfg.getDaoMasteryManifestBonus())
                            .heading(K + "daoMastery.aura")
                            .paragraph(K + "daoMastery.auraBody")
                            .stat(K + "daoMastery.auraTopN", cfg.getDaoMasteryAuraTopN())
                            .noteIf(!cfg.isDaoMasteryAuraEnabled(), K + "daoMastery.auraDisabledNote");
                })
                .build());
    }

    private static void daoDuel() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:daoDuel")
                .category("self")
                .sortOrder(330)
                .title(K + "daoDuel.title")
                .summary(K + "daoDuel.summary")
                .body(page -> {
                    DaoDuelConfig cfg = Cultivation.getDaoDuelConfig().get();
                    // When duels are off, neither the wager cap nor the elemental bonus is read
                    // for the page.
                    if (!cfg.isDaoDuelEnabled()) {
                        page.note(K + "daoDuel.disabled");
                        return;
                    }
                    // A wager cap of zero or below is shown as the translated uncapped text
                    // instead of a number, while a cap of 500 is shown raw as "500". The elemental
                    // bonus goes through CodexPage.formatNumber with a literal percent sign
                    // appended.
                    page.paragraph(K + "daoDuel.body1")
                            .paragraph(K + "daoDuel.body2")
                            .stat(K + "daoDuel.maxWager", cfg.getDaoDuelMaxSpiritStoneWager() > 0L
                                    ? Message.raw(String.valueOf(cfg.getDaoDuelMaxSpiritStoneWager()))
                                    : Text.of(K + "daoDuel.maxWagerUncapped"))
                            .stat(K + "daoDuel.elementalBonus",
                                    CodexPage.formatNumber(cfg.getDaoDuelElementalBonusPercent()) + "%")
                            .noteIf(cfg.isDaoDuelRequiresChosenElement(), K + "daoDuel.elementNote");
                })
                .build());
    }
}
