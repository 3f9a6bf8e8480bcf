/*
 * Reports the caller's current Dao-inheritance house and comprehension bonus, and groups the tree
 * and house subcommands under "inheritance". When DaoInheritanceManager reports the feature as
 * disabled, the caller gets a single disabled notice instead. The house name and the bonus are
 * looked up by the player's UUID, not read from the entity store.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.Commands.Cultivation.DaoInheritance.InheritanceHouseCmd;
import plugin.siren.Commands.Cultivation.DaoInheritance.InheritanceTreeCmd;
import plugin.siren.Utils.DaoInheritance.DaoInheritanceGraph;
import plugin.siren.Utils.DaoInheritance.DaoInheritanceManager;
import plugin.siren.Utils.Text;

public class InheritanceCmd extends AbstractPlayerCommand {
    public InheritanceCmd() {
        super("inheritance", "server.commands.cultivation.inheritance.desc");
        // The tree and house views are subcommands, so the bare command only prints the short
        // summary below.
        addSubCommand(new InheritanceTreeCmd());
        addSubCommand(new InheritanceHouseCmd());
        this.requirePermission("cultivation");
        this.setPermissionGroups(new String[]{"hytale:None"});
    }

    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Returns before any lookup, so neither the house line nor the bonus line is sent.
        if (!DaoInheritanceManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.daoInheritance.playerMsg.disabled"));
            return;
        }
        UUID uuid = playerRef.getUuid();
        // A null name means the player has no current house, which selects the "none" message.
        String houseName = DaoInheritanceGraph.currentHouseNameOf(uuid);
        playerRef.sendMessage(houseName != null
                ? Text.of("server.cultivation.daoInheritance.house.playerMsg.named").param("name", houseName)
                : Text.of("server.cultivation.daoInheritance.house.playerMsg.none"));
        float multiplier = DaoInheritanceManager.getComprehensionMultiplier(uuid);
        // Converts the multiplier into a signed percent bonus: 1.25 gives 25, 1.0 gives 0, and 0.9
        // gives -10.
        int pct = Math.round((multiplier - 1f) * 100f);
        playerRef.sendMessage(Text.of("server.cultivation.daoInheritance.playerMsg.currentBonus")
                .param("percent", String.valueOf(pct)));
    }
}
