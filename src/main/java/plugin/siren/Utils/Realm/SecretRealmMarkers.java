package plugin.siren.Utils.Realm;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.packets.worldmap.TintComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MapMarkerBuilder;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MarkersCollector;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Utils.CultivationMarkers;
import plugin.siren.Utils.Text;

/**
 * World-map marker provider that plots every stirring or open secret realm in the viewer's world
 * at its centre. A stateless singleton; markers are added ignoring view distance, so a realm can be
 * found from afar.
 */
public final class SecretRealmMarkers implements WorldMapManager.MarkerProvider {

    public static final SecretRealmMarkers INSTANCE = new SecretRealmMarkers();

    /** Prefix of each realm marker id. */
    private static final String MARKER_ID_PREFIX = "cultivation_secret_realm_";

    private static final String REALM_MARKER = "Portal.png";
    /** Jade for an ordinary realm, gold for an Immortal Court; a stirring realm shows muted. */
    private static final Color REALM_TINT = CultivationMarkers.rgb(0x3FBF9F);
    private static final Color COURT_TINT = CultivationMarkers.rgb(0xE0B040);
    private static final Color STIRRING_TINT = CultivationMarkers.rgb(0x8A8A9A);

    private SecretRealmMarkers() {
    }

    @Override
    public void update(@Nonnull World world, @Nonnull Player player, @Nonnull MarkersCollector collector) {
        // Checked on every update, so switching realms off clears the map on the next refresh.
        if (!SecretRealmManager.isEnabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        for (SecretRealmSite site : SecretRealmManager.getSites()) {
            if (!site.getWorld().equals(world.getName())) {
                continue;
            }
            boolean stirring = site.isStirring(now);
            Color tint = stirring ? STIRRING_TINT
                    : site.getTier() == SecretRealmTier.IMMORTAL_COURT ? COURT_TINT : REALM_TINT;
            // The y is only a map position; the marker sits on the centre column.
            Transform at = new Transform(new Vector3d(site.getCenterBlockX() + 0.5, 64.0, site.getCenterBlockZ() + 0.5));
            collector.addIgnoreViewDistance(new MapMarkerBuilder(MARKER_ID_PREFIX + site.getId(), REALM_MARKER, at)
                    .withName(Text.of(stirring
                            ? "server.cultivation.secretRealm.marker.stirring"
                            : "server.cultivation.secretRealm.marker.open")
                            .param("realm", Text.of(site.getTier().getTranslationKey())))
                    .withComponent(new TintComponent(tint))
                    .build());
        }
    }
}
