package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Sect.AllianceManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.War.Siege;
import plugin.siren.Utils.War.WarManager;

/**
 * Credits siege presence. Runs periodically over every entity carrying a
 * {@link CultivationComponent}. When a player stands on the chunk of a sieged
 * hall, the system credits the appropriate party:
 *
 * <ul>
 *   <li>Attacker member &rarr; {@link WarManager#onAttackerPresent}</li>
 *   <li>Defender member &rarr; {@link WarManager#onDefenderPresent}</li>
 *   <li>Member of a sect allied with the defender &rarr; {@link WarManager#onReinforcerPresent}
 *       + {@link WarManager#recordReinforcement}.</li>
 * </ul>
 *
 * <p>Does nothing when the war system is off, when no siege is at the player's
 * chunk, or when the player isn't registered to any sect.</p>
 */
public class SiegeSystem extends DelayedEntitySystem<EntityStore> {

    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;

    /**
     * tickSeconds sets how often the presence credit runs. Each run credits once for every
     * matching player standing on a sieged hall chunk.
     */
    public SiegeSystem(float tickSeconds, ComponentType<EntityStore, CultivationComponent> cultivationType) {
        super(tickSeconds);
        this.cultivationComponentType = cultivationType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // The query only requires the cultivation component, so the Player and PlayerRef checks
        // below do the player filtering.
        return Query.and(cultivationComponentType);
    }

    @Override
    public void tick(float dt,
                     int index,
                     @Nonnull ArchetypeChunk<EntityStore> chunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> buffer) {

        // The global switch is checked first, so a disabled war system costs no component or sect
        // lookups.
        if (!WarManager.isEnabled()) return;

        Ref<EntityStore> ref = chunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        Player player = buffer.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = buffer.getComponent(ref, PlayerRef.getComponentType());
        if (player == null || playerRef == null || !playerRef.isValid()) return;

        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        if (sect == null) return;

        World world = player.getWorld();
        TransformComponent tf = buffer.getComponent(ref, TransformComponent.getComponentType());
        if (world == null || tf == null) return;

        Vector3d pos = tf.getPosition();
        // Flooring before the int cast keeps negative coordinates in the right chunk. For example,
        // x = -0.5 floors to -1, while a plain cast gives 0.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));

        // Per-chunk hall lookup: at most one Siege returned to inspect.
        Siege s = WarManager.getSiegeAtHall(world.getName(), chunkX, chunkZ);

        if (s == null) return;

        // Sect names compare case-insensitively. The attacker test comes first, so a sect named as
        // both attacker and defender is credited as attacker.
        if (sect.getName().equalsIgnoreCase(s.getAttackerSect())) {
            WarManager.onAttackerPresent(s);
        } else if (sect.getName().equalsIgnoreCase(s.getDefenderSect())) {
            WarManager.onDefenderPresent(s);
        } else {
            // Only sects allied with the defender are credited. Allies of the attacker and
            // unrelated sects on the chunk get nothing.
            Sect defender = SectManager.getByName(s.getDefenderSect());
            if (defender != null && AllianceManager.areAllied(sect, defender)) {
                WarManager.onReinforcerPresent(s);
                // Record which allied sect reinforced the defender.
                WarManager.recordReinforcement(s, sect);
            }
        }
    }
}
