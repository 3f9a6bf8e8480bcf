package plugin.siren.Utils.Faction;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.CultivationPath;

/**
 * The great factions a player earns standing with. Each one walks a cultivation path; the
 * Righteous and Devil factions oppose each other, the unaligned one opposes no one.
 * FactionStandingComponent saves standing by constant name, so renaming a constant drops the
 * standing stored under the old name.
 */
public enum FactionId {
    AZURE_DAWN(CultivationPath.RIGHTEOUS),
    BLOOD_LOTUS(CultivationPath.DEVIL),
    JADE_CARAVAN(CultivationPath.UNALIGNED);

    private final CultivationPath path;

    FactionId(@Nonnull CultivationPath path) {
        this.path = path;
    }

    /** The path this faction walks. */
    @Nonnull
    public CultivationPath getPath() {
        return path;
    }

    /** Translation key of the faction's display name, e.g. {@code server.cultivation.faction.azure_dawn.name}. */
    @Nonnull
    public String getTranslationKey() {
        return "server.cultivation.faction." + name().toLowerCase(Locale.ROOT) + ".name";
    }

    /**
     * The faction walking {@code path}; an unknown or null path counts as unaligned.
     */
    @Nonnull
    public static FactionId ofPath(@Nullable CultivationPath path) {
        for (FactionId id : values()) {
            if (id.path == path) {
                return id;
            }
        }
        return JADE_CARAVAN;
    }

    /**
     * Case-insensitive lookup by constant name. Blank, null and unknown names give null.
     */
    @Nullable
    public static FactionId fromName(@Nullable String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
