package plugin.siren.ECS.Technique;

import javax.annotation.Nonnull;

import plugin.siren.Utils.TechniqueChargeManager;

/**
 * Adapts a {@link ChargedTechniqueEffect} to the plain {@link TechniqueEffect} a {@link Technique}
 * carries. The first cast starts gathering; the effect itself runs only when the charge is
 * released (a second press, the charge reaching its end, or the Qi running out).
 */
public final class ChargedTechnique {

    private ChargedTechnique() {
    }

    @Nonnull
    public static TechniqueEffect of(@Nonnull ChargedTechniqueEffect effect) {
        // The returned effect only starts the charge. TechniqueManager sees the technique still
        // charging afterwards and leaves mastery and the perform event to the release.
        return ctx -> TechniqueChargeManager.start(ctx, effect);
    }
}
