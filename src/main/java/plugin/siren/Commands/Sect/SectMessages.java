/*
 * Turns result values from the sect, library, alliance, war, mission and tournament managers into
 * localisation keys and sends the matching message to a player. Each method computes a key with a
 * switch expression that yields null for SUCCESS, then sends only a non-null key through Text.of,
 * so callers can pass any result without checking it first. Several results from different
 * managers share the same server.commands.sect keys, so a player reads the same wording for the
 * same outcome. A second sendError overload wraps the SectManager mapping so an ALREADY_IN_SECT
 * result can name another player.
 */
package plugin.siren.Commands.Sect;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Mission.MissionManager;
import plugin.siren.Utils.Sect.AllianceManager;
import plugin.siren.Utils.Sect.Library.LibraryManager;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tournament.TournamentManager;
import plugin.siren.Utils.War.WarManager;

/**
 * Shared {@code /sect} reply helper: turns a manager result into a message for the player.
 * Centralised so every sub-command phrases the same outcome the same way.
 */
public final class SectMessages {

    /**
     * The constructor is private because the class only offers static helpers and is never meant
     * to be instantiated.
     */
    private SectMessages() {}

    /**
     * Send the styled message for a {@link plugin.siren.Utils.Sect.Library.LibraryManager.Result} (the Scripture
     * Library's choose / fund / redeem outcomes) to {@code player}. Every non-{@link plugin.siren.Utils.Sect.Library.LibraryManager.Result#SUCCESS}
     * result has a dedicated key; {@link plugin.siren.Utils.Sect.Library.LibraryManager.Result#SUCCESS} is a no-op.
     */
    public static void sendLibraryError(@Nonnull PlayerRef player, @Nonnull plugin.siren.Utils.Sect.Library.LibraryManager.Result result) {
        // A switch expression over an enum with no default branch must cover every constant, so
        // adding a constant to LibraryManager.Result without a case here stops the build.
        String key = switch (result) {
            // Null stands for nothing to send, and the check after the switch relies on it.
            case SUCCESS             -> null;
            case DISABLED            -> "server.cultivation.sect.library.playerMsg.disabled";
            // NOT_IN_SECT and RANK_TOO_LOW reuse the general sect command keys rather than library
            // ones, so they read the same as the SectManager and mission results of the same name.
            case NOT_IN_SECT         -> "server.commands.sect.playerMsg.notInSect";
            case RANK_TOO_LOW        -> "server.commands.sect.playerMsg.rankTooLow";
            case MAX_COMPILED        -> "server.cultivation.sect.library.playerMsg.maxCompiled";
            case NOT_ELIGIBLE        -> "server.cultivation.sect.library.playerMsg.notEligible";
            case ALREADY_SUBJECT     -> "server.cultivation.sect.library.playerMsg.alreadySubject";
            case BLOCKED             -> "server.cultivation.sect.library.playerMsg.blocked";
            // This key is shared with the war and sect mappings, so changing its text changes all
            // three outcomes.
            case INSUFFICIENT_CONTRIBUTION -> "server.commands.sect.playerMsg.insufficientContribution";
            case NOT_YET_COMPILED    -> "server.cultivation.sect.library.playerMsg.notYetCompiled";
            case ALREADY_REDEEMED    -> "server.cultivation.sect.library.playerMsg.alreadyRedeemed";
            case GRANT_FAILED        -> "server.cultivation.sect.library.playerMsg.grantFailed";
        };
        // Keys are sent with no parameters, so none of these library messages can name a technique
        // or an amount.
        if (key != null) player.sendMessage(Text.of(key));
    }

