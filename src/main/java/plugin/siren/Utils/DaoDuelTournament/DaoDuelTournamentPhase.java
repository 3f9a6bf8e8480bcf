/*
 * The tournament's lifecycle phases. The data class stores a constant's name.
 */
package plugin.siren.Utils.DaoDuelTournament;

public enum DaoDuelTournamentPhase {
    IDLE,
    REGISTRATION,
    IN_PROGRESS,
    FINALS,
    COMPLETE
}
