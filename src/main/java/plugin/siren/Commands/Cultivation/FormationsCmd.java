/*
 * Handles the formations subcommand, also reachable as "formation" or "arrays" and gated on the
 * "cultivation" permission. When formations are switched off it first sends a chat notice. It then
 * opens the formations page for the caller in every case.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.FormationsUIPage;

/**
 * <b>/cultivation formations</b> — opens the formation console listing the formations the player
 * (or their sect) controls.
 */
public class FormationsCmd extends AbstractPlayerCommand {

    public FormationsCmd() {
        super("formations", "server.commands.cultivation.formations.desc");
        this.addAliases("formation", "arrays");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The console shows its own disabled notice, but a chat line answers the command too.
        if (!FormationManager.isEnabled()) {
            // No return follows this message, so a disabled feature still lets the page open
            // below.
            playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.disabled"));
        }
        Player player = store.getComponent(ref, Player.getComponentType());
        // Without a Player component there is no page manager to open the page with, so the
        // command ends here without any message.
        if (player == null) return;
        player.getPageManager().openCustomPage(ref, store, new FormationsUIPage(playerRef));
    }
}
