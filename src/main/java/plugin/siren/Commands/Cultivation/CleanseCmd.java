/*
 * Tries to put the player into the Cleanse Rite trial and translates the result into a chat
 * message. It reads the config switch, fetches the cultivation and state components, and works out
 * the player's realm ordinal. All of these are passed to CleanseRiteManager.enter. Each
 * EnterResult value maps to one localized message, and some messages pull extra numbers back from
 * CleanseRiteManager.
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
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.CleanseRiteConfig;
import plugin.siren.Utils.Meridian.CleanseRiteManager;
import plugin.siren.Utils.Text;

/**
 * /cultivation cleanse — tries to enter the Cleanse Rite trial and tells the
 * player the outcome.
 */
public class CleanseCmd extends AbstractPlayerCommand {

    public CleanseCmd() {
        super("cleanse", "server.commands.cultivation.cleanse.desc");
        requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef, @Nonnull World world) {
        CleanseRiteConfig cleanseCfg = Cultivation.getCleanseRiteConfig().get();
        // The config switch is checked up front so a disabled rite skips component lookups; enter
        // can still report DISABLED on its own.
        if (!cleanseCfg.isCleanseEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.cleanseRite.playerMsg.disabled"));
            return;
        }

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        // If either component is missing, the command returns without sending any message.
        if (cultivation == null || state == null) return;

        CultivationRealm realm = CultivationAPI.getRealm(store, ref);
        // A player with no realm is passed as ordinal -1, which sits below every real realm
        // ordinal.
        int realmOrdinal = (realm == null) ? -1 : realm.ordinal();

        // The same store is passed as both of the first two arguments.
        CleanseRiteManager.EnterResult result = CleanseRiteManager.enter(
                store, store, ref, playerRef, cultivation, state, realmOrdinal);
        switch (result) {
            case ENTERED -> playerRef.sendMessage(Text.of("server.cultivation.cleanseRite.playerMsg.entered")
                    .param("qi", String.valueOf(Math.round(CleanseRiteManager.getQiStake(store, ref, cultivation)))));
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.cleanseRite.playerMsg.disabled"));
            // The realm in the message is the configured minimum entry realm, not the player's own
            // realm. It is looked up by that config value and shown through its translation key.
            case REALM_TOO_LOW -> playerRef.sendMessage(Text.of("server.cultivation.cleanseRite.playerMsg.realmTooLow")
                    .param("realm", Text.of(CultivationRealm.get(cleanseCfg.getCleanseMinEntryRealm()).getTranslationKey())));
            case ALREADY_IN_TRIAL -> playerRef.sendMessage(Text.of("server.cultivation.cleanseRite.playerMsg.alreadyInTrial"));
            // Remaining cooldown is rounded up, so 2.1 seconds is shown as 3 and a fraction of a
            // second never displays as 0.
            case COOLDOWN -> playerRef.sendMessage(Text.of("server.cultivation.cleanseRite.playerMsg.cooldown")
                    .param("seconds", String.valueOf(
                            (int) Math.ceil(CleanseRiteManager.cooldownRemainingSeconds(playerRef.getUuid())))));
            case NOTHING_TO_CLEANSE -> playerRef.sendMessage(Text.of("server.cultivation.cleanseRite.playerMsg.nothingToCleanse"));
            // This is the same stake figure as on success, so the player sees how much qi the rite
            // requires.
            case INSUFFICIENT_QI -> playerRef.sendMessage(Text.of("server.cultivation.cleanseRite.playerMsg.insufficientQi")
                    .param("qi", String.valueOf(Math.round(CleanseRiteManager.getQiStake(store, ref, cultivation)))));
        }
    }
}