    /**
     * Send the styled message for an alliance / rivalry {@link plugin.siren.Utils.Sect.AllianceManager.Result}
     * to {@code player}. Every non-{@link plugin.siren.Utils.Sect.AllianceManager.Result#SUCCESS} result has a
     * dedicated key; {@link plugin.siren.Utils.Sect.AllianceManager.Result#SUCCESS} is a no-op.
     */
    public static void sendAllianceError(@Nonnull PlayerRef player, @Nonnull plugin.siren.Utils.Sect.AllianceManager.Result result) {
        // Alliance and rivalry outcomes share one enum; the rivalry cases further down use rival
        // keys, while the rest use ally keys.
        String key = switch (result) {
            case SUCCESS             -> null;
            case DISABLED            -> "server.commands.sect.ally.playerMsg.disabled";
            case NOT_IN_SECT         -> "server.commands.sect.playerMsg.notInSect";
            // NOT_LEADER and NO_SUCH_SECT use the general sect keys, matching the entries of the
            // same name in sendError.
            case NOT_LEADER          -> "server.commands.sect.playerMsg.notLeader";
            case NO_SUCH_SECT        -> "server.commands.sect.playerMsg.noSuchSect";
            case SELF                -> "server.commands.sect.ally.playerMsg.self";
            case ALREADY_ALLIED      -> "server.commands.sect.ally.playerMsg.alreadyAllied";
            case ALREADY_PROPOSED    -> "server.commands.sect.ally.playerMsg.alreadyProposed";
            case NO_SUCH_PROPOSAL    -> "server.commands.sect.ally.playerMsg.noSuchProposal";
            case NOT_ALLIED          -> "server.commands.sect.ally.playerMsg.notAllied";
            case SIEGE_IN_PROGRESS   -> "server.commands.sect.ally.playerMsg.siegeInProgress";
            case ON_RELATION_COOLDOWN -> "server.commands.sect.ally.playerMsg.onRelationCooldown";
            case KIND_DISABLED       -> "server.commands.sect.ally.playerMsg.kindDisabled";
            case BLOCKED_BY_RIVALRY  -> "server.commands.sect.ally.playerMsg.blockedByRivalry";
            // These three rivalry results map under the rival key branch even though they come
            // from AllianceManager.
            case ALREADY_RIVALS      -> "server.commands.sect.rival.playerMsg.alreadyRivals";
            case NOT_RIVALS          -> "server.commands.sect.rival.playerMsg.notRivals";
            case WITHDRAW_ON_COOLDOWN -> "server.commands.sect.rival.playerMsg.withdrawOnCooldown";
        };
        if (key != null) player.sendMessage(Text.of(key));
    }

    /**
     * Send the styled message for a {@link plugin.siren.Utils.War.WarManager.Result} to {@code player}. Every
     * non-{@link plugin.siren.Utils.War.WarManager.Result#SUCCESS} result has a dedicated key;
     * {@link plugin.siren.Utils.War.WarManager.Result#SUCCESS} is a no-op.
     */
    public static void sendWarError(@Nonnull PlayerRef player, @Nonnull plugin.siren.Utils.War.WarManager.Result result) {
        // No default branch here either, so every WarManager.Result constant must appear; the enum
        // has no NOT_IN_SECT case for this map to handle.
        String key = switch (result) {
            case SUCCESS             -> null;
            case DISABLED            -> "server.cultivation.war.playerMsg.disabled";
            case SELF                -> "server.cultivation.war.playerMsg.self";
            // This war key differs from the noHallOfYourOwn key that sendError uses for
            // SectManager's NO_HALL.
            case NO_HALL             -> "server.cultivation.war.playerMsg.noHall";
            case ALREADY_BESIEGED    -> "server.cultivation.war.playerMsg.alreadyBesieged";
            case ALREADY_ATTACKING   -> "server.cultivation.war.playerMsg.alreadyAttacking";
            case ON_COOLDOWN         -> "server.cultivation.war.playerMsg.onCooldown";
            case DEFENDER_OFFLINE    -> "server.cultivation.war.playerMsg.defenderOffline";
            case TOO_MANY_ACTIVE     -> "server.cultivation.war.playerMsg.tooManyActive";
            case INELIGIBLE          -> "server.cultivation.war.playerMsg.ineligible";
            // Both this result and NOT_LEADER below reuse the sect command keys instead of war
            // keys.
            case INSUFFICIENT_CONTRIBUTION -> "server.commands.sect.playerMsg.insufficientContribution";
            case BLOCKED_BY_TREATY   -> "server.cultivation.war.playerMsg.blockedByTreaty";
            case NOT_LEADER          -> "server.commands.sect.playerMsg.notLeader";
        };
        if (key != null) player.sendMessage(Text.of(key));
    }

