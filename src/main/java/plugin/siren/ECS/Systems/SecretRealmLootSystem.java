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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.Utils.Ascension.AscensionManager;
import plugin.siren.Utils.Ascension.AscensionRewards;
import plugin.siren.Utils.Config.SecretRealmConfig;
import plugin.siren.Utils.Manual.ManualManager;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Realm.SecretRealmSite;
import plugin.siren.Utils.Realm.SecretRealmTier;

/**
 * Secret Realm loot drops, fired when a creature with stats is slain:
 *  - a chance to drop a Realm Fragment (anywhere),
 *  - inside an open realm site, a chance to drop a bonus manual — Immortal Court
 *    sites use their own chances, higher still for Transcendent killers.
 * Player deaths are skipped. Only fires when the killing damage source is a valid
 * player, so environmental deaths drop nothing.
 */
public class SecretRealmLootSystem extends DeathSystems.OnDeathSystem {

    /**
     * Only entities with a stat map reach this system; creatures without stats drop nothing.
     */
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
        // Player deaths drop no realm loot.
        if (store.getComponent(ref, Player.getComponentType()) != null) {
            return;
        }

        Damage damage = component.getDeathInfo();
        // Any death without an entity damage source yields no killer, so nothing drops.
        Ref<EntityStore> killerRef = (damage != null && damage.getSource() instanceof Damage.EntitySource source)
                ? source.getRef() : null;
        if (killerRef == null || !killerRef.isValid()) {
            return;
        }
        // The killer must hold a valid PlayerRef; kills by NPCs drop nothing.
        PlayerRef killerPlayerRef = store.getComponent(killerRef, PlayerRef.getComponentType());
        if (killerPlayerRef == null || !killerPlayerRef.isValid()) {
            return;
        }

        SecretRealmConfig config = Cultivation.getSecretRealmConfig().get();

        // Always-on fragment roll for every player kill.
        SecretRealmManager.rollFragmentDrop(store, killerRef, killerPlayerRef, config.getFragmentKillDropChance());

        // Inside an open realm site, bonus manuals can drop too.
        SecretRealmSite site = openRealmSiteOf(store, killerRef);
        // The site is looked up at the killer's chunk, not the victim's.
        if (site != null) {
            boolean court = site.getTier() == SecretRealmTier.IMMORTAL_COURT;
            // Transcendents earn the (higher) Transcendent court chances.
            AscensionComponent ascension = court
                    ? store.getComponent(killerRef, AscensionComponent.getComponentType()) : null;
            // The ascension component is fetched only for court sites, so outside the Immortal
            // Court a killer is never treated as transcendent.
            boolean transcendent = ascension != null && AscensionManager.isTranscendent(ascension);
            float baseChance = court
                    ? (transcendent
                        ? config.getCourtTranscendentManualBonusDropChance()
                        : config.getCourtManualBonusDropChance())
                    : config.getManualBonusDropChance();
            // Ascended killers get a boosted manual chance.
            float chance = AscensionRewards.boostManualChance(
                    baseChance, AscensionRewards.hasAscended(store, killerRef));
            // A boosted chance of zero or less skips the manual roll.
            if (chance > 0.0f) {
                ManualManager.rollAndAward(store, killerRef, killerPlayerRef,
                        chance, "server.cultivation.manual.playerMsg.foundInRealm");
            }
            // Transcendents get an additional fragment roll on top of the universal one.
            if (transcendent) {
                // This second fragment roll happens only for transcendent killers in Immortal
                // Court sites.
                SecretRealmManager.rollFragmentDrop(store, killerRef, killerPlayerRef,
                        config.getCourtTranscendentFragmentDropChance());
            }
        }
    }

    /** The open realm site at the killer's chunk on this world, if any. */
    @Nullable
    private static SecretRealmSite openRealmSiteOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> killerRef) {
        World world = store.getExternalData().getWorld();
        TransformComponent transform = store.getComponent(killerRef, TransformComponent.getComponentType());
        if (world == null || transform == null) {
            return null;
        }
        Vector3d pos = transform.getPosition();
        // Flooring before the int cast keeps negative coordinates in the right block; for example,
        // -0.5 maps to block -1, not 0.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        return SecretRealmManager.getOpenSite(world.getName(), chunkX, chunkZ);
    }
}
