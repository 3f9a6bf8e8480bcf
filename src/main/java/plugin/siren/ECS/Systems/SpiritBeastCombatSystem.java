package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Beast.BeastKind;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastArtManager;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BeastSpecies;

/**
 * Applies a summoned spirit beast to its owner's fights:
 * <ul>
 *   <li>a beast and its owner never hurt each other;</li>
 *   <li>a GUARDIAN adds its damage percent, and an active Beast Soul Howl its own, to the owner's
 *       outgoing hits;</li>
 *   <li>a WARDEN cuts the owner's incoming hits by its reduction percent, and an active Stone Hide
 *       by its own on top;</li>
 *   <li>with Beast-Defend-Owner-Enabled, a GUARDIAN or WARDEN within Beast-Arts-Autonomous-Range
 *       of an owner struck by another entity performs a ready art at once, aimed at the attacker.</li>
 * </ul>
 * Runs in the filter-damage group; the PvP allowance systems order themselves before it.
 */
public class SpiritBeastCombatSystem extends DamageEventSystem {

    /**
     * Any entity with a stat map can be the defender; the owner side of each rule is looked up
     * from the attacker or the defender.
     */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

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
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Damage damage) {
        if (damage.isCancelled() || !BeastManager.isEnabled()) return;
        Ref<EntityStore> defenderRef = archetypeChunk.getReferenceTo(index);
        Ref<EntityStore> attackerRef = null;
        if (damage.getSource() instanceof Damage.EntitySource entitySource) {
            attackerRef = entitySource.getRef();
        }
        if (attackerRef != null && !attackerRef.isValid()) attackerRef = null;

        if (attackerRef != null && isOwnerAndBeast(commandBuffer, attackerRef, defenderRef)) {
            damage.setCancelled(true);
            return;
        }
        if (damage.getAmount() <= 0f) return;

        long now = System.currentTimeMillis();
        // Outgoing: the attacker is an owner with a summoned beast at their side.
        if (attackerRef != null && attackerRef.getIndex() != defenderRef.getIndex()) {
            float percent = BeastManager.getGuardianDamagePercent(commandBuffer, attackerRef);
            SpiritBeastComponent attackerBeast = commandBuffer.getComponent(attackerRef, SpiritBeastComponent.getComponentType());
            if (attackerBeast != null && attackerBeast.isSummoned()) percent += attackerBeast.getHowlPercent(now);
            // Example: 40 damage with a 10% guardian and a 15% howl becomes 40 x 1.25 = 50.
            if (percent > 0f) damage.setAmount(damage.getAmount() * (1f + percent / 100f));
        }

        // Incoming: the defender is an owner with a summoned beast at their side.
        SpiritBeastComponent defenderBeast = commandBuffer.getComponent(defenderRef, SpiritBeastComponent.getComponentType());
        if (defenderBeast == null || !defenderBeast.isSummoned()) return;
        float reduction = BeastManager.getWardenReductionPercent(commandBuffer, defenderRef)
                + defenderBeast.getStoneHidePercent(now);
        // The two cuts add, but a hit is never reduced below nothing.
        if (reduction > 0f) damage.setAmount(damage.getAmount() * Math.max(0f, 1f - reduction / 100f));

        if (attackerRef != null && attackerRef.getIndex() != defenderRef.getIndex()) {
            defendOwner(commandBuffer, defenderRef, defenderBeast, attackerRef);
        }
    }

    /** True when one side is the other's summoned beast body. */
    private static boolean isOwnerAndBeast(@Nonnull CommandBuffer<EntityStore> buffer,
                                           @Nonnull Ref<EntityStore> attackerRef,
                                           @Nonnull Ref<EntityStore> defenderRef) {
        return isBeastOf(buffer, attackerRef, defenderRef) || isBeastOf(buffer, defenderRef, attackerRef);
    }

    private static boolean isBeastOf(@Nonnull CommandBuffer<EntityStore> buffer,
                                     @Nonnull Ref<EntityStore> beastRef,
                                     @Nonnull Ref<EntityStore> ownerRef) {
        BeastOwnerComponent owner = buffer.getComponent(beastRef, BeastOwnerComponent.getComponentType());
        Ref<EntityStore> ref = owner == null ? null : owner.getOwnerRef();
        return ref != null && ref.getIndex() == ownerRef.getIndex();
    }

    /**
     * The defend-owner reaction. Only a GUARDIAN or WARDEN answers, only from within
     * Beast-Arts-Autonomous-Range of its owner, and never against its own body.
     */
    private static void defendOwner(@Nonnull CommandBuffer<EntityStore> buffer,
                                    @Nonnull Ref<EntityStore> ownerRef,
                                    @Nonnull SpiritBeastComponent beast,
                                    @Nonnull Ref<EntityStore> attackerRef) {
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        if (!cfg.isBeastDefendOwnerEnabled() || !BeastArtManager.isEnabled()) return;
        BeastSpecies species = BeastManager.getSpecies(beast);
        if (species == null || (species.getKind() != BeastKind.GUARDIAN && species.getKind() != BeastKind.WARDEN)) return;
        Ref<EntityStore> beastRef = beast.getBeastRef();
        if (beastRef == null || beastRef.getIndex() == attackerRef.getIndex()) return;

        Vector3d ownerPos = positionOf(buffer, ownerRef);
        Vector3d beastPos = positionOf(buffer, beastRef);
        if (ownerPos == null || beastPos == null) return;
        double range = cfg.getBeastArtsAutonomousRange();
        if (ownerPos.distanceSquared(beastPos) > range * range) return;

        PlayerRef owner = buffer.getComponent(ownerRef, PlayerRef.getComponentType());
        BeastArtManager.performFirstReady(buffer, ownerRef, beast, species, owner, attackerRef);
    }

    @Nullable
    private static Vector3d positionOf(@Nonnull CommandBuffer<EntityStore> buffer, @Nonnull Ref<EntityStore> ref) {
        TransformComponent transform = buffer.getComponent(ref, TransformComponent.getComponentType());
        return transform == null ? null : transform.getPosition();
    }
}
