/*
 * Registers two Path War titles with CultivationAPI, and both unlock by looking up the player's
 * PathWarEntry in PathWarManager by UUID. Veteran unlocks once the entry's score reaches the
 * configured threshold, and Champion unlocks while the entry carries the champion flag. The unlock
 * checks and the veteran hint read live manager state and config each time they are evaluated, not
 * at registration.
 */
package plugin.siren.Utils.PathWar;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationTitle;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.PathWarConfig;
import plugin.siren.Utils.Text;

/**
 * Registers the Path War titles.
 */
public final class PathWarTitles {

    private PathWarTitles() {
    }

    public static void registerBuiltins() {
        registerVeteran();
        registerChampion();
    }

    /** Unlocked once the player's Path War score reaches the configured threshold. */
    private static void registerVeteran() {
        CultivationAPI.registerTitle(CultivationTitle.builder("cultivation:war:veteran")
                .name(() -> Text.of("server.customUI.cultivation.pathwar.title.veteranName"))
                .section("server.customUI.cultivation.title.section.pathWar")
                .unlocked((store, ref, playerRef) -> {
                    // A null entry means the player has never been credited a kill, so the title
                    // stays locked.
                    final PathWarEntry entry = PathWarManager.getEntry(playerRef.getUuid());
                    final PathWarConfig config =
                            Cultivation.getPathWarConfig().get();
                    // The score adds rounded per-kill points, multiplied while a window is open:
                    // with 10 points per kill and a 1.5 multiplier, one window kill adds 15.
                    return entry != null
                            && entry.getScore() >= config.getPathWarVeteranTitleThreshold();
                })
                .hint(() -> Text.of("server.customUI.cultivation.pathwar.title.veteranHint")
                        .param("threshold", Cultivation.getPathWarConfig().get()
                                .getPathWarVeteranTitleThreshold()))
                .build());
    }

    /** Unlocked while the player holds the champion flag. */
    private static void registerChampion() {
        CultivationAPI.registerTitle(CultivationTitle.builder("cultivation:war:champion")
                .name(() -> Text.of("server.customUI.cultivation.pathwar.title.championName"))
                .section("server.customUI.cultivation.title.section.pathWar")
                .unlocked((store, ref, playerRef) -> {
                    final PathWarEntry entry = PathWarManager.getEntry(playerRef.getUuid());
                    // The flag is set at window resolution for the winning side's top
                    // contributors, and creditKill keeps it on later kills.
                    return entry != null && entry.isChampion();
                })
                .hint(() -> Text.of("server.customUI.cultivation.pathwar.title.championHint"))
                .build());
    }
}
