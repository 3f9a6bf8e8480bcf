/*
 * Handles sect war commands: a status report, which the bare parent command also shows, and two
 * leader-only ways to declare a war, plain or conquest. The declare paths check, in order, that
 * wars are enabled, that the caller is in a sect, that they lead it and that the target sect
 * exists. They stop at the first failure and otherwise hand both Sect objects and the caller's
 * UUID to WarManager.declare. The status path reads the war config and finds the siege involving
 * the caller's sect. It builds its reply from that siege's phase, side, type, hold time and banner
 * count, or from the war cooldown when there is no siege.
 */
package plugin.siren.Commands.Sect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.WarConfig;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.War.Siege;
import plugin.siren.Utils.War.SiegeBannerManager;
import plugin.siren.Utils.War.SiegeFormationBridge;
import plugin.siren.Utils.War.WarManager;

/**
 * {@code /sect war ...} — sect-vs-sect warfare.
 *
 * <ul>
 *   <li>{@code status} — your sect's siege state; also the default view.</li>
 *   <li>{@code declare <sect>} — leader-only; declares war on the named sect.</li>
 *   <li>{@code conquer <sect>} — leader-only; declares a conquest war.</li>
 * </ul>
 */
public class SectWarCmd extends AbstractPlayerCommand {

    public SectWarCmd() {
        super("war", "server.commands.sect.war.desc");
        this.addSubCommand(new StatusCmd());
        this.addSubCommand(new DeclareCmd());
        this.addSubCommand(new DeclareConquestCmd());
        this.requirePermission("cultivation.sect");
        // Every subcommand repeats this permission node and group, so the checks stay in step only
        // if all four places are edited together.
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // With no subcommand the parent falls through to the same status report, so '/sect war'
        // and '/sect war status' give identical output.
        status(playerRef);
    }

    private static final class StatusCmd extends AbstractPlayerCommand {
        private StatusCmd() {
            super("status", "server.commands.sect.war.status.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            status(playerRef);
        }
    }

    private static final class DeclareCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> sectArg =
                this.withRequiredArg("sect", "server.commands.sect.war.arg.sect.desc", ArgTypes.STRING);

        private DeclareCmd() {
            super("declare", "server.commands.sect.war.declare.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!WarManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.disabled"));
                return;
            }

            Sect attacker = SectManager.getSectOf(playerRef.getUuid());
            if (attacker == null) {
                SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
                return;
            }
            // Leadership is checked before the target name is resolved, so a non-leader who also
            // mistypes the sect name is told NOT_LEADER, not NO_SUCH_SECT.
            if (!attacker.isLeader(playerRef.getUuid())) {
                SectMessages.sendError(playerRef, SectManager.Result.NOT_LEADER);
                return;
            }

            // Surrounding whitespace is trimmed before the lookup, so ' Jade ' is looked up as
            // 'Jade'.
            Sect defender = SectManager.getByName(this.sectArg.get(commandContext).trim());
            if (defender == null) {
                SectMessages.sendError(playerRef, SectManager.Result.NO_SUCH_SECT);
                return;
            }

