/*
 * Implements the bare dungeon command, which also serves as the parent of the enter and list
 * subcommands. When run alone it reads the current dungeon config and tells the player whether
 * dungeons are disabled. If they are enabled, it reports the allowed party size range and whether
 * an entrance world is set. The method only sends messages and changes no state.
 */
package plugin.siren.Commands.Cultivation.Dungeon;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.DungeonConfig;
import plugin.siren.Utils.Text;

@SuppressWarnings("NullableProblems")
public class DungeonCmd extends AbstractPlayerCommand {

    /**
     * The command is registered with the enter and list subcommands. It therefore acts both as a
     * status readout and as the entry point for those subcommands.
     */
    public DungeonCmd() {
        super("dungeon", "server.commands.cultivation.dungeon.desc");
        addSubCommand(new DungeonEnterCmd());
        addSubCommand(new DungeonListCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        // The config is fetched on every run, so a reloaded config is picked up without
        // re-creating the command. A disabled config sends a single message and skips every status
        // line.
        DungeonConfig cfg = Cultivation.getDungeonConfig().get();
        if (!cfg.isDungeonEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.disabled"));
            return;
        }

        playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.statusHeader"));
        // The min and max come from the same config snapshot as the enabled check, so the reported
        // range matches the state that was just tested.
        playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.statusPartySize")
                .param("min", String.valueOf(cfg.getPartyMinSize()))
                .param("max", String.valueOf(cfg.getPartyMaxSize())));

        // A null, empty or whitespace-only entrance world counts as not configured. Only a
        // non-blank name gets the usage hint.
        if (cfg.getEntranceWorld() != null && !cfg.getEntranceWorld().isBlank()) {
            playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.statusHint"));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.notConfigured"));
        }
    }
}
