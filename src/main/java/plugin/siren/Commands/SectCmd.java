/*
 * Routes the sect command and its many subcommands. Run bare, it opens the sect page. Each leaf
 * reads its arguments, calls one SectManager operation (or a MissionManager or TournamentManager
 * one) keyed by the caller's UUID, and passes the returned Result to report. report sends the
 * refusal message and returns false, so most leaves follow one shape: act, stop unless the result
 * is SUCCESS, then look the sect up again and broadcast or confirm. Names are resolved through
 * nameOf and the resolve helpers, which try online players and then the cultivation leaderboard.
 * Chunk-based actions use chunkOf on the caller's position. Inscribe and donate remove items only
 * after the manager accepts; pavilion buy adds goods first and takes them back if payment fails.
 */
package plugin.siren.Commands;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.SectBanner;
import plugin.siren.Commands.Sect.SectAllyCmd;
import plugin.siren.Commands.Sect.SectLibraryCmd;
import plugin.siren.Commands.Sect.SectMessages;
import plugin.siren.Commands.Sect.SectRivalCmd;
import plugin.siren.Commands.Sect.SectWarCmd;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.SectBuildingType;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Config.SectMissionType;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Manual.ManualRegistry;
import plugin.siren.Utils.Mission.MissionManager;
import plugin.siren.Utils.Sect.PavilionOffer;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectBuilding;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.SpiritVeinManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tournament.TournamentManager;
import plugin.siren.Utils.UI.SectUIPage;

/**
 * {@code /sect} — found, run and grow a sect. Run bare, it opens the sect page. Its subcommands
 * cover the roster (invitations, applications, ranks), the hall and its buildings, the sect's
 * identity (name, tag, motto, banner, Dao, join policy), inscription, donations and the pavilion,
 * plus the ally, war, rival, library and tournament commands.
 */
public class SectCmd extends AbstractPlayerCommand {

    /** The item a donation or upkeep payment must be. */
    private static final String SPIRIT_STONE_ITEM_ID = "Cultivation_SpiritStone";

