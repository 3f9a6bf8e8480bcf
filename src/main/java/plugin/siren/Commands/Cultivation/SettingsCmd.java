/*
 * Registers a player command with the alias "options" that takes no arguments and keeps no state.
 * Each run builds a new settings page for the calling player and hands it, with the player's store
 * and entity ref, to CultivationAPI.openMenuPage.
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

import plugin.siren.API.CultivationAPI;
import plugin.siren.Utils.UI.CultivationSettingsUIPage;

/**
 * /cultivation settings (alias "options") opens the settings page: HUD, spirit sense, auras,
 * theme, difficulty, and the links to profiles and keybinds.
 */
public class SettingsCmd extends AbstractPlayerCommand {

    public SettingsCmd() {
        super("settings", "server.commands.cultivation.settings.desc");
        addAliases("options");
        // Using the command needs the "cultivation" permission. The only permission group given is
        // "hytale:None".
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // A new page object is built on each run, so nothing held by one opened page carries over
        // to the next.
        CultivationAPI.openMenuPage(store, ref, new CultivationSettingsUIPage(playerRef));
    }
}
