package plugin.siren.Utils.Beast;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.BeastConfig;

/**
 * Shared safety predicate for spirit-den hearth protection, consulted before
 * honouring a break on a known den position.
 *
 * <p>Exemptions: the den's owner, and any player with an active
 * {@link AdminBypass}.</p>
 */
public final class SpiritDenHearthGuard {

    /** Block id of the spirit-den hearth. */
    public static final String HEARTH_BLOCK_ID = "Cultivation_SpiritDenHearth";

    private SpiritDenHearthGuard() {
    }

    /**
     * @return the den at {@code (world, x, y, z)} when hearth protection
     * ({@link BeastConfig#isDenProtectHearth()}) is on. Returns {@code null}
     * when the gate is off or no den sits at that spot.
     */
    @Nullable
    public static SpiritDen findProtectedDen(@Nonnull String world, int x, int y, int z) {
        // The config gate is checked first, so with protection off no den lookup happens.
        if (!Cultivation.getBeastConfig().get().isDenProtectHearth()) return null;
        return SpiritDenManager.getDenAt(world, x, y, z);
    }

    /**
     * @return {@code true} when {@code playerRef} bypasses the den's protection
     * — either by being the den's owner or by having an active admin bypass.
     * Returns {@code false} for a null or invalid player ref.
     */
    public static boolean isExempt(@Nonnull SpiritDen den, @Nullable PlayerRef playerRef) {
        // A null or invalid ref is never exempt, so the protection applies.
        if (playerRef == null || !playerRef.isValid()) return false;
        // The owner is stored as a string and compared to the UUID text ignoring case, so stored
        // ids in either case match.
        return den.getOwnerUuid().equalsIgnoreCase(playerRef.getUuid().toString())
                || AdminBypass.isActive(playerRef);
    }

}
