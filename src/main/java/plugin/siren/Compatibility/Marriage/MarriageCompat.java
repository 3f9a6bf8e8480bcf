package plugin.siren.Compatibility.Marriage;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import siren.marriage.api.MarriageAPI;

/**
 * The only class that touches the optional Siren:Marriage API, so its classes are resolved only
 * when this class is used. {@link Cultivation} calls {@link #getMarriageVersion()} once the
 * plugin is known to be loaded; the partner look-ups answer null until that succeeded, so nothing
 * reaches the Marriage classes while they may be missing.
 */
public final class MarriageCompat {

    private MarriageCompat() {
    }

    /**
     * The installed Marriage version. Throws (a linkage error when the API cannot be resolved,
     * or whatever the API throws) when Marriage cannot be used.
     */
    @Nonnull
    public static String getMarriageVersion() {
        return MarriageAPI.getVersion();
    }

    /** The UUID of the player's spouse, or null when unmarried or without Marriage. */
    @Nullable
    public static UUID getPartner(@Nonnull UUID player) {
        if (!Cultivation.ifMarriage()) {
            return null;
        }
        return MarriageAPI.getPartner(player);
    }

    /** The name of the player's spouse, or null when unmarried or without Marriage. */
    @Nullable
    public static String getPartnerName(@Nonnull UUID player) {
        if (!Cultivation.ifMarriage()) {
            return null;
        }
        return MarriageAPI.getPartnerName(player);
    }
}
