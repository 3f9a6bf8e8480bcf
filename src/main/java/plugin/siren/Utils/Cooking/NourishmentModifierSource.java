/*
 * Reports a player's food buffs to the cultivation system. Each multiplier method reads the
 * entity's NourishmentComponent and asks it for the value active at the current wall-clock time.
 * bonuses turns the same four values into percentage entries for display. Nothing is kept between
 * calls, so every result reflects the component at call time, and register adds one instance to
 * CultivationAPI under SOURCE_KEY.
 */
package plugin.siren.Utils.Cooking;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationBonus;
import plugin.siren.API.CultivationModifierSource;
import plugin.siren.ECS.Components.NourishmentComponent;

/**
 * Exposes the active nourishment multipliers of a {@code NourishmentComponent} as a cultivation
 * modifier source and as indicator bonuses. Returns 1.0 when no component is present.
 */
public final class NourishmentModifierSource implements CultivationModifierSource {

    /**
     * Identifier under which register adds this source to CultivationAPI.
     */
    private static final String SOURCE_KEY = "cultivation:spiritCooking";
    /**
     * Translation key shown as the origin of every bonus entry built here.
     */
    private static final String BONUS_SOURCE = "server.cultivation.spiritCooking.bonusSource";

    public static void register() {
        CultivationAPI.registerModifierSource(SOURCE_KEY, new NourishmentModifierSource());
    }

    @Override
    public float qiGainMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                  @Nonnull Ref<EntityStore> ref) {
        NourishmentComponent nourishment = accessor.getComponent(ref, NourishmentComponent.getComponentType());
        // The time is passed as System.currentTimeMillis(), so whether a buff is still active is
        // judged against the wall clock.
        return nourishment == null ? 1.0f : nourishment.getActiveQiGainMultiplier(System.currentTimeMillis());
    }

    @Override
    public float meditationQiMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                        @Nonnull Ref<EntityStore> ref,
                                        boolean inLava) {
        NourishmentComponent nourishment = accessor.getComponent(ref, NourishmentComponent.getComponentType());
        return nourishment == null ? 1.0f : nourishment.getActiveMeditationQiMultiplier(System.currentTimeMillis());
    }

    @Override
    public float damageTakenMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                       @Nonnull Ref<EntityStore> ref) {
        NourishmentComponent nourishment = accessor.getComponent(ref, NourishmentComponent.getComponentType());
        return nourishment == null ? 1.0f : nourishment.getActiveDamageTakenMultiplier(System.currentTimeMillis());
    }

    @Override
    public float damageDealtMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                       @Nonnull Ref<EntityStore> ref) {
        NourishmentComponent nourishment = accessor.getComponent(ref, NourishmentComponent.getComponentType());
        return nourishment == null ? 1.0f : nourishment.getActiveDamageDealtMultiplier(System.currentTimeMillis());
    }

    @Override
    @Nonnull
    public List<CultivationBonus> bonuses(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref) {
        NourishmentComponent nourishment = accessor.getComponent(ref, NourishmentComponent.getComponentType());
        if (nourishment == null) {
            return List.of();
        }

        // One timestamp is read and reused, so all four values are taken at the same instant.
        long now = System.currentTimeMillis();
        List<CultivationBonus> bonuses = new ArrayList<>();

        float qiGain = nourishment.getActiveQiGainMultiplier(now);
        // The exact comparison with 1.0 leaves out neutral multipliers; a multiplier of 1.25
        // becomes a +25 qi gain entry.
        if (qiGain != 1.0f) {
            bonuses.add(CultivationAPI.newBonus(BONUS_SOURCE, CultivationAPI.BonusStats.QI_GAIN_PERCENT,
                    (qiGain - 1.0f) * 100.0f, true));
        }

        float meditationQi = nourishment.getActiveMeditationQiMultiplier(now);
        if (meditationQi != 1.0f) {
            // The meditation qi multiplier is reported under the ritual speed stat and converted
            // the same way.
            bonuses.add(CultivationAPI.newBonus(BONUS_SOURCE, CultivationAPI.BonusStats.RITUAL_SPEED_PERCENT,
                    (meditationQi - 1.0f) * 100.0f, true));
        }

        float damageTaken = nourishment.getActiveDamageTakenMultiplier(now);
        if (damageTaken != 1.0f) {
            // Inverted because a damage-taken multiplier below 1 means less damage: 0.9 becomes a
            // 10 percent reduction, and 1.2 becomes -20.
            bonuses.add(CultivationAPI.newBonus(BONUS_SOURCE, CultivationAPI.BonusStats.DAMAGE_REDUCTION_PERCENT,
                    (1.0f - damageTaken) * 100.0f, true));
        }

        float damageDealt = nourishment.getActiveDamageDealtMultiplier(now);
        if (damageDealt != 1.0f) {
            // Converted like qi gain, so 1.15 becomes +15 damage.
            bonuses.add(CultivationAPI.newBonus(BONUS_SOURCE, CultivationAPI.BonusStats.DAMAGE_PERCENT,
                    (damageDealt - 1.0f) * 100.0f, true));
        }

        return bonuses;
    }
}
