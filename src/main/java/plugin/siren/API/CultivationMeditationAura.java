package plugin.siren.API;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Text;

/**
 * A cosmetic set of particles worn while meditating: it swaps the meditation aura pulses and the
 * breakthrough and advancement ritual particles for its own. Players pick one on the settings page
 * from those registered with {@link CultivationAPI#registerMeditationAura}.
 */
public final class CultivationMeditationAura {

    private final String key;
    private final String nameKey;
    private final Map<String, String> meditationTicks;
    private final String meditationTick;
    private final String breakthroughParticle;
    private final String advancementParticle;
    private final Predicate<PlayerRef> availableTo;

    private CultivationMeditationAura(@Nonnull Builder builder) {
        this.key = builder.key;
        this.nameKey = builder.nameKey;
        this.meditationTicks = Map.copyOf(builder.meditationTicks);
        this.meditationTick = builder.meditationTick;
        this.breakthroughParticle = builder.breakthroughParticle;
        this.advancementParticle = builder.advancementParticle;
        this.availableTo = builder.availableTo;
    }

    @Nonnull
    public static Builder builder(@Nonnull String key) {
        return new Builder(key);
    }

    @Nonnull
    public String getKey() {
        return key;
    }

    /** Translation key of the aura's name, or null when it has none (the key is shown instead). */
    @Nullable
    public String getNameKey() {
        return nameKey;
    }

    @Nonnull
    public Message getName() {
        return nameKey != null ? Text.of(nameKey) : Message.raw(key);
    }

    /**
     * The particle to pulse instead of the default {@code baseParticleId} (one per aura tier): a
     * replacement named for that exact id first, then the aura's general meditation particle, else
     * the default itself.
     */
    @Nonnull
    public String resolveMeditationTick(@Nonnull String baseParticleId) {
        String specific = meditationTicks.get(baseParticleId);
        if (specific != null) {
            return specific;
        }
        return meditationTick != null ? meditationTick : baseParticleId;
    }

    /** The breakthrough ritual particle, or {@code baseParticleId} when the aura keeps the default. */
    @Nonnull
    public String resolveBreakthroughParticle(@Nonnull String baseParticleId) {
        return breakthroughParticle != null ? breakthroughParticle : baseParticleId;
    }

    /** The advancement ritual particle, or {@code baseParticleId} when the aura keeps the default. */
    @Nonnull
    public String resolveAdvancementParticle(@Nonnull String baseParticleId) {
        return advancementParticle != null ? advancementParticle : baseParticleId;
    }

    /** Whether {@code playerRef} may pick this aura. A check that throws counts as no. */
    public boolean isAvailableTo(@Nonnull PlayerRef playerRef) {
        try {
            return availableTo.test(playerRef);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static final class Builder {
        private final String key;
        private String nameKey;
        private final Map<String, String> meditationTicks = new HashMap<>();
        private String meditationTick;
        private String breakthroughParticle;
        private String advancementParticle;
        private Predicate<PlayerRef> availableTo = playerRef -> true;

        private Builder(@Nonnull String key) {
            this.key = Objects.requireNonNull(key, "key");
        }

        @Nonnull
        public Builder name(@Nonnull String nameKey) {
            this.nameKey = nameKey;
            return this;
        }

        /** Replaces every meditation pulse particle. */
        @Nonnull
        public Builder meditationParticle(@Nonnull String particleId) {
            this.meditationTick = particleId;
            return this;
        }

        /** Replaces one default meditation pulse particle, e.g. one tier's. */
        @Nonnull
        public Builder meditationParticle(@Nonnull String baseParticleId, @Nonnull String particleId) {
            this.meditationTicks.put(baseParticleId, particleId);
            return this;
        }

        @Nonnull
        public Builder breakthroughParticle(@Nonnull String particleId) {
            this.breakthroughParticle = particleId;
            return this;
        }

        @Nonnull
        public Builder advancementParticle(@Nonnull String particleId) {
            this.advancementParticle = particleId;
            return this;
        }

        /** Limits who may pick the aura. Everyone by default. */
        @Nonnull
        public Builder availableTo(@Nonnull Predicate<PlayerRef> availableTo) {
            this.availableTo = availableTo;
            return this;
        }

        @Nonnull
        public CultivationMeditationAura build() {
            return new CultivationMeditationAura(this);
        }
    }
}
