package plugin.siren.Commands.Cultivation.MasterDisciple;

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

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.Text;

/**
 * {@code /md accept <master>} – the disciple accepts a pending bond offer.
 *
 * <p>The master's realm was captured when the offer was made; the disciple's is read here from
 * their own store, so the manager can check the realm gap again.
 */
public class MasterDiscipleAcceptCmd extends AbstractPlayerCommand {

    private final RequiredArg<PlayerRef> playerArg =
        withRequiredArg("player",
            "server.commands.cultivation.masterDisciple.arg.player.desc",
            ArgTypes.PLAYER_REF);

    public MasterDiscipleAcceptCmd() {
        super("accept", "server.commands.cultivation.masterDisciple.accept.desc");
        requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext,
        @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Checks run in this order: disabled, master offline, no cultivation data, then the
        // manager's rules. The first failure is the only message the player sees.
        if (!MasterDiscipleManager.isEnabled()) {
            MasterDiscipleMessages.sendError(playerRef,
                MasterDiscipleManager.Result.DISABLED);
            return;
        }

        PlayerRef master = playerArg.get(commandContext);
        if (master == null) {
            MasterDiscipleMessages.sendError(playerRef,
                MasterDiscipleManager.Result.TARGET_OFFLINE);
            return;
        }

        CultivationComponent cultivation = store.getComponent(ref,
            CultivationComponent.getComponentType());
        if (cultivation == null) {
            playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.noCultivation"));
            return;
        }

        // The realm goes over as its enum ordinal, the same scale the offer captured.
        MasterDiscipleManager.Result result = MasterDiscipleManager.accept(
            playerRef.getUuid(),
            cultivation.getRealm().ordinal(),
            master.getUuid());
        if (result != MasterDiscipleManager.Result.SUCCESS) {
            MasterDiscipleMessages.sendError(playerRef, result);
            return;
        }

        playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.acceptedMaster")
            .param("player", master.getUsername()));
        // The master may have left since offering; the bond stands either way.
        if (master.isValid()) {
            master.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.acceptedByDisciple")
                .param("player", playerRef.getUsername()));
        }
    }
}
