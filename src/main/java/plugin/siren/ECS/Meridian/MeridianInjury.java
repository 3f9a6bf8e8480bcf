package plugin.siren.ECS.Meridian;

import javax.annotation.Nonnull;

/**
 * The kinds of Meridian Injury a cultivator can carry. Each kind hinders one part of cultivation,
 * scaled by the injury's rolled magnitude (see MeridianConfig for the bands and the strength of
 * each effect at full magnitude):
 * <ul>
 *   <li>{@link #CRACKED_DANTIAN} lowers the Qi ceiling; Qi held above it spills away.</li>
 *   <li>{@link #BLOCKED_MERIDIANS} slows the Qi gathered while meditating.</li>
 *   <li>{@link #SCORCHED_CHANNELS} raises the Qi cost of techniques.</li>
 *   <li>{@link #SHAKEN_HEART_VESSEL} makes trials drain composure faster.</li>
 *   <li>{@link #BLOOD_STASIS} weakens the healing the cultivator receives.</li>
 * </ul>
 * Saved injuries are stored by name, but the pending cleanse target is stored as an ordinal, so
 * constants must only ever be appended.
 */
public enum MeridianInjury {
    CRACKED_DANTIAN("server.cultivation.meridian.injury.crackedDantian"),
    BLOCKED_MERIDIANS("server.cultivation.meridian.injury.blockedMeridians"),
    SCORCHED_CHANNELS("server.cultivation.meridian.injury.scorchedChannels"),
    SHAKEN_HEART_VESSEL("server.cultivation.meridian.injury.shakenHeartVessel"),
    BLOOD_STASIS("server.cultivation.meridian.injury.bloodStasis");

    private final String nameKey;

    MeridianInjury(String nameKey) {
        this.nameKey = nameKey;
    }

    /** Translation key of the injury's display name. */
    @Nonnull
    public String getNameKey() {
        return nameKey;
    }
}
