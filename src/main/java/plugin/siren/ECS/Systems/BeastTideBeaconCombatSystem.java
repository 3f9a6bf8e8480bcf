package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.TideBeastComponent;
import plugin.siren.Utils.Tide.BeastTideManager;
import plugin.siren.Utils.Tide.TideAssault;

/**
 * Combat around a tide: blows on the beacon go to the tide's own beacon health (only players and
 * their spirit beasts can wear it down, and breaking it wins the tide), and tide beasts never hurt
 * one another or their beacon.
 *
 * <p>{@link WinCleanupSystem} settles a won tide once its resolution delay has run.
 */
public class BeastTideBeaconCombatSystem extends DamageEventSystem {

    private static final Query<EntityStore> QUERY = Query.and(TideBeastComponent.getComponentType());

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getFilterDamageGroup();
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Damage damage) {
        if (damage.isCancelled()) {
            return;
        }
        TideBeastComponent victim = archetypeChunk.getComponent(index, TideBeastComponent.getComponentType());
        if (victim == null) {
            return;
        }
        Ref<EntityStore> attacker = damage.getSource() instanceof Damage.EntitySource source ? source.getRef() : null;
        TideBeastComponent attackerTag = attacker == null || !attacker.isValid()
                ? null : commandBuffer.getComponent(attacker, TideBeastComponent.getComponentType());
        // The tide never wounds itself.
        if (attackerTag != null && attackerTag.getAssaultId().equals(victim.getAssaultId())) {
            damage.setCancelled(true);
            return;
        }
        if (!victim.isBeacon()) {
            return;
        }
        // The beacon's health lives on the tide, so the engine's own hit never lands on it.
        damage.setCancelled(true);
        TideAssault assault = BeastTideManager.getActive(victim.getAssaultId());
        PlayerRef player = attacker == null || !attacker.isValid() ? null : resolvePlayer(commandBuffer, attacker);
        if (assault == null || player == null) {
            return;
        }
        BeastTideManager.damageBeacon(assault, damage.getAmount(), player);
    }

    /** The player behind a blow: the attacker itself, or the owner of an attacking spirit beast. */
    @Nullable
    private static PlayerRef resolvePlayer(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                           @Nonnull Ref<EntityStore> attacker) {
        Ref<EntityStore> playerRef = attacker;
        BeastOwnerComponent owner = commandBuffer.getComponent(attacker, BeastOwnerComponent.getComponentType());
        if (owner != null) {
            playerRef = owner.getOwnerRef();
            if (playerRef == null || !playerRef.isValid()) {
                return null;
            }
        }
        PlayerRef player = commandBuffer.getComponent(playerRef, PlayerRef.getComponentType());
        return player != null && player.isValid() ? player : null;
    }

    /**
     * Settles won tides of the ticking world once their resolution delay has run: the besieged
     * sect's members are paid, and the remaining beasts and the beacon are cleared away.
     */
    public static final class WinCleanupSystem extends DelayedSystem<EntityStore> {

        public WinCleanupSystem(float intervalSec) {
            super(intervalSec);
        }

        @Override
        public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
            World world = store.getExternalData().getWorld();
            if (world == null) {
                return;
            }
            for (TideAssault assault : BeastTideManager.getActiveForWorld(world.getName())) {
                if (assault.getResult() == TideAssault.Result.WON && BeastTideManager.isSettleDue(assault)) {
                    BeastTideManager.settle(store, assault);
                }
            }
        }
    }
}
