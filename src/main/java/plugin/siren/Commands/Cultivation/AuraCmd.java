package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.Utils.Text;

/**
 * /cultivation aura switches the player's cultivation aura: bare, their own aura on or off for
 * everyone; "aura self" whether they see their own; "aura others" whether they see everyone
 * else's. Each form flips its switch and reports all three. The same switches sit on the settings
 * page.
 */
public class AuraCmd extends AbstractPlayerCommand {

    /** Which of the three switches a form flips. */
    private enum Target {
        OWN, SELF, OTHERS
    }

    public AuraCmd() {
        super("aura", "server.commands.cultivation.aura.desc");
        addSubCommand(new ToggleCmd("self", Target.SELF));
        addSubCommand(new ToggleCmd("others", Target.OTHERS));
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        toggle(store, ref, playerRef, Target.OWN);
    }

    private static final class ToggleCmd extends AbstractPlayerCommand {
        private final Target target;

        private ToggleCmd(@Nonnull String name, @Nonnull Target target) {
            super(name, "server.commands.cultivation.aura." + name + ".desc");
            this.target = target;
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            toggle(store, ref, playerRef, target);
        }
    }

    private static void toggle(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull Target target) {
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        if (settings == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.aura.playerMsg.noComponent"));
            return;
        }
        switch (target) {
            case OWN -> settings.setAuraEnabled(!settings.isAuraEnabled());
            case SELF -> settings.setAuraSelfEnabled(!settings.isAuraSelfEnabled());
            case OTHERS -> settings.setAuraOthersEnabled(!settings.isAuraOthersEnabled());
        }
        // The switches are saved either way; with auras off server-wide they only take effect once
        // an admin turns them back on.
        if (!Cultivation.getCultivationConfig().get().isAuraEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.aura.playerMsg.serverDisabled"));
        }
        playerRef.sendMessage(Text.of("server.commands.cultivation.aura.playerMsg.status")
                .param("own", onOff(settings.isAuraEnabled()))
                .param("self", onOff(settings.isAuraSelfEnabled()))
                .param("others", onOff(settings.isAuraOthersEnabled())));
    }

    @Nonnull
    private static Message onOff(boolean on) {
        return Text.of(on ? "server.commands.cultivation.playerMsg.on" : "server.commands.cultivation.playerMsg.off");
    }
}
