package plugin.siren.Commands.Cultivation.Heaven;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Heaven.HeavenlyRealmManager;

/**
 * {@code /cultivation heaven} — go up into the Heavenly Realm; {@code leave} comes back down. Every
 * gate (switch, realm, ascension, duel) is checked and explained by
 * {@link HeavenlyRealmManager#requestEntry}.
 */
public class HeavenCmd extends AbstractPlayerCommand {

    public HeavenCmd() {
        super("heaven", "server.commands.cultivation.heaven.desc");
        addSubCommand(new LeaveCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        HeavenlyRealmManager.requestEntry(ref, store);
    }

    /** {@code /cultivation heaven leave}. */
    private static final class LeaveCmd extends AbstractPlayerCommand {

        private LeaveCmd() {
            super("leave", "server.commands.cultivation.heaven.leave.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Outside the Heavenly Realm this only tells the player they are not there.
            HeavenlyRealmManager.requestExit(ref, store);
        }
    }
}
