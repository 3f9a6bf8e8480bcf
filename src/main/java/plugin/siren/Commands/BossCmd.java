package plugin.siren.Commands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Boss.WorldBossEncounter;
import plugin.siren.Utils.Boss.WorldBossManager;
import plugin.siren.Utils.Text;

/**
 * {@code /boss} — the world boss (the Calamity Beast or an Event World Boss). Anyone may read the
 * status; {@code start} and {@code stop} are admin-only.
 */
public class BossCmd extends AbstractCommand {

    public BossCmd() {
        super("boss", "server.commands.boss.desc");
        addSubCommand(new StartCmd());
        addSubCommand(new StopCmd());
        requirePermission("cultivation.boss");
        setPermissionGroups("hytale:None");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
        WorldBossEncounter encounter = WorldBossManager.getCurrent();
        if (encounter == null) {
            ctx.sendMessage(Text.of("server.commands.boss.playerMsg.statusIdle"));
            return CompletableFuture.completedFuture(null);
        }
        // The phase is sent as its enum constant name; the contribution total is rounded.
        ctx.sendMessage(Text.of("server.commands.boss.playerMsg.statusEntry")
                .param("boss", Text.of(WorldBossManager.eventBossNameKey(encounter.getRoleId())))
                .param("phase", encounter.getPhase().name())
                .param("world", encounter.getWorldName())
                .param("contributors", String.valueOf(encounter.getContributions().size()))
                .param("contribution", String.valueOf(Math.round(encounter.totalContribution()))));
        return CompletableFuture.completedFuture(null);
    }

    /** {@code /boss start} (admin): starts the Calamity Beast omen now. */
    private static final class StartCmd extends AbstractCommand {
        private StartCmd() {
            super("start", "server.commands.boss.start.desc");
            requirePermission("cultivation.admin");
            setPermissionGroups();
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
            // startBoss refuses while the boss is disabled, a boss or any celestial event is
            // running, or no eligible player anchors a spawn point; it gives no reason.
            boolean started = WorldBossManager.startBoss(true);
            ctx.sendMessage(Text.of(started ? "server.commands.boss.playerMsg.started"
                    : "server.commands.boss.playerMsg.startFailed"));
            return CompletableFuture.completedFuture(null);
        }
    }

    /** {@code /boss stop} (admin): force-stops the current boss without rewards. */
    private static final class StopCmd extends AbstractCommand {
        private StopCmd() {
            super("stop", "server.commands.boss.stop.desc");
            requirePermission("cultivation.admin");
            setPermissionGroups();
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
            boolean stopped = WorldBossManager.stopCurrent();
            ctx.sendMessage(Text.of(stopped ? "server.commands.boss.playerMsg.stopped"
                    : "server.commands.boss.playerMsg.nothingToStop"));
            return CompletableFuture.completedFuture(null);
        }
    }
}
