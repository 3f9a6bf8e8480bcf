/*
 * Opens the codex page straight through the sender's Player page manager, once the Player
 * component is found.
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

import plugin.siren.Utils.UI.CultivationCodexUIPage;

/**
 * {@code /cultivation codex} - opens the {@link CultivationCodexUIPage}. Gated by the
 * {@code cultivation} permission.
 */
public class CodexCmd extends AbstractPlayerCommand {

    /**
     * Registered as "codex" with no aliases, behind the "cultivation" permission.
     */
    public CodexCmd() {
        super("codex", "server.commands.cultivation.codex.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The Player component supplies the page manager that opens the page.
        Player player = store.getComponent(ref, Player.getComponentType());
        // A sender without a Player component has no page manager, so nothing opens.
        if (player == null) {
            return;
        }
        // Opens the page directly with openCustomPage rather than through
        // CultivationAPI.openMenuPage, which the other commands use.
        player.getPageManager().openCustomPage(ref, store, new CultivationCodexUIPage(playerRef));
    }
}
