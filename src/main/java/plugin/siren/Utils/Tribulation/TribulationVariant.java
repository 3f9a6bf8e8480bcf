package plugin.siren.Utils.Tribulation;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.BreakthroughConfig;

/**
 * The themed bolt a tribulation strike presents, banded from the player's dao
 * element; players without an element keep lightning. The mapping is total over
 * every element, so the compiler flags any new element until it is banded here.
 * Only the presentation (particle and sound) varies.
 */
public enum TribulationVariant {
    /**
     * The default storm-bolt. {@code particleId} is left null so {@link #boltParticleId}
     * falls back to the tier's bolt particle.
     */
    LIGHTNING(null, "SFX_Global_Weather_Thunder"),

    ICE("Cultivation_TribulationBolt_Ice", "SFX_Ice_Bolt_Death"),

    VOICES("Cultivation_TribulationBolt_Voices", "SFX_Emit_Forgotten_Whispers"),

    EARTH("Cultivation_TribulationBolt_Earth", "SFX_Golem_Earth_Slam_Impact"),

    FIRE("Cultivation_TribulationBolt_Fire", "SFX_Staff_Flame_Fireball_Impact"),

    METAL("Cultivation_TribulationBolt_Metal", "SFX_Longsword_Steel_Impact"),

    WIND("Cultivation_TribulationBolt_Wind", "SFX_Emit_Wind_Gusts"),

    POISON("Cultivation_TribulationBolt_Poison", "SFX_Scarak_Seeker_Spitball_Death"),

    VOID("Cultivation_TribulationBolt_Void", "SFX_Eye_Void_Attack_Blast"),

    FROST("Cultivation_TribulationBolt_Frost", "SFX_Golem_Frost_Slam_Impact");

    /**
     * Null for {@link #LIGHTNING} (uses the tier's bolt); a particle asset id otherwise.
     */
    @Nullable
    private final String particleId;
    /** Default impact sound, overridable per variant in {@link BreakthroughConfig}. */
    @Nonnull
    private final String defaultSoundEventId;

    TribulationVariant(@Nullable String particleId, @Nonnull String defaultSoundEventId) {
        this.particleId = particleId;
        this.defaultSoundEventId = defaultSoundEventId;
    }

    /**
     * Band a dao element to its bolt variant. Total over every element.
     *
     * @param element the player's chosen dao element, or {@code null} when there is none
     * @return the matching variant, lightning when {@code element} is {@code null}
     */
    @Nonnull
    public static TribulationVariant forElement(@Nullable DaoElement element) {
        if (element == null) {
            return LIGHTNING;
        }
        return switch (element) {
            // Variant names do not always match element names. Water draws ICE, wood draws VOICES
            // and ice draws FROST. DUCK gets the default bolt, as does a missing element.
            case WATER -> ICE;
            case EARTH -> EARTH;
            case WOOD -> VOICES;
            case FIRE -> FIRE;
            case METAL -> METAL;
            case WIND -> WIND;
            case POISON -> POISON;
            case VOID -> VOID;
            case ICE -> FROST;
            case LIGHTNING -> LIGHTNING;
            case DUCK -> LIGHTNING;
        };
    }

    /**
     * Resolve the bolt a player draws at every tribulation strike.
     *
     * <p>Lightning unless BOTH variants are enabled AND the player has dao state.
     *
     * @param dao             the player's dao state, or {@code null} when none is attached
     * @param variantsEnabled whether element variants are enabled
     * @return the variant to present
     */
    @Nonnull
    public static TribulationVariant resolve(@Nullable DaoComponent dao, boolean variantsEnabled) {
        // Both conditions are needed. With variants off, every player draws lightning whatever
        // their element.
        if (!variantsEnabled || dao == null) {
            return LIGHTNING;
        }
        // A dao with no chosen element still gives lightning through forElement.
        return forElement(dao.getChosenElement());
    }

    /**
     * The particle a bolt of this variant spawns. Lightning defers to the tier's
     * bolt particle; every other variant uses its custom bolt.
     */
    @Nonnull
    public String boltParticleId(@Nonnull TribulationTier tier) {
        // Only LIGHTNING has a null particleId, so only it follows the tier.
        return particleId == null ? tier.boltParticleId() : particleId;
    }

    /**
     * The impact sound for this variant, with the operator's per-variant override
     * applied over the built-in default.
     */
    @Nonnull
    public String soundEventId(@Nonnull BreakthroughConfig config) {
        String configured = switch (this) {
            // Lightning has no config override and always uses its built-in thunder sound.
            case LIGHTNING -> null;
            case ICE -> config.getTribulationVariantSoundIce();
            case VOICES -> config.getTribulationVariantSoundVoices();
            case EARTH -> config.getTribulationVariantSoundEarth();
            case FIRE -> config.getTribulationVariantSoundFire();
            case METAL -> config.getTribulationVariantSoundMetal();
            case WIND -> config.getTribulationVariantSoundWind();
            case POISON -> config.getTribulationVariantSoundPoison();
            case VOID -> config.getTribulationVariantSoundVoid();
            case FROST -> config.getTribulationVariantSoundFrost();
        };
        // A null or blank override, such as "  ", falls back to the built-in sound.
        return configured == null || configured.isBlank() ? defaultSoundEventId : configured;
    }
}
