/*
 * Builds each viewer's giver markers on the world map. For every registered chain it asks the
 * quest manager whether the viewer could take it now, then asks QuestGiverManager.locate for that
 * chain's giver in this world, which checks the manager's own live giver before any supplemental
 * locators. A giver that is found and in view gets one tinted marker named after its chain. The
 * provider keeps no state, so its single shared instance serves every world and viewer.
 */
package plugin.siren.Utils.Quest;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.packets.worldmap.TintComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MapMarkerBuilder;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MarkersCollector;

import javax.annotation.Nonnull;

import plugin.siren.Utils.CultivationMarkers;
import plugin.siren.Utils.Text;

/**
 * World-map markers for the givers with a chain the viewer can take right now: givers of chains
 * already taken, finished, or above the viewer's realm are not shown. Only givers within the
 * viewer's map view distance are added.
 */
public final class QuestGiverMarkers implements WorldMapManager.MarkerProvider {

    public static final QuestGiverMarkers INSTANCE = new QuestGiverMarkers();

    public static final String PROVIDER_KEY = "cultivation_quest_giver";

    private static final String GIVER_MARKER = "UserA.png";
    private static final Color GIVER_TINT = CultivationMarkers.rgb(0x6FC3E8);

    private QuestGiverMarkers() {
    }

    @Override
    public void update(@Nonnull World world, @Nonnull Player player, @Nonnull MarkersCollector collector) {
        if (!QuestManager.isEnabled()) {
            return;
        }
        PlayerRef viewer = player.getPlayerRef();
        // A viewer without a live entity ref gets no markers, since canAccept needs that ref and
        // its store.
        Ref<EntityStore> ref = viewer == null ? null : viewer.getReference();
        if (ref == null || !ref.isValid()) {
            return;
        }
        Store<EntityStore> store = ref.getStore();
        for (QuestChain chain : QuestRegistry.all()) {
            // canAccept runs before locate, so no locator is asked about a chain the viewer could
            // not take anyway.
            if (!chain.isOfferedByGiver()
                    || QuestManager.canAccept(store, ref, chain) != QuestManager.Result.SUCCESS) {
                continue;
            }
            QuestGiverManager.GiverSnapshot giver = QuestGiverManager.locate(world.getName(), chain.getId());
            // Null when the chain has no giver standing in this world, for example between its
            // loss and the respawn wait running out.
            if (giver == null) {
                continue;
            }
            Transform at = new Transform(giver.x(), giver.y(), giver.z());
            if (!collector.isInViewDistance(at)) {
                continue;
            }
            // The id joins provider key, world and chain, as in
            // "cultivation_quest_giver_<world>_<chain>", giving one marker per chain per world.
            collector.add(new MapMarkerBuilder(PROVIDER_KEY + "_" + world.getName() + "_" + chain.getId(),
                    GIVER_MARKER, at)
                    .withName(Text.of("server.cultivation.quest.marker.giver")
                            .param("chain", Text.of(chain.getNameKey())))
                    .withComponent(new TintComponent(GIVER_TINT))
                    .build());
        }
    }
}
