package plugin.siren.API;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Text;

/**
 * A banner a sect can fly over its hall. Halls store the banner id; the map marker of the hall is
 * tinted with the banner's swatch colour and named after it.
 */
public final class SectBanner {

    private final String id;
    private final String nameKey;
    private final int swatch;

    private SectBanner(@Nonnull String id, @Nonnull String nameKey, int swatch) {
        this.id = id;
        this.nameKey = nameKey;
        this.swatch = swatch;
    }

    /**
     * @param id      the banner id halls refer to
     * @param nameKey translation key of the banner's name
     * @param swatch  the banner colour as 0xRRGGBB
     */
    @Nonnull
    public static SectBanner of(@Nonnull String id, @Nonnull String nameKey, int swatch) {
        return new SectBanner(id, nameKey, swatch & 0xFFFFFF);
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getNameKey() {
        return nameKey;
    }

    @Nonnull
    public Message getName() {
        return Text.of(nameKey);
    }

    /** The banner colour as 0xRRGGBB. */
    public int getSwatch() {
        return swatch;
    }
}
