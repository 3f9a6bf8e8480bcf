package plugin.siren.Utils.Tribulation;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.BreakthroughConfig;

/**
 * The colour band of a tribulation storm, picked from how far the cultivator has climbed: WHITE
 * through Foundation Establishment, BLUE through Nascent Soul, GOLD at Soul Formation and above.
 * CRIMSON is never reached by realm; it belongs to Ascension attempts alone.
 *
 * <p>Each band names its storm sky (a {@link BreakthroughConfig} weather key) and the particle
 * its lightning bolts use.
 */
public enum TribulationTier {
    WHITE("Cultivation_TribulationBolt_White"),
    BLUE("Cultivation_TribulationBolt_Blue"),
    GOLD("Cultivation_TribulationBolt_Gold"),
    CRIMSON("Cultivation_TribulationBolt_Crimson");

    /** Shipped fallback sky for an Ascension storm whose configured weather is blank. */
    private static final String DEFAULT_CRIMSON_WEATHER = "Cultivation_Tribulation_Crimson";

    @Nonnull
    private final String boltParticleId;

    TribulationTier(@Nonnull String boltParticleId) {
        this.boltParticleId = boltParticleId;
    }

    /**
     * The band for a cultivator's (effective) realm. A null realm, such as a player without a
     * cultivation component, gets the lowest band.
     */
    @Nonnull
    public static TribulationTier forRealm(@Nullable CultivationRealm realm) {
        if (realm == null) {
            return WHITE;
        }
        // Realms are ranked by ordinal. For example, Golden Core Formation falls between
        // Foundation Establishment and Nascent Soul, so it is BLUE.
        if (realm.ordinal() <= CultivationRealm.FOUNDATION_ESTABLISHMENT.ordinal()) {
            return WHITE;
        }
        if (realm.ordinal() <= CultivationRealm.NASCENT_SOUL.ordinal()) {
            return BLUE;
        }
        return GOLD;
    }

    /** The band of an Ascension attempt's storm. */
    @Nonnull
    public static TribulationTier forAscension() {
        return CRIMSON;
    }

    /** Particle id of this band's lightning bolt. */
    @Nonnull
    public String boltParticleId() {
        return boltParticleId;
    }

    /**
     * The Weather asset id this band's storm sky uses, read from the live config so an edit takes
     * effect without a restart.
     */
    @Nonnull
    public String weatherId(@Nonnull BreakthroughConfig config) {
        return switch (this) {
            case WHITE -> config.getTribulationStormWeatherWhite();
            case BLUE -> config.getTribulationStormWeatherBlue();
            case GOLD -> config.getTribulationStormWeatherGold();
            case CRIMSON -> {
                // Per the Ascension storm description, a blank value means the shipped crimson
                // sky.
                String configured = config.getAscensionStormWeatherCrimson();
                yield configured == null || configured.isBlank() ? DEFAULT_CRIMSON_WEATHER : configured;
            }
        };
    }
}
