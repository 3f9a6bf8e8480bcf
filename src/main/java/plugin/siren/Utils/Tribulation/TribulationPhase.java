package plugin.siren.Utils.Tribulation;

import javax.annotation.Nullable;

/**
 * The observable phase of a tribulation, each with the world-event signal id it sends
 * to the running tribulation world event ({@link TribulationWorldEvent}).
 */
public enum TribulationPhase {
    /** The ritual is gathering power and has not struck yet. Sends no signal. */
    GATHERING(null),
    /** The first strike of the ritual. */
    FIRST_STRIKE("cultivation_tribulation_first_strike"),
    /** The final phase of the tribulation. */
    FINAL("cultivation_tribulation_final_phase"),
    /** Climax: the tribulation was endured. */
    ENDURED("cultivation_tribulation_endured"),
    /** Climax: the tribulation is broken. */
    BROKEN("cultivation_tribulation_broken");

    /** The world-event signal id, or {@code null} when this phase sends none. */
    @Nullable
    private final String signalId;

    /**
     * A null id marks a phase that sends nothing. Only GATHERING uses it.
     */
    TribulationPhase(@Nullable String signalId) {
        this.signalId = signalId;
    }

    /** @return the world-event signal id this phase sends, or {@code null} when there is none. */
    @Nullable
    public String getSignalId() {
        // TribulationWorldEvent.signal returns early on null, so GATHERING never reaches the
        // running event.
        return signalId;
    }
}
