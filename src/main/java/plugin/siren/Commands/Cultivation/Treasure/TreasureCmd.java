/*
 * The root treasure command, which attaches the claim, enter and leave subcommands. Run bare, it
 * sends a status header and a hint. Its enabled check reads TreasureConfig directly, while the
 * subcommands ask TreasureCacheManager.isEnabled.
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

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.TreasureConfig;
import plugin.siren.Utils.Text;

public class TreasureCmd extends AbstractPlayerCommand {

    /**
     * Subcommands are registered once, at construction; a new treasure action has to be added here
     * to be reachable.
     */
    public TreasureCmd() {
        super("treasure", "server.commands.cultivation.treasure.desc");
        this.addSubCommand(new TreasureClaimCmd());
        this.addSubCommand(new TreasureEnterCmd());
        this.addSubCommand(new TreasureLeaveCmd());
        this.requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // Read on each run, so toggling the config affects the next use.
        TreasureConfig treasureConfig = Cultivation.getTreasureConfig().get();
        if (!treasureConfig.isTreasureEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.disabled"));
            return;
        }

        // Header and hint go out as two separate messages in this order.
        playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.statusHeader"));
        playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.statusHint"));
    }

}
