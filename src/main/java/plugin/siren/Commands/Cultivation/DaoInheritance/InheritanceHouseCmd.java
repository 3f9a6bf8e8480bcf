package plugin.siren.Commands.Cultivation.DaoInheritance;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.DaoInheritance.DaoInheritanceGraph;
import plugin.siren.Utils.Text;

/**
 * /cultivation inheritance house — show your current Path House name,
 * or manage house name, rivalries and heirs via subcommands.
 *
 * Subcommands:
 *   /cultivation inheritance house — show current Path House
 *   /cultivation inheritance house name &lt;name&gt; — set or rename the house name
 *   /cultivation inheritance house rival [subcommand] — manage house rivalries
 *   /cultivation inheritance house confirm &lt;benefactor&gt; — confirm heir
 *   /cultivation inheritance house unconfirm — undo heir confirmation
 */
public class InheritanceHouseCmd extends AbstractPlayerCommand {
    /**
     * Running the bare command shows the house. Naming, rivalry and heir management are handled by
     * the registered subcommands.
     */
    public InheritanceHouseCmd() {
        super("house", "server.commands.cultivation.inheritance.house.desc");
        this.addSubCommand(new InheritanceHouseNameCmd());
        this.addSubCommand(new InheritanceHouseRivalCmd());
        this.addSubCommand(new InheritanceHouseConfirmCmd());
        this.addSubCommand(new InheritanceHouseUnconfirmCmd());
        this.requirePermission("cultivation");
        this.setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext c, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef sender, @Nonnull World world) {
        // A null result means the player has no Path House, and the player gets the "none" message
        // instead of a name.
        String houseName = DaoInheritanceGraph.currentHouseNameOf(sender.getUuid());
        sender.sendMessage(
            houseName != null
                ? Text.of("server.cultivation.daoInheritance.house.playerMsg.named").param("name", houseName)
                : Text.of("server.cultivation.daoInheritance.house.playerMsg.none"));
    }
}