    /**
     * Send the styled message for a {@link MissionManager.Result} to {@code player}. Every
     * non-{@link MissionManager.Result#SUCCESS} result has a dedicated key;
     * {@link MissionManager.Result#SUCCESS} is a no-op.
     */
    public static void sendMissionError(@Nonnull PlayerRef player, @Nonnull MissionManager.Result result) {
        // Mission results mostly map to keys under the mission branch, except NOT_IN_SECT and
        // RANK_TOO_LOW, which use the general sect keys.
        String key = switch (result) {
            case SUCCESS            -> null;
            case DISABLED           -> "server.commands.sect.mission.playerMsg.disabled";
            case NOT_IN_SECT        -> "server.commands.sect.playerMsg.notInSect";
            case NO_SUCH_MISSION    -> "server.commands.sect.mission.playerMsg.noSuchMission";
            case MISSION_DISABLED   -> "server.commands.sect.mission.playerMsg.missionDisabled";
            case WRONG_MISSION_KIND -> "server.commands.sect.mission.playerMsg.wrongKind";
            case WRONG_ITEM         -> "server.commands.sect.mission.playerMsg.wrongItem";
            case RANK_TOO_LOW       -> "server.commands.sect.playerMsg.rankTooLow";
            case ON_COOLDOWN        -> "server.commands.sect.mission.playerMsg.onCooldown";
        };
        if (key != null) player.sendMessage(Text.of(key));
    }

    /**
     * Send the styled message for a {@link plugin.siren.Utils.Tournament.TournamentManager.Result} to
     * {@code player}. Every non-{@link plugin.siren.Utils.Tournament.TournamentManager.Result#SUCCESS}
     * result has a dedicated key; {@link plugin.siren.Utils.Tournament.TournamentManager.Result#SUCCESS} is a no-op.
     */
    public static void sendTournamentError(@Nonnull PlayerRef player, @Nonnull plugin.siren.Utils.Tournament.TournamentManager.Result result) {
        // Tournament results follow the same pattern, reusing the sect keys for NOT_IN_SECT and
        // NOT_LEADER.
        String key = switch (result) {
            case SUCCESS            -> null;
            case DISABLED           -> "server.commands.sect.tournament.playerMsg.disabled";
            case NOT_IN_SECT        -> "server.commands.sect.playerMsg.notInSect";
            case NOT_LEADER         -> "server.commands.sect.playerMsg.notLeader";
            case ALREADY_RUNNING    -> "server.commands.sect.tournament.playerMsg.alreadyRunning";
            case ON_COOLDOWN        -> "server.commands.sect.tournament.playerMsg.onCooldown";
            case NOT_ENOUGH_ENTRANTS -> "server.commands.sect.tournament.playerMsg.notEnoughEntrants";
        };
        if (key != null) player.sendMessage(Text.of(key));
    }

