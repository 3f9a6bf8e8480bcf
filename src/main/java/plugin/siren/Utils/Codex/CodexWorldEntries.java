/*
 * Registers four world-category codex entries for shared events; each is a builder whose body
 * lambda runs when the page is built and starts by reading its config. When its event is off, a
 * body writes only a disabled note and returns; otherwise it chains paragraphs, stats and notes in
 * display order. The boss and rift pages pass their interval bounds through range, which orders
 * the pair and formats both numbers; nothing else is shared.
 */
package plugin.siren.Utils.Codex;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.DungeonConfig;
import plugin.siren.Utils.Config.PathWarConfig;
import plugin.siren.Utils.Config.RiftConfig;
import plugin.siren.Utils.Config.WorldBossConfig;

/**
 * Codex entries for the "world" category on the shared events of a world (sort 100 to 400):
 * calamity beasts, void rifts, the dungeon and the path war.
 */
final class CodexWorldEntries {

    /** Prefix shared by every translation key in this class. */
    private static final String K = "server.customUI.cultivation.codex.";

    /**
     * Static registration only; never instantiated.
     */
    private CodexWorldEntries() { }

    /**
     * Registers the four event entries; their sort orders of 100 to 400 place them in the world
     * category's listing.
     */
    static void register() {
        worldBoss();
        voidRift();
        dungeon();
        pathWar();
    }

