package plugin.siren.ECS.Dao;

import javax.annotation.Nonnull;

/**
 * The side a cultivator's Dao leans to. RIGHTEOUS and DEVIL oppose each other in the Path War;
 * UNALIGNED belongs to neither side. Path War records store the constant name.
 */
public enum CultivationPath {
    RIGHTEOUS("server.cultivation.dao.path.righteous"),
    DEVIL("server.cultivation.dao.path.devil"),
    UNALIGNED("server.cultivation.dao.path.unaligned");

    private final String translationKey;

    CultivationPath(String translationKey) {
        this.translationKey = translationKey;
    }

    @Nonnull
    public String getTranslationKey() {
        return translationKey;
    }
}
