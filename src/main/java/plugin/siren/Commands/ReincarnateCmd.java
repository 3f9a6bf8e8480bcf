/*
 * Provides the reincarnate command. Run bare, it opens the Reincarnation page through the player's
 * page manager. begin passes the caller's CultivationComponent to ReincarnationManager.begin,
 * which checks and explains every precondition. status comes from its own class. The parent
 * command and begin both require the cultivation.reincarnate permission.
 */
package plugin.siren.Commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Commands.Reincarnation.ReincarnateStatusCmd;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Reincarnation.ReincarnationManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.ReincarnationUIPage;

/**
 * {@code /reincarnate} — opens the Reincarnation page; {@code begin} starts an attempt directly, {@code status} reports it.
 * Every precondition is checked and explained by {@link ReincarnationManager#begin}.
 */
public class ReincarnateCmd extends AbstractPlayerCommand {

    public ReincarnateCmd() {
        super("reincarnate", "server.commands.reincarnate.desc");
        addSubCommand(new BeginCmd());
        addSubCommand(new ReincarnateStatusCmd());
        requirePermission("cultivation.reincarnate");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Without a Player component there is no page manager to open the page on, so the command
        // ends silently.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            return;
        }
        player.getPageManager().openCustomPage(ref, store, new ReincarnationUIPage(playerRef));
    }

    /** {@code /reincarnate begin}. */
    private static final class BeginCmd extends AbstractPlayerCommand {
        private BeginCmd() {
            super("begin", "server.commands.reincarnate.begin.desc");
            requirePermission("cultivation.reincarnate");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // begin needs the caller's cultivation state. A missing component is reported here,
            // and the manager is never called.
            CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
            if (cultivation == null) {
                playerRef.sendMessage(Text.of("server.cultivation.reincarnation.playerMsg.noComponent"));
                return;
            }
            // Everything after this point, including refusals and their messages, is handled
            // inside ReincarnationManager.begin.
            ReincarnationManager.begin(store, ref, cultivation, playerRef);
        }
    }
}
