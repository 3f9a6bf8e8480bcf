package plugin.siren.API;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.BeastSpecies;

/**
 * Extension point that adjusts a cultivator's numbers. Registered through
 * {@link CultivationAPI#registerModifierSource}; every multiplier channel is folded as a product
 * over all sources and every boolean channel as an OR. Each channel defaults to neutral (1.0,
 * false or nothing listed), so a source overrides only the channels it affects.
 */
public interface CultivationModifierSource {

    /** Multiplier on all qi gained. */
    default float qiGainMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                   @Nonnull Ref<EntityStore> ref) {
        return 1f;
    }

    /** Multiplier on qi gathered by meditation; {@code inLava} tells whether the cultivator sits in lava. */
    default float meditationQiMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                         @Nonnull Ref<EntityStore> ref, boolean inLava) {
        return 1f;
    }

    /** Multiplier on outgoing damage. */
    default float damageDealtMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                        @Nonnull Ref<EntityStore> ref) {
        return 1f;
    }

    /** Multiplier on unarmed damage, on top of {@link #damageDealtMultiplier}. */
    default float unarmedDamageMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref) {
        return 1f;
    }

    /** Multiplier on incoming damage; below 1 reduces it. */
    default float damageTakenMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                        @Nonnull Ref<EntityStore> ref) {
        return 1f;
    }

    /** Whether the cultivator ignores damage of the cause {@code causeId}. */
    default boolean isImmuneToDamageCause(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref, @Nonnull String causeId) {
        return false;
    }

    /** Multiplier on technique charge time; below 1 charges faster. */
    default float chargeSecondsMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref) {
        return 1f;
    }

    /** Whether techniques tied to a Dao element may be used regardless of the chosen element. */
    default boolean ignoresDaoElementLock(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref) {
        return false;
    }

    /** Multiplier on affinity gained toward {@code element}. */
    default float daoAffinityMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                        @Nonnull Ref<EntityStore> ref, @Nonnull DaoElement element) {
        return 1f;
    }

    /** Multiplier on the Yin/Yang alignment shift; {@code towardYin} gives the direction. */
    default float alignmentShiftMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                           @Nonnull Ref<EntityStore> ref, boolean towardYin) {
        return 1f;
    }

    /** Multiplier on how far Yin and Yang may drift apart before imbalance sets in. */
    default float yinYangBalanceToleranceMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                    @Nonnull Ref<EntityStore> ref) {
        return 1f;
    }

    /** Multiplier on breakthrough and advancement ritual difficulty; below 1 eases them. */
    default float ritualDifficultyMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                             @Nonnull Ref<EntityStore> ref) {
        return 1f;
    }

    /** Whether the cultivator may meditate while standing in lava. */
    default boolean canMeditateInLava(@Nonnull ComponentAccessor<EntityStore> accessor,
                                      @Nonnull Ref<EntityStore> ref) {
        return false;
    }

    /** Multiplier on the size of the cultivation aura visuals. */
    default float auraScaleMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                      @Nonnull Ref<EntityStore> ref) {
        return 1f;
    }

    /** Multiplier on talisman effects. */
    default float talismanPotencyMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                            @Nonnull Ref<EntityStore> ref) {
        return 1f;
    }

    /** Multiplier on the bonuses a bound beast of {@code species} gives its owner {@code ownerRef}. */
    default float beastBonusMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                       @Nonnull Ref<EntityStore> ownerRef, @Nonnull BeastSpecies species) {
        return 1f;
    }

    /** Descriptive lines shown with the cultivator's traits. */
    @Nonnull
    default List<Message> traits(@Nonnull ComponentAccessor<EntityStore> accessor,
                                 @Nonnull Ref<EntityStore> ref) {
        return List.of();
    }

    /** Typed bonus magnitudes, built with {@link CultivationAPI#newBonus}, for the bonuses view. */
    @Nonnull
    default List<CultivationBonus> bonuses(@Nonnull ComponentAccessor<EntityStore> accessor,
                                           @Nonnull Ref<EntityStore> ref) {
        return List.of();
    }
}
