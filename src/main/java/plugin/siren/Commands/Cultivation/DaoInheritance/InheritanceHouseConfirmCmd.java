/*
 * Lets a player confirm themselves as heir of another player, who is named by the benefactor
 * argument and must be online. The online check comes first, then
 * DaoInheritanceManager.confirmHeir decides the outcome. Any result other than SUCCESS goes to
 * InheritanceMessages.sendError, and on success the player gets a message naming the benefactor.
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

import plugin.siren.Utils.DaoInheritance.DaoInheritanceManager;
import plugin.siren.Utils.Text;

/**
 * /cultivation inheritance house confirm &lt;benefactor&gt; — confirm yourself as
 * heir of an online benefactor.
 */
public class InheritanceHouseConfirmCmd extends AbstractPlayerCommand {
    private final RequiredArg<PlayerRef> benefactorArg =
        this.withRequiredArg("benefactor",
            "server.commands.cultivation.inheritance.house.confirm.arg.benefactor.desc",
            ArgTypes.PLAYER_REF);

    public InheritanceHouseConfirmCmd() {
        super("confirm", "server.commands.cultivation.inheritance.house.confirm.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext c, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef sender, @Nonnull World world) {
        PlayerRef target = this.benefactorArg.get(c);
        // A missing or invalid player reference stops the command before the manager is called, so
        // the manager is only ever given the UUID of a live player.
        if (target == null || !target.isValid()) {
            sender.sendMessage(Text.of("server.cultivation.daoInheritance.playerMsg.targetOffline"));
            return;
        }
        // The sender's UUID goes first as the heir, and the benefactor's goes second.
        DaoInheritanceManager.Result r = DaoInheritanceManager.confirmHeir(
            sender.getUuid(), target.getUuid());
        if (r != DaoInheritanceManager.Result.SUCCESS) {
            InheritanceMessages.sendError(sender, r);
            return;
        }
        // The benefactor's username is read from the reference at this point, after the
        // confirmation has succeeded.
        sender.sendMessage(Text.of("server.cultivation.daoInheritance.playerMsg.heirConfirmed")
            .param("player", target.getUsername()));
    }
}
