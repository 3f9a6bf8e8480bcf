/*
 * Rebuilds a bearer's WeaponSpiritPerkComponent from the spiritingot they are holding and writes
 * it back onto the entity. Both refresh overloads locate the held stack, compute a brand-new
 * snapshot from config and the stack's Weapon Spirit metadata, and then put it, so each call
 * replaces the whole snapshot instead of adjusting it. Perks unlock by level and scale by
 * Devotion, and WeaponSpiritModifierSource later reads the stored snapshot.
 */
package plugin.siren.Utils.WeaponSpirit;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.WeaponSpiritPerkComponent;
import plugin.siren.Utils.Config.WeaponSpiritConfig;
import plugin.siren.Utils.LifeBound.LifeBoundManager;

/**
 * Refreshes {@link WeaponSpiritPerkComponent} from the held spiritingot's
 * metadata. Call sites that already have a {@code Store} or
 * {@code CommandBuffer} can pass it directly.
 */
public final class WeaponSpiritPerkManager {

    private WeaponSpiritPerkManager() {
    }

    /** Recomputes the perk snapshot from the entity's currently held spiritingot. */
    public static void refresh(@Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> entityRef,
                               @Nonnull WeaponSpiritConfig config) {
        // compute always returns a component, so one is put even when no perk applies. A weapon
        // swap or switching the feature off therefore also lands as a fresh snapshot with no
        // perks.
        store.putComponent(entityRef, WeaponSpiritPerkComponent.getComponentType(),
            compute(resolveHeldStack(store, entityRef), config));
    }

    /** {@link CommandBuffer} variant of {@link #refresh(Store, Ref, WeaponSpiritConfig)}. */
    public static void refresh(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                               @Nonnull Ref<EntityStore> entityRef,
                               @Nonnull WeaponSpiritConfig config) {
        // Same computation, but the write goes through the command buffer instead of the store.
        commandBuffer.putComponent(entityRef, WeaponSpiritPerkComponent.getComponentType(),
            compute(resolveHeldStack(commandBuffer, entityRef), config));
    }

    /** Resolves the entity's held item stack ({@code null} when none is found). */
    @Nullable
    private static ItemStack resolveHeldStack(@Nonnull ComponentAccessor<EntityStore> accessor,
                                              @Nonnull Ref<EntityStore> entityRef) {
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(accessor, entityRef);
        return held == null ? null : held.stack();
    }

    @Nonnull
    private static WeaponSpiritPerkComponent compute(@Nullable ItemStack heldStack,
                                                     @Nonnull WeaponSpiritConfig config) {
        WeaponSpiritPerkComponent component = new WeaponSpiritPerkComponent();

        // A disabled feature, or a spirit that is missing or not awakened, returns the untouched
        // new component, so every perk stays at the component's defaults.
        if (!config.isWeaponSpiritEnabled()) {
            return component;
        }

        WeaponSpiritMetadata metadata = WeaponSpiritManager.readMetadata(heldStack);
        if (metadata == null || !metadata.isAwakened()) {
            return component;
        }

        // Perk strength scales with Devotion, clamped to [0, 1] of the configured maximum.
        float devotion = WeaponSpiritManager.getDevotion(heldStack, config);
        // Example: Devotion 50 with a maximum of 100 gives a scale of 0.5. Devotion 150 clamps to
        // 1, and a negative value clamps to 0.
        float devotionScale = Math.max(0.0F, Math.min(1.0F,
            devotion / config.getWeaponSpiritDevotionMax()));

        int level = metadata.getLevel();
        // Unlocks are cumulative: level 4 gets all three perks, and level 1 or below gets none.
        // With a scale of 0.5 and a 20 percent L2 bonus, the damage bonus is 10.
        if (level >= 2) {
            component.setDamageDealtBonusPercent(
                config.getWeaponSpiritPerkL2DamageBonusPercent() * devotionScale);
        }
        if (level >= 3) {
            component.setDamageTakenReductionPercent(
                config.getWeaponSpiritPerkL3DamageReductionPercent() * devotionScale);
        }
        if (level >= 4) {
            component.setChargeTimeReductionPercent(
                config.getWeaponSpiritPerkL4ChargeTimeReductionPercent() * devotionScale);
        }
        return component;
    }

}