    /**
     * Registers every subcommand. TrustCmd appears twice, once built as trust and once as untrust.
     * The ally, war, rival and library subcommands come from their own classes and are added after
     * the ones defined in this file.
     */
    public SectCmd() {
        super("sect", "server.commands.sect.desc");
        this.addAliases("sects");
        this.addSubCommand(new CreateCmd());
        this.addSubCommand(new DisbandCmd());
        this.addSubCommand(new InfoCmd());
        this.addSubCommand(new ListCmd());
        this.addSubCommand(new InviteCmd());
        this.addSubCommand(new JoinCmd());
        this.addSubCommand(new RequestCmd());
        this.addSubCommand(new AcceptCmd());
        this.addSubCommand(new RejectCmd());
        this.addSubCommand(new LeaveCmd());
        this.addSubCommand(new KickCmd());
        this.addSubCommand(new PromoteCmd());
        this.addSubCommand(new DemoteCmd());
        this.addSubCommand(new TransferCmd());
        this.addSubCommand(new RenameCmd());
        this.addSubCommand(new TagCmd());
        this.addSubCommand(new MottoCmd());
        this.addSubCommand(new PolicyCmd());
        this.addSubCommand(new ClaimCmd());
        this.addSubCommand(new UnclaimCmd());
        this.addSubCommand(new DaoCmd());
        this.addSubCommand(new BannerCmd());
        this.addSubCommand(new BuildingCmd());
        this.addSubCommand(new InscribeCmd());
        this.addSubCommand(new DonateCmd());
        this.addSubCommand(new PavilionCmd());
        this.addSubCommand(new TrustCmd(true));
        this.addSubCommand(new TrustCmd(false));
        this.addSubCommand(new TournamentCmd());
        this.addSubCommand(new MissionCmd());
        this.addSubCommand(new SectAllyCmd());
        this.addSubCommand(new SectWarCmd());
        this.addSubCommand(new SectRivalCmd());
        this.addSubCommand(new SectLibraryCmd());
        this.requirePermission("cultivation.sect");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Disabled sects are refused before the page opens. A caller without a Player component
        // gets neither the page nor a message.
        if (!SectManager.isEnabled()) {
            SectMessages.sendError(playerRef, SectManager.Result.DISABLED);
            return;
        }
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player != null) {
            player.getPageManager().openCustomPage(ref, store, new SectUIPage(playerRef));
        }
    }

    /** Base of every leaf subcommand: same permission, same group. */
    private abstract static class Sub extends AbstractPlayerCommand {
        /**
         * The description key is derived from the subcommand name: Sub("kick") uses
         * server.commands.sect.kick.desc. Every subclass shares the cultivation.sect permission.
         */
        Sub(@Nonnull String name) {
            super(name, "server.commands.sect." + name + ".desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }
    }

    // ---- Founding and membership -------------------------------------------------

    private static final class CreateCmd extends Sub {
        private final RequiredArg<String> nameArg = this.withRequiredArg(
                "name", "server.commands.sect.create.arg.name.desc", ArgTypes.STRING);

        private CreateCmd() {
            super("create");
            this.addAliases("found");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The name is trimmed before the call, so the confirmation names the sect exactly as
            // SectManager received it.
            String name = nameArg.get(ctx).trim();
            if (report(playerRef, SectManager.create(playerRef.getUuid(), name))) {
                playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.created").param("sect", name));
            }
        }
    }

    private static final class DisbandCmd extends Sub {
        private DisbandCmd() {
            // The only chat output is report's refusal. A successful disband is announced
            // elsewhere, as the comment below says.
            super("disband");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The disbanded broadcast reaches every member, the leader included.
            report(playerRef, SectManager.disband(playerRef.getUuid()));
        }
    }

    private static final class InfoCmd extends Sub {
        private InfoCmd() {
            super("info");
            // The usage variant adds the form that names a sect. The bare form describes the
            // caller's own sect.
            this.addUsageVariant(new InfoNamedCmd());
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Disabled sects are refused first. A caller in no sect gets NOT_IN_SECT, and the
            // overview is sent only when a sect is found.
            if (!SectManager.isEnabled()) {
                SectMessages.sendError(playerRef, SectManager.Result.DISABLED);
                return;
            }
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            if (sect == null) {
                SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
                return;
            }
            sendInfo(playerRef, sect);
        }
    }

    private static final class InfoNamedCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> sectArg = this.withRequiredArg(
                "sect", "server.commands.sect.info.arg.sect.desc", ArgTypes.STRING);

        private InfoNamedCmd() {
            // Built with a description only, because it serves as the named usage variant of info
            // and adds the sect argument to that form.
            super("server.commands.sect.info.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!SectManager.isEnabled()) {
                SectMessages.sendError(playerRef, SectManager.Result.DISABLED);
                return;
            }
            // The sect argument is passed to getByName as typed, without trimming. Any lookup that
            // fails is reported as NO_SUCH_SECT.
            Sect sect = SectManager.getByName(sectArg.get(ctx));
            if (sect == null) {
                SectMessages.sendError(playerRef, SectManager.Result.NO_SUCH_SECT);
                return;
            }
            sendInfo(playerRef, sect);
        }
    }

    private static final class ListCmd extends Sub {
        private ListCmd() {
            super("list");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!SectManager.isEnabled()) {
                SectMessages.sendError(playerRef, SectManager.Result.DISABLED);
                return;
            }
            // With no sects at all, a single notice replaces the header and rows.
            var sects = SectManager.getAll();
            if (sects.isEmpty()) {
                playerRef.sendMessage(Text.of("server.commands.sect.list.playerMsg.none"));
                return;
            }
            // The header carries the sect count. It is followed by one row per sect with its
            // tagged name, member count, level and translated join policy.
            playerRef.sendMessage(Text.of("server.commands.sect.list.playerMsg.header").param("count", sects.size()));
            for (Sect sect : sects) {
                playerRef.sendMessage(Text.of("server.commands.sect.list.playerMsg.row")
                        .param("sect", displayName(sect))
                        .param("members", sect.getMemberUuids().size())
                        .param("level", sect.getLevel())
                        .param("policy", Text.of(policyKey(sect.getJoinPolicy()))));
            }
        }
    }

    private static final class InviteCmd extends Sub {
        private final RequiredArg<PlayerRef> playerArg = this.withRequiredArg(
                "player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        private InviteCmd() {
            super("invite");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            PlayerRef target = playerArg.get(ctx);
            // The target's username goes to report, so a refusal such as ALREADY_IN_SECT names the
            // invited player rather than the caller.
            if (!report(playerRef, SectManager.invite(playerRef.getUuid(), target.getUuid()), target.getUsername())) return;
            // The sect is looked up after the invite succeeded. The empty-name fallback applies
            // only if that lookup comes back empty.
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            String sectName = sect == null ? "" : sect.getName();
            playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.invited")
                    .param("player", target.getUsername()));
            // The invitation notice is sent only while the target is still valid. The expiry it
            // shows comes from the sect config at the time of sending.
            if (target.isValid()) {
                target.sendMessage(Text.of("server.commands.sect.playerMsg.inviteReceived")
                        .param("sect", sectName)
                        .param("player", playerRef.getUsername())
                        .param("seconds", Cultivation.getSectConfig().get().getSectInviteExpirySeconds()));
            }
        }
    }

    private static final class JoinCmd extends Sub {
        private final RequiredArg<String> sectArg = this.withRequiredArg(
                "sect", "server.commands.sect.join.arg.sect.desc", ArgTypes.STRING);

        private JoinCmd() {
            super("join");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The name is trimmed before joining. After a successful join, the sect is fetched
            // again through the caller's membership, so the broadcast uses the stored sect name.
            String name = sectArg.get(ctx).trim();
            if (!report(playerRef, SectManager.join(playerRef.getUuid(), name))) return;
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            if (sect != null) {
                SectManager.broadcast(sect, Text.of("server.commands.sect.playerMsg.memberJoined")
                        .param("player", playerRef.getUsername())
                        .param("sect", sect.getName()));
            }
        }
    }

    private static final class RequestCmd extends Sub {
        private final RequiredArg<String> sectArg = this.withRequiredArg(
                "sect", "server.commands.sect.request.arg.sect.desc", ArgTypes.STRING);

        private RequestCmd() {
            super("request");
            this.addAliases("apply");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            String name = sectArg.get(ctx).trim();
            if (!report(playerRef, SectManager.requestJoin(playerRef.getUuid(), name))) return;
            // Fetched by the trimmed name after the request succeeded. If the sect cannot be
            // found, the applicant gets no confirmation and managers are not told.
            Sect sect = SectManager.getByName(name);
            if (sect == null) return;
            playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.requested").param("sect", sect.getName()));
            // Only the sect's managers can act on the application, so only they are told.
            for (String raw : sect.getMemberUuids()) {
                // Stored ids that do not parse are skipped. Of the rest, only members who can
                // manage the sect and are online and valid receive the notice.
                UUID member = parse(raw);
                if (member == null || !sect.canManage(member)) continue;
                PlayerRef manager = Universe.get().getPlayer(member);
                if (manager != null && manager.isValid()) {
                    manager.sendMessage(Text.of("server.commands.sect.playerMsg.requestReceived")
                            .param("player", playerRef.getUsername()));
                }
            }
        }
    }

    private static final class AcceptCmd extends Sub {
        private final RequiredArg<String> playerArg = this.withRequiredArg(
                "player", "server.commands.argtype.player.desc", ArgTypes.STRING);

        private AcceptCmd() {
            super("accept");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Only someone in a sect can accept. The applicant must be among that sect's pending
            // requests, matched by username through resolveApplicant.
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            if (sect == null) {
                SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
                return;
            }
            String name = playerArg.get(ctx).trim();
            UUID applicant = resolveApplicant(sect, name);
            if (applicant == null) {
                SectMessages.sendError(playerRef, SectManager.Result.NO_SUCH_REQUEST);
                return;
            }
            // The applicant's name is passed, so a refusal such as ALREADY_IN_SECT names the
            // applicant.
            if (!report(playerRef, SectManager.acceptRequest(playerRef.getUuid(), applicant), nameOf(applicant))) return;
            // The sect captured before acceptance supplies the name, and the whole sect is told of
            // the new member.
            SectManager.broadcast(sect, Text.of("server.commands.sect.playerMsg.memberJoined")
                    .param("player", nameOf(applicant))
                    .param("sect", sect.getName()));
        }
    }

    private static final class RejectCmd extends Sub {
        private final RequiredArg<String> playerArg = this.withRequiredArg(
                "player", "server.commands.argtype.player.desc", ArgTypes.STRING);

        private RejectCmd() {
            super("reject");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            if (sect == null) {
                SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
                return;
            }
            // As with accept, the applicant must have a pending request in the caller's sect.
            // Anyone else is reported as NO_SUCH_REQUEST before the manager is called.
            UUID applicant = resolveApplicant(sect, playerArg.get(ctx).trim());
            if (applicant == null) {
                SectMessages.sendError(playerRef, SectManager.Result.NO_SUCH_REQUEST);
                return;
            }
            // The caller gets a confirmation. The applicant is told only while online and valid.
            if (!report(playerRef, SectManager.rejectRequest(playerRef.getUuid(), applicant))) return;
            playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.requestRejected")
                    .param("player", nameOf(applicant)));
            PlayerRef online = Universe.get().getPlayer(applicant);
            if (online != null && online.isValid()) {
                online.sendMessage(Text.of("server.commands.sect.playerMsg.yourRequestRejected")
                        .param("sect", sect.getName()));
            }
        }
    }

    private static final class LeaveCmd extends Sub {
        private LeaveCmd() {
            super("leave");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            // The sect is captured before leave runs, because after leaving the caller no longer
            // resolves to it, and both messages still need to name it. A failed leave has already
            // been reported; a null sect ends here silently.
            if (!report(playerRef, SectManager.leave(playerRef.getUuid())) || sect == null) return;
            playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.left").param("sect", sect.getName()));
            SectManager.broadcast(sect, Text.of("server.commands.sect.playerMsg.memberLeft")
                    .param("player", playerRef.getUsername()));
        }
    }

    /** A rank change on one named member: kick, promote, demote or transfer. */
    private abstract static class MemberActionCmd extends Sub {
        /**
         * The single argument shared by the kick, promote, demote and transfer actions.
         */
        private final RequiredArg<String> playerArg = this.withRequiredArg(
                "player", "server.commands.argtype.player.desc", ArgTypes.STRING);

        MemberActionCmd(@Nonnull String name) {
            super(name);
        }

        /**
         * The SectManager call for this action, given the caller's and the target's UUIDs.
         */
        abstract SectManager.Result act(@Nonnull UUID actor, @Nonnull UUID target);

        /**
         * Runs only after act returned SUCCESS, with the sect fetched before act ran.
         */
        abstract void announce(@Nonnull Sect sect, @Nonnull PlayerRef actor, @Nonnull UUID target);

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The same steps apply to all four actions. The caller must be in a sect, and the
            // named player must be one of its members, matched by username. act then runs, and
            // announce follows only on SUCCESS.
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            if (sect == null) {
                SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
                return;
            }
            // The name is matched only among the caller's own members. A player outside the sect
            // is reported as TARGET_NOT_IN_SECT without calling the manager.
            UUID target = resolveMember(sect, playerArg.get(ctx).trim());
            if (target == null) {
                SectMessages.sendError(playerRef, SectManager.Result.TARGET_NOT_IN_SECT);
                return;
            }
            if (report(playerRef, act(playerRef.getUuid(), target))) {
                announce(sect, playerRef, target);
            }
        }
    }

    private static final class KickCmd extends MemberActionCmd {
        private KickCmd() {
            super("kick");
            this.addAliases("expel");
        }

        @Override
        SectManager.Result act(@Nonnull UUID actor, @Nonnull UUID target) {
            return SectManager.kick(actor, target);
        }

        @Override
        void announce(@Nonnull Sect sect, @Nonnull PlayerRef actor, @Nonnull UUID target) {
            SectManager.broadcast(sect, Text.of("server.commands.sect.playerMsg.memberKicked")
                    .param("player", nameOf(target)));
            // The kicked player is also messaged directly, when online, after the sect-wide
            // broadcast.
            PlayerRef online = Universe.get().getPlayer(target);
            if (online != null && online.isValid()) {
                online.sendMessage(Text.of("server.commands.sect.playerMsg.youWereKicked").param("sect", sect.getName()));
            }
        }
    }

    private static final class PromoteCmd extends MemberActionCmd {
        private PromoteCmd() {
            super("promote");
        }

        @Override
        SectManager.Result act(@Nonnull UUID actor, @Nonnull UUID target) {
            return SectManager.promote(actor, target);
        }

        @Override
        void announce(@Nonnull Sect sect, @Nonnull PlayerRef actor, @Nonnull UUID target) {
            // Promote and demote share the rank broadcast, which reads the target's rank after the
            // change.
            announceRank(sect, target);
        }
    }

    private static final class DemoteCmd extends MemberActionCmd {
        private DemoteCmd() {
            super("demote");
        }

        @Override
        SectManager.Result act(@Nonnull UUID actor, @Nonnull UUID target) {
            return SectManager.demote(actor, target);
        }

        @Override
        void announce(@Nonnull Sect sect, @Nonnull PlayerRef actor, @Nonnull UUID target) {
            announceRank(sect, target);
        }
    }

    private static final class TransferCmd extends MemberActionCmd {
        private TransferCmd() {
            super("transfer");
        }

        @Override
        SectManager.Result act(@Nonnull UUID actor, @Nonnull UUID target) {
            return SectManager.transferLeadership(actor, target);
        }

        @Override
        void announce(@Nonnull Sect sect, @Nonnull PlayerRef actor, @Nonnull UUID target) {
            // The sect captured before the transfer supplies the member list, and the new leader
            // is named through nameOf.
            SectManager.broadcast(sect, Text.of("server.commands.sect.playerMsg.leaderChanged")
                    .param("player", nameOf(target)));
        }
    }

    /**
     * Reads the rank from the sect after act has run, so the broadcast shows the rank just granted
     * or taken. For example, a promote announces the target's new, higher rank.
     */
    private static void announceRank(@Nonnull Sect sect, @Nonnull UUID target) {
        SectManager.broadcast(sect, Text.of("server.commands.sect.playerMsg.rankChanged")
                .param("player", nameOf(target))
                .param("rank", Text.of(sect.rankOf(target).getTranslationKey())));
    }

    // ---- Identity ------------------------------------------------------------------

    /** A leader setting with one free-text argument. */
    private abstract static class TextSettingCmd extends Sub {
        /**
         * Created in the constructor rather than at declaration, because its name and description
         * key depend on constructor parameters.
         */
        private final RequiredArg<String> valueArg;

        TextSettingCmd(@Nonnull String name, @Nonnull String argName) {
            super(name);
            // The argument and its description key come from the two names. rename with name gives
            // server.commands.sect.rename.arg.name.desc.
            this.valueArg = this.withRequiredArg(argName,
                    "server.commands.sect." + name + ".arg." + argName + ".desc", ArgTypes.STRING);
        }

        /**
         * The SectManager setter for this setting, given the caller and the trimmed value.
         */
        abstract SectManager.Result apply(@Nonnull UUID actor, @Nonnull String value);

        /**
         * The translation key broadcast on success. It receives the value and the sect name as
         * parameters.
         */
        @Nonnull
        abstract String successKey();

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The same steps apply to rename, tag and motto. The value is trimmed and applied,
            // then the sect is fetched again, so a rename broadcast already carries the new name
            // in its sect parameter.
            String value = valueArg.get(ctx).trim();
            if (!report(playerRef, apply(playerRef.getUuid(), value))) return;
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            if (sect != null) {
                SectManager.broadcast(sect, Text.of(successKey()).param("value", value).param("sect", sect.getName()));
            }
        }
    }

    private static final class RenameCmd extends TextSettingCmd {
        private RenameCmd() {
            super("rename", "name");
        }

        @Override
        SectManager.Result apply(@Nonnull UUID actor, @Nonnull String value) {
            return SectManager.rename(actor, value);
        }

        @Nonnull
        @Override
        String successKey() {
            return "server.commands.sect.playerMsg.renamed";
        }
    }

    private static final class TagCmd extends TextSettingCmd {
        private TagCmd() {
            super("tag", "tag");
            this.addAliases("abbr");
        }

        @Override
        SectManager.Result apply(@Nonnull UUID actor, @Nonnull String value) {
            // "none" clears the tag.
            return SectManager.setAbbreviation(actor, "none".equalsIgnoreCase(value) ? "" : value);
        }

        @Nonnull
        @Override
        String successKey() {
            return "server.commands.sect.playerMsg.tagSet";
        }
    }

    private static final class MottoCmd extends TextSettingCmd {
        private MottoCmd() {
            super("motto", "motto");
        }

        @Override
        SectManager.Result apply(@Nonnull UUID actor, @Nonnull String value) {
            // As with the tag, the word none, in any letter case, is passed as an empty string to
            // clear the motto.
            return SectManager.setMotto(actor, "none".equalsIgnoreCase(value) ? "" : value);
        }

        @Nonnull
        @Override
        String successKey() {
            return "server.commands.sect.playerMsg.mottoSet";
        }
    }

    private static final class PolicyCmd extends Sub {
        private final RequiredArg<String> policyArg = this.withRequiredArg(
                "policy", "server.commands.sect.policy.arg.policy.desc", ArgTypes.STRING);

        private PolicyCmd() {
            super("policy");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            String token = policyArg.get(ctx).trim();
            Sect.JoinPolicy policy = null;
            // Matches the enum names ignoring case, so invite and INVITE select the same policy.
            for (Sect.JoinPolicy candidate : Sect.JoinPolicy.values()) {
                if (candidate.name().equalsIgnoreCase(token)) policy = candidate;
            }
            // fromName would quietly turn a typo into INVITE, so an unknown word is refused here.
            if (policy == null) {
                playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.unknownPolicy").param("input", token));
                return;
            }
            // A successful change is confirmed to the caller only; it is not broadcast to the
            // sect.
            if (report(playerRef, SectManager.setJoinPolicy(playerRef.getUuid(), policy))) {
                playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.policySet")
                        .param("policy", Text.of(policyKey(policy))));
            }
        }
    }

    private static final class DaoCmd extends Sub {
        private final RequiredArg<String> elementArg = this.withRequiredArg(
                "element", "server.commands.sect.dao.arg.element.desc", ArgTypes.STRING);

        private DaoCmd() {
            super("dao");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            String token = elementArg.get(ctx).trim();
            DaoElement element = null;
            // The word none, in any letter case, leaves element null, which setDao receives as a
            // request to clear the sect's Dao.
            if (!"none".equalsIgnoreCase(token)) {
                for (DaoElement candidate : DaoElement.values()) {
                    // The off-ring element is no Dao a sect can walk.
                    if (!candidate.isOffRing() && candidate.name().equalsIgnoreCase(token)) element = candidate;
                }
                if (element == null) {
                    playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.unknownDao").param("input", token));
                    return;
                }
            }
            if (!report(playerRef, SectManager.setDao(playerRef.getUuid(), element))) return;
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            if (sect == null) return;
            // The broadcast follows the same split. A null element announces the cleared Dao;
            // otherwise the chosen element is named through its translation key.
            SectManager.broadcast(sect, element == null
                    ? Text.of("server.commands.sect.playerMsg.daoCleared")
                    : Text.of("server.commands.sect.playerMsg.daoSet")
                            .param("element", Text.of(element.getTranslationKey())));
        }
    }

    private static final class BannerCmd extends Sub {
        private BannerCmd() {
            super("banner");
            // The usage variant adds the form that picks a banner by id. The bare form lists the
            // banners.
            this.addUsageVariant(new BannerSetCmd());
        }

        /** Bare: lists the banners that can be flown. */
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!SectManager.isEnabled()) {
                SectMessages.sendError(playerRef, SectManager.Result.DISABLED);
                return;
            }
            playerRef.sendMessage(Text.of("server.commands.sect.banner.playerMsg.header"));
            // Each row pairs the id the player must type with the banner's display name.
            for (SectBanner banner : CultivationAPI.getSectBanners()) {
                playerRef.sendMessage(Text.of("server.commands.sect.banner.playerMsg.row")
                        .param("id", banner.getId())
                        .param("banner", banner.getName()));
            }
        }
    }

    private static final class BannerSetCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> bannerArg = this.withRequiredArg(
                "banner", "server.commands.sect.banner.arg.banner.desc", ArgTypes.STRING);

        private BannerSetCmd() {
            super("server.commands.sect.banner.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            String id = bannerArg.get(ctx).trim();
            // The trimmed id is looked up in the banner registry. Unknown ids are answered here,
            // before SectManager is called.
            SectBanner banner = CultivationAPI.getSectBanner(id);
            if (banner == null) {
                playerRef.sendMessage(Text.of("server.commands.sect.banner.playerMsg.unknown").param("input", id));
                return;
            }
            // The registry's own id is stored rather than the typed text, and its display name is
            // used in the broadcast.
            if (!report(playerRef, SectManager.setBanner(playerRef.getUuid(), banner.getId()))) return;
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            if (sect != null) {
                SectManager.broadcast(sect, Text.of("server.commands.sect.banner.playerMsg.set")
                        .param("banner", banner.getName()));
            }
        }
    }

    // ---- Hall and buildings -----------------------------------------------------------

    private static final class ClaimCmd extends Sub {
        private ClaimCmd() {
            super("claim");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Without a position there is no chunk, and the command ends without a message.
            int[] chunk = chunkOf(store, ref);
            if (chunk == null) return;
            // The vein tier is read at claim time and passed to claimHall along with the world
            // name and chunk coordinates.
            int tier = veinTierAt(world, chunk[0], chunk[1]);
            if (!report(playerRef, SectManager.claimHall(playerRef.getUuid(), world.getName(), chunk[0], chunk[1], tier))) {
                return;
            }
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            if (sect != null) {
                // The broadcast names the claimed chunk and its vein, using the tier read just
                // before the claim.
                SectManager.broadcast(sect, Text.of("server.commands.sect.playerMsg.hallClaimed")
                        .param("x", chunk[0]).param("z", chunk[1])
                        .param("vein", Text.of(veinKey(tier))));
            }
        }
    }

    private static final class UnclaimCmd extends Sub {
        private UnclaimCmd() {
            super("unclaim");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The sect is fetched after a successful release, and every member hears that the hall
            // was let go.
            if (!report(playerRef, SectManager.unclaimHall(playerRef.getUuid()))) return;
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            if (sect != null) {
                SectManager.broadcast(sect, Text.of("server.commands.sect.playerMsg.hallReleased"));
            }
        }
    }

    /** {@code /sect building} — list, claim, remove, and the Dao switch. */
    private static final class BuildingCmd extends Sub {
        private BuildingCmd() {
            super("building");
            this.addAliases("buildings");
            // claim raises a building. The same class is built twice, as remove and as dao, to act
            // on the caller's current chunk.
            this.addSubCommand(new BuildingClaimCmd());
            this.addSubCommand(new BuildingChunkCmd("remove"));
            this.addSubCommand(new BuildingChunkCmd("dao"));
        }

        /** Bare: the sect's buildings and the types it could raise. */
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!SectManager.isEnabled()) {
                SectMessages.sendError(playerRef, SectManager.Result.DISABLED);
                return;
            }
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            if (sect == null) {
                SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
                return;
            }
            // The header shows buildings used against building slots, and chunks held against the
            // chunk allowance, all taken from SectManager.
            playerRef.sendMessage(Text.of("server.commands.sect.building.playerMsg.header")
                    .param("used", sect.getBuildings().size())
                    .param("slots", SectManager.getBuildingSlots(sect))
                    .param("chunks", SectManager.getHeldChunkCount(sect))
                    .param("allowance", SectManager.getChunkAllowance(sect)));
            for (SectBuilding building : sect.getBuildings()) {
                // One row per building, with its name, chunk coordinates and whether its Dao
                // switch is on.
                playerRef.sendMessage(Text.of("server.commands.sect.building.playerMsg.row")
                        .param("building", buildingName(building.getTypeId()))
                        .param("x", building.getChunkX()).param("z", building.getChunkZ())
                        .param("dao", Text.of(building.isDaoEnabled()
                                ? "server.commands.sect.building.playerMsg.daoOn"
                                : "server.commands.sect.building.playerMsg.daoOff")));
            }
            // Lists each configured building type that is non-null and enabled, with the sect
            // level it needs and its meditation multiplier. Types are listed whether or not this
            // sect has reached that level.
            for (SectBuildingType type : Cultivation.getSectConfig().get().getSectBuildingTypes()) {
                if (type == null || !type.isEnabled()) continue;
                playerRef.sendMessage(Text.of("server.commands.sect.building.playerMsg.type")
                        .param("id", type.getId())
                        .param("building", Text.of(type.getTranslationKey()))
                        .param("level", type.getRequiredSectLevel())
                        .param("multiplier", type.getMeditationMultiplier()));
            }
        }
    }

    private static final class BuildingClaimCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> typeArg = this.withRequiredArg(
                "type", "server.commands.sect.building.claim.arg.type.desc", ArgTypes.STRING);

        private BuildingClaimCmd() {
            super("claim", "server.commands.sect.building.claim.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            int[] chunk = chunkOf(store, ref);
            if (chunk == null) return;
            // The type id is trimmed and passed as given. buildingName later falls back to that
            // raw id if no type matches.
            String typeId = typeArg.get(ctx).trim();
            if (!report(playerRef, SectManager.claimBuilding(playerRef.getUuid(), typeId, world.getName(),
                    chunk[0], chunk[1]))) {
                return;
            }
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            if (sect != null) {
                SectManager.broadcast(sect, Text.of("server.commands.sect.building.playerMsg.raised")
                        .param("building", buildingName(typeId))
                        .param("x", chunk[0]).param("z", chunk[1]));
            }
        }
    }

    /** A building action on the chunk the leader stands in: {@code remove} or {@code dao}. */
    private static final class BuildingChunkCmd extends AbstractPlayerCommand {
        /**
         * True for remove. Any other name, here only dao, makes the command toggle the building's
         * Dao switch instead.
         */
        private final boolean remove;

        private BuildingChunkCmd(@Nonnull String name) {
            super(name, "server.commands.sect.building." + name + ".desc");
            this.remove = "remove".equals(name);
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            int[] chunk = chunkOf(store, ref);
            if (chunk == null) return;
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            // The building is looked up before the action, so after a remove it is still at hand
            // to name in the broadcast. A non-null building implies a non-null sect, which the
            // broadcast below relies on.
            SectBuilding building = sect == null ? null : sect.getBuildingAt(world.getName(), chunk[0], chunk[1]);
            SectManager.Result result = remove
                    ? SectManager.removeBuilding(playerRef.getUuid(), world.getName(), chunk[0], chunk[1])
                    : SectManager.toggleBuildingDao(playerRef.getUuid(), world.getName(), chunk[0], chunk[1]);
            // Nothing is announced when the action failed or when no building was found at the
            // chunk beforehand.
            if (!report(playerRef, result) || building == null) return;
            if (remove) {
                SectManager.broadcast(sect, Text.of("server.commands.sect.building.playerMsg.removed")
                        .param("building", buildingName(building.getTypeId())));
            } else {
                // The on/off message reads isDaoEnabled from the building object obtained before
                // the toggle, and only the caller is told.
                playerRef.sendMessage(Text.of(building.isDaoEnabled()
                                ? "server.commands.sect.building.playerMsg.daoNowOn"
                                : "server.commands.sect.building.playerMsg.daoNowOff")
                        .param("building", buildingName(building.getTypeId())));
            }
        }
    }

    // ---- Inscription, donation and pavilion --------------------------------------------

    private static final class InscribeCmd extends Sub {
        private InscribeCmd() {
            super("inscribe");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The held item is the one in the active hotbar slot. Without a hotbar component, or
            // with an empty slot, the check below refuses.
            InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
            ItemStack held = hotbar == null ? null : hotbar.getActiveItem();
            ManualRegistry.Manual manual = held == null ? null : ManualRegistry.byItemId(held.getItemId());
            // Only a manual that teaches one named technique can be lent out this way.
            if (manual == null || !manual.teachesTechnique() || manual.teachesRandomTechnique()
                    || Technique.fromId(manual.techniqueId()) == null) {
                SectMessages.sendError(playerRef, SectManager.Result.NOT_A_TECHNIQUE_MANUAL);
                return;
            }
            // The caller's chunk goes to inscribe together with the world name. Without a
            // position, the command ends silently and no item is spent.
            int[] chunk = chunkOf(store, ref);
            if (chunk == null) return;
            // fromId is known to return non-null here, because the same lookup passed the check
            // above.
            Technique technique = Technique.fromId(manual.techniqueId());
            if (!report(playerRef, SectManager.inscribe(playerRef.getUuid(), technique.getId(), world.getName(),
                    chunk[0], chunk[1]))) {
                return;
            }
            // The manual is spent once the art is carved.
            hotbar.getInventory().removeItemStackFromSlot((short) hotbar.getActiveSlot(), held, 1);
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            if (sect != null) {
                SectManager.broadcast(sect, Text.of("server.commands.sect.playerMsg.inscribed")
                        .param("technique", technique.toNameMessage()));
            }
        }
    }

    private static final class DonateCmd extends Sub {
        private DonateCmd() {
            super("donate");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // As with inscribe, only the stack in the active hotbar slot is considered.
            InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
            ItemStack held = hotbar == null ? null : hotbar.getActiveItem();
            // Only a held stack of the spirit stone item counts. Stones elsewhere in the inventory
            // are not looked at.
            if (held == null || !SPIRIT_STONE_ITEM_ID.equals(held.getItemId())) {
                playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.donateHoldStones"));
                return;
            }
            // The full stack size is both the amount donated and the amount removed. Holding 64
            // stones donates 64 and takes all 64 from the slot.
            int stones = held.getQuantity();
            if (!report(playerRef, SectManager.donate(playerRef.getUuid(), stones))) return;
            // The whole held stack goes at once.
            hotbar.getInventory().removeItemStackFromSlot((short) hotbar.getActiveSlot(), held, stones);
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            // The balance is the caller's contribution after the donation, or 0 when the sect can
            // no longer be found.
            playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.donated")
                    .param("stones", stones)
                    .param("balance", sect == null ? 0 : sect.getContribution(playerRef.getUuid())));
        }
    }

    /** {@code /sect pavilion} — the sect's shop, bought with contribution. */
    private static final class PavilionCmd extends Sub {
        private PavilionCmd() {
            super("pavilion");
            this.addSubCommand(new PavilionBuyCmd());
            this.addSubCommand(new PavilionAddCmd());
            this.addSubCommand(new PavilionOfferCmd("remove"));
            this.addSubCommand(new PavilionOfferCmd("enable"));
            this.addSubCommand(new PavilionOfferCmd("disable"));
        }

        /** Bare: the shelf, and the viewer's balance. */
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Two switches are checked: sects as a whole and the pavilion itself. Either one being
            // off gives the same DISABLED message.
            if (!SectManager.isEnabled() || !Cultivation.getSectConfig().get().isSectPavilionEnabled()) {
                SectMessages.sendError(playerRef, SectManager.Result.DISABLED);
                return;
            }
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            if (sect == null) {
                SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
                return;
            }
            // The header shows the viewer's own contribution balance in this sect, the currency
            // that offers cost.
            playerRef.sendMessage(Text.of("server.commands.sect.pavilion.playerMsg.header")
                    .param("balance", sect.getContribution(playerRef.getUuid())));
            // When there are no offers, the empty notice follows the header and the loop below
            // prints no rows.
            if (sect.getPavilionOffers().isEmpty()) {
                playerRef.sendMessage(Text.of("server.commands.sect.pavilion.playerMsg.empty"));
            }
            for (PavilionOffer offer : sect.getPavilionOffers()) {
                // ITEM offers show the item id and quantity. Every other kind is shown with the
                // generic right label.
                Message what = offer.getKind() == PavilionOffer.Kind.ITEM
                        ? Text.of("server.commands.sect.pavilion.playerMsg.kindItem")
                                .param("item", offer.getItemId()).param("quantity", offer.getQuantity())
                        : Text.of("server.commands.sect.pavilion.playerMsg.kindRight");
                // Disabled offers are still listed, under their own row key, with their id,
                // contents, cost and minimum rank.
                playerRef.sendMessage(Text.of(offer.isEnabled()
                                ? "server.commands.sect.pavilion.playerMsg.row"
                                : "server.commands.sect.pavilion.playerMsg.rowDisabled")
                        .param("id", offer.getId())
                        .param("what", what)
                        .param("cost", offer.getCost())
                        .param("rank", Text.of(offer.getMinRank().getTranslationKey())));
            }
        }
    }

    private static final class PavilionBuyCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> offerArg = this.withRequiredArg(
                "offer", "server.commands.sect.pavilion.arg.offer.desc", ArgTypes.STRING);

        private PavilionBuyCmd() {
            super("buy", "server.commands.sect.pavilion.buy.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            UUID buyer = playerRef.getUuid();
            String offerId = offerArg.get(ctx).trim();
            // The check validates the purchase before any inventory change. The offer is then read
            // from the caller's sect, and if it is missing the command ends silently.
            if (!report(playerRef, SectManager.checkPavilionPurchase(buyer, offerId))) return;
            Sect sect = SectManager.getSectOf(buyer);
            PavilionOffer offer = sect == null ? null : sect.getPavilionOffer(offerId);
            if (offer == null) return;
            ItemStack bought = null;
            if (offer.getKind() == PavilionOffer.Kind.ITEM) {
                // Only ITEM offers create a stack. For any other kind, bought stays null and the
                // inventory is never touched.
                bought = new ItemStack(offer.getItemId(), offer.getQuantity());
                // All or nothing: a purchase that does not fit is refused before anything is spent.
                if (!pooledInventory(store, ref).addItemStack(bought, true, false, true).succeeded()) {
                    playerRef.sendMessage(Text.of("server.commands.sect.pavilion.playerMsg.inventoryFull"));
                    return;
                }
            }
            // Payment is taken only after the goods are already in the inventory, which is why a
            // failure here must remove them again.
            SectManager.Result settled = SectManager.settlePavilionPurchase(buyer, offerId);
            if (settled != SectManager.Result.SUCCESS) {
                // The balance moved between the check and the payment; take the goods back.
                if (bought != null) pooledInventory(store, ref).removeItemStack(bought);
                SectMessages.sendError(playerRef, settled);
                return;
            }
            // The item and quantity parameters are sent for both kinds. The balance is read after
            // settlement, so it shows what is left.
            playerRef.sendMessage(Text.of(offer.getKind() == PavilionOffer.Kind.ITEM
                            ? "server.commands.sect.pavilion.playerMsg.boughtItem"
                            : "server.commands.sect.pavilion.playerMsg.boughtRight")
                    .param("item", offer.getItemId())
                    .param("quantity", offer.getQuantity())
                    .param("cost", offer.getCost())
                    .param("balance", sect.getContribution(buyer)));
        }
    }

    private static final class PavilionAddCmd extends AbstractPlayerCommand {
        /**
         * Six positional arguments, in order: offer id, kind, item, quantity, cost and minimum
         * rank. Kind and rank arrive as raw text and are interpreted by putPavilionOffer.
         */
        private final RequiredArg<String> idArg = this.withRequiredArg(
                "offer", "server.commands.sect.pavilion.arg.offer.desc", ArgTypes.STRING);
        private final RequiredArg<String> kindArg = this.withRequiredArg(
                "kind", "server.commands.sect.pavilion.add.arg.kind.desc", ArgTypes.STRING);
        private final RequiredArg<String> itemArg = this.withRequiredArg(
                "item", "server.commands.sect.pavilion.add.arg.item.desc", ArgTypes.STRING);
        private final RequiredArg<Integer> quantityArg = this.withRequiredArg(
                "quantity", "server.commands.sect.pavilion.add.arg.quantity.desc", ArgTypes.INTEGER);
        private final RequiredArg<Integer> costArg = this.withRequiredArg(
                "cost", "server.commands.sect.pavilion.add.arg.cost.desc", ArgTypes.INTEGER);
        private final RequiredArg<String> rankArg = this.withRequiredArg(
                "rank", "server.commands.sect.pavilion.add.arg.rank.desc", ArgTypes.STRING);

        private PavilionAddCmd() {
            super("add", "server.commands.sect.pavilion.add.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Only the id is trimmed; kind, item and rank are passed as typed. The confirmation
            // echoes the trimmed id.
            String id = idArg.get(ctx).trim();
            if (report(playerRef, SectManager.putPavilionOffer(playerRef.getUuid(), id, kindArg.get(ctx),
                    itemArg.get(ctx), quantityArg.get(ctx), costArg.get(ctx), rankArg.get(ctx)))) {
                playerRef.sendMessage(Text.of("server.commands.sect.pavilion.playerMsg.listed").param("id", id));
            }
        }
    }

    /** {@code remove}, {@code enable} or {@code disable} one offer by id. */
    private static final class PavilionOfferCmd extends AbstractPlayerCommand {
        /**
         * The subcommand name, kept to choose the manager call and the confirmation key.
         */
        private final String action;
        private final RequiredArg<String> idArg = this.withRequiredArg(
                "offer", "server.commands.sect.pavilion.arg.offer.desc", ArgTypes.STRING);

        private PavilionOfferCmd(@Nonnull String action) {
            super(action, "server.commands.sect.pavilion." + action + ".desc");
            this.action = action;
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            String id = idArg.get(ctx).trim();
            // remove deletes the offer. Otherwise the enabled flag is true only for enable, so
            // disable sets it to false.
            SectManager.Result result = "remove".equals(action)
                    ? SectManager.removePavilionOffer(playerRef.getUuid(), id)
                    : SectManager.setPavilionOfferEnabled(playerRef.getUuid(), id, "enable".equals(action));
            if (report(playerRef, result)) {
                // The default branch covers disable, the only other name this class is built with.
                playerRef.sendMessage(Text.of(switch (action) {
                    case "remove" -> "server.commands.sect.pavilion.playerMsg.removed";
                    case "enable" -> "server.commands.sect.pavilion.playerMsg.enabled";
                    default -> "server.commands.sect.pavilion.playerMsg.disabled";
                }).param("id", id));
            }
        }
    }

    private static final class TrustCmd extends Sub {
        /**
         * True for the trust subcommand and false for untrust, fixed at construction.
         */
        private final boolean trust;
        private final RequiredArg<String> playerArg = this.withRequiredArg(
                "player", "server.commands.argtype.player.desc", ArgTypes.STRING);

        private TrustCmd(boolean trust) {
            // The flag chooses the subcommand name here, and later whether setTrusted grants or
            // revokes trust.
            super(trust ? "trust" : "untrust");
            this.trust = trust;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            String name = playerArg.get(ctx).trim();
            // Unlike the member actions, trust accepts any known player: online names are tried
            // first, then the leaderboard.
            UUID target = resolveAnyPlayer(name);
            if (target == null) {
                playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.unknownPlayer").param("input", name));
                return;
            }
            if (report(playerRef, SectManager.setTrusted(playerRef.getUuid(), target, trust))) {
                playerRef.sendMessage(Text.of(trust ? "server.commands.sect.playerMsg.trusted"
                        : "server.commands.sect.playerMsg.untrusted").param("player", nameOf(target)));
            }
        }
    }

    private static final class TournamentCmd extends Sub {
        private TournamentCmd() {
            super("tournament");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Only the sect switch is checked here. Any other refusal comes back from
            // TournamentManager as a Result.
            if (!SectManager.isEnabled()) {
                SectMessages.sendError(playerRef, SectManager.Result.DISABLED);
                return;
            }
            // The bracket's own broadcast announces a start; only refusals are answered here.
            TournamentManager.Result result = TournamentManager.start(playerRef.getUuid());
            if (result != TournamentManager.Result.SUCCESS) {
                SectMessages.sendTournamentError(playerRef, result);
            }
        }
    }

    /** {@code /sect mission} — the mission board, and the manual turn-in of gathered items. */
    private static final class MissionCmd extends Sub {
        private MissionCmd() {
            super("mission");
            this.addAliases("missions");
            this.addSubCommand(new MissionDepositCmd());
        }

        /** Bare: every mission on the board with the viewer's progress and cooldown. */
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Missions need both the sect switch and the mission switch on.
            SectConfig config = Cultivation.getSectConfig().get();
            if (!config.isSectsEnabled() || !config.isSectMissionsEnabled()) {
                SectMessages.sendMissionError(playerRef, MissionManager.Result.DISABLED);
                return;
            }
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            if (sect == null) {
                SectMessages.sendMissionError(playerRef, MissionManager.Result.NOT_IN_SECT);
                return;
            }
            playerRef.sendMessage(Text.of("server.commands.sect.mission.playerMsg.header"));
            long now = System.currentTimeMillis();
            // The caller's rank decides which missions show as locked.
            Sect.Rank rank = sect.rankOf(playerRef.getUuid());
            for (SectMissionType type : config.getSectMissionTypes()) {
                if (type == null || !type.isEnabled()) continue;
                Sect.MissionProgress progress = sect.getMissionProgress(playerRef.getUuid(), type.getId());
                // Each row uses one of three keys, checked in priority order: locked when the
                // caller's rank ordinal is below the mission's minimum, then cooldown, then the
                // normal row. A locked mission that is also on cooldown still shows as locked.
                String key = rank.ordinal() < type.getMinRank().ordinal()
                        ? "server.commands.sect.mission.playerMsg.rowLocked"
                        : progress.isOnCooldown(now)
                                ? "server.commands.sect.mission.playerMsg.rowCooldown"
                                : "server.commands.sect.mission.playerMsg.row";
                // The remaining time is clamped at 0 before the integer division. With 150,000 ms
                // remaining this gives 2 minutes; a deadline already past gives 0.
                long minutesLeft = Math.max(0L, progress.getCooldownUntilMillis() - now) / 60_000L;
                playerRef.sendMessage(Text.of(key)
                        .param("id", type.getId())
                        .param("mission", Text.of(type.getTranslationKey()))
                        .param("progress", progress.getProgress())
                        .param("target", type.getTargetCount())
                        .param("reward", type.getRewardContribution())
                        .param("rank", Text.of(type.getMinRank().getTranslationKey()))
                        .param("minutes", minutesLeft));
            }
        }
    }

    private static final class MissionDepositCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> missionArg = this.withRequiredArg(
                "mission", "server.commands.sect.mission.deposit.arg.mission.desc", ArgTypes.STRING);

        private MissionDepositCmd() {
            super("deposit", "server.commands.sect.mission.deposit.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The turn-in takes the held stack of the mission's item; the manager reports progress
            // and any completion itself, so only refusals are answered here.
            MissionManager.Result result = MissionManager.deposit(store, ref, playerRef, missionArg.get(ctx).trim());
            // Any result other than SUCCESS is translated by SectMessages' mission error messages.
            if (result != MissionManager.Result.SUCCESS) {
                SectMessages.sendMissionError(playerRef, result);
            }
        }
    }

    // ---- Helpers -------------------------------------------------------------------------

    /** Sends the message for a failed result; true when the result was SUCCESS. */
    private static boolean report(@Nonnull PlayerRef playerRef, @Nonnull SectManager.Result result) {
        // Nothing is sent on SUCCESS; the caller prints its own confirmation or broadcast.
        if (result == SectManager.Result.SUCCESS) return true;
        SectMessages.sendError(playerRef, result);
        return false;
    }

    /** As above, for an act on {@code other}: there ALREADY_IN_SECT means that player is in a sect. */
    private static boolean report(@Nonnull PlayerRef playerRef, @Nonnull SectManager.Result result, @Nonnull String other) {
        // The other player's name is handed to SectMessages, which receives it along with the
        // result.
        if (result == SectManager.Result.SUCCESS) return true;
        SectMessages.sendError(playerRef, result, other);
        return false;
    }

    /** The sect's overview in chat. */
    private static void sendInfo(@Nonnull PlayerRef playerRef, @Nonnull Sect sect) {
        // Sends the header with the tagged name, then the leader and member count, level and XP,
        // hall or forming state, and join policy. Dao, inscription and the viewer's own standing
        // follow when present.
        playerRef.sendMessage(Text.of("server.commands.sect.info.playerMsg.header").param("sect", displayName(sect)));
        // The motto line is skipped when the motto is empty.
        if (!sect.getMotto().isEmpty()) {
            playerRef.sendMessage(Text.of("server.commands.sect.info.playerMsg.motto").param("motto", sect.getMotto()));
        }
        // A stored leader id that does not parse is shown as the raw string instead of a name.
        UUID leader = parse(sect.getLeaderUuid());
        playerRef.sendMessage(Text.of("server.commands.sect.info.playerMsg.leader")
                .param("player", leader == null ? sect.getLeaderUuid() : nameOf(leader))
                .param("members", sect.getMemberUuids().size())
                .param("max", Cultivation.getSectConfig().get().getSectMaxMembers()));
        // XP and the next-level target are cast to int for display. next is the requirement for
        // level + 1; a level 3 sect shows xpForLevel(4).
        playerRef.sendMessage(Text.of("server.commands.sect.info.playerMsg.level")
                .param("level", sect.getLevel())
                .param("xp", (int) sect.getXp())
                .param("next", (int) SectManager.xpForLevel(sect.getLevel() + 1)));
        // With a hall, the line shows its world, chunk and effective vein tier. Without one, the
        // sect is shown as still forming.
        playerRef.sendMessage(sect.hasHall()
                ? Text.of("server.commands.sect.info.playerMsg.hall")
                        .param("world", sect.getHallWorld())
                        .param("x", sect.getHallChunkX()).param("z", sect.getHallChunkZ())
                        .param("vein", Text.of(veinKey(SectManager.getEffectiveHallVeinTier(sect))))
                : Text.of("server.commands.sect.info.playerMsg.forming"));
        playerRef.sendMessage(Text.of("server.commands.sect.info.playerMsg.policy")
                .param("policy", Text.of(policyKey(sect.getJoinPolicy()))));
        DaoElement dao = sect.getDao();
        if (dao != null) {
            playerRef.sendMessage(Text.of("server.commands.sect.info.playerMsg.dao")
                    .param("element", Text.of(dao.getTranslationKey())));
        }
        // The inscription line needs both an inscription and a technique id that still resolves.
        Technique inscribed = sect.hasInscription() ? Technique.fromId(sect.getInscribedTechnique()) : null;
        if (inscribed != null) {
            playerRef.sendMessage(Text.of("server.commands.sect.info.playerMsg.inscription")
                    .param("technique", inscribed.toNameMessage()));
        }
        // Rank and contribution are shown only when the viewer belongs to the sect being
        // described, so info on another sect leaves them out.
        if (sect.isMember(playerRef.getUuid())) {
            playerRef.sendMessage(Text.of("server.commands.sect.info.playerMsg.you")
                    .param("rank", Text.of(sect.rankOf(playerRef.getUuid()).getTranslationKey()))
                    .param("contribution", sect.getContribution(playerRef.getUuid())));
        }
    }

    /** The name with its tag, e.g. {@code [AZ] Azure Cloud}. */
    @Nonnull
    private static String displayName(@Nonnull Sect sect) {
        return sect.hasAbbreviation() ? "[" + sect.getAbbreviation() + "] " + sect.getName() : sect.getName();
    }

    /**
     * Builds the key from the enum name in lower case under Locale.ROOT, so INVITE gives
     * server.commands.sect.policy.invite. Locale.ROOT keeps the lowering independent of the server
     * locale.
     */
    @Nonnull
    private static String policyKey(@Nonnull Sect.JoinPolicy policy) {
        return "server.commands.sect.policy." + policy.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Tier 2 or higher is dragon, tier 1 is rich, and 0 or any negative tier is normal.
     */
    @Nonnull
    private static String veinKey(int tier) {
        return tier >= 2 ? "server.cultivation.sect.vein.dragon"
                : tier == 1 ? "server.cultivation.sect.vein.rich" : "server.cultivation.sect.vein.normal";
    }

    /**
     * An unknown type id is shown as raw text instead of a translated name.
     */
    @Nonnull
    private static Message buildingName(@Nonnull String typeId) {
        SectBuildingType type = SectManager.findBuildingType(typeId);
        return type == null ? Message.raw(typeId) : Text.of(type.getTranslationKey());
    }

    /** The chunk the player stands in, as {@code {x, z}}, or null without a position. */
    @Nullable
    private static int[] chunkOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) return null;
        Vector3d pos = transform.getPosition();
        // Floor before the cast so negative positions map to the right chunk.
        return new int[]{ChunkUtil.chunkCoordinate((int) Math.floor(pos.x)),
                ChunkUtil.chunkCoordinate((int) Math.floor(pos.z))};
    }

    /** The spirit vein tier the chunk reads now: 0 normal, 1 rich, 2 dragon. */
    private static int veinTierAt(@Nonnull World world, int chunkX, int chunkZ) {
        // The chunk index, the world seed and the current time all go to SpiritVeinManager, so the
        // tier returned is the reading at this moment.
        long chunkIndex = ChunkUtil.indexChunk(chunkX, chunkZ);
        ChunkStore chunkStore = world.getChunkStore();
        var reading = SpiritVeinManager.read(chunkStore.getStore(), chunkStore.getChunkReference(chunkIndex),
                chunkIndex, world.getWorldConfig().getSeed(), System.currentTimeMillis());
        return reading.tier();
    }

    /** Hotbar then storage, as one container. */
    @Nonnull
    @SuppressWarnings("unchecked")
    private static ItemContainer pooledInventory(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // Combines the hotbar and storage components into one container, so pavilion goods can be
        // placed into either and removed from either.
        return InventoryComponent.getCombined(store, ref, new ComponentType[]{
                InventoryComponent.Hotbar.getComponentType(), InventoryComponent.Storage.getComponentType()});
    }

    /** A member of {@code sect} by username: online players first, then the leaderboard's names. */
    @Nullable
    private static UUID resolveMember(@Nonnull Sect sect, @Nonnull String name) {
        return resolveAmong(sect.getMemberUuids(), name);
    }

    /** An applicant to {@code sect} by username. */
    @Nullable
    private static UUID resolveApplicant(@Nonnull Sect sect, @Nonnull String name) {
        return resolveAmong(sect.getJoinRequestUuids(), name);
    }

    @Nullable
    private static UUID resolveAmong(@Nonnull Iterable<String> candidates, @Nonnull String name) {
        // Returns the first candidate whose resolved name equals the input, ignoring case, and
        // skips ids that do not parse. Because nameOf falls back to the first eight id characters,
        // a candidate with no known name matches when those eight characters are typed.
        for (String raw : candidates) {
            UUID uuid = parse(raw);
            if (uuid != null && nameOf(uuid).equalsIgnoreCase(name)) return uuid;
        }
        return null;
    }

    /** Any player by username: online players, then anyone the leaderboard has seen. */
    @Nullable
    private static UUID resolveAnyPlayer(@Nonnull String name) {
        // Online players are checked first, so their current username wins over any name the
        // leaderboard holds.
        for (PlayerRef online : Universe.get().getPlayers()) {
            if (online.getUsername().equalsIgnoreCase(name)) return online.getUuid();
        }
        // top(Integer.MAX_VALUE) asks for every leaderboard entry, so an offline player is found
        // whenever the leaderboard holds an entry for them.
        for (CultivationLeaderboard.Entry entry : CultivationLeaderboard.top(Integer.MAX_VALUE)) {
            if (entry.username().equalsIgnoreCase(name)) return entry.uuid();
        }
        return null;
    }

    /** A player's name: online name, leaderboard name, or the first eight characters of the id. */
    @Nonnull
    private static String nameOf(@Nonnull UUID uuid) {
        // Checks the online player first, then the leaderboard entry.
        PlayerRef online = Universe.get().getPlayer(uuid);
        if (online != null) return online.getUsername();
        CultivationLeaderboard.Entry entry = CultivationLeaderboard.get(uuid);
        if (entry != null) return entry.username();
        // As a last resort, returns the first eight characters of the UUID string. For
        // 123e4567-e89b-12d3-a456-426614174000 this gives 123e4567.
        return uuid.toString().substring(0, 8);
    }

    @Nullable
    private static UUID parse(@Nonnull String raw) {
        try {
            // Stored ids are strings, and a malformed one yields null rather than an exception.
            // Each caller in this class either skips the id or falls back when it gets null.
            return UUID.fromString(raw);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }
}
