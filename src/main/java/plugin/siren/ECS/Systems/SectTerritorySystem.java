package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Config.SectBuildingType;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectBuilding;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Tells a cultivator when they cross onto or off a sect's land: stepping onto a hall or a building
 * names the sect and the place, stepping off names the sect left behind. Moving between two places
 * of the same sect names the new place. Nothing is said while sects are disabled.
 */
public class SectTerritorySystem extends DelayedEntitySystem<EntityStore> {

    /**
     * What each player stood on at their last tick: {@code sectName|place}, where place is
     * {@code hall} or a building type id. Absent means unclaimed ground.
     */
    private static final Map<UUID, String> LAST_PLACE = new ConcurrentHashMap<>();

    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;

    public SectTerritorySystem(float intervalSec,
                               @Nonnull ComponentType<EntityStore, CultivationComponent> cultivationComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
    }

    /** Forget a player's last place, so their next tick starts fresh. */
    public static void forget(@Nonnull UUID uuid) {
        LAST_PLACE.remove(uuid);
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(cultivationComponentType, PlayerRef.getComponentType(),
                TransformComponent.getComponentType());
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        if (!SectManager.isEnabled()) {
            return;
        }
        World world = store.getExternalData().getWorld();
        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        TransformComponent transform = archetypeChunk.getComponent(index, TransformComponent.getComponentType());
        if (world == null || playerRef == null || !playerRef.isValid() || transform == null) {
            return;
        }
        Vector3d pos = transform.getPosition();
        // Floor before the cast so negative positions map to the right chunk.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        String worldName = world.getName();

        Sect sect = SectManager.getSectHolding(worldName, chunkX, chunkZ);
        SectBuilding building = sect == null ? null : sect.getBuildingAt(worldName, chunkX, chunkZ);
        String place = sect == null ? null
                : sect.getName() + "|" + (building == null ? "hall" : building.getTypeId());
        UUID uuid = playerRef.getUuid();
        String previous = place == null ? LAST_PLACE.remove(uuid) : LAST_PLACE.put(uuid, place);
        if (place == null ? previous == null : place.equals(previous)) {
            return;
        }
        if (sect == null) {
            // The sect name is the part before the first '|'; sect names never contain one.
            String leftName = previous.substring(0, previous.indexOf('|'));
            playerRef.sendMessage(Text.of("server.cultivation.sect.territory.leave").param("sect", leftName));
            return;
        }
        boolean own = sect.isMember(uuid);
        playerRef.sendMessage(Text.of(own
                        ? "server.cultivation.sect.territory.enterOwn"
                        : "server.cultivation.sect.territory.enter")
                .param("sect", sect.getName())
                .param("place", placeName(building)));
    }

    @Nonnull
    private static Message placeName(SectBuilding building) {
        if (building == null) {
            return Text.of("server.cultivation.sect.territory.hall");
        }
        SectBuildingType type = SectManager.findBuildingType(building.getTypeId());
        // A building whose type was removed from config is still named by its raw id.
        return type == null ? Message.raw(building.getTypeId()) : Text.of(type.getTranslationKey());
    }
}
