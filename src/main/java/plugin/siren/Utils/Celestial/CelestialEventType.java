package plugin.siren.Utils.Celestial;

import javax.annotation.Nonnull;

/**
 * A server-wide celestial event definition. The four built-in types ({@link #SPIRIT_TIDE_ID}
 * etc.) are registered by {@link CelestialManager}; other types can be added via {@link
 * CelestialManager#registerEventType(CelestialEventType)}.
 *
 * <p>This is a catalog entry, not a running instance - the active instance is tracked inside
 * {@link CelestialManager}.
 *
 * @param enabled when false, this type is never picked by the natural scheduler; it can still be
 *     started explicitly via {@link CelestialManager#startEvent}
 */
public record CelestialEventType(
        @Nonnull String id,
        @Nonnull String nameKey,
        @Nonnull String weatherId,
        float durationMinutes,
        float weight,
        boolean enabled
) {

    /**
     * The multiplier and overlay accessors in CelestialManager compare the active type's id
     * against these exact strings, so renaming one detaches its effects.
     */
    public static final String SPIRIT_TIDE_ID = "spirit_tide";
    public static final String METEOR_SHOWER_ID = "meteor_shower";
    public static final String BLOOD_MOON_ID = "blood_moon";
    public static final String STARFALL_CONVERGENCE_ID = "starfall_convergence";

}
