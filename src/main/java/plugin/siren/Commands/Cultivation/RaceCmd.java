/*
 * Player command that looks up the Player component on the caller's entity. It then opens a new
 * IdentityUIPage for that PlayerRef through the component's page manager.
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

import plugin.siren.Utils.UI.IdentityUIPage;

/**
 * /cultivation race opens the Identity page on its Race tab.
 */
public class RaceCmd extends AbstractPlayerCommand {
    public RaceCmd() {
        super("race", "server.commands.cultivation.race.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups(new String[]{"hytale:None"});
    }

    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The component is read from the same store and ref the command framework passed to
        // execute.
        Player player = store.getComponent(ref, Player.getComponentType());
        // Without a Player component there is no page manager to open the page with.
        if (player == null) {
            return;
        }
        // A new page object is built on every call, so each opening starts from that page's
        // constructor state. It is opened with the ref and store this command received.
        player.getPageManager().openCustomPage(ref, store, new IdentityUIPage(playerRef));
    }
}
