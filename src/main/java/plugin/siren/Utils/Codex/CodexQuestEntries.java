/*
 * Registers four world-category codex entries, one each for quests, the campaign, rivals and sect
 * missions; each is a builder whose body lambda runs only when its page is built. Every body first
 * checks whether its system is on; if not, it writes one disabled note and returns. Otherwise it
 * writes paragraphs and config numbers, and the quest, campaign and rivals pages also query a
 * manager for the reader's own state. The reader is identified through the page: its accessor and
 * ref for quests and campaign progress, and the player's UUID string for the nemesis record.
 * progressLine is the only helper, and only the campaign page uses it.
 */
package plugin.siren.Utils.Codex;

import com.hypixel.hytale.server.core.Message;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Campaign.BuiltInCampaign;
import plugin.siren.Utils.Campaign.Campaign;
import plugin.siren.Utils.Campaign.CampaignManager;
import plugin.siren.Utils.Campaign.CampaignProgress;
import plugin.siren.Utils.Campaign.CampaignRegistry;
import plugin.siren.Utils.Campaign.Chapter;
import plugin.siren.Utils.Config.CampaignConfig;
import plugin.siren.Utils.Config.QuestConfig;
import plugin.siren.Utils.Config.RivalConfig;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Config.SectMissionType;
import plugin.siren.Utils.Quest.QuestManager;
import plugin.siren.Utils.Rival.RivalNemesisData;
import plugin.siren.Utils.Rival.RivalNemesisManager;
import plugin.siren.Utils.Text;

/**
 * Codex entries for the "world" category on the tasks the world sets a cultivator (sort 700 to
 * 1000): quest chains, the campaign, wandering rivals and sect missions. Each also reads the
 * reader's own standing where there is one.
 */
final class CodexQuestEntries {

    /** Prefix shared by every translation key in this class. */
    private static final String K = "server.customUI.cultivation.codex.";

    /**
     * Static registration only; never instantiated.
     */
    private CodexQuestEntries() { }

    /**
     * Registers the four entries; their enabled checks live in the bodies, so they run on every
     * build rather than once at registration.
     */
    static void register() {
        quests();
        campaign();
        rivals();
        sectMissions();
    }

