package plugin.siren.Commands.Cultivation.Rival;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Rival.RivalManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation rival nemesis} - shows the player's Nemesis through
 * {@link RivalNemesisStatus}. Gated by the {@code cultivation} permission.
 */
public class RivalNemesisCmd extends AbstractPlayerCommand {

    public RivalNemesisCmd() {
        super("nemesis", "server.commands.cultivation.rival.nemesis.desc");
        this.requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The record is kept while rivals are off, but the feature is reported as disabled.
        if (!RivalManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.rival.playerMsg.disabled"));
            return;
        }
        RivalNemesisStatus.send(playerRef);
    }
}
