/*
 * Starts a legacy ascension that benefits the player's sect. The command checks two things first.
 * The player entity must carry a CultivationComponent, and the player's UUID must resolve to a
 * sect through SectManager. If either check fails, the player gets a localized message and
 * AscensionManager is never called.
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
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

public class AscendLegacySectCmd extends AbstractPlayerCommand {

    public AscendLegacySectCmd() {
        super("sect", "server.commands.ascend.legacy.sect.desc");
        requirePermission("cultivation.ascend");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // Players without cultivation data can't ascend, so the command stops here before any sect
        // lookup.
        if (cultivation == null) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.noComponent"));
            return;
        }
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        // A sect beneficiary needs an actual sect, so a player who belongs to none is refused with
        // a specific message.
        if (sect == null) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.legacyNoSect"));
            return;
        }
        // The sect object fetched above serves only as the membership check; beginLegacy receives
        // only the SECT beneficiary tag and does the rest of the work.
        AscensionManager.beginLegacy(store, ref, cultivation, playerRef,
                AscensionComponent.LegacyBeneficiary.SECT);
    }
}
