package plugin.siren.Utils.Sect;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.API.ProfileEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.Utils.Config.LegacyConfig;
import plugin.siren.Utils.Legacy.LegacyData;
import plugin.siren.Utils.Legacy.LegacyManager;

/**
 * A sect's legacy history: when a non-test profile is deleted, an entry naming
 * the player, their sect, the retiring realm and their heir from
 * {@link LegacyManager} is appended to the legacy file, provided the retiring
 * realm reaches {@link LegacyConfig#getLegacyMinRetiringRealmOrdinal()}.
 *
 * <p>The sect is taken from
 * {@link CultivationProfilesComponent.Profile#getSectNameAtLastActive()}, falling
 * back to the live {@link SectManager#getSectOf} lookup when that stamp is empty.
 *
 * <p>Writes go through {@link LegacyManager#mutateAndPersist}.
 */
public final class SectLegacyHallManager {

    /** The legacy data file; {@code null} until {@link #init}. */
    private static Config<LegacyData> dataFile;

    private SectLegacyHallManager() {}

    /** Set the legacy data file. */
    public static void init(@Nonnull Config<LegacyData> file) {
        dataFile = file;
    }

    /** Listen for profile deletions via {@link ProfileEvents}. */
    public static void register() {
        ProfileEvents.onProfileDelete(SectLegacyHallManager::onProfileDelete);
    }

    private static void onProfileDelete(@Nonnull ProfileEvents.ProfileDeleteEvent event) {
        CultivationProfilesComponent.Profile profile = event.profile();
        // Test profiles never leave a legacy entry.
        if (profile.isTest()) return;

        UUID benefactorUuid = event.player().getUuid();
        // Prefer the sect stamped on the profile; fall back to the live
        // membership when no stamp exists.
        String stampedSectName = profile.getSectNameAtLastActive();
        // Either lookup may return null, for example when the stamped name no longer resolves. In
        // that case nothing is recorded.
        Sect sect = stampedSectName.isEmpty()
                ? SectManager.getSectOf(benefactorUuid)
                : SectManager.getByName(stampedSectName);
        if (sect == null) return;

        // Retiring realm from the profile's stored cultivation; 0 when there is none.
        CultivationComponent snapshot = profile.getCultivation();
        // A profile with no stored cultivation counts as ordinal 0, so it is recorded only if the
        // configured minimum is 0 or below.
        int retiringRealmOrdinal = snapshot == null ? 0 : snapshot.getStoredRealm().ordinal();

        LegacyConfig config = Cultivation.getLegacyConfig().get();
        // The threshold is inclusive: a realm ordinal equal to the minimum is recorded.
        if (retiringRealmOrdinal < config.getLegacyMinRetiringRealmOrdinal()) {
            return;
        }

        UUID heirUuid = LegacyManager.getHeir(benefactorUuid);

        PlayerRef benefactorRef = event.player();
        // The deletion time set here is what historyFor sorts by.
        LegacyData.LegacyHistoryEntry entry = new LegacyData.LegacyHistoryEntry(
                benefactorUuid,
                benefactorRef.getUsername(),
                sect.getName(),
                retiringRealmOrdinal,
                heirUuid,
                System.currentTimeMillis());

        recordEntry(entry);
    }

    /** Append {@code entry} to the history array and persist it. */
    private static synchronized void recordEntry(@Nonnull LegacyData.LegacyHistoryEntry entry) {
        // This check runs inside the synchronized method, so an entry made before init is lost,
        // not queued.
        if (dataFile == null) {
            // Not initialised: drop the entry.
            return;
        }
        // The array is copied one element longer rather than changed in place. Returning true asks
        // for the change to be persisted.
        LegacyManager.mutateAndPersist(data -> {
            LegacyData.LegacyHistoryEntry[] existing = data.getLegacyHistory();
            LegacyData.LegacyHistoryEntry[] updated =
                    Arrays.copyOf(existing, existing.length + 1);
            updated[existing.length] = entry;
            data.setLegacyHistory(updated);
            return true;
        });
    }

    /**
     * The legacy entries for {@code sectName}, newest first. Empty when none
     * exist. {@code sectName} compares case-insensitively.
     */
    @Nonnull
    public static List<LegacyData.LegacyHistoryEntry> historyFor(@Nonnull String sectName) {
        if (dataFile == null) return List.of();
        // Locale.ROOT keeps case folding the same on every server locale. The same key rule is
        // used in hasHistory and migrateSectRename.
        String key = sectName.toLowerCase(Locale.ROOT);
        List<LegacyData.LegacyHistoryEntry> matches = new ArrayList<>();
        for (LegacyData.LegacyHistoryEntry entry : dataFile.get().getLegacyHistory()) {
            if (entry.getSectNameAtRetirement().toLowerCase(Locale.ROOT).equals(key)) {
                matches.add(entry);
            }
        }
        // Newest first (descending retiredAtMillis).
        matches.sort((a, b) -> Long.compare(b.getRetiredAtMillis(), a.getRetiredAtMillis()));
        return matches;
    }

    /** Whether any legacy entry exists for {@code sectName} (case-insensitive). */
    public static boolean hasHistory(@Nonnull String sectName) {
        if (dataFile == null) return false;
        String key = sectName.toLowerCase(Locale.ROOT);
        for (LegacyData.LegacyHistoryEntry entry : dataFile.get().getLegacyHistory()) {
            if (entry.getSectNameAtRetirement().toLowerCase(Locale.ROOT).equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-stamp every legacy entry whose {@code sectNameAtRetirement} matches
     * {@code previousName} (case-insensitive) to {@code name}, persisting only
     * when something changed.
     */
    public static synchronized void migrateSectRename(@Nonnull String previousName,
                                                      @Nonnull String name) {
        if (dataFile == null) return;
        String key = previousName.toLowerCase(Locale.ROOT);
        LegacyManager.mutateAndPersist(data -> {
            LegacyData.LegacyHistoryEntry[] existing = data.getLegacyHistory();
            boolean changed = false;
            // The copy leaves the stored array untouched when no name matches.
            LegacyData.LegacyHistoryEntry[] updated =
                    Arrays.copyOf(existing, existing.length);
            for (int i = 0; i < updated.length; i++) {
                LegacyData.LegacyHistoryEntry entry = updated[i];
                if (entry.getSectNameAtRetirement().toLowerCase(Locale.ROOT).equals(key)) {
                    // Entries are rebuilt rather than changed in place, and only the sect name
                    // differs from the original.
                    updated[i] = new LegacyData.LegacyHistoryEntry(
                            entry.getBenefactorUuid(),
                            entry.getBenefactorUsername(),
                            name,
                            entry.getRetiringRealmOrdinal(),
                            entry.getHeirUuid(),
                            entry.getRetiredAtMillis());
                    changed = true;
                }
            }
            if (changed) data.setLegacyHistory(updated);
            // Returning false skips the write when no entry matched.
            return changed;
        });
    }
}
