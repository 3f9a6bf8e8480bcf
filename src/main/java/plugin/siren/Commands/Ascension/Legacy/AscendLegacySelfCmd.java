/*
 * Starts a legacy ascension that benefits the player themself. It uses the same path as the sect
 * variant, but without the sect membership check. The only check is that the player entity has a
 * CultivationComponent; after that, the work is handed to AscensionManager.beginLegacy with the
 * SELF beneficiary.
 */
package plugin.siren.Commands.Ascension.Legacy;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Ascension.AscensionManager;
import plugin.siren.Utils.Text;

public class AscendLegacySelfCmd extends AbstractPlayerCommand {

    public AscendLegacySelfCmd() {
        super("self", "server.commands.ascend.legacy.self.desc");
        requirePermission("cultivation.ascend");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // With no cultivation data there is nothing to ascend, so the command replies with a
        // localized message and does nothing else.
        if (cultivation == null) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.noComponent"));
            return;
        }
        // Any further eligibility rules for ascension are enforced inside beginLegacy, not here.
        AscensionManager.beginLegacy(store, ref, cultivation, playerRef,
                AscensionComponent.LegacyBeneficiary.SELF);
    }
}