    /**
     * Send the styled message for a {@link SectManager.Result} to {@code player}. Every
     * non-{@link SectManager.Result#SUCCESS} result has a dedicated key; the
     * {@link SectManager.Result#SUCCESS} case is a no-op.
     */
    public static void sendError(@Nonnull PlayerRef player, @Nonnull SectManager.Result result) {
        // Several keys here do not match their constant names, such as ABBREVIATION_TAKEN to
        // abbrTaken, CHUNK_ALREADY_CLAIMED to chunkClaimed and NO_HALL to noHallOfYourOwn, so a
        // search by constant name will not find the key.
        String key = switch (result) {
            case SUCCESS              -> null;
            case DISABLED             -> "server.commands.sect.playerMsg.disabled";
            case ALREADY_IN_SECT      -> "server.commands.sect.playerMsg.alreadyInSect";
            case NOT_IN_SECT          -> "server.commands.sect.playerMsg.notInSect";
            case NOT_LEADER           -> "server.commands.sect.playerMsg.notLeader";
            case NAME_TAKEN           -> "server.commands.sect.playerMsg.nameTaken";
            case NAME_INVALID         -> "server.commands.sect.playerMsg.nameInvalid";
            case ABBREVIATION_TAKEN   -> "server.commands.sect.playerMsg.abbrTaken";
            case ABBREVIATION_INVALID -> "server.commands.sect.playerMsg.abbrInvalid";
            case NO_SUCH_SECT         -> "server.commands.sect.playerMsg.noSuchSect";
            case NOT_INVITED          -> "server.commands.sect.playerMsg.notInvited";
            case SECT_FULL            -> "server.commands.sect.playerMsg.sectFull";
            case NOT_MANAGER          -> "server.commands.sect.playerMsg.notManager";
            case TARGET_NOT_IN_SECT   -> "server.commands.sect.playerMsg.targetNotInSect";
            case TARGET_IS_LEADER     -> "server.commands.sect.playerMsg.targetIsLeader";
            case TARGET_OUTRANKS_YOU  -> "server.commands.sect.playerMsg.targetOutranksYou";
            case JOIN_CLOSED          -> "server.commands.sect.playerMsg.joinClosed";
            case ALREADY_REQUESTED    -> "server.commands.sect.playerMsg.alreadyRequested";
            case NO_SUCH_REQUEST      -> "server.commands.sect.playerMsg.noSuchRequest";
            case VEIN_TOO_WEAK        -> "server.commands.sect.playerMsg.veinTooWeak";
            case CHUNK_ALREADY_CLAIMED    -> "server.commands.sect.playerMsg.chunkClaimed";
            case LEADER_MUST_DISBAND      -> "server.commands.sect.playerMsg.leaderMustDisband";
            case NO_HALL                  -> "server.commands.sect.playerMsg.noHallOfYourOwn";
            case UNKNOWN_BUILDING         -> "server.commands.sect.playerMsg.unknownBuilding";
            case SECT_LEVEL_TOO_LOW       -> "server.commands.sect.playerMsg.sectLevelTooLow";
            case BUILDING_LIMIT           -> "server.commands.sect.playerMsg.buildingLimit";
            case NO_BUILDING_HERE         -> "server.commands.sect.playerMsg.noBuildingHere";
            case NOT_ADJACENT             -> "server.commands.sect.playerMsg.notAdjacent";
            // This entry and the one after it are the only sect results whose keys use the full
            // word technique or inscription; the other library outcomes go through
            // sendLibraryError.
            case NOT_A_TECHNIQUE_MANUAL   -> "server.commands.sect.playerMsg.notTechniqueManual";
            case INSCRIPTION_DISABLED     -> "server.commands.sect.playerMsg.inscriptionDisabled";
            case BLOCKED                  -> "server.commands.sect.playerMsg.blocked";
            case INSUFFICIENT_CONTRIBUTION -> "server.commands.sect.playerMsg.insufficientContribution";
            case NO_SUCH_OFFER            -> "server.commands.sect.playerMsg.noSuchOffer";
            case OFFER_DISABLED           -> "server.commands.sect.playerMsg.offerDisabled";
            case RANK_TOO_LOW             -> "server.commands.sect.playerMsg.rankTooLow";
            case INVALID_OFFER            -> "server.commands.sect.playerMsg.invalidOffer";
        };
        // As in the other methods, SUCCESS leaves key null and nothing is sent.
        if (key != null) player.sendMessage(Text.of(key));
    }

    /** As above, for an act on {@code other} (when named): there ALREADY_IN_SECT means that player is in a sect. */
    public static void sendError(@Nonnull PlayerRef player, @Nonnull SectManager.Result result, @Nullable String other) {
        // The single-argument version is used unless a name is given and the result is
        // ALREADY_IN_SECT; for example, ALREADY_IN_SECT with no name still sends alreadyInSect,
        // and NOT_LEADER with a name ignores the name.
        if (other == null || result != SectManager.Result.ALREADY_IN_SECT) {
            sendError(player, result);
        } else {
            // The other player's name is passed as the player parameter, so the message refers to
            // that player rather than to the one receiving it.
            player.sendMessage(Text.of("server.commands.sect.playerMsg.otherInSect").param("player", other));
        }
    }
}
