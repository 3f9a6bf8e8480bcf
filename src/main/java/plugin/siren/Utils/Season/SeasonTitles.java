/*
 * Registers the season-champion titles with CultivationAPI, each unlocked by a predicate that asks
 * SeasonManager whether the player's UUID is in the matching champion set. The predicates read the
 * live sets whenever they are evaluated, so a title becomes available as soon as closeSeason adds
 * a champion and goes away only if the sets are reloaded without that player.
 */
package plugin.siren.Utils.Season;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationTitle;

/**
 * Registers the four built-in season-champion titles:
 * <ul>
 *   <li>{@code cultivation:season:pathwarChampion}</li>
 *   <li>{@code cultivation:season:cultivationChampion}</li>
 *   <li>{@code cultivation:season:daoMasteryChampion}</li>
 *   <li>{@code cultivation:season:sectChampion}</li>
 * </ul>
 *
 * They require no config flag: if no season has rolled yet, no one qualifies.
 */
public final class SeasonTitles {

    private SeasonTitles() {
    }

    /**
     * Calls each registration in turn; the four titles share the season section key and differ
     * only in id, name key, hint key and the SeasonManager check they use.
     */
    public static void registerBuiltins() {
        registerPathWarChampion();
        registerCultivationChampion();
        registerDaoMasteryChampion();
        registerSectChampion();
    }

    private static void registerPathWarChampion() {
        // The unlocked lambda ignores store and ref and uses only the UUID from playerRef, so a
        // champion entry on the Path War ladder is the sole condition.
        CultivationAPI.registerTitle(CultivationTitle.builder("cultivation:season:pathwarChampion")
                .name("server.customUI.cultivation.title.season.pathWarChampionName")
                .section("server.customUI.cultivation.title.section.season")
                .unlocked((store, ref, playerRef) -> SeasonManager.isPathWarSeasonChampion(playerRef.getUuid()))
                .hint("server.customUI.cultivation.title.season.pathWarChampionHint")
                .build());
    }

    private static void registerCultivationChampion() {
        // Unlocked by membership in the cultivation champion set, which closeSeason fills only for
        // players with a positive season delta.
        CultivationAPI.registerTitle(CultivationTitle.builder("cultivation:season:cultivationChampion")
                .name("server.customUI.cultivation.title.season.cultivationChampionName")
                .section("server.customUI.cultivation.title.section.season")
                .unlocked((store, ref, playerRef) -> SeasonManager.isCultivationSeasonChampion(playerRef.getUuid()))
                .hint("server.customUI.cultivation.title.season.cultivationChampionHint")
                .build());
    }

    private static void registerDaoMasteryChampion() {
        // Unlocked by membership in the Dao mastery champion set, which holds player UUIDs rather
        // than sect ids.
        CultivationAPI.registerTitle(CultivationTitle.builder("cultivation:season:daoMasteryChampion")
                .name("server.customUI.cultivation.title.season.daoMasteryChampionName")
                .section("server.customUI.cultivation.title.section.season")
                .unlocked((store, ref, playerRef) -> SeasonManager.isDaoMasterySeasonChampion(playerRef.getUuid()))
                .hint("server.customUI.cultivation.title.season.daoMasteryChampionHint")
                .build());
    }

    private static void registerSectChampion() {
        // Unlocked by membership in the sect champion set, which holds the members of the winning
        // sect at the time the season closed.
        CultivationAPI.registerTitle(CultivationTitle.builder("cultivation:season:sectChampion")
                .name("server.customUI.cultivation.title.season.sectChampionName")
                .section("server.customUI.cultivation.title.section.season")
                .unlocked((store, ref, playerRef) -> SeasonManager.isSectSeasonChampion(playerRef.getUuid()))
                .hint("server.customUI.cultivation.title.season.sectChampionHint")
                .build());
    }
}
