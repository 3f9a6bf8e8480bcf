package plugin.siren.Utils.Sect;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.packets.worldmap.TintComponent;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MapMarkerBuilder;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MarkersCollector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.SectBanner;
import plugin.siren.Cultivation;
import plugin.siren.Utils.CultivationMarkers;
import plugin.siren.Utils.Text;

/**
 * Shows each claimed sect hall on the world map: a rich-hall marker, or a dragon
 * marker when the hall's effective vein tier is 2 or more. Reads
 * {@link SectHallSnapshot} and only adds halls in the viewed world that are within
 * the collector's view distance.
 */
public final class HallMarkers implements WorldMapManager.MarkerProvider {

    /**
     * This is the only instance, because the constructor is private.
     */
    public static final HallMarkers INSTANCE = new HallMarkers();

    /** Key this marker provider is registered under. */
    public static final String PROVIDER_KEY = "cultivation_sect_halls";

    private static final String RICH_HALL_MARKER = "UserC.png";
    private static final String DRAGON_HALL_MARKER = "UserD.png";

    private HallMarkers() {}

    @Override
    public void update(@Nonnull World world, @Nonnull Player player,
                       @Nonnull MarkersCollector collector) {
        // The check runs on every update, so switching sects off hides all hall markers without
        // removing the provider.
        if (!Cultivation.getSectConfig().get().isSectsEnabled()) return;
        String worldName = world.getName();
        for (SectHallSnapshot.Reading hall : SectHallSnapshot.all()) {
            // One snapshot holds halls for every world, so halls in other worlds are skipped here.
            if (!hall.world().equals(worldName)) continue;
            // The marker sits at the centre of the hall's chunk. That position is also what the
            // view-distance test uses.
            Transform at = CultivationMarkers.centreOf(hall.chunkX(), hall.chunkZ());
            if (!collector.isInViewDistance(at)) continue;
            // effectiveVeinTier() already folds in war and beast-tide suppression.
            boolean dragon = hall.effectiveVeinTier() >= 2;
            SectBanner banner = CultivationAPI.getSectBanner(hall.bannerId());
            // The id is built from world and chunk, e.g. "cultivation_sect_halls_" + world +
            // "_3_-2". It stays the same when only the tier or banner changes, and differs for
            // each hall chunk.
            MapMarkerBuilder marker =
                    new MapMarkerBuilder("cultivation_sect_halls_" + worldName
                            + "_" + hall.chunkX() + "_" + hall.chunkZ(),
                            dragon ? DRAGON_HALL_MARKER : RICH_HALL_MARKER, at)
                            .withName(markerName(dragon, banner, hall.sectName()));
            // A bannerId that doesn't resolve gives a null banner. The marker is then untinted,
            // and its name uses the key without a banner.
            if (banner != null) {
                // Tint the marker with the sect banner's colour.
                marker.withComponent(new TintComponent(
                        CultivationMarkers.rgb(banner.getSwatch())));
            }
            collector.add(marker.build());
        }
    }

    @Nonnull
    private static Message markerName(boolean dragon, @Nullable SectBanner banner,
                                      @Nonnull String sectName) {
        // There are four message keys: rich or dragon, each with or without a banner parameter.
        if (banner == null) {
            return Text.of(dragon ? "server.cultivation.sect.hall.marker.dragon"
                    : "server.cultivation.sect.hall.marker.rich")
                    .param("sect", sectName);
        }
        return Text.of(dragon ? "server.cultivation.sect.hall.marker.dragonBanner"
                        : "server.cultivation.sect.hall.marker.richBanner")
                .param("sect", sectName)
                .param("banner", banner.getName());
    }
}
