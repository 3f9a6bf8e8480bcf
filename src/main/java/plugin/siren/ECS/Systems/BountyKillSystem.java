package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Utils.Bounty.BountyManager;
import plugin.siren.Utils.Realm.SecretRealmManager;

/**
 * Counts creature kills towards bounty contracts: a hunt counts kills of its creature, a realm
 * hunt counts any kill inside an open secret realm. Only kills whose killing blow came from a
 * player count; player deaths never do.
 */
public class BountyKillSystem extends DeathSystems.OnDeathSystem {

    /** Only entities with a stat map reach this system; creatures without stats count for nothing. */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> ref,
                                 @Nonnull DeathComponent component,
                                 @Nonnull Store<EntityStore> store,
                                 @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        if (!BountyManager.isEnabled() || store.getComponent(ref, Player.getComponentType()) != null) {
            return;
        }
        Damage damage = component.getDeathInfo();
        Ref<EntityStore> killerRef = (damage != null && damage.getSource() instanceof Damage.EntitySource source)
                ? source.getRef() : null;
        if (killerRef == null || !killerRef.isValid()) {
            return;
        }
        PlayerRef killer = store.getComponent(killerRef, PlayerRef.getComponentType());
        if (killer == null || !killer.isValid()) {
            return;
        }
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        String roleId = npc == null ? null : npc.getRoleName();
        BountyManager.recordKill(killer, roleId, diedInsideRealm(store, ref));
    }

    /** Whether the creature fell inside an open secret realm, judged at its own position. */
    private static boolean diedInsideRealm(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        World world = store.getExternalData().getWorld();
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (world == null || transform == null) {
            return false;
        }
        Vector3d pos = transform.getPosition();
        return SecretRealmManager.getOpenSite(world.getName(),
                ChunkUtil.chunkCoordinate((int) Math.floor(pos.x)),
                ChunkUtil.chunkCoordinate((int) Math.floor(pos.z))) != null;
    }
}