            // This overload takes no siege type; the conquest subcommand below differs only in
            // passing SiegeType.CONQUEST. Any result but SUCCESS goes to sendWarError, and success
            // sends nothing from here.
            WarManager.Result result = WarManager.declare(attacker, defender, playerRef.getUuid());
            if (result != WarManager.Result.SUCCESS) {
                SectMessages.sendWarError(playerRef, result);
            }
        }
    }

    /**
     * {@code /sect war conquer <sect>} — leader-only; declares a CONQUEST
     * war against the named sect. Declare failures are reported like every
     * other declare failure.
     */
    private static final class DeclareConquestCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> sectArg =
                this.withRequiredArg("sect", "server.commands.sect.war.arg.sect.desc", ArgTypes.STRING);

        private DeclareConquestCmd() {
            super("conquer", "server.commands.sect.war.conquer.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // These checks mirror the plain declare command step for step and in the same order,
            // so keep the two in step when either one changes.
            if (!WarManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.disabled"));
                return;
            }

            Sect attacker = SectManager.getSectOf(playerRef.getUuid());
            if (attacker == null) {
                SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
                return;
            }
            if (!attacker.isLeader(playerRef.getUuid())) {
                SectMessages.sendError(playerRef, SectManager.Result.NOT_LEADER);
                return;
            }

            Sect defender = SectManager.getByName(this.sectArg.get(commandContext).trim());
            if (defender == null) {
                SectMessages.sendError(playerRef, SectManager.Result.NO_SUCH_SECT);
                return;
            }

            WarManager.Result result = WarManager.declare(attacker, defender, playerRef.getUuid(), Siege.SiegeType.CONQUEST);
            if (result != WarManager.Result.SUCCESS) {
                SectMessages.sendWarError(playerRef, result);
            }
        }
    }

    /**
     * Shared entry point for the parent and the status subcommand. A disabled war system or a
     * caller with no sect ends it with a message before any siege or config is read.
     */
    private static void status(@Nonnull PlayerRef playerRef) {
        if (!WarManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.disabled"));
            return;
        }
        Sect attacker = SectManager.getSectOf(playerRef.getUuid());
        if (attacker == null) {
            SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
            return;
        }
        sendStatus(playerRef, attacker);
    }

    private static void sendStatus(PlayerRef playerRef, Sect sect) {
        // The config is read once up front and is used for the CONTEST phase's hold requirement,
        // grace period and banner cap.
        WarConfig cfg = Cultivation.getWarConfig().get();
        // A null siege means the sect has no war in progress. The reply is then the 'none' line
        // plus the remaining cooldown, if there is one.
        Siege siege = WarManager.getSiegeInvolving(sect);
        if (siege == null) {
            playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.statusNone"));
            // Remaining war cooldown, shown only while one is running.
            long ms = WarManager.getCooldownRemainingMillis(sect.getName());
            if (ms > 0) {
                // The cooldown is looked up by sect name, and its millis are split into whole
                // hours and leftover minutes with seconds dropped. For example, 5,400,000 ms gives
                // 1 hour 30 minutes, while 59,999 ms gives 0 hours 0 minutes yet is still shown
                // because it is above zero.
                playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.statusCooldown")
                        .param("hours", String.valueOf(ms / 3_600_000L))
                        .param("minutes", String.valueOf((ms % 3_600_000L) / 60_000L)));
            }
            return;
        }

        // Side is decided by a case-insensitive name match against the attacker. Any sect that is
        // not the attacker is treated as the defender, and 'other' is then the opposing sect's
        // name.
        boolean weAttack = siege.getAttackerSect().equalsIgnoreCase(sect.getName());
        String other = weAttack ? siege.getDefenderSect() : siege.getAttackerSect();
        // First, so every phase below can say which war it is talking about.
        playerRef.sendMessage(Text.of(siege.getType() == Siege.SiegeType.CONQUEST
                ? "server.cultivation.war.playerMsg.statusTypeConquest"
                : "server.cultivation.war.playerMsg.statusTypeSuppress"));
        // Each phase sends its own line, except that RESOLUTION and ABORTED share one. Any phase
        // not listed falls to default and gets only the type line above.
        switch (siege.getPhase()) {
            case DECLARED: {
                String key = weAttack
                        ? "server.cultivation.war.playerMsg.statusDeclaredAttacking"
                        : "server.cultivation.war.playerMsg.statusDeclaredDefending";
                playerRef.sendMessage(Text.of(key)
                        .param("sect", other)
                        .param("window", String.valueOf(siege.getWindowRemainingMillis() / 1000L)));
                break;
            }
            case MUSTER: {
                String key = weAttack
                        ? "server.cultivation.war.playerMsg.statusMusterAttacking"
                        : "server.cultivation.war.playerMsg.statusMusterDefending";
                playerRef.sendMessage(Text.of(key)
                        .param("sect", other)
                        .param("window", String.valueOf(siege.getWindowRemainingMillis() / 1000L)));
                break;
            }
            case CONTEST: {
                String key = weAttack
                        ? "server.cultivation.war.playerMsg.statusAttacking"
                        : "server.cultivation.war.playerMsg.statusDefending";
                // Conquest and suppression wars use different hold
                // requirements; show this war's one.
                int required = siege.getType() == Siege.SiegeType.CONQUEST
                        ? (int) cfg.getWarConquestRequiredHoldSeconds()
                        : (int) cfg.getWarRequiredHoldSeconds();
                // Both hold values are cast to int before display, so 89.9 seconds held against a
                // 90.0 requirement shows as 89 of 90.
                playerRef.sendMessage(Text.of(key)
                        .param("sect", other)
                        .param("held", String.valueOf((int) siege.getHoldSeconds()))
                        .param("required", String.valueOf(required))
                        .param("window", String.valueOf(siege.getWindowRemainingMillis() / 1000L)));
                // Shown only while contested past the defender grace period.
                if (siege.isContested((long) (cfg.getWarDefenderGraceSeconds() * 1000f))) {
                    // Grace is configured in seconds and converted to millis for isContested,
                    // dropping any fraction of a millisecond: 2.5 seconds becomes 2500.
                    playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.statusContested"));
                }
                // The warding report comes from the formation bridge for this siege. Only when it
                // says the capture is slowed are the slow percent and tier shown.
                SiegeFormationBridge.WardingStatus ward = SiegeFormationBridge.wardingStatus(siege);
                if (ward.isSlowed()) {
                    playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.statusWardingSlow")
                            .param("percent", String.valueOf(ward.slowPercent()))
                            .param("tier", String.valueOf(ward.tier())));
                }
                // Attackers always see the banner count; defenders only when there are any.
                int banners = SiegeBannerManager.countForDefender(siege.getDefenderSect());
                // Banners are counted by the defender's sect name whichever side is asking. The
                // attacker also sees the configured per-siege maximum, for example 2 of 3.
                if (weAttack) {
                    playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.statusBannersAttacker")
                            .param("count", String.valueOf(banners))
                            .param("max", String.valueOf(cfg.getWarSiegeBannerMaxPerSiege())));
                } else if (banners > 0) {
                    playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.statusBannersDefender")
                            .param("count", String.valueOf(banners)));
                }
                break;
            }
            case RESOLUTION:
            case ABORTED:
                // Both end phases only name the other sect, so no hold, window or banner data is
                // shown once the siege is resolving or aborted.
                playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.statusConcluding")
                        .param("sect", other));
                break;
            default:
                break;
        }
    }
}
