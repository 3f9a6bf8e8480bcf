/*
 * Exposes celestial events through one bare command and two admin subcommands. A bare call prints
 * status to non-player senders and opens the celestial page for players. Status is either the
 * active event's name and remaining minutes, or the minutes until the next event when none runs,
 * both read from CelestialManager. The start subcommand turns its text argument into an event type
 * and reports unknown names without calling the manager. The end subcommand asks the manager to
 * stop the running event. For each outcome the sender gets a localized message, and every path
 * returns a completed future except the player page path.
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

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Celestial.CelestialEventType;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.CelestialUIPage;

/**
 * {@code /celestial} — celestial events. Players open the celestial page, the console gets the
 * plain status; {@code start <event>} and {@code end} are admin-only.
 */
public class CelestialCmd extends AbstractCommand {

    /**
     * Both subcommands are attached here, and each one also requires cultivation.admin.
     */
    public CelestialCmd() {
        super("celestial", "server.commands.celestial.desc");
        addSubCommand(new StartCmd());
        addSubCommand(new EndCmd());
        requirePermission("cultivation.celestial");
        setPermissionGroups("hytale:None");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
        if (!ctx.isPlayer()) {
            // A null type means no event is running, which selects the idle status with the time
            // until the next event.
            CelestialEventType active = CelestialManager.active();
            if (active == null) {
                // Whole minutes, truncated: 90 s reads as 1.
                ctx.sendMessage(Text.of("server.commands.celestial.playerMsg.statusIdle")
                        .param("minutes", String.valueOf(CelestialManager.nextEventInMillis() / 60_000L)));
            } else {
                // Remaining minutes are truncated the same way: 59,999 ms left reads as 0.
                ctx.sendMessage(Text.of("server.commands.celestial.playerMsg.statusActive")
                        .param("event", Text.of(active.nameKey()))
                        .param("minutes", String.valueOf(CelestialManager.activeRemainingMillis() / 60_000L)));
            }
            return CompletableFuture.completedFuture(null);
        }

        Ref<EntityStore> ref = ctx.senderAsPlayerRef();
        // A missing or invalid reference returns an already-completed future, and no page opens.
        if (ref == null || !ref.isValid()) return CompletableFuture.completedFuture(null);
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        // The page opens on the world's executor, as for /tide.
        return CompletableFuture.runAsync(() -> {
            // Components are read inside the task on the world's executor; a missing or invalid
            // one ends the task without a message.
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef == null || !playerRef.isValid()) return;
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) return;
            player.getPageManager().openCustomPage(ref, store, new CelestialUIPage(playerRef));
        }, world);
    }

    /** {@code /celestial start <event>} (admin): starts an event now, replacing any running one. */
    private static final class StartCmd extends AbstractCommand {
        /**
         * A plain string argument, so any text passes parsing and is only checked against known
         * events in execute.
         */
        private final RequiredArg<String> eventArg =
                withRequiredArg("event", "server.commands.celestial.start.arg.event.desc", ArgTypes.STRING);

        /**
         * Requires cultivation.admin, and the group list is left empty.
         */
        private StartCmd() {
            super("start", "server.commands.celestial.start.desc");
            requirePermission("cultivation.admin");
            setPermissionGroups();
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
            // The raw argument is echoed back in the unknown-event message, so the sender sees
            // exactly what was typed.
            String id = eventArg.get(ctx);
            CelestialEventType type = CelestialManager.getType(id);
            if (type == null) {
                ctx.sendMessage(Text.of("server.commands.celestial.playerMsg.unknownEvent").param("event", id));
                return CompletableFuture.completedFuture(null);
            }
            // A listener may still refuse it; the Calamity Beast omen, for one, only starts
            // through /boss start.
            boolean started = CelestialManager.startEvent(type, true);
            // Both outcomes name the event by its localized key, so a refusal still says which
            // event was refused.
            ctx.sendMessage(Text.of(started ? "server.commands.celestial.playerMsg.started"
                    : "server.commands.celestial.playerMsg.startFailed").param("event", Text.of(type.nameKey())));
            return CompletableFuture.completedFuture(null);
        }
    }

    /** {@code /celestial end} (admin): ends the running event now. */
    private static final class EndCmd extends AbstractCommand {
        private EndCmd() {
            super("end", "server.commands.celestial.end.desc");
            requirePermission("cultivation.admin");
            setPermissionGroups();
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
            // The boolean alone picks the reply: false selects the nothingToEnd message.
            boolean ended = CelestialManager.endActiveEvent(true);
            ctx.sendMessage(Text.of(ended ? "server.commands.celestial.playerMsg.ended"
                    : "server.commands.celestial.playerMsg.nothingToEnd"));
            return CompletableFuture.completedFuture(null);
        }
    }
}
