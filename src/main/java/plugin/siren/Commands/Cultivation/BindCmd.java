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
import plugin.siren.Cultivation;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.TechniqueKeybindsUIPage;

/**
 * /cultivation bind (alias "keybinds") opens the Keybinds page, where the player picks the
 * modifier, key and technique of each hotkey slot. With technique hotkeys switched off on the
 * server the player is told so instead, since binds would never fire.
 */
public class BindCmd extends AbstractPlayerCommand {

    public BindCmd() {
        super("bind", "server.commands.cultivation.bind.desc");
        addAliases("keybinds", "binds");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        if (!Cultivation.getTechniqueConfig().get().isTechniqueHotkeysEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.bind.playerMsg.hotkeysDisabled"));
            return;
        }
        CultivationAPI.openMenuPage(store, ref, new TechniqueKeybindsUIPage(playerRef));
    }
}
