/*
 * Registers one codex entry whose page is assembled from the live bounty config whenever its body
 * callback runs. register builds the entry with CodexEntry.builder and hands it to
 * CultivationAPI.registerCodexEntry. The lambda passed to body reads the config and writes either
 * a single disabled note or the full page: paragraphs, stats for the board, the four bounty kinds
 * and the rewards, then a closing note.
 */
package plugin.siren.Utils.Codex;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.BountyConfig;

/**
 * The codex entry for the bounty board, in the "world" category (sort 600).
 */
final class CodexBountyEntries {

    /** Prefix shared by every translation key in this class. */
    private static final String K = "server.customUI.cultivation.codex.bounties.";

    private CodexBountyEntries() { }

    /**
     * Must be called for the bounty entry to exist in the codex; each call builds a fresh entry
     * and passes it to registerCodexEntry.
     */
    static void register() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:bounties")
                .category("world")
                .sortOrder(600)
                .title(K + "title")
                .summary(K + "summary")
                .body(page -> {
                    // The config is fetched inside the callback rather than at registration, so a
                    // changed config shows up the next time the body is built.
                    BountyConfig cfg = Cultivation.getBountyConfig().get();
                    // When bounties are off, the page holds only the disabled note and none of the
                    // stats below it.
                    if (!cfg.isBountyEnabled()) {
                        page.note(K + "disabled");
                        return;
                    }
                    page.paragraph(K + "body1")
                            .paragraph(K + "body2")
                            .stat(K + "boardSize", cfg.getBountyBoardSize())
                            .stat(K + "rotation", cfg.getBountyRotationIntervalHours())
                            .stat(K + "maxActive", cfg.getBountyMaxActivePerPlayer())

                            // The four kinds: each count is drawn in its range and paid per unit.
                            .heading(K + "kinds")
                            .paragraph(K + "hunt")
                            .stat(K + "count", range(cfg.getBountyHuntCountMin(), cfg.getBountyHuntCountMax()))
                            .stat(K + "qiPerUnit", cfg.getBountyHuntQiPerKill())
                            .paragraph(K + "realmHunt")
                            .stat(K + "count", range(cfg.getBountyRealmCountMin(), cfg.getBountyRealmCountMax()))
                            .stat(K + "qiPerUnit", cfg.getBountyRealmQiPerKill())
                            .paragraph(K + "refine")
                            .stat(K + "count", range(cfg.getBountyRefineCountMin(), cfg.getBountyRefineCountMax()))
                            .stat(K + "qiPerUnit", cfg.getBountyRefineQiPerPill())
                            .paragraph(K + "treasure")
                            .stat(K + "count", range(cfg.getBountyTreasureCountMin(), cfg.getBountyTreasureCountMax()))
                            .stat(K + "qiPerUnit", cfg.getBountyTreasureQiPerClaim())

                            .heading(K + "rewards")
                            .paragraph(K + "rewardsBody")
                            .stat(K + "pillChance", CodexPage.formatPercent(cfg.getBountyRewardPillChance()))
                            .stat(K + "pillDuration", cfg.getBountyRewardPillDurationSeconds())
                            .stat(K + "manualChance", CodexPage.formatPercent(cfg.getBountyRewardManualChance()))
                            .note(K + "lapseNote");
                })
                .build());
    }

    /** "min - max", ordered whichever way the two were configured. */
    private static String range(int a, int b) {
        // Using min and max makes reversed bounds read the same way: range(8, 3) and range(3, 8)
        // both give "3 - 8", and equal bounds such as 5 and 5 give "5 - 5".
        return Math.min(a, b) + " - " + Math.max(a, b);
    }
}
