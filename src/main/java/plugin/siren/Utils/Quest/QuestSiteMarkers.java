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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import plugin.siren.Utils.CultivationMarkers;
import plugin.siren.Utils.Text;

/**
 * World-map markers for the sites of each player's open chains: where the giver of every chain
 * they are working on stands, so they can find their way back to hand in or talk. Each player
 * sees only their own sites.
 *
 * <p>The sites are tracked per player in memory, refreshed by the quest schedule and dropped when
 * the player disconnects.
 */
public final class QuestSiteMarkers implements WorldMapManager.MarkerProvider {

    public static final QuestSiteMarkers INSTANCE = new QuestSiteMarkers();

    public static final String PROVIDER_KEY = "cultivation_quest_site";

    private static final String SITE_MARKER = "UserB.png";
    private static final Color SITE_TINT = CultivationMarkers.rgb(0xE0B84A);

    /** One tracked site: a chain's giver position in a world. */
    private record Site(@Nonnull String worldName, @Nonnull String chainId, @Nonnull String nameKey,
                        double x, double y, double z) {
    }

    private static final Map<UUID, List<Site>> TRACKED = new ConcurrentHashMap<>();

    private QuestSiteMarkers() {
    }

    /**
     * Re-reads the sites of every player online in {@code world}: for each open chain whose giver
     * is found in this world, one site. Replaces what was tracked for them before.
     */
    public static void refresh(@Nonnull Store<EntityStore> store, @Nonnull World world) {
        String worldName = world.getName();
        for (PlayerRef playerRef : world.getPlayerRefs()) {
            Ref<EntityStore> ref = playerRef.getReference();
            if (!playerRef.isValid() || ref == null || !ref.isValid()) {
                continue;
            }
            List<Site> sites = new ArrayList<>();
            if (QuestManager.isEnabled()) {
                for (QuestProgress progress : QuestManager.getActive(store, ref)) {
                    QuestChain chain = QuestRegistry.get(progress.getChainId());
                    if (chain == null) {
                        continue;
                    }
                    QuestGiverManager.GiverSnapshot giver = QuestGiverManager.locate(worldName, chain.getId());
                    if (giver != null) {
                        sites.add(new Site(worldName, chain.getId(), chain.getNameKey(), giver.x(), giver.y(), giver.z()));
                    }
                }
            }
            TRACKED.put(playerRef.getUuid(), List.copyOf(sites));
        }
    }

    /** Forgets a player's sites; they are read again once the player is back online. */
    public static void untrackPlayer(@Nonnull UUID playerUuid) {
        TRACKED.remove(playerUuid);
    }

    @Override
    public void update(@Nonnull World world, @Nonnull Player player, @Nonnull MarkersCollector collector) {
        if (!QuestManager.isEnabled()) {
            return;
        }
        List<Site> sites = TRACKED.get(player.getUuid());
        if (sites == null) {
            return;
        }
        for (Site site : sites) {
            // Sites of other worlds stay tracked and show once the player is back there.
            if (!site.worldName().equals(world.getName())) {
                continue;
            }
            collector.addIgnoreViewDistance(new MapMarkerBuilder(
                    PROVIDER_KEY + "_" + player.getUuid() + "_" + site.chainId(), SITE_MARKER,
                    new Transform(site.x(), site.y(), site.z()))
                    .withName(Text.of("server.cultivation.quest.marker.site")
                            .param("chain", Text.of(site.nameKey())))
                    .withComponent(new TintComponent(SITE_TINT))
                    .build());
        }
    }
}
