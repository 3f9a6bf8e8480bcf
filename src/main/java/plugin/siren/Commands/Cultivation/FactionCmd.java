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

import plugin.siren.Utils.UI.FactionStandingUIPage;

/**
 * /cultivation faction opens the faction standing page. The page itself shows the disabled notice
 * when factions are switched off.
 */
public class FactionCmd extends AbstractPlayerCommand {
    public FactionCmd() {
        super("faction", "server.commands.cultivation.faction.desc");
        this.addAliases("factions");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // Without a Player component there is no page manager to open the page with.
        if (player == null) {
            return;
        }
        player.getPageManager().openCustomPage(ref, store, new FactionStandingUIPage(playerRef));
    }
}
