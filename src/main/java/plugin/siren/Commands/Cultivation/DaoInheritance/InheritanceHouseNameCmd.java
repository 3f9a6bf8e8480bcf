/*
 * Registers or renames the sender's Path House by passing the name argument to
 * DaoInheritanceRivalryManager.registerOrRenameHouse. That result alone decides whether the player
 * sees an error from InheritanceMessages or a confirmation.
 */
package plugin.siren.Commands.Cultivation.DaoInheritance;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.DaoInheritance.DaoInheritanceRivalryManager;
import plugin.siren.Utils.Text;

/**
 * /cultivation inheritance house name &lt;name&gt; — register or rename your Path House.
 */
public class InheritanceHouseNameCmd extends AbstractPlayerCommand {
    private final RequiredArg<String> nameArg =
        this.withRequiredArg("name",
            "server.commands.cultivation.inheritance.house.name.arg.name.desc",
            ArgTypes.STRING);

    public InheritanceHouseNameCmd() {
        super("name", "server.commands.cultivation.inheritance.house.name.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext c, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef sender, @Nonnull World world) {
        // The raw argument goes to the manager without trimming, so any validation of blank or
        // repeated names is up to the manager.
        String name = this.nameArg.get(c);
        DaoInheritanceRivalryManager.Result r =
            DaoInheritanceRivalryManager.registerOrRenameHouse(sender.getUuid(), name);
        if (r != DaoInheritanceRivalryManager.Result.SUCCESS) {
            InheritanceMessages.sendError(sender, r);
            return;
        }
        // The confirmation repeats the trimmed argument rather than reading the name back from the
        // manager, so "  Azure  " is shown as "Azure".
        sender.sendMessage(Text.of("server.cultivation.daoInheritance.house.playerMsg.named")
            .param("name", name.trim()));
    }
}
