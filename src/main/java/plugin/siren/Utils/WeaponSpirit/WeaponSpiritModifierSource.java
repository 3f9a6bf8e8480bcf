/*
 * Turns the bearer's WeaponSpiritPerkComponent percentages into the three multipliers that
 * CultivationAPI asks each registered modifier source for. Each method reads the component fresh
 * from the accessor on every call, so the class holds no state and reflects whatever snapshot was
 * last stored on the entity. An entity without the component gets 1.0 from every method.
 */
package plugin.siren.Utils.WeaponSpirit;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationModifierSource;
import plugin.siren.ECS.Components.WeaponSpiritPerkComponent;

/**
 * {@link CultivationModifierSource} reading the
 * {@link WeaponSpiritPerkComponent} snapshot. Returns neutral multipliers when
 * the snapshot is absent.
 */
public final class WeaponSpiritModifierSource implements CultivationModifierSource {

    private static final String SOURCE_KEY = "cultivation:weaponSpirit";

    public static void register() {
        CultivationAPI.registerModifierSource(SOURCE_KEY, new WeaponSpiritModifierSource());
    }

    @Override
    public float damageDealtMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> entityRef) {
        WeaponSpiritPerkComponent perk = accessor.getComponent(entityRef, WeaponSpiritPerkComponent.getComponentType());
        // A 25 percent bonus gives 1.25. The bonus side has no clamp, so any percentage passes
        // straight through.
        return perk == null ? 1.0F : 1.0F + (perk.getDamageDealtBonusPercent() / 100.0F);
    }

    @Override
    public float damageTakenMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> entityRef) {
        WeaponSpiritPerkComponent perk = accessor.getComponent(entityRef, WeaponSpiritPerkComponent.getComponentType());
        if (perk == null) {
            return 1.0F;
        }
        // A 30 percent reduction gives 0.70. The floor stops a reduction above 100 percent, such
        // as 150, from producing a negative multiplier and yields 0 instead.
        return Math.max(0.0F, 1.0F - (perk.getDamageTakenReductionPercent() / 100.0F));
    }

    @Override
    public float chargeSecondsMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> entityRef) {
        WeaponSpiritPerkComponent perk = accessor.getComponent(entityRef, WeaponSpiritPerkComponent.getComponentType());
        if (perk == null) {
            return 1.0F;
        }
        // Same clamped conversion as damage taken: a 40 percent reduction gives 0.60 of the charge
        // time.
        return Math.max(0.0F, 1.0F - (perk.getChargeTimeReductionPercent() / 100.0F));
    }

}
