package plugin.siren.ECS.Technique;

import javax.annotation.Nonnull;

/**
 * The effect of a charged technique, run on release with the {@link Charge} that was gathered.
 * Wrap it with {@link ChargedTechnique#of} to register it as a {@link TechniqueEffect}.
 */
@FunctionalInterface
public interface ChargedTechniqueEffect {

    void execute(@Nonnull TechniqueContext ctx, @Nonnull Charge charge);

    /**
     * What the caster gathered before release.
     *
     * @param ratio       the power the release carries: 0..ChargePowerAtFull across the normal
     *                    charge, rising toward OverchargePowerAtFull through the overcharge band
     * @param seconds     how long the charge was held
     * @param overcharged how deep into the overcharge band the release came, 0 when it never
     *                    entered it and 1 at the art's OverchargeMaxSeconds
     */
    record Charge(float ratio, float seconds, float overcharged) {
    }
}
