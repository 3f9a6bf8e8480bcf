/*
 * Defines the five solar terms, each pairing a Dao element with the translation key of its display
 * name; all fields are final.
 */
package plugin.siren.Utils.SolarTerm;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Dao.DaoElement;

public enum SolarTerm {

    /**
     * Declaration order is the rotation order, because the clock lookup indexes values() by
     * elapsed term count modulo five. Reordering or adding constants changes which term is
     * current.
     */
    SPRING_QUICKENING(DaoElement.WOOD,  "server.cultivation.solarterm.name.springQuickening"),
    SUMMER_BLAZE(DaoElement.FIRE,  "server.cultivation.solarterm.name.summerBlaze"),
    EARTH_REPOSE(DaoElement.EARTH,  "server.cultivation.solarterm.name.earthRepose"),
    AUTUMN_KEENING(DaoElement.METAL,  "server.cultivation.solarterm.name.autumnKeening"),
    WINTER_STILLNESS(DaoElement.WATER,  "server.cultivation.solarterm.name.winterStillness");

    private final DaoElement element;
    private final String nameKey;

    SolarTerm(@Nonnull DaoElement element, @Nonnull String nameKey) {
        this.element = element;
        this.nameKey = nameKey;
    }

    @Nonnull
    public DaoElement getElement() {
        return element;
    }

    @Nonnull
    public String getNameKey() {
        return nameKey;
    }
}
