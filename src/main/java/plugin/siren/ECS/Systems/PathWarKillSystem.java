package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.Utils.Config.PathWarConfig;
import plugin.siren.Utils.PathWar.PathWarManager;

/**
 * Credits path-war kills when a player dies to a player of the opposed path,
 * with an anti-farm gate (minimum victim realm and same-victim cooldown).
 */
public class PathWarKillSystem extends DeathSystems.OnDeathSystem {
    /**
     * Matches every entity with a stat map, so deaths of non-players also arrive here and are
     * dropped by the player check below.
     */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

    /** Recent kills for the same-victim grant cooldown, killer -> (victim -> time). */
    private static final Map<UUID, Map<UUID, Long>> RECENT_KILLS = new ConcurrentHashMap<>();

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void onComponentAdded(
        @Nonnull Ref<EntityStore> ref,
        @Nonnull DeathComponent component,
        @Nonnull Store<EntityStore> store,
        @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        if (!Cultivation.getPathWarConfig().get().isPathWarEnabled()) return;
        if (store.getComponent(ref, Player.getComponentType()) == null) return; // victim is a player

        // Only damage with an entity source names a killer. A missing death info or any other
        // source type credits nobody.
        Damage deathInfo = component.getDeathInfo();
        Ref<EntityStore> killerRef =
            (deathInfo != null && deathInfo.getSource() instanceof Damage.EntitySource entitySource)
                ? entitySource.getRef()
                : null;
        if (killerRef == null || !killerRef.isValid()) return; // no entity killer

        // A beast's kill credits its owner.
        BeastOwnerComponent beastOwner = store.getComponent(killerRef, BeastOwnerComponent.getComponentType());
        // The owner is resolved before the self-kill check, so a player killed by their own beast
        // earns nothing.
        if (beastOwner != null) {
            killerRef = beastOwner.getOwnerRef();
            if (killerRef == null || !killerRef.isValid()) return; // owner not available
        }
        if (killerRef.getIndex() == ref.getIndex()) return; // killer is the victim

        PlayerRef killerPlayerRef = store.getComponent(killerRef, PlayerRef.getComponentType());
        if (killerPlayerRef == null || !killerPlayerRef.isValid()) return; // killer is not a player

        CultivationPath killerPath = CultivationAPI.getPath(store, killerRef);
        CultivationPath victimPath = CultivationAPI.getPath(store, ref);
        if (!isStrictlyOpposed(killerPath, victimPath)) return; // same path, neutral side, or unpathed
        // The opposed-path check runs first, so only kills that would otherwise earn credit reach
        // the cooldown record.
        if (isFarmedKill(store, ref, killerPlayerRef)) return;

        PathWarManager.creditKill(killerPlayerRef.getUuid(), killerPlayerRef.getUsername(), killerPath);
    }

    /** Righteous against Devil, in either direction. */
    private static boolean isStrictlyOpposed(CultivationPath killerPath, CultivationPath victimPath) {
        return (killerPath == CultivationPath.RIGHTEOUS && victimPath == CultivationPath.DEVIL)
            || (killerPath == CultivationPath.DEVIL && victimPath == CultivationPath.RIGHTEOUS);
    }

    /**
     * Whether the kill should not be credited: unresolvable victim, victim
     * below the configured minimum realm, or the same victim killed again
     * within the configured cooldown.
     */
    private static boolean isFarmedKill(
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> victimRef,
        @Nonnull PlayerRef killerPlayerRef
    ) {
        PathWarConfig config = Cultivation.getPathWarConfig().get();

        PlayerRef victimPlayerRef = store.getComponent(victimRef, PlayerRef.getComponentType());
        if (victimPlayerRef == null) return true; // unresolvable victim: no credit

        CultivationComponent victimCultivation =
            store.getComponent(victimRef, CultivationComponent.getComponentType());
        // Minimum victim realm; 0 disables the check.
        if (config.getPathWarMinVictimRealm() > 0
            && (victimCultivation == null
                || victimCultivation.getRealm().ordinal() < config.getPathWarMinVictimRealm())) {
            return true;
        }

        // Seconds are converted to milliseconds and truncated. 30 gives 30000, and anything under
        // 0.001 gives 0, which disables the cooldown.
        long cooldownMillis = (long) (config.getPathWarSameVictimCooldownSeconds() * 1000f);
        if (cooldownMillis <= 0) return false; // no same-victim cooldown

        UUID killerUuid = killerPlayerRef.getUuid();
        UUID victimUuid = victimPlayerRef.getUuid();
        long now = System.currentTimeMillis();
        Map<UUID, Long> recentKills = RECENT_KILLS.computeIfAbsent(killerUuid, k -> new ConcurrentHashMap<>());
        // Prunes victims older than the cooldown, so each killer's map only holds recent kills.
        recentKills.values().removeIf(t -> now - t > cooldownMillis);
        // Every kill stores the new time, even a refused one, so repeated kills inside the
        // cooldown keep pushing it forward. A kill exactly at the cooldown still counts as
        // repeated.
        Long previous = recentKills.put(victimUuid, now);
        return previous != null && now - previous <= cooldownMillis;
    }

    /** Drops a killer's expired entries, and the killer itself once none remain. */
    public static void forget(@Nonnull UUID killerUuid) {
        long now = System.currentTimeMillis();
        long cooldownMillis =
            (long) (Cultivation.getPathWarConfig().get().getPathWarSameVictimCooldownSeconds() * 1000f);
        // Returning null from computeIfPresent removes the killer, so RECENT_KILLS holds no empty
        // maps.
        RECENT_KILLS.computeIfPresent(killerUuid, (k, recentKills) -> {
            recentKills.values().removeIf(t -> now - t > cooldownMillis);
            return recentKills.isEmpty() ? null : recentKills;
        });
    }
}
