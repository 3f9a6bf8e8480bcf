package plugin.siren.Utils.Oath;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The kinds of Heavenly Oath. Oaths are saved by constant name, and players name a type by its
 * lower-case id ({@code non_aggression}, {@code sect_loyalty}, {@code wagered_duel},
 * {@code master_teach}).
 */
public enum OathType {
    /** Neither party may strike the other. Binds both. */
    NON_AGGRESSION,
    /** The swearer keeps faith with the offerer's sect. Binds the one who swears it. */
    SECT_LOYALTY,
    /** A duel fought for a Qi wager, started the moment it is sworn. Binds both. */
    WAGERED_DUEL,
    /** The master keeps teaching the disciple. Binds the master of the pair. */
    MASTER_TEACH;

    /** The id players type, e.g. {@code wagered_duel}. */
    @Nonnull
    public String getId() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Translation key of the oath's display name, e.g. {@code server.cultivation.oath.type.wagered_duel}. */
    @Nonnull
    public String getTranslationKey() {
        return "server.cultivation.oath.type." + getId();
    }

    /**
     * Case-insensitive lookup by id or constant name; a hyphen counts as an underscore. Unknown,
     * blank and null give null.
     */
    @Nullable
    public static OathType fromId(@Nullable String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        String normalized = id.trim().replace('-', '_').toUpperCase(Locale.ROOT);
        for (OathType type : values()) {
            if (type.name().equals(normalized)) {
                return type;
            }
        }
        return null;
    }
}
