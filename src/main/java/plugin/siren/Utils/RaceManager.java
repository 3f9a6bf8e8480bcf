package plugin.siren.Utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.RaceConfig;

/**
 * Race selection rules: a race can be chosen once the cultivator's realm reaches the race's
 * configured Unlock-Realm, and each choice uses up one of the player's race changes.
 */
public final class RaceManager {

    public enum Result {
        SUCCESS,
        /** The requested id names no registered race. */
        UNKNOWN_RACE,
        /** The player already is that race; nothing is spent. */
        SAME_RACE,
        /** The player has no race changes left. */
        NO_CHANGES_LEFT,
        /** The player's realm is below the race's Unlock-Realm. */
        NOT_ELIGIBLE
    }

    /**
     * Static helpers only, never instantiated.
     */
    private RaceManager() {
    }

    /**
     * Whether the cultivator's realm has reached the race's Unlock-Realm. A race whose configured
     * realm name does not resolve has no gate, matching how the race menu and codex list it.
     */
    public static boolean isEligibleForRaceSelection(@Nonnull CultivationComponent cultivation,
                                                     @Nonnull PlayerRace race) {
        RaceConfig config = Cultivation.getRaceConfig(race);
        CultivationRealm unlock = CultivationRealm.fromName(config.getUnlockRealm());
        return unlock == null || cultivation.getRealm().ordinal() >= unlock.ordinal();
    }

    /**
     * A player's own race choice. Checks, in order: the race exists, it differs from the current
     * one, a race change is left, and the realm gate. On success the race is stored, one change
     * is spent and the realm stats are re-applied so the race's health, damage and speed bonuses
     * take effect at once.
     */
    @Nonnull
    public static Result selectRace(@Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull RaceComponent raceComponent,
                                    @Nonnull CultivationComponent cultivation,
                                    @Nullable PlayerRace race) {
        if (race == null) {
            return Result.UNKNOWN_RACE;
        }
        if (raceComponent.getRace() == race) {
            return Result.SAME_RACE;
        }
        if (raceComponent.getRaceChangesAvailable() <= 0) {
            return Result.NO_CHANGES_LEFT;
        }
        if (!isEligibleForRaceSelection(cultivation, race)) {
            return Result.NOT_ELIGIBLE;
        }
        raceComponent.consumeRaceChange();
        apply(store, ref, raceComponent, cultivation, race);
        return Result.SUCCESS;
    }

    /**
     * An admin's override: never spends a race change. The realm gate is skipped while
     * Race-Admin-Bypasses-Realm-Gate is on in RaceSystemConfig, and enforced when it is off.
     */
    @Nonnull
    public static Result adminSetRace(@Nonnull Store<EntityStore> store,
                                      @Nonnull Ref<EntityStore> ref,
                                      @Nonnull RaceComponent raceComponent,
                                      @Nonnull CultivationComponent cultivation,
                                      @Nullable PlayerRace race) {
        if (race == null) {
            return Result.UNKNOWN_RACE;
        }
        if (raceComponent.getRace() == race) {
            return Result.SAME_RACE;
        }
        boolean bypassGate = Cultivation.getRaceSystemConfig().get().isRaceAdminBypassesRealmGate();
        if (!bypassGate && !isEligibleForRaceSelection(cultivation, race)) {
            return Result.NOT_ELIGIBLE;
        }
        apply(store, ref, raceComponent, cultivation, race);
        return Result.SUCCESS;
    }

    private static void apply(@Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref,
                              @Nonnull RaceComponent raceComponent,
                              @Nonnull CultivationComponent cultivation,
                              @Nonnull PlayerRace race) {
        raceComponent.setRace(race);
        // Race bonuses feed the health multiplier and move speed, both rebuilt here.
        CultivationManager.applyRealmStats(store, ref, cultivation);
        CultivationManager.refreshHud(store, ref, cultivation);
    }
}
