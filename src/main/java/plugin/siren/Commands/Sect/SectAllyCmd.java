/*
 * Groups sect relation handling under the ally command, with propose, accept, decline, break and
 * list subcommands; running the bare command behaves like list. Each action subcommand trims its
 * arguments, calls AllianceManager with the caller's UUID, and routes any non-SUCCESS result
 * through SectMessages.sendAllianceError. Only propose and decline send their own confirmation.
 * Propose also notifies the target sect's leader when that leader is online. The shared list
 * helper first checks that alliances are enabled and that the caller is in a sect, then prints
 * current relations, received proposals and sent proposals, in that order.
 */
package plugin.siren.Commands.Sect;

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

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.API.SectRelationKind;
import plugin.siren.Utils.Sect.Alliance;
import plugin.siren.Utils.Sect.AllianceManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

public class SectAllyCmd extends AbstractPlayerCommand {

    public SectAllyCmd() {
        super("ally", "server.commands.sect.ally.desc");
        this.addSubCommand(new ProposeCmd());
        this.addSubCommand(new AcceptCmd());
        this.addSubCommand(new DeclineCmd());
        this.addSubCommand(new BreakCmd());
        this.addSubCommand(new ListCmd());
        this.requirePermission("cultivation.sect");
        this.setPermissionGroups("hytale:None");
    }

    /**
     * With no subcommand given, the bare command shows the same listing as ally list.
     */
    @Override
    protected void execute(@Nonnull CommandContext commandContext,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        list(playerRef);
    }

    /**
     * Field initializers call withRequiredArg, so both arguments are registered right after the
     * super call and before the permission setup in the constructor body.
     */
    private static final class ProposeCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> sectArg = this.withRequiredArg(
                "sect", "server.commands.sect.ally.propose.arg.sect.desc", ArgTypes.STRING);
        private final RequiredArg<String> kindArg = this.withRequiredArg(
                "kind", "server.commands.sect.ally.propose.arg.kind.desc", ArgTypes.STRING);