    /**
     * The world boss page: spawn interval, omen, health and timeout, then rewards.
     */
    private static void worldBoss() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:worldBoss")
                .category("world")
                .sortOrder(100)
                .title(K + "worldBoss.title")
                .summary(K + "worldBoss.summary")
                .body(page -> {
                    WorldBossConfig cfg = Cultivation.getWorldBossConfig().get();
                    // A disabled boss yields a page holding only this note.
                    if (!cfg.isBossEnabled()) {
                        page.note(K + "worldBoss.disabled");
                        return;
                    }
                    // The interval shows as an ordered range; the lethal and event boss notes
                    // appear only when their flags are set.
                    page.paragraph(K + "worldBoss.body1")
                            .paragraph(K + "worldBoss.body2")
                            .stat(K + "worldBoss.interval", range(cfg.getIntervalMinMinutes(), cfg.getIntervalMaxMinutes()))
                            .stat(K + "worldBoss.omen", cfg.getOmenDurationMinutes())
                            .stat(K + "worldBoss.health", cfg.getMaxHealth())
                            .stat(K + "worldBoss.timeout", cfg.getTimeoutMinutes())
                            .noteIf(cfg.isBossLethal(), K + "worldBoss.lethalNote")
                            .heading(K + "worldBoss.rewards")
                            .paragraph(K + "worldBoss.rewardsBody")
                            .noteIf(cfg.isEventBossEnabled(), K + "worldBoss.eventBossNote");
                })
                .build());
    }

    /**
     * The void rift page: spawn rules, waves, warden health and timeout, then the reward numbers.
     */
    private static void voidRift() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:voidRift")
                .category("world")
                .sortOrder(200)
                .title(K + "voidRift.title")
                .summary(K + "voidRift.summary")
                .body(page -> {
                    RiftConfig cfg = Cultivation.getRiftConfig().get();
                    if (!cfg.isRiftEnabled()) {
                        page.note(K + "voidRift.disabled");
                        return;
                    }
                    // The timeout payout is a plain number with a percent sign added, while the
                    // manual chance goes through formatPercent.
                    page.paragraph(K + "voidRift.body1")
                            .paragraph(K + "voidRift.body2")
                            .stat(K + "voidRift.interval", range(cfg.getRiftIntervalMinMinutes(), cfg.getRiftIntervalMaxMinutes()))
                            .stat(K + "voidRift.minPlayers", cfg.getRiftMinOnlinePlayers())
                            .stat(K + "voidRift.waves", cfg.getRiftWaveCount())
                            .stat(K + "voidRift.wardenHealth", cfg.getRiftWardenMaxHealth())
                            .stat(K + "voidRift.timeout", cfg.getRiftTimeoutMinutes())
                            .noteIf(cfg.isRiftLethal(), K + "voidRift.lethalNote")
                            .heading(K + "voidRift.rewards")
                            .paragraph(K + "voidRift.rewardsBody")
                            .stat(K + "voidRift.qiPerCurrency", cfg.getRiftRewardQiPerCurrency())
                            .stat(K + "voidRift.manualChance", CodexPage.formatPercent(cfg.getRiftRewardManualChance()))
                            .stat(K + "voidRift.timeoutPayout",
                                    CodexPage.formatNumber(cfg.getRiftTimeoutPayoutPercent()) + "%");
                })
                .build());
    }

    /**
     * The dungeon page: party size, boss health and timeout, then the phase thresholds and damage
     * values.
     */
    private static void dungeon() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:dungeon")
                .category("world")
                .sortOrder(300)
                .title(K + "dungeon.title")
                .summary(K + "dungeon.summary")
                .body(page -> {
                    // Fetched inside the body, as on every page here, so each build reads the
                    // config again.
                    DungeonConfig cfg = Cultivation.getDungeonConfig().get();
                    if (!cfg.isDungeonEnabled()) {
                        page.note(K + "dungeon.disabled");
                        return;
                    }
                    // Party size joins min, dash and max directly in the configured order and is
                    // not reordered as range does: a minimum of 2 and a maximum of 5 read 2 - 5.
                    // Phase thresholds go through formatPercent, while the damage values are
                    // passed raw.
                    page.paragraph(K + "dungeon.body1")
                            .paragraph(K + "dungeon.body2")
                            .stat(K + "dungeon.party", cfg.getPartyMinSize() + " - " + cfg.getPartyMaxSize())
                            .stat(K + "dungeon.bossHealth", cfg.getBossMaxHealth())
                            .stat(K + "dungeon.timeout", cfg.getTimeoutMinutes())
                            .heading(K + "dungeon.phases")
                            .paragraph(K + "dungeon.phasesBody")
                            .stat(K + "dungeon.phase2", CodexPage.formatPercent(cfg.getPhase2Threshold()))
                            .stat(K + "dungeon.phase3", CodexPage.formatPercent(cfg.getPhase3Threshold()))
                            .stat(K + "dungeon.hazardDamage", cfg.getHazardDamage())
                            .stat(K + "dungeon.braceDamage", cfg.getEnrageBraceDamage());
                })
                .build());
    }

    /**
     * The path war page: points per kill, victim and cooldown rules, victor bonus and veteran
     * threshold, with notes on PvP and the war window.
     */
    private static void pathWar() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:pathWar")
                .category("world")
                .sortOrder(400)
                .title(K + "pathWar.title")
                .summary(K + "pathWar.summary")
                .body(page -> {
                    PathWarConfig cfg = Cultivation.getPathWarConfig().get();
                    if (!cfg.isPathWarEnabled()) {
                        page.note(K + "pathWar.disabled");
                        return;
                    }
                    // The minimum victim realm is shown as its raw configured value, not as a
                    // realm name; each note appears only when its flag is set.
                    page.paragraph(K + "pathWar.body1")
                            .paragraph(K + "pathWar.body2")
                            .stat(K + "pathWar.pointsPerKill", cfg.getPathWarPointsPerKill())
                            .stat(K + "pathWar.minVictimRealm", cfg.getPathWarMinVictimRealm())
                            .stat(K + "pathWar.sameVictimCooldown", cfg.getPathWarSameVictimCooldownSeconds())
                            .stat(K + "pathWar.victorBonus",
                                    CodexPage.formatNumber(cfg.getPathWarVictorQiBonusPercent()) + "%")
                            .stat(K + "pathWar.veteranThreshold", cfg.getPathWarVeteranTitleThreshold())
                            .noteIf(cfg.isPathWarOverridesWorldPvp(), K + "pathWar.pvpNote")
                            .noteIf(cfg.isPathWarWindowEnabled(), K + "pathWar.windowNote");
                })
                .build());
    }

    /**
     * Two interval bounds as "min - max", ordered whichever way they were configured: 25 and 10
     * read "10 - 25".
     */
    private static String range(float a, float b) {
        // min and max pick the lower and upper bound before formatting, so swapped settings still
        // read low to high; equal bounds of 10 read 10 - 10.
        return CodexPage.formatNumber(Math.min(a, b)) + " - " + CodexPage.formatNumber(Math.max(a, b));
    }
}
