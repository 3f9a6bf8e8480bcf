package plugin.siren.Utils;

import javax.annotation.Nonnull;

/**
 * How far a cultivator's spirit sense has opened, worked out by {@link SpiritSenseRange#stageOf}.
 */
public enum SpiritSenseStage {
    /** Not yet able to sense veins. */
    LOCKED("server.cultivation.sense.stage.locked"),
    /** Senses a vein's tier and roughly how full it feels. */
    QUALITATIVE("server.cultivation.sense.stage.qualitative"),
    /** Reads exact Qi, sees the veins around on the map and finds hidden caches. */
    PRECISE("server.cultivation.sense.stage.precise");

    private final String translationKey;

    SpiritSenseStage(String translationKey) {
        this.translationKey = translationKey;
    }

    @Nonnull
    public String getTranslationKey() {
        return translationKey;
    }

    /** True for every stage past {@link #LOCKED}. */
    public boolean isUnlocked() {
        return this != LOCKED;
    }

    public boolean isPrecise() {
        return this == PRECISE;
    }
}
