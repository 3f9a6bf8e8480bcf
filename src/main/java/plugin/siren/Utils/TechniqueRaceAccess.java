package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Meridian.MeridianInjury;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.TechniqueConfig;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;

/**
 * Race×Technique access decisions.
 *
 * <p>{@link #evaluate} returns the three-state {@link Access}; {@link TechniqueConfig#isOffRaceAccessEnabled()}
 * together with the rule's off-race opt-in decides between {@link Access#OFF_RACE} and {@link Access#DENIED}.
 * The remaining methods supply the off-race terms (qi cost, cooldown, fizzle chance, backfire).
 */
public final class TechniqueRaceAccess {

    /** The access decision for one (player, technique) pair. */
    public enum Access {
        /** Own-race or race-uncoupled technique. No off-race penalties. */
        NATIVE,
        /** Off-race but allowed (config on and the rule opts in). Harder terms apply. */
        OFF_RACE,
        /** Off-race and forbidden. */
        DENIED
    }

    /**
     * Static helpers only; never instantiated.
     */
    private TechniqueRaceAccess() {
    }

    /**
     * Decide how this entity's race relates to the technique. No stat/realm checks here
     * — only race. Race-uncoupled techniques are always {@link Access#NATIVE}.
     */
    @Nonnull
    public static Access evaluate(@Nonnull ComponentAccessor<EntityStore> store,
                                  @Nonnull Ref<EntityStore> ref,
                                  @Nonnull TechniqueRule rule) {
        // A null required race marks the technique as usable by everyone. Every other method here
        // then treats the caster as native.
        String required = rule.getRequiredRace();
        if (required == null) {
            return Access.NATIVE; // race-uncoupled technique
        }
        RaceComponent raceComponent = store.getComponent(ref, RaceComponent.getComponentType());
        // An entity with no race component, or no race on it, can never be native to a
        // race-coupled technique.
        PlayerRace race = raceComponent == null ? null : raceComponent.getRace();
        // Race ids match regardless of letter case.
        if (race != null && required.equalsIgnoreCase(race.getId())) {
            return Access.NATIVE;
        }
        TechniqueConfig config = Cultivation.getTechniqueConfig().get();
        // Both the global switch and the rule's opt-in must hold. Either one alone leaves the
        // caster denied.
        if (config.isOffRaceAccessEnabled() && rule.isOffRaceAllowed()) {
            return Access.OFF_RACE;
        }
        return Access.DENIED;
    }

    /**
     * The realm a technique may be learned at for this access mode. Off-race uses the rule's explicit
     * off-race realm, or else the own-race realm shifted by the configured off-race offset.
     */
    @Nullable
    public static CultivationRealm requiredRealm(@Nonnull TechniqueRule rule, @Nonnull Access access) {
        CultivationRealm native_ = CultivationRealm.fromName(rule.getUnlockRealm());
        if (access != Access.OFF_RACE) {
            return native_;
        }
        // An explicit off-race realm takes precedence over the offset.
        CultivationRealm explicit = CultivationRealm.fromName(rule.getOffRaceUnlockRealm());
        if (explicit != null) {
            return explicit;
        }
        if (native_ == null) {
            return null;
        }
        CultivationRealm[] all = CultivationRealm.values();
        // The shift is capped at the highest realm. For example, with six realms, ordinal 4 plus
        // offset 2 yields ordinal 5.
        int shifted = Math.min(all.length - 1,
                native_.ordinal() + Cultivation.getTechniqueConfig().get().getOffRaceRealmOffset());
        return all[shifted];
    }

    // ============================================================
    // Off-race terms — only meaningful when evaluate == OFF_RACE.
    // ============================================================

