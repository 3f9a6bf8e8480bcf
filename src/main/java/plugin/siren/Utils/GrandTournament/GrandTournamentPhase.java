package plugin.siren.Utils.GrandTournament;

/**
 * Lifecycle of the global Grand Tournament.
 */
public enum GrandTournamentPhase {
    /** No tournament exists; a fresh registration window may be opened. */
    IDLE,
    /** Registration is open; players may enroll until the window closes. */
    REGISTRATION,
    /** Bracket is running (rounds before the final). */
    IN_PROGRESS,
    /** Bracket is running (the final match for the championship). */
    FINALS,
    /** The bracket has concluded. Next action is openRegistration. */
    COMPLETE
}
