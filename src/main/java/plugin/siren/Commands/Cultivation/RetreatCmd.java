/*
 * Starts closed-door retreat by handing every check and every reply to RetreatManager.begin. Any
 * result other than SUCCESS ends the command with nothing more sent. On success the HUD is redrawn
 * from the player's cultivation component so the new retreat shows there.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Retreat.RetreatManager;

/**
 * <b>/cultivation retreat</b> — enters closed-door retreat. {@link RetreatManager#begin} does the
 * checks and tells the player the outcome; a started retreat also shows on the HUD.
 */
public class RetreatCmd extends AbstractPlayerCommand {

    public RetreatCmd() {
        super("retreat", "server.commands.cultivation.retreat.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Only SUCCESS matters here, because begin has already told the player why any other
        // result failed.
        RetreatManager.BeginResult result = RetreatManager.begin(store, ref, playerRef);
        if (result != RetreatManager.BeginResult.SUCCESS) {
            return;
        }
        // Without a cultivation component the retreat stays started, but the HUD is not refreshed.
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation != null) {
            CultivationManager.refreshHud(store, ref, cultivation);
        }
    }
}
