/*
 * Fixed set of temperaments a spirit can be rolled with, each carrying the translation key for its
 * display name.
 */
package plugin.siren.Utils.WeaponSpirit;

import javax.annotation.Nonnull;

/** Server-rolled Weapon Spirit personality. */
public enum WeaponSpiritTemperament {
    /**
     * WeaponSpiritVoice parses the stored temperament string with valueOf and uses the lowercased
     * constant name to build voice keys. Renaming a constant breaks both.
     */
    HAUGHTY("server.cultivation.weaponSpirit.temperament.haughty"),
    ZEALOUS("server.cultivation.weaponSpirit.temperament.zealous"),
    DEVOTED("server.cultivation.weaponSpirit.temperament.devoted");

    private final String translationKey;

    WeaponSpiritTemperament(@Nonnull String translationKey) {
        this.translationKey = translationKey;
    }

    @Nonnull
    public String getTranslationKey() {
        return this.translationKey;
    }
}
