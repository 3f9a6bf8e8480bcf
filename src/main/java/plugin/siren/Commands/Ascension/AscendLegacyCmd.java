/*
 * Groups the legacy ascension subcommands under a "legacy" command, and running it by itself only
 * sends the player a usage hint. The constructor registers the sect and self children so that the
 * command system can route "legacy sect" and "legacy self" to them. Both children also require the
 * same "cultivation.ascend" permission.
 */
package plugin.siren.Commands.Ascension;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Commands.Ascension.Legacy.AscendLegacySectCmd;
import plugin.siren.Commands.Ascension.Legacy.AscendLegacySelfCmd;
import plugin.siren.Utils.Text;

public class AscendLegacyCmd extends AbstractPlayerCommand {

    public AscendLegacyCmd() {
        super("legacy", "server.commands.ascend.legacy.desc");
        addSubCommand(new AscendLegacySectCmd());
        addSubCommand(new AscendLegacySelfCmd());
        requirePermission("cultivation.ascend");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Sends only a localized usage text; it reads and changes no components.
        playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.legacyUsage"));
    }
}
