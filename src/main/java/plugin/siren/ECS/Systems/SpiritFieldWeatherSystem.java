package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Fields.FieldsManager;

/**
 * Field weather: while a field's owner stands at their abode, each tick reads the weather around
 * them and re-samples the field's elemental resonance from it (and the solar term). A sample goes
 * stale after the configured time, so a field left alone drifts back to neutral growth.
 */
public class SpiritFieldWeatherSystem extends DelayedEntitySystem<EntityStore> {

    public SpiritFieldWeatherSystem(float intervalSec) {
        super(intervalSec);
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(PlayerRef.getComponentType(), TransformComponent.getComponentType());
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        if (!FieldsManager.isEnabled() || !DwellingManager.isEnabled()) {
            return;
        }
        World world = store.getExternalData().getWorld();
        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        TransformComponent transform = archetypeChunk.getComponent(index, TransformComponent.getComponentType());
        if (world == null || playerRef == null || !playerRef.isValid() || transform == null) {
            return;
        }
        UUID owner = playerRef.getUuid();
        // Only owners with both an abode and a sown field are sampled.
        Dwelling abode = DwellingManager.getPersonal(owner);
        if (abode == null || FieldsManager.getPersonal(owner) == null) {
            return;
        }
        Vector3d pos = transform.getPosition();
        // Floor before the cast so negative positions map to the right chunk.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        if (!abode.encloses(world.getName(), chunkX, chunkZ)) {
            return;
        }
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }
        // No weather (or weather of no element) samples as neutral for the weather half.
        DaoElement weatherElement = DaoManager.elementForWeather(DaoManager.currentWeatherId(store, ref));
        FieldsManager.sampleResonance(owner, weatherElement, System.currentTimeMillis());
    }
}
