/*
 * Leaves a treasure vault. The only gate is whether TreasureCacheManager recognizes the current
 * world's name as a vault world. There is no enabled or spirit sense check here, so leaving
 * depends only on where the player is.
 */
package plugin.siren.Commands.Cultivation.Treasure;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Text;
import plugin.siren.Utils.Treasure.TreasureCacheManager;

/**
 * {@code leave} subcommand of {@link TreasureCmd} — requests an exit from the
 * treasure vault world the player is in.
 */
public class TreasureLeaveCmd extends AbstractPlayerCommand {

    public TreasureLeaveCmd() {
        super("leave", "server.commands.cultivation.treasure.leave.desc");
        this.requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // A player outside a vault world gets notInVault and no exit is requested.
        if (!TreasureCacheManager.isVaultWorld(world.getName())) {
            playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.notInVault"));
            return;
        }

        // The leaving notice goes out before the exit is requested for this player's ref and
        // store.
        playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.vaultLeaving"));
        TreasureCacheManager.requestExit(ref, store);
    }

}
