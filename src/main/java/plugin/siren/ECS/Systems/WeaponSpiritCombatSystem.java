package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CampaignBossComponent;
import plugin.siren.ECS.Components.DungeonBossComponent;
import plugin.siren.ECS.Components.RiftGuardComponent;
import plugin.siren.ECS.Components.WorldBossComponent;
import plugin.siren.Utils.Config.WeaponSpiritConfig;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritManager;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritPerkManager;

/**
 * Watches every hit to (1) credit a kill to the weapon held by the attacking
 * player when the hit is lethal and (2) report a near-death hit to the weapon
 * held by the defending player when the hit leaves them below the configured
 * health percentage.
 *
 * <p>The held weapon is resolved with
 * {@link LifeBoundManager#locateHeldItem(CommandBuffer, Ref)}; the item is
 * written back only when {@link WeaponSpiritManager} returns a different stack.</p>
 *
 * <p>All work is gated on {@link WeaponSpiritConfig#isWeaponSpiritEnabled()}.
 * The system reads {@link Damage#getAmount()} without writing it and runs after
 * {@link LifeBoundCombatSystem}.</p>
 */
public class WeaponSpiritCombatSystem extends DamageEventSystem {

    /**
     * Requiring a stat map keeps entities without health out of this system; handle still
     * null-checks it.
     */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

    /**
     * Run after {@link LifeBoundCombatSystem} so the damage amount read here
     * includes its changes.
     */
    private static final Set<Dependency<EntityStore>> DEPENDENCIES =
            Set.of(new SystemDependency<>(Order.AFTER, LifeBoundCombatSystem.class));

    @Override
    @Nullable
    public SystemGroup<EntityStore> getGroup() {
        // Runs in the damage module's filter group, where a hit may already be cancelled, so
        // handle checks for that first.
        return DamageModule.get().getFilterDamageGroup();
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return DEPENDENCIES;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Damage damage) {
        // A cancelled hit neither kills nor wounds, so neither weapon is credited.
        if (damage.isCancelled()) {
            return;
        }

        WeaponSpiritConfig config = Cultivation.getWeaponSpiritConfig().get();
        if (!config.isWeaponSpiritEnabled()) {
            return;
        }

        // Zero or negative amounts never count as a kill or a near-death hit.
        float finalDamage = damage.getAmount();
        if (finalDamage <= 0.0f) {
            return;
        }

        // Estimate the defender's health after this hit to classify it as
        // lethal or survived.
        EntityStatMap defenderStats = archetypeChunk.getComponent(index, EntityStatMap.getComponentType());
        if (defenderStats == null) {
            return;
        }
        EntityStatValue health = defenderStats.get(DefaultEntityStatTypes.getHealth());
        if (health == null) {
            return;
        }
        // Example: health 30, min 0, a 45 hit leaves -15, which is lethal; a 25 hit leaves 5,
        // which is survived.
        float remainingHealth = health.get() - finalDamage;
        // Landing exactly on the minimum counts as lethal.
        boolean lethal = remainingHealth <= health.getMin();

        Ref<EntityStore> defenderRef = archetypeChunk.getReferenceTo(index);

        if (lethal) {
            // Credit the kill to the attacker's held weapon.
            handleKillSide(commandBuffer, damage, defenderRef, config);
        } else {
            // Report the near-death hit to the defender's held weapon.
            handleNearDeathSide(commandBuffer, damage, defenderRef, health, remainingHealth, config);
        }
    }

    // =================================================================
    // Credit-source gating
    // =================================================================

    /**
     * True when the damage comes from a valid entity
     * ({@link Damage.EntitySource}) that is a different entity than the
     * defender.
     */
    private static boolean isCreditableDevotionSource(
            @Nonnull Damage damage,
            @Nonnull Ref<EntityStore> defenderRef) {
        if (!(damage.getSource() instanceof Damage.EntitySource entitySource)) {
            return false;
        }
        Ref<EntityStore> attackerRef = entitySource.getRef();
        if (attackerRef == null || !attackerRef.isValid()) {
            return false;
        }
        // Self-damage is not creditable, though the near-death report still runs with eligibility
        // false.
        return attackerRef.getIndex() != defenderRef.getIndex();
    }

    // =================================================================
    // Lethal blow
    // =================================================================

