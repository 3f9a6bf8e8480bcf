package plugin.siren.Utils.Sect;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.SectBanner;

/**
 * The built-in banners a sect leader can fly over the hall with {@code /sect banner}. Other mods
 * add their own through {@link CultivationAPI#registerSectBanner}.
 */
public final class SectBanners {

    /**
     * The built-in set. Ids are what halls store, so renaming one strands halls flying it; the
     * swatch tints the hall's world-map marker.
     */
    private static final SectBanner[] BUILTINS = {
            SectBanner.of("azure_cloud", "server.cultivation.sect.banner.azureCloud", 0x3A7BD5),
            SectBanner.of("crimson_phoenix", "server.cultivation.sect.banner.crimsonPhoenix", 0xC0392B),
            SectBanner.of("jade_lotus", "server.cultivation.sect.banner.jadeLotus", 0x2E8B57),
            SectBanner.of("golden_sun", "server.cultivation.sect.banner.goldenSun", 0xE0B030),
            SectBanner.of("violet_thunder", "server.cultivation.sect.banner.violetThunder", 0x7D3C98),
            SectBanner.of("white_crane", "server.cultivation.sect.banner.whiteCrane", 0xECEFF1),
            SectBanner.of("black_tortoise", "server.cultivation.sect.banner.blackTortoise", 0x2C3E50),
            SectBanner.of("silver_moon", "server.cultivation.sect.banner.silverMoon", 0xA9B7C6)
    };

    private SectBanners() {
    }

    /** Registers the built-in banners and returns how many were new. */
    public static int registerBuiltins() {
        int added = 0;
        for (SectBanner banner : BUILTINS) {
            // A banner id another mod registered first is replaced and not counted as new.
            if (CultivationAPI.registerSectBanner(banner)) {
                added++;
            }
        }
        return added;
    }
}