        private ProposeCmd() {
            super("propose", "server.commands.sect.ally.propose.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // Sect membership is checked before the kind token is parsed, so a player outside a
            // sect gets NOT_IN_SECT even when the kind is also invalid.
            Sect mine = SectManager.getSectOf(playerRef.getUuid());
            if (mine == null) {
                SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
                return;
            }
            String kindToken = kindArg.get(commandContext).trim();
            // fromToken returns null for an unrecognised token, and the trimmed input is echoed
            // back in the error.
            SectRelationKind kind = SectRelationKind.fromToken(kindToken);
            if (kind == null) {
                playerRef.sendMessage(Text.of("server.commands.sect.ally.playerMsg.invalidKind")
                        .param("input", kindToken));
                return;
            }
            String target = sectArg.get(commandContext).trim();
            // The target is looked up only to display its stored name and to find its leader.
            // proposeRelation still receives the raw trimmed text and decides the outcome, so a
            // failed lookup does not stop the call.
            Sect other = SectManager.getByName(target);
            AllianceManager.Result result = AllianceManager.proposeRelation(
                    playerRef.getUuid(), mine.getName(), target, kind);
            if (result != AllianceManager.Result.SUCCESS) {
                SectMessages.sendAllianceError(playerRef, result);
                return;
            }
            // When the lookup failed but the proposal succeeded, the confirmation falls back to
            // the name as typed.
            playerRef.sendMessage(Text.of("server.commands.sect.ally.playerMsg.proposedKind")
                    .param("sect", other != null ? other.getName() : target)
                    .param("kind", Text.of(kind.getTranslationKey())));
            if (other != null) {
                try {
                    // The leader UUID is stored as a string. A malformed value makes
                    // UUID.fromString throw IllegalArgumentException, which is swallowed so that
                    // the proposal, already recorded, still counts. The leader is only messaged
                    // when online and valid.
                    PlayerRef leader = Universe.get().getPlayer(UUID.fromString(other.getLeaderUuid()));
                    if (leader != null && leader.isValid()) {
                        leader.sendMessage(Text.of("server.commands.sect.ally.playerMsg.proposalReceivedKind")
                                .param("sect", mine.getName())
                                .param("kind", Text.of(kind.getTranslationKey())));
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    private static final class AcceptCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> sectArg = this.withRequiredArg(
                "sect", "server.commands.sect.ally.accept.arg.sect.desc", ArgTypes.STRING);

        private AcceptCmd() {
            super("accept", "server.commands.sect.ally.accept.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // On success nothing is sent from here, so any acceptance message has to come from
            // AllianceManager.
            AllianceManager.Result result = AllianceManager.acceptAlliance(
                    playerRef.getUuid(), sectArg.get(commandContext).trim());
            if (result != AllianceManager.Result.SUCCESS) {
                SectMessages.sendAllianceError(playerRef, result);
            }
        }
    }

    private static final class DeclineCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> sectArg = this.withRequiredArg(
                "sect", "server.commands.sect.ally.decline.arg.sect.desc", ArgTypes.STRING);

        private DeclineCmd() {
            super("decline", "server.commands.sect.ally.decline.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // The decline result alone decides whether the confirmation below is sent.
            AllianceManager.Result result = AllianceManager.declineAlliance(
                    playerRef.getUuid(), sectArg.get(commandContext).trim());
            if (result != AllianceManager.Result.SUCCESS) {
                SectMessages.sendAllianceError(playerRef, result);
                return;
            }
            // The argument is read and trimmed again, so the confirmation shows the sect name
            // exactly as the caller typed it.
            playerRef.sendMessage(Text.of("server.commands.sect.ally.playerMsg.declinedByYou")
                    .param("sect", sectArg.get(commandContext).trim()));
        }
    }

    private static final class BreakCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> sectArg = this.withRequiredArg(
                "sect", "server.commands.sect.ally.break.arg.sect.desc", ArgTypes.STRING);

        private BreakCmd() {
            super("break", "server.commands.sect.ally.break.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // As with accept, a successful break sends no message from this command.
            AllianceManager.Result result = AllianceManager.breakAlliance(
                    playerRef.getUuid(), sectArg.get(commandContext).trim());
            if (result != AllianceManager.Result.SUCCESS) {
                SectMessages.sendAllianceError(playerRef, result);
            }
        }
    }

    /**
     * Takes no arguments and shares the helper used by the bare ally command.
     */
    private static final class ListCmd extends AbstractPlayerCommand {
        private ListCmd() {
            super("list", "server.commands.sect.ally.list.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            list(playerRef);
        }
    }

    /**
     * Checks run in a fixed order: the alliance feature must be enabled, then the caller must
     * belong to a sect. Each failure sends a single message and returns before anything is listed.
     */
    private static void list(@Nonnull PlayerRef playerRef) {
        if (!AllianceManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.sect.ally.playerMsg.disabled"));
            return;
        }
        Sect mine = SectManager.getSectOf(playerRef.getUuid());
        if (mine == null) {
            SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
            return;
        }
        List<Alliance> rels = AllianceManager.getRelationsFor(mine);
        // An empty relation list prints one "none" line. The proposal sections below are still
        // printed regardless.
        if (rels.isEmpty()) {
            playerRef.sendMessage(Text.of("server.commands.sect.ally.playerMsg.listNone"));
        } else {
            for (Alliance a : rels) {
                playerRef.sendMessage(Text.of("server.commands.sect.ally.playerMsg.listEntry")
                        .param("sect", a.otherSide(mine.getName()))
                        .param("kind", Text.of(a.getKind().getTranslationKey())));
            }
        }
        // Map keys are shown directly as sect names. An empty map prints nothing, and there is no
        // header line for either proposal section.
        Map<String, AllianceManager.ProposalInfo> received = AllianceManager.getProposalsReceivedBy(mine);
        for (Map.Entry<String, AllianceManager.ProposalInfo> e : received.entrySet()) {
            playerRef.sendMessage(Text.of("server.commands.sect.ally.playerMsg.listReceived")
                    .param("sect", e.getKey())
                    .param("kind", Text.of(e.getValue().kind().getTranslationKey())));
        }
        // Sent proposals follow the received ones, each line showing the target sect and the
        // proposed relation kind.
        Map<String, AllianceManager.ProposalInfo> sent = AllianceManager.getProposalsSentBy(mine);
        for (Map.Entry<String, AllianceManager.ProposalInfo> e : sent.entrySet()) {
            playerRef.sendMessage(Text.of("server.commands.sect.ally.playerMsg.listSent")
                    .param("sect", e.getKey())
                    .param("kind", Text.of(e.getValue().kind().getTranslationKey())));
        }
    }
}
