package plugin.siren.Utils;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.packets.worldmap.TintComponent;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MapMarkerBuilder;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MarkersCollector;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;

/**
 * World-map marker provider that plots the Rich and Dragon veins the viewing player's precise
 * spirit sense last swept. Ordinary veins are left off the map; a vague sense, a sweep taken in
 * another world, or spirit sense switched off server-wide shows nothing.
 */
public final class SpiritSenseMarkers implements WorldMapManager.MarkerProvider {

    /** Shared provider instance. */
    public static final SpiritSenseMarkers INSTANCE = new SpiritSenseMarkers();

    /** Provider key, also the prefix of every marker id. */
    public static final String PROVIDER_KEY = "cultivation_spirit_veins";

    private static final String VEIN_MARKER = "UserD.png";

    private static final Color RICH_TINT = CultivationMarkers.rgb(0x6BD8F0);
    private static final Color DRAGON_TINT = CultivationMarkers.rgb(0xF0C44F);
    /** Turbid veins of either tier are tinted dusky violet instead. */
    private static final Color TURBID_TINT = CultivationMarkers.rgb(0x8A5AC8);

    private SpiritSenseMarkers() {
    }

    @Override
    public void update(@Nonnull World world, @Nonnull Player viewer, @Nonnull MarkersCollector collector) {
        if (!Cultivation.getSpiritVeinConfig().get().isSpiritSenseEnabled()) return;
        PlayerRef ref = viewer.getPlayerRef();
        if (ref == null || !ref.isValid()) return;
        SpiritSenseSnapshot.Sweep sweep = SpiritSenseSnapshot.get(ref.getUuid());
        if (sweep == null || !sweep.precise() || !sweep.worldName().equals(world.getName())) return;

        for (SpiritSenseSnapshot.Cell cell : sweep.cells()) {
            if (cell.tier() < SpiritVeinComponent.TIER_RICH) continue;
            Transform at = CultivationMarkers.centreOf(cell.chunkX(), cell.chunkZ());
            if (!collector.isInViewDistance(at)) continue;
            boolean dragon = cell.tier() >= SpiritVeinComponent.TIER_DRAGON;
            Message name = Text.of(dragon ? "server.cultivation.marker.dragonVein" : "server.cultivation.marker.richVein")
                    .param("qi", String.valueOf(Math.round(cell.qi())))
                    .param("maxQi", String.valueOf(Math.round(cell.maxQi())));
            // Ids are unique per world and chunk, e.g. "cultivation_spirit_veins_default_3_-2".
            collector.add(new MapMarkerBuilder(
                    PROVIDER_KEY + "_" + world.getName() + "_" + cell.chunkX() + "_" + cell.chunkZ(),
                    VEIN_MARKER, at)
                    .withName(name)
                    .withComponent(new TintComponent(cell.evilAligned() ? TURBID_TINT
                            : dragon ? DRAGON_TINT : RICH_TINT))
                    .build());
        }
    }
}
