package plugin.siren.Utils.Rift;

import javax.annotation.Nullable;

/**
 * The lifecycle phases of a single Void Rift.
 * <p>
 * Every phase except {@link #OPENING} carries a world-event signal id; see {@link RiftWorldEvent} for
 * how it is fired.
 */
public enum RiftPhase {
    /**
     * No signal: signal() returns before looking up any event, so nothing is sent for this phase.
     */
    OPENING(null),
    ASSAULT("cultivation_voidrift_assault"),
    WARDEN("cultivation_voidrift_warden"),
    SEALED("cultivation_voidrift_sealed"),
    COLLAPSED("cultivation_voidrift_collapsed");

    /** World-event signal id for this phase, or {@code null} if it has no event signal. */
    private final String signalId;

    RiftPhase(@Nullable String signalId) {
        this.signalId = signalId;
    }

    @Nullable
    public String getSignalId() {
        return signalId;
    }
}