    private static void quests() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:quests")
                .category("world")
                .sortOrder(700)
                .title(K + "quests.title")
                .summary(K + "quests.summary")
                .body(page -> {
                    // The quest page asks QuestManager whether quests are on and takes its config
                    // from there, unlike the other pages here, which read the flag from their own
                    // config.
                    if (!QuestManager.isEnabled()) {
                        page.note(K + "quests.disabled");
                        return;
                    }
                    QuestConfig cfg = QuestManager.config();
                    // The reader's open count is the size of the active list from QuestManager, so
                    // an empty list shows 0 rather than a note.
                    page.paragraph(K + "quests.body1")
                            .paragraph(K + "quests.body2")
                            .stat(K + "quests.yourOpen", QuestManager.getActive(page.getAccessor(), page.getRef()).size())
                            .heading(K + "quests.hermits")
                            .paragraph(K + "quests.hermitsBody")
                            .stat(K + "quests.herbCount", cfg.getHermitHerbCount())
                            .stat(K + "quests.huntCount", cfg.getHermitHuntSlayCount())
                            .stat(K + "quests.manualChance", CodexPage.formatPercent(cfg.getHermitManualChance()))
                            .stat(K + "quests.dialogRange", cfg.getDialogRangeBlocks())
                            .note(K + "quests.rewardsNote");
                })
                .build());
    }

    /**
     * The campaign page: how the campaign works, its chapter ladder and the reader's progress,
     * then the choice section with its two qi rewards.
     */
    private static void campaign() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:campaign")
                .category("world")
                .sortOrder(800)
                .title(K + "campaign.title")
                .summary(K + "campaign.summary")
                .body(page -> {
                    if (!CampaignManager.isEnabled()) {
                        page.note(K + "campaign.disabled");
                        return;
                    }
                    CampaignConfig cfg = CampaignManager.config();
                    page.paragraph(K + "campaign.body1")
                            .paragraph(K + "campaign.body2");
                    // Only the built-in campaign is described; if the registry has nothing under
                    // that id, the chapter list and the reader's progress are left out, but the
                    // choice section below still appears.
                    Campaign campaign = CampaignRegistry.get(BuiltInCampaign.CAMPAIGN_ROOTS_OF_RUIN);
                    if (campaign != null) {
                        page.heading(K + "campaign.chapters");
                        // Each chapter with the realm it opens at.
                        for (Chapter chapter : campaign.getChapters()) {
                            // Each chapter's opening realm is stored as an ordinal and shown as
                            // that realm's translated name.
                            page.stat(Text.of(chapter.getNameKey()), Text.of(CultivationRealm
                                    .get(chapter.getMinRealmOrdinal()).getTranslationKey()));
                        }
                        // Placed after the chapter list, so the reader's line sits under the
                        // chapters it counts.
                        page.stat(K + "campaign.yourProgress", progressLine(page, campaign));
                    }
                    page.heading(K + "campaign.choice")
                            .paragraph(K + "campaign.choiceBody")
                            .stat(K + "campaign.trustedQi", cfg.getCh4RewardQiTrusted())
                            .stat(K + "campaign.confrontedQi", cfg.getCh4RewardQiConfronted())
                            .note(K + "campaign.bossNote");
                })
                .build());
    }

    /** Not started, a chapter "n / total", or finished. */
    private static Message progressLine(CodexPage page, Campaign campaign) {
        // Progress is looked up by campaign id for this reader; null means nothing is recorded for
        // them on that campaign.
        CampaignProgress progress = CampaignManager.getProgress(page.getAccessor(), page.getRef(), campaign.getId());
        if (progress == null) {
            return Text.of(K + "campaign.notStarted");
        }
        // Completion is checked before the chapter line, so a finished campaign never shows a
        // chapter number.
        if (progress.getState() == CampaignProgress.STATE_COMPLETED) {
            return Text.of(K + "campaign.finished");
        }
        // The stored chapter index counts from zero and is shown from one: index 1 in a campaign
        // of 4 chapters reads chapter 2 of 4.
        return Text.of(K + "campaign.onChapter")
                .param("chapter", progress.getCurrentChapterIndex() + 1)
                .param("total", campaign.getChapterCount());
    }

    /**
     * The rivals page: rival lifetime, health and rewards, then the nemesis rules and the reader's
     * own nemesis record.
     */
    private static void rivals() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:rivals")
                .category("world")
                .sortOrder(900)
                .title(K + "rivals.title")
                .summary(K + "rivals.summary")
                .body(page -> {
                    RivalConfig cfg = Cultivation.getRivalConfig().get();
                    if (!cfg.isRivalEnabled()) {
                        page.note(K + "rivals.disabled");
                        return;
                    }
                    // All rival numbers are written before the personal part, so they show even
                    // for a reader who has no nemesis.
                    page.paragraph(K + "rivals.body1")
                            .paragraph(K + "rivals.body2")
                            .stat(K + "rivals.lifetime", cfg.getRivalLifetimeMinutes())
                            .stat(K + "rivals.health", cfg.getRivalMaxHealth())
                            .stat(K + "rivals.rewardQi", cfg.getRivalRewardQi())
                            .stat(K + "rivals.manualChance", CodexPage.formatPercent(cfg.getRivalRewardManualChance()))
                            .stat(K + "rivals.materialChance", CodexPage.formatPercent(cfg.getRivalRewardMaterialChance()))
                            .heading(K + "rivals.nemesis")
                            .paragraph(K + "rivals.nemesisBody")
                            .stat(K + "rivals.winsToRetire", cfg.getRivalNemesisWinsToRetire())
                            .stat(K + "rivals.maxTier", cfg.getRivalNemesisMaxTier());
                    // The reader's own nemesis, counted from its side like the status command.
                    RivalNemesisData.NemesisRecord record =
                            RivalNemesisManager.getRecord(page.getPlayerRef().getUuid().toString());
                    // The record is keyed by the reader's UUID as a string; when there is none,
                    // only a note is added.
                    if (record == null) {
                        page.note(K + "rivals.noNemesis");
                    } else {
                        // The record counts from the nemesis's side, so its losses are the
                        // reader's wins: a nemesis that lost 3 and won 1 shows playerWins 3 and
                        // nemesisWins 1. The retired note is only checked when a record exists.
                        page.stat(K + "rivals.yourNemesis", Text.of(K + "rivals.nemesisLine")
                                .param("name", record.getName())
                                .param("tier", record.getTier())
                                .param("playerWins", record.getLossesAgainstPlayer())
                                .param("nemesisWins", record.getWinsAgainstPlayer()))
                                .noteIf(record.isRetired(), K + "rivals.nemesisRetired");
                    }
                })
                .build());
    }

    /**
     * The sect missions page lists each enabled mission type with its target, contribution reward,
     * minimum rank and cooldown.
     */
    private static void sectMissions() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:sectMissions")
                .category("world")
                .sortOrder(1000)
                .title(K + "sectMissions.title")
                .summary(K + "sectMissions.summary")
                .body(page -> {
                    SectConfig cfg = Cultivation.getSectConfig().get();
                    // Both sects and sect missions must be on; if either is off, the page holds
                    // only the disabled note.
                    if (!cfg.isSectsEnabled() || !cfg.isSectMissionsEnabled()) {
                        page.note(K + "sectMissions.disabled");
                        return;
                    }
                    page.paragraph(K + "sectMissions.body1")
                            .paragraph(K + "sectMissions.body2")
                            .heading(K + "sectMissions.board");
                    // One line per enabled mission: target, pay and the rank that may work it.
                    for (SectMissionType type : cfg.getSectMissionTypes()) {
                        // Null entries in the configured list and disabled types are skipped; if
                        // none remain, the board heading stands alone and the deposit note follows
                        // it.
                        if (type == null || !type.isEnabled()) {
                            continue;
                        }
                        // Target and reward go in as given, the rank becomes its translated name,
                        // and the cooldown hours pass through formatNumber.
                        page.stat(Text.of(type.getTranslationKey()), Text.of(K + "sectMissions.line")
                                .param("target", type.getTargetCount())
                                .param("reward", type.getRewardContribution())
                                .param("rank", Text.of(type.getMinRank().getTranslationKey()))
                                .param("hours", CodexPage.formatNumber(type.getCooldownHours())));
                    }
                    // Always written after the board, whether or not any mission line was added.
                    page.note(K + "sectMissions.depositNote");
                })
                .build());
    }
}