    /** Multiplier on the technique's qi cost when used off-race. */
    public static float qiCostMultiplier(@Nonnull ComponentAccessor<EntityStore> store,
                                         @Nonnull Ref<EntityStore> ref,
                                         @Nonnull TechniqueRule rule) {
        if (evaluate(store, ref, rule) != Access.OFF_RACE) {
            return 1f;
        }
        float perRule = rule.getOffRaceQiCostMultiplier();
        // A negative per-rule value means "use the config default". 0 is a valid per-rule value,
        // making off-race casting cost nothing.
        return perRule >= 0f ? perRule : Cultivation.getTechniqueConfig().get().getOffRaceQiCostMultiplier();
    }

    /** Multiplier on the technique's cooldown when used off-race. */
    public static float cooldownMultiplier(@Nonnull ComponentAccessor<EntityStore> store,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nonnull TechniqueRule rule) {
        if (evaluate(store, ref, rule) != Access.OFF_RACE) {
            return 1f;
        }
        float perRule = rule.getOffRaceCooldownMultiplier();
        // Same convention as qi cost: negative falls back to config, and 0 or above is used as is.
        return perRule >= 0f ? perRule : Cultivation.getTechniqueConfig().get().getOffRaceCooldownMultiplier();
    }

    /** Per-cast fizzle chance {@code [0,100]} % when used off-race. Always {@code 0} for own-race / denied. */
    public static float failureChancePercent(@Nonnull ComponentAccessor<EntityStore> store,
                                             @Nonnull Ref<EntityStore> ref,
                                             @Nonnull TechniqueRule rule) {
        if (evaluate(store, ref, rule) != Access.OFF_RACE) {
            return 0f;
        }
        float perRule = rule.getOffRaceFailureChancePercent();
        float percent = perRule >= 0f ? perRule : Cultivation.getTechniqueConfig().get().getOffRaceFailureChancePercent();
        // An out-of-range value from either source is clamped. For example, 150 becomes 100 and -5
        // becomes 0.
        return Math.max(0f, Math.min(100f, percent));
    }

    /**
     * Roll an off-race backfire through the meridian injury system's {@code TECHNIQUE_BACKFIRE} pool
     * using the configured backfire chance. Admin-exempt.
     */
    @Nullable
    public static MeridianInjury rollOffRaceBackfire(@Nonnull ComponentAccessor<EntityStore> store,
                                                     @Nonnull Ref<EntityStore> ref,
                                                     @Nullable PlayerRef damageSource,
                                                     @Nonnull TechniqueRule rule) {
        // This does not consult evaluate, so the caller decides whether the caster is off-race.
        // Either an admin source or an admin caster skips the roll.
        if (AdminBypass.isActive(damageSource) || AdminBypass.isActive(store, ref)) {
            return null;
        }
        TechniqueConfig config = Cultivation.getTechniqueConfig().get();
        // The config value is a percent. For example, 25 becomes 0.25 before it is passed to the
        // injury roll.
        float chance = config.getOffRaceBackfireChancePercent() / 100f;
        if (chance <= 0f) {
            return null;
        }
        return MeridianInjuryManager.roll(store, ref, damageSource,
                MeridianInjuryManager.InjuryPool.TECHNIQUE_BACKFIRE, chance, "offRaceBackfire");
    }

    /**
     * Roll the off-race cast fizzle against {@link #failureChancePercent}. Admin-exempt; an
     * own-race/denied caster never fizzles.
     */
    public static boolean rollOffRaceFizzle(@Nonnull ComponentAccessor<EntityStore> store,
                                            @Nonnull Ref<EntityStore> ref,
                                            @Nullable PlayerRef damageSource,
                                            @Nonnull TechniqueRule rule) {
        // Native and denied casters get 0 here, so they return before the admin check.
        float chance = failureChancePercent(store, ref, rule) / 100f;
        if (chance <= 0f) {
            return false;
        }
        if (AdminBypass.isActive(damageSource) || AdminBypass.isActive(store, ref)) {
            return false;
        }
        // nextFloat lies in [0, 1), so a chance of 1.0 (100%) always fizzles.
        return ThreadLocalRandom.current().nextFloat() < chance;
    }
}
