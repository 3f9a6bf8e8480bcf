package plugin.siren.Utils.Rift;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.packets.worldmap.TintComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MapMarkerBuilder;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MarkersCollector;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.RiftConfig;
import plugin.siren.Utils.CultivationMarkers;
import plugin.siren.Utils.Text;

/**
 * World-map marker provider that plots each active Void Rift in the viewer's world.
 * <p>
 * A stateless singleton. Every rift gets one marker with a stable id ({@code ..._<riftId>}), the same
 * image and a void-violet tint; markers are added ignoring view distance. Sealed and collapsed rifts are
 * not shown. The marker's name comes from the {@code server.cultivation.rift.marker.name} entry in the
 * language file.
 */
public final class RiftMarkers implements WorldMapManager.MarkerProvider {
    /**
     * Stateless, so this one shared instance serves every world and viewer.
     */
    public static final RiftMarkers INSTANCE = new RiftMarkers();

    /** Provider key; also the prefix of each rift marker id. */
    public static final String PROVIDER_KEY = "cultivation_void_rift";

    /** Map image used for every rift marker. */
    private static final String RIFT_MARKER = "PortalInvasion.png";

    /** Void-violet tint (0x7B2FD6) applied to the rift marker. */
    private static final Color RIFT_TINT = CultivationMarkers.rgb(0x7B2FD6);

    private RiftMarkers() {
    }

    @Override
    public void update(@Nonnull World world, @Nonnull Player player, @Nonnull MarkersCollector collector) {
        // Checked on every update, so disabling rifts adds no markers from the next update on.
        if (!Cultivation.getRiftConfig().get().isRiftEnabled()) {
            return;
        }
        // Rifts are selected by world name, so only rifts in the viewer's current world are
        // plotted.
        List<VoidRiftManager.RiftInstance> rifts = VoidRiftManager.getActiveForWorld(world.getName());
        if (rifts.isEmpty()) {
            return;
        }
        for (VoidRiftManager.RiftInstance rift : rifts) {
            // Sealed and collapsed rifts are left off the map.
            if (rift.getPhase() == RiftPhase.SEALED || rift.getPhase() == RiftPhase.COLLAPSED) {
                continue;
            }
            Transform transform = new Transform(rift.getPosition());
            // The id depends only on the rift id. For example, rift "r1" gives
            // "cultivation_void_rift_r1", so the id stays the same across updates and phases.
            collector.addIgnoreViewDistance(new MapMarkerBuilder(PROVIDER_KEY + "_" + rift.getId(), RIFT_MARKER, transform)
                    .withName(Text.of("server.cultivation.rift.marker.name"))
                    // Same void-violet tint for every phase.
                    .withComponent(new TintComponent(RIFT_TINT))
                    .build());
        }
    }
}
