/*
 * Registers the begin subcommand, which fetches the caller's cultivation component and, when it
 * exists, passes the store, entity reference, component and player to ReincarnationManager.begin;
 * a caller without the component only gets a translated message.
 */
package plugin.siren.Commands.Reincarnation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Reincarnation.ReincarnationManager;
import plugin.siren.Utils.Text;

/**
 * {@code /reincarnate begin} — hands the player's cultivation state to
 * {@link ReincarnationManager#begin}.
 */
public class ReincarnateBeginCmd extends AbstractPlayerCommand {

    public ReincarnateBeginCmd() {
        super("begin", "server.commands.reincarnate.begin.desc");
        // Needs the cultivation.reincarnate permission; the group string is passed to the command
        // framework unchanged.
        this.requirePermission("cultivation.reincarnate");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        CultivationComponent cc = store.getComponent(ref, CultivationComponent.getComponentType());
        // A null result means the entity has no cultivation component attached, so the command
        // stops here and begin never receives null.
        if (cc == null) {
            playerRef.sendMessage(Text.of("server.cultivation.reincarnation.playerMsg.noComponent"));
            return;
        }
        ReincarnationManager.begin(store, ref, cc, playerRef);
    }
}
