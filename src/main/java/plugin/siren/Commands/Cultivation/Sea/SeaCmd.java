/*
 * Has three entry points: the bare command opens a new SeaUIPage through the player's page
 * manager, and the enter and leave subcommands pass the caller's ref and store straight to
 * SeaOfConsciousnessManager.requestEntry and requestExit. None of the three sends a message of its
 * own, so any reply or refusal comes from the manager. The subcommands are registered in the
 * constructor, and each one also requires the cultivation permission.
 */
package plugin.siren.Commands.Cultivation.Sea;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.UI.SeaUIPage;

/**
 * {@code /cultivation sea} — opens the Sea of Consciousness page; {@code enter} and {@code leave}
 * go into and out of the player's own Sea directly. The gates and their messages live in
 * {@link SeaOfConsciousnessManager}.
 */
public class SeaCmd extends AbstractPlayerCommand {

    /**
     * Both subcommands are attached before the permission is set on the parent, and each
     * subcommand sets its own permission as well.
     */
    public SeaCmd() {
        super("sea", "server.commands.cultivation.sea.desc");
        addSubCommand(new EnterCmd());
        addSubCommand(new LeaveCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // If the Player component is missing, no page opens and no reply is sent.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            return;
        }
        // A new page object bound to this player is created on every call.
        player.getPageManager().openCustomPage(ref, store, new SeaUIPage(playerRef));
    }

    /** {@code /cultivation sea enter}. */
    private static final class EnterCmd extends AbstractPlayerCommand {

        /**
         * Sets the same permission and group as the parent on this subcommand itself.
         */
        private EnterCmd() {
            super("enter", "server.commands.cultivation.sea.enter.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // This command makes no checks of its own, so every gate is left to the manager.
            SeaOfConsciousnessManager.requestEntry(ref, store);
        }
    }

    /** {@code /cultivation sea leave}. */
    private static final class LeaveCmd extends AbstractPlayerCommand {

        /**
         * Sets the same permission and group as the parent on this subcommand itself.
         */
        private LeaveCmd() {
            super("leave", "server.commands.cultivation.sea.leave.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // As with enter, the manager decides whether the exit is allowed and what to tell the
            // player.
            SeaOfConsciousnessManager.requestExit(ref, store);
        }
    }
}
