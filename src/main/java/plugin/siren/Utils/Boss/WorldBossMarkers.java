/*
 * Adds a world-map marker for the current world boss, checked each time a player's map is updated.
 * It returns without adding anything if the boss feature is off, if there is no encounter, if the
 * encounter is not ACTIVE, or if the encounter is in another world. Otherwise it adds one tinted
 * marker at the encounter's position, ignoring view distance, with a name key chosen by whether
 * the encounter is an event boss. Callers use the single INSTANCE.
 */
package plugin.siren.Utils.Boss;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.packets.worldmap.TintComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MapMarkerBuilder;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MarkersCollector;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.CultivationMarkers;
import plugin.siren.Utils.Text;

/**
 * World-map marker provider that shows the current world boss while its
 * encounter is in the ACTIVE phase and in the viewer's world.
 */
public final class WorldBossMarkers implements WorldMapManager.MarkerProvider {

    public static final WorldBossMarkers INSTANCE = new WorldBossMarkers();

    public static final String PROVIDER_KEY = "cultivation_world_boss";

    private static final String BOSS_MARKER = "PortalInvasion.png";
    private static final Color BOSS_TINT = CultivationMarkers.rgb(0xC81E3A);

    /**
     * The private constructor means INSTANCE is the only provider object.
     */
    private WorldBossMarkers() {}

    @Override
    public void update(@Nonnull World world, @Nonnull Player player, @Nonnull MarkersCollector collector) {
        if (!Cultivation.getWorldBossConfig().get().isBossEnabled()) return;

        WorldBossEncounter encounter = WorldBossManager.getCurrent();
        if (encounter == null || encounter.getPhase() != WorldBossEncounter.Phase.ACTIVE) return;

        // An exact, case-sensitive world-name match. Viewers in any other world get no marker.
        if (!encounter.getWorldName().equals(world.getName())) return;

        Transform at = new Transform(encounter.getPosition());
        // Event bosses use their own name key; scheduled bosses use the generic marker name.
        String nameKey = encounter.getCelestialEventId() != null
                ? WorldBossManager.eventBossNameKey(encounter.getRoleId())
                : "server.cultivation.boss.marker.name";
        // The marker id adds the encounter id to a fixed prefix, so each encounter gets its own
        // id. The marker's position comes from the encounter's current position.
        collector.addIgnoreViewDistance(new MapMarkerBuilder(
                "cultivation_world_boss_" + encounter.getId(), BOSS_MARKER, at)
                .withName(Text.of(nameKey))
                .withComponent(new TintComponent(BOSS_TINT))
                .build());
    }
}
