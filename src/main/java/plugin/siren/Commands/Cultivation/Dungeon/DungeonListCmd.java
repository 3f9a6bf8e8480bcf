/*
 * Lists every dungeon definition for the player who runs the command. It fetches all definitions
 * and sends a header followed by one line per dungeon, showing the localized name and the raw id.
 * With no definitions it sends the not-configured message instead and lists nothing.
 */
package plugin.siren.Commands.Cultivation.Dungeon;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Dungeon.DungeonDefinition;
import plugin.siren.Utils.Dungeon.DungeonDefinitions;
import plugin.siren.Utils.Text;

@SuppressWarnings("NullableProblems")
public class DungeonListCmd extends AbstractPlayerCommand {

    public DungeonListCmd() {
        super("list", "server.commands.cultivation.dungeon.list.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        // An empty definition list is reported with the same not-configured message used
        // elsewhere, and neither the header nor any entries are sent.
        List<DungeonDefinition> dungeons = DungeonDefinitions.all();
        if (dungeons.isEmpty()) {
            playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.notConfigured"));
            return;
        }

        playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.listHeader"));
        // Entries are sent in the order the list returns them. The id is shown raw, which is the
        // value the enter command expects as its argument.
        for (DungeonDefinition def : dungeons) {
            playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.listEntry")
                    .param("name", Text.of(def.nameKey()))
                    .param("id", def.id()));
        }
    }
}
