package plugin.siren.Utils.Faction;

import java.util.Locale;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationTitle;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Text;

/**
 * Registers one title per faction, earned by reaching Exalted standing with it, and wires the
 * quest-chain standing grant that feeds those standings.
 */
public final class FactionTitles {

    private FactionTitles() {
    }

    /**
     * Unlock checks read the player's standing and the Exalted threshold each time they are
     * evaluated, so a threshold change applies without re-registering. Standing that later falls
     * below Exalted takes the title away again.
     */
    public static void registerBuiltins() {
        for (FactionId faction : FactionId.values()) {
            registerExalted(faction);
        }
        FactionManager.registerQuestHook();
    }

    private static void registerExalted(FactionId faction) {
        String id = faction.name().toLowerCase(Locale.ROOT);
        CultivationAPI.registerTitle(CultivationTitle.builder("cultivation:faction:" + id + ":exalted")
                .name("server.customUI.cultivation.faction.title." + id + ".name")
                .section("server.customUI.cultivation.title.section.faction")
                // Factions switched off lock every faction title, whatever the stored standing.
                .unlocked((store, ref, playerRef) -> FactionManager.isEnabled()
                        && FactionManager.getStanding(store, ref, faction) >= FactionTier.EXALTED.threshold())
                .hint(() -> Text.of("server.customUI.cultivation.faction.title.hint")
                        .param("faction", Text.of(faction.getTranslationKey()))
                        .param("threshold", Math.round(Cultivation.getFactionConfig().get().getExaltedThreshold())))
                .build());
    }
}
