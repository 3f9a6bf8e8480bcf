/*
 * Implements party commands over PartyManager. The bare command lists the caller's party with each
 * member's online status, and eight subcommands create, invite, accept, decline, leave, kick,
 * promote and disband. Each subcommand calls one manager method and sends its own confirmation
 * only on SUCCESS, with failures turned into messages by sendError. kick and promote take a name
 * as text and map it to a member UUID through resolveMember. That method falls back from the
 * manager's stored names to the current names of members who are online.
 */
package plugin.siren.Commands.Cultivation.Party;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Party.Party;
import plugin.siren.Utils.Party.PartyManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation party [create|invite|accept|decline|leave|kick|promote|disband]} - small
 * groups that enter dungeons together. A bare {@code party} lists your party.
 */
public class PartyCmd extends AbstractPlayerCommand {

    public PartyCmd() {
        super("party", "server.commands.cultivation.party.desc");
        addSubCommand(new CreateCmd());
        addSubCommand(new InviteCmd());
        addSubCommand(new AcceptCmd());
        addSubCommand(new DeclineCmd());
        addSubCommand(new LeaveCmd());
        addSubCommand(new KickCmd());
        addSubCommand(new PromoteCmd());
        addSubCommand(new DisbandCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Only the listing checks the feature switch here. When it is off, the caller gets the
        // DISABLED message and no party data.
        if (!PartyManager.isEnabled()) {
            sendError(playerRef, PartyManager.Result.DISABLED);
            return;
        }
        // No party gives a single noParty line instead of an empty header.
        Party party = PartyManager.getParty(playerRef.getUuid());
        if (party == null) {
            playerRef.sendMessage(Text.of("server.cultivation.party.playerMsg.noParty"));
            return;
        }
        // The header shows the current size against the configured maximum, read from the party
        // config on each call.
        playerRef.sendMessage(Text.of("server.cultivation.party.playerMsg.header")
                .param("count", String.valueOf(party.size()))
                .param("max", String.valueOf(Cultivation.getPartyConfig().get().getPartyMaxSize())));
        // Members are listed in join order; the leader gets their own line key.
        for (UUID member : party.getMembers()) {
            // Each member is looked up among online players; a stale reference counts as offline.
            PlayerRef online = Universe.get().getPlayer(member);
            boolean isOnline = online != null && online.isValid();
            // Offline members fall back to the name stored in the party. String.valueOf turns a
            // missing stored name into the text null rather than throwing.
            String name = isOnline ? online.getUsername() : String.valueOf(party.getMemberName(member));
            // The leader's line uses its own key but shares the player and status parameters with
            // member lines.
            String key = party.isLeader(member)
                    ? "server.cultivation.party.playerMsg.leaderEntry"
                    : "server.cultivation.party.playerMsg.memberEntry";
            playerRef.sendMessage(Text.of(key)
                    .param("player", name)
                    .param("status", Text.of(isOnline
                            ? "server.cultivation.party.status.online"
                            : "server.cultivation.party.status.offline")));
        }
    }

    private static final class CreateCmd extends AbstractPlayerCommand {
        private CreateCmd() {
            super("create", "server.commands.cultivation.party.create.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The caller's UUID and username are both handed to the manager. The success line is
            // sent only on SUCCESS.
            PartyManager.Result result = PartyManager.create(playerRef.getUuid(), playerRef.getUsername());
            if (result != PartyManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.cultivation.party.playerMsg.created"));
        }
    }

    private static final class InviteCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.cultivation.party.arg.player.desc", ArgTypes.PLAYER_REF);

        private InviteCmd() {
            super("invite", "server.commands.cultivation.party.invite.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            PlayerRef target = playerArg.get(context);
            // The target must be online and valid because they receive the invite message below.
            if (target == null || !target.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.party.playerMsg.targetOffline"));
                return;
            }
            // The inviter's UUID and name go to the manager together with the target's UUID.
            // Failures come back as Results and are reported by sendError.
            PartyManager.Result result = PartyManager.invite(playerRef.getUuid(), playerRef.getUsername(), target.getUuid());
            if (result != PartyManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.cultivation.party.playerMsg.inviteSent")
                    .param("player", target.getUsername()));
            // The expiry shown to the target is read from the party config at send time and
            // rounded to whole seconds.
            target.sendMessage(Text.of("server.cultivation.party.playerMsg.inviteReceived")
                    .param("player", playerRef.getUsername())
                    .param("seconds", String.valueOf(Math.round(Cultivation.getPartyConfig().get().getPartyInviteExpirySeconds()))));
        }
    }

    private static final class AcceptCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.cultivation.party.arg.player.desc", ArgTypes.PLAYER_REF);

        private AcceptCmd() {
            super("accept", "server.commands.cultivation.party.accept.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            PlayerRef inviter = playerArg.get(context);
            // Only null is rejected, so an invite from a player who has since disconnected can
            // still be accepted.
            if (inviter == null) {
                playerRef.sendMessage(Text.of("server.cultivation.party.playerMsg.targetOffline"));
                return;
            }
            // The joiner's UUID and name are both handed over, as with create.
            PartyManager.Result result = PartyManager.accept(playerRef.getUuid(), playerRef.getUsername(), inviter.getUuid());
            if (result != PartyManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            // The existing members were told by the manager; the new member gets their own line.
            playerRef.sendMessage(Text.of("server.cultivation.party.playerMsg.joined")
                    .param("player", inviter.getUsername()));
        }
    }

    private static final class DeclineCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.cultivation.party.arg.player.desc", ArgTypes.PLAYER_REF);

        private DeclineCmd() {
            super("decline", "server.commands.cultivation.party.decline.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            PlayerRef inviter = playerArg.get(context);
            // A disconnected inviter is allowed here too. They are messaged only while their
            // reference is still valid.
            if (inviter == null) {
                playerRef.sendMessage(Text.of("server.cultivation.party.playerMsg.targetOffline"));
                return;
            }
            PartyManager.Result result = PartyManager.decline(playerRef.getUuid(), inviter.getUuid());
            if (result != PartyManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.cultivation.party.playerMsg.declined")
                    .param("player", inviter.getUsername()));
            if (inviter.isValid()) {
                inviter.sendMessage(Text.of("server.cultivation.party.playerMsg.declinedByTarget")
                        .param("player", playerRef.getUsername()));
            }
        }
    }

    private static final class LeaveCmd extends AbstractPlayerCommand {
        private LeaveCmd() {
            super("leave", "server.commands.cultivation.party.leave.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Only the caller is messaged here, and only on SUCCESS.
            PartyManager.Result result = PartyManager.leave(playerRef.getUuid());
            if (result != PartyManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.cultivation.party.playerMsg.left"));
        }
    }

    /**
     * Takes the member's name as text rather than an online player, so an offline member can be
     * removed too.
     */
    private static final class KickCmd extends AbstractPlayerCommand {
        /**
         * A plain string rather than a player reference, matched by resolveMember against the
         * caller's party.
         */
        private final RequiredArg<String> playerArg =
                withRequiredArg("player", "server.commands.cultivation.party.arg.member.desc", ArgTypes.STRING);

        private KickCmd() {
            super("kick", "server.commands.cultivation.party.kick.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // A name that matches no member is reported as NOT_IN_PARTY if the caller has no party
            // at all, and as TARGET_NOT_IN_PARTY otherwise.
            UUID target = resolveMember(playerRef, playerArg.get(context));
            if (target == null) {
                sendError(playerRef, PartyManager.getParty(playerRef.getUuid()) == null
                        ? PartyManager.Result.NOT_IN_PARTY : PartyManager.Result.TARGET_NOT_IN_PARTY);
                return;
            }
            // Nothing is sent from this command on SUCCESS; only a failure produces a message.
            PartyManager.Result result = PartyManager.kick(playerRef.getUuid(), target);
            if (result != PartyManager.Result.SUCCESS) {
                sendError(playerRef, result);
            }
        }
    }

    private static final class PromoteCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> playerArg =
                withRequiredArg("player", "server.commands.cultivation.party.arg.member.desc", ArgTypes.STRING);

        private PromoteCmd() {
            super("promote", "server.commands.cultivation.party.promote.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Resolved the same way as kick, so an offline member can be promoted by the name
            // stored for them.
            UUID target = resolveMember(playerRef, playerArg.get(context));
            if (target == null) {
                sendError(playerRef, PartyManager.getParty(playerRef.getUuid()) == null
                        ? PartyManager.Result.NOT_IN_PARTY : PartyManager.Result.TARGET_NOT_IN_PARTY);
                return;
            }
            // As with kick, success produces no message from this command.
            PartyManager.Result result = PartyManager.promote(playerRef.getUuid(), target);
            if (result != PartyManager.Result.SUCCESS) {
                sendError(playerRef, result);
            }
        }
    }

    private static final class DisbandCmd extends AbstractPlayerCommand {
        private DisbandCmd() {
            super("disband", "server.commands.cultivation.party.disband.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Only a failure Result is reported here; success sends nothing from this command.
            PartyManager.Result result = PartyManager.disband(playerRef.getUuid());
            if (result != PartyManager.Result.SUCCESS) {
                sendError(playerRef, result);
            }
        }
    }

    /**
     * A member of the caller's party named by the name they joined with, or by their current
     * name if they are online. Null when neither matches.
     */
    private static UUID resolveMember(@Nonnull PlayerRef self, String raw) {
        // Blank input matches nothing, so kick and promote fall through to their own party check.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // The manager's name lookup is tried first, with the text exactly as given.
        UUID byName = PartyManager.findMemberByName(self.getUuid(), raw);
        if (byName != null) {
            return byName;
        }
        // Without a party there are no members to compare against online names.
        Party party = PartyManager.getParty(self.getUuid());
        if (party == null) {
            return null;
        }
        for (UUID member : party.getMembers()) {
            PlayerRef online = Universe.get().getPlayer(member);
            // The fallback compares each valid online member's current name with the trimmed text,
            // ignoring case, and returns the first match.
            if (online != null && online.isValid() && online.getUsername().equalsIgnoreCase(raw.trim())) {
                return member;
            }
        }
        return null;
    }

    /** Maps a failure to its message. SUCCESS sends nothing. */
    private static void sendError(@Nonnull PlayerRef playerRef, @Nonnull PartyManager.Result result) {
        // As a switch expression without a default, it must list each PartyManager.Result
        // constant, so a new constant needs a key here before the code compiles. SUCCESS maps to
        // null and sends nothing.
        String key = switch (result) {
            case SUCCESS -> null;
            case DISABLED -> "server.cultivation.party.playerMsg.disabled";
            case SELF -> "server.cultivation.party.playerMsg.self";
            case ALREADY_IN_PARTY -> "server.cultivation.party.playerMsg.alreadyInParty";
            case TARGET_IN_PARTY -> "server.cultivation.party.playerMsg.targetInParty";
            case NOT_IN_PARTY -> "server.cultivation.party.playerMsg.notInParty";
            case NOT_LEADER -> "server.cultivation.party.playerMsg.notLeader";
            case PARTY_FULL -> "server.cultivation.party.playerMsg.partyFull";
            case NO_INVITE -> "server.cultivation.party.playerMsg.noInvite";
            case TARGET_NOT_IN_PARTY -> "server.cultivation.party.playerMsg.targetNotInParty";
        };
        if (key != null) {
            playerRef.sendMessage(Text.of(key));
        }
    }
}
