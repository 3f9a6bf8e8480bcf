/*
 * Shows or hides the cultivation HUD through three command objects that share the static apply
 * method. The bare command passes the inverse of the stored switch, while each SetCmd passes its
 * fixed value. The settings component must already be on the player; otherwise nothing changes and
 * a no-component line is sent. apply writes the flag first, then adds or removes the HUD through
 * the Player's HUD manager, and always finishes with a chat confirmation.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.CultivationHud;

/**
 * /cultivation hud shows or hides the always-on cultivation HUD, the same switch as the settings
 * page. Bare it flips the switch; "hud on" and "hud off" set it. The choice is saved on the
 * player's settings, so it also holds on the next join.
 */
public class HudCmd extends AbstractPlayerCommand {

    public HudCmd() {
        super("hud", "server.commands.cultivation.hud.desc");
        // Each SetCmd builds its own description key from its name, so "on" reads
        // "server.commands.cultivation.hud.on.desc".
        addSubCommand(new SetCmd("on", true));
        addSubCommand(new SetCmd("off", false));
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        if (settings == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.hud.playerMsg.noComponent"));
            return;
        }
        // This is a toggle on the stored value rather than on what is on screen. If isHudEnabled()
        // is true, apply receives false and the HUD is removed.
        apply(store, ref, playerRef, settings, !settings.isHudEnabled());
    }

    /** "hud on" / "hud off". */
    private static final class SetCmd extends AbstractPlayerCommand {
        /**
         * The value this subcommand always writes, whatever the current setting is.
         */
        private final boolean enabled;

        private SetCmd(@Nonnull String name, boolean enabled) {
            super(name, "server.commands.cultivation.hud." + name + ".desc");
            this.enabled = enabled;
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
            if (settings == null) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.hud.playerMsg.noComponent"));
                return;
            }
            apply(store, ref, playerRef, settings, enabled);
        }
    }

    /**
     * Saves the switch, then adds a fresh, filled-in HUD or removes the current one. Turning on a
     * HUD that is already up replaces it, which also redraws it.
     */
    private static void apply(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                              @Nonnull PlayerRef playerRef, @Nonnull CultivationSettingsComponent settings,
                              boolean enabled) {
        // The flag is written before the Player lookup, so the choice is kept even when no Player
        // component is found and no HUD is touched.
        settings.setHudEnabled(enabled);
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player != null) {
            if (enabled) {
                // A new HUD object is built on every call rather than reusing an old one.
                CultivationHud hud = new CultivationHud(playerRef);
                player.getHudManager().addCustomHud(playerRef, hud);
                // The HUD is only filled in when cultivation data exists. The state component is
                // passed exactly as read, even if it is absent.
                CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
                if (cultivation != null) {
                    CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
                    hud.refresh(store, ref, cultivation, state);
                }
            } else {
                // The HUD is removed by its key, so no reference to the instance that was added is
                // needed.
                player.getHudManager().removeCustomHud(playerRef, CultivationHud.KEY);
            }
        }
        // The confirmation goes out even when the Player component was missing and the screen was
        // left unchanged.
        playerRef.sendMessage(Text.of(enabled
                ? "server.commands.cultivation.hud.playerMsg.shown"
                : "server.commands.cultivation.hud.playerMsg.hidden"));
    }
}
