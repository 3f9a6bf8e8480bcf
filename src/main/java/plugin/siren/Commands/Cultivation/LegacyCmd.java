/*
 * Groups the legacy subcommands for designating an heir and showing status under "legacy". The
 * bare command sends its output through the static LegacyStatusCmd.sendStatus helper, using the
 * caller's store, entity ref and player ref.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Commands.Cultivation.Legacy.LegacyDesignateHeirCmd;
import plugin.siren.Commands.Cultivation.Legacy.LegacyStatusCmd;

public class LegacyCmd extends AbstractPlayerCommand {
    public LegacyCmd() {
        super("legacy", "server.commands.cultivation.legacy.desc");
        addSubCommand(new LegacyDesignateHeirCmd());
        addSubCommand(new LegacyStatusCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The bare command does nothing of its own and delegates entirely to the status helper.
        LegacyStatusCmd.sendStatus(store, ref, playerRef);
    }
}
