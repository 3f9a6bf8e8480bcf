/*
 * Handles the beast tide command with its trigger and stop sub-commands. A console sender gets one
 * chat line per active assault, or an idle line. A player sender gets the tide status page, opened
 * on the world's executor once the player's components are read. Trigger, with optional sect or
 * abode variants, and stop each declare the admin permission. They call the tide manager directly
 * and report the boolean result it returns as a success or failure message.
 */
package plugin.siren.Commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tide.BeastTideManager;
import plugin.siren.Utils.Tide.TideAssault;
import plugin.siren.Utils.UI.TideUIPage;

/**
 * {@code /tide} — beast tides. Players open the status UI, the console gets the
 * plain status; {@code trigger} / {@code stop} are admin-only.
 */
public class TideCmd extends AbstractCommand {

    public TideCmd() {
        super("tide", "server.commands.tide.desc");
        addSubCommand(new TriggerCmd());
        addSubCommand(new StopCmd());
        // The base command and both sub-commands each declare a permission; the trigger variants
        // repeat cultivation.admin themselves.
        requirePermission("cultivation.tide");
        setPermissionGroups("hytale:None");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
        if (!ctx.isPlayer()) {
            // Console gets the plain status instead of a modal.
            List<TideAssault> tides = BeastTideManager.activeAssaults();
            if (tides.isEmpty()) {
                ctx.sendMessage(Text.of("server.commands.tide.playerMsg.statusIdle"));
                return CompletableFuture.completedFuture(null);
            }
            for (TideAssault tide : tides) {
                ctx.sendMessage(Text.of("server.commands.tide.playerMsg.statusEntry")
                        .param("target", tide.getDisplayName())
                        .param("phase", tide.getPhase().name())
                        .param("wave", String.valueOf(tide.getCurrentWaveIndex()))
                        .param("waveCount", String.valueOf(tide.getWaveCount())));
            }
            return CompletableFuture.completedFuture(null);
        }

        Ref<EntityStore> ref = ctx.senderAsPlayerRef();
        if (ref == null || !ref.isValid()) return CompletableFuture.completedFuture(null);
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        // Component reads and the page open happen inside the world task; if the PlayerRef is
        // missing or invalid, or there is no Player component, nothing opens and the future still
        // completes normally.
        return CompletableFuture.runAsync(() -> {
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef == null || !playerRef.isValid()) return;
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) return;
            player.getPageManager().openCustomPage(ref, store, new TideUIPage(playerRef));
        }, world);
    }

    /** {@code /tide trigger [sect|abode]} (admin). */
    private static final class TriggerCmd extends AbstractCommand {
        private TriggerCmd() {
            super("trigger", "server.commands.tide.trigger.desc");
            addSubCommand(new SectSubCmd());
            addSubCommand(new AbodeSubCmd());
            requirePermission("cultivation.admin");
            // Called with no groups, unlike the player-facing commands, which pass "hytale:None".
            setPermissionGroups();
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
            // The bare trigger passes null where the sect and abode variants pass a sect name or a
            // player UUID; all three pass true as the second argument.
            boolean started = BeastTideManager.startTide(null, true);
            report(ctx, started);
            return CompletableFuture.completedFuture(null);
        }

        /**
         * Shared by the nested sect and abode commands, which as nested classes can call this
         * private static method directly.
         */
        private static void report(@Nonnull CommandContext ctx, boolean ok) {
            ctx.sendMessage(Text.of(ok ? "server.commands.tide.playerMsg.triggered"
                    : "server.commands.tide.playerMsg.triggerFailed"));
        }

        private static final class SectSubCmd extends AbstractCommand {
            private final RequiredArg<String> nameArg =
                    withRequiredArg("name", "server.commands.tide.trigger.sect.arg.name.desc", ArgTypes.STRING);
            private SectSubCmd() {
                super("sect", "server.commands.tide.trigger.sect.desc");
                requirePermission("cultivation.admin");
                setPermissionGroups();
            }

            @Nonnull
            @Override
            protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
                // The name argument goes to the manager exactly as typed; whether it matches a
                // sect is decided there, and a false result becomes the trigger-failed message.
                report(ctx, BeastTideManager.startTideForSect(nameArg.get(ctx), true));
                return CompletableFuture.completedFuture(null);
            }
        }

        private static final class AbodeSubCmd extends AbstractCommand {
            private final RequiredArg<PlayerRef> playerArg =
                    withRequiredArg("player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);
            private AbodeSubCmd() {
                super("abode", "server.commands.tide.trigger.abode.desc");
                requirePermission("cultivation.admin");
                setPermissionGroups();
            }

            @Nonnull
            @Override
            protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
                PlayerRef target = playerArg.get(ctx);
                // The player argument is reduced to its UUID, which identifies the abode owner for
                // the manager.
                report(ctx, BeastTideManager.startTideForAbode(target.getUuid(), true));
                return CompletableFuture.completedFuture(null);
            }
        }
    }

    /** {@code /tide stop} (admin). */
    private static final class StopCmd extends AbstractCommand {
        private StopCmd() {
            super("stop", "server.commands.tide.stop.desc");
            requirePermission("cultivation.admin");
            setPermissionGroups();
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
            // The boolean tells apart stopping at least one tide from there being nothing to stop,
            // and only changes which message is sent.
            boolean stopped = BeastTideManager.stopAll();
            ctx.sendMessage(Text.of(stopped ? "server.commands.tide.playerMsg.stopped"
                    : "server.commands.tide.playerMsg.nothingToStop"));
            return CompletableFuture.completedFuture(null);
        }
    }
}
