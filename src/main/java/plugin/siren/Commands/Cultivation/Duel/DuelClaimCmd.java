/*
 * Moves Dao Duel stakes that the manager holds for the calling player into that player's
 * inventory, then tells them the outcome. The command builds one combined container over hotbar
 * and storage and gives DaoDuelManager.claimStuckStakes a callback that grants each stack into it.
 * The count the manager returns decides the reply.
 */
package plugin.siren.Commands.Cultivation.Duel;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.DaoDuel.DaoDuelManager;
import plugin.siren.Utils.Market.MarketCurrency;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation duel claim} — delivers the player's parked Dao Duel stakes
 * from {@link plugin.siren.Utils.DaoDuel.DaoDuelManager} into their hotbar and
 * storage, and reports how many were claimed.
 */
public class DuelClaimCmd extends AbstractPlayerCommand {

    public DuelClaimCmd() {
        super("claim", "server.commands.cultivation.duel.claim.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(
        @Nonnull CommandContext context,
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef self,
        @Nonnull World world) {

        // Only the Hotbar and Storage component types are combined, so claimed items can land in
        // either of those sections and in no other.
        ItemContainer pooled = InventoryComponent.getCombined(store, ref,
            InventoryComponent.Hotbar.getComponentType(), InventoryComponent.Storage.getComponentType());

        // The manager drives delivery: it calls the lambda for each stack it releases and returns
        // a count, so this command never handles the stacks itself.
        int claimed = DaoDuelManager.claimStuckStakes(self.getUuid(),
            stack -> MarketCurrency.grantItem(pooled, stack));

        // A zero count gets its own message; any other count is shown as its decimal string.
        if (claimed == 0) {
            self.sendMessage(Text.of("server.cultivation.daoduel.playerMsg.claimNothing"));
        } else {
            self.sendMessage(Text.of("server.cultivation.daoduel.playerMsg.claimed")
                .param("count", String.valueOf(claimed)));
        }
    }
}