    /**
     * Resolve the attacking player, record the kill on their held weapon, and
     * write the item back and refresh perks only when the stack changed.
     */
    private static void handleKillSide(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Damage damage,
            @Nonnull Ref<EntityStore> defenderRef,
            @Nonnull WeaponSpiritConfig config) {
        if (!(damage.getSource() instanceof Damage.EntitySource entitySource)) {
            // Non-entity sources are never credited.
            return;
        }
        Ref<EntityStore> attackerRef = entitySource.getRef();
        if (attackerRef == null || !attackerRef.isValid()) {
            return;
        }
        // A self-kill never credits.
        if (attackerRef.getIndex() == defenderRef.getIndex()) {
            return;
        }

        // Only players' weapons record kills; an attacker without a valid PlayerRef gets nothing.
        PlayerRef attackerPlayerRef = commandBuffer.getComponent(attackerRef, PlayerRef.getComponentType());
        if (attackerPlayerRef == null || !attackerPlayerRef.isValid()) {
            return;
        }

        LifeBoundManager.HeldItemLocation attackerHeld =
                LifeBoundManager.locateHeldItem(commandBuffer, attackerRef);
        if (attackerHeld == null) {
            return;
        }

        // The boss lookups run only after every cheaper gate has passed.
        boolean bossTierKill = isBossTierKill(commandBuffer, defenderRef);

        ItemStack updated = WeaponSpiritManager.recordKill(
                attackerHeld.stack(), attackerPlayerRef, config, bossTierKill);
        // Reference comparison: recordKill returning the same instance means no change, so there
        // is no write-back and no perk refresh. The old stack is passed to the slot replace
        // together with the new one.
        if (updated != attackerHeld.stack()) {
            attackerHeld.container().replaceItemStackInSlot(
                    attackerHeld.slot(), attackerHeld.stack(), updated);
            // Refresh perks for the updated weapon.
            WeaponSpiritPerkManager.refresh(commandBuffer, attackerRef, config);
        }
    }

    /** True iff the defender carries a world, dungeon or campaign boss marker,
     *  or is a rift guard that is a warden. */
    private static boolean isBossTierKill(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> targetRef) {
        if (commandBuffer.getComponent(targetRef, WorldBossComponent.getComponentType()) != null) {
            return true;
        }
        if (commandBuffer.getComponent(targetRef, DungeonBossComponent.getComponentType()) != null) {
            return true;
        }
        if (commandBuffer.getComponent(targetRef, CampaignBossComponent.getComponentType()) != null) {
            return true;
        }
        RiftGuardComponent riftGuard = commandBuffer.getComponent(
                targetRef, RiftGuardComponent.getComponentType());
        // A rift guard that is not a warden counts as an ordinary kill.
        return riftGuard != null && riftGuard.isWarden();
    }

    // =================================================================
    // Survived near-death hit
    // =================================================================

    /**
     * Compute the defender's post-hit health percentage and, when it is below
     * the configured threshold, pass the defender's held weapon to
     * {@link WeaponSpiritManager#announceNearDeathIfDue}; the item is written
     * back only when the stack changed.
     */
    private static void handleNearDeathSide(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Damage damage,
            @Nonnull Ref<EntityStore> defenderRef,
            @Nonnull EntityStatValue health,
            float remainingHealth,
            @Nonnull WeaponSpiritConfig config) {
        float min = health.getMin();
        float max = health.getMax();
        // A zero or inverted health range cannot yield a percentage and would divide by zero.
        if (max <= min) {
            return;
        }
        // Example: min 0, max 200, remaining 30 gives 15%. With a threshold of 20 this continues;
        // exactly 20 does not.
        float healthPercent = ((remainingHealth - min) / (max - min)) * 100.0f;
        if (healthPercent >= config.getWeaponSpiritNearDeathHealthPercent()) {
            return;
        }

        PlayerRef defenderPlayerRef = commandBuffer.getComponent(defenderRef, PlayerRef.getComponentType());
        if (defenderPlayerRef == null || !defenderPlayerRef.isValid()) {
            return;
        }

        LifeBoundManager.HeldItemLocation defenderHeld =
                LifeBoundManager.locateHeldItem(commandBuffer, defenderRef);
        if (defenderHeld == null) {
            return;
        }

        // Environmental and self-inflicted hits still reach the manager, with eligibility false.
        boolean devotionEligible = isCreditableDevotionSource(damage, defenderRef);

        ItemStack updated = WeaponSpiritManager.announceNearDeathIfDue(
                defenderHeld.stack(), defenderPlayerRef, healthPercent, devotionEligible, config);
        // Same rule as the kill side: write back and refresh perks only for a new instance.
        if (updated != defenderHeld.stack()) {
            defenderHeld.container().replaceItemStackInSlot(
                    defenderHeld.slot(), defenderHeld.stack(), updated);
            // Refresh perks for the updated weapon.
            WeaponSpiritPerkManager.refresh(commandBuffer, defenderRef, config);
        }
    }
}
