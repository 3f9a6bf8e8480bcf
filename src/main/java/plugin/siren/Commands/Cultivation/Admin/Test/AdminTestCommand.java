package plugin.siren.Commands.Cultivation.Admin.Test;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Commands.Cultivation.Admin.AdminTarget;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Text;

/**
 * Base of the {@code admin test} commands, which edit a player's throw-away test profile. Each
 * subclass declares its own {@code player} argument and does its work in {@link #run} on the
 * target's world thread; {@link #requireTestActive} keeps the edits away from real profiles.
 */
public abstract class AdminTestCommand extends AbstractCommand {

    protected AdminTestCommand(@Nonnull String name, @Nonnull String description) {
        super(name, description);
        requirePermission("cultivation.admin");
    }

    /** The subclass's required {@code player} argument, read to find the target. */
    protected abstract RequiredArg<PlayerRef> playerArg();

    /** Does the command's work on the target. */
    protected abstract void run(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef target);

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        return AdminTarget.onPlayer(context, playerArg().get(context),
                (c, store, ref, target, targetingSelf) -> run(c, store, ref, target));
    }

    /**
     * True when the target is currently inside their test profile. Otherwise the caller is told
     * so, by the target's name, and false is returned.
     */
    protected boolean requireTestActive(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                                        @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef target) {
        CultivationProfilesComponent profiles = store.getComponent(ref, CultivationProfilesComponent.getComponentType());
        if (profiles != null && profiles.isTestActive()) {
            return true;
        }
        context.sendMessage(Text.of("server.commands.cultivation.admin.test.playerMsg.noActiveTest")
                .param("player", target.getUsername()));
        return false;
    }

    /** Reports a profile operation's failure to the caller. */
    protected void sendError(@Nonnull CommandContext context, @Nonnull ProfileManager.Result result) {
        String key = switch (result) {
            case SUCCESS -> "server.commands.cultivation.profile.playerMsg.success";
            case FULL -> "server.commands.cultivation.profile.playerMsg.full";
            case NO_SUCH_PROFILE -> "server.commands.cultivation.profile.playerMsg.noSuchProfile";
            case ALREADY_ACTIVE -> "server.commands.cultivation.profile.playerMsg.alreadyActive";
            case CANNOT_DELETE -> "server.commands.cultivation.profile.playerMsg.cannotDelete";
            case PROVIDER_ACTIVE -> "server.commands.cultivation.profile.playerMsg.providerActive";
            case NOT_READY -> "server.commands.cultivation.profile.playerMsg.notReady";
            case NOT_TEST_PROFILE -> "server.commands.cultivation.profile.playerMsg.notTestProfile";
            case DURATION_REQUIRED -> "server.commands.cultivation.profile.playerMsg.durationRequired";
            case BLOCKED -> "server.commands.cultivation.profile.playerMsg.blocked";
        };
        context.sendMessage(Text.of(key));
    }
}
