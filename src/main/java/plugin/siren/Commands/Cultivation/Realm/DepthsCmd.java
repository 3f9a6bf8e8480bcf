/*
 * Handles the depths command by first checking whether the player already has a Depths run. If a
 * run is active, it opens the floor summary page for that run and stops. Otherwise it checks the
 * global switch and asks DepthsManager.start to begin a descent. Each StartResult is then turned
 * into one translated chat reply. Only the realm-too-low and cooldown replies need extra data: the
 * configured minimum realm and the seconds left on the cooldown.
 */
package plugin.siren.Commands.Cultivation.Realm;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.DepthsConfig;
import plugin.siren.Utils.Depths.DepthsManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.DepthsUIPage;

/**
 * {@code /cultivation depths} — descends into the Depths through {@link DepthsManager#start} and
 * reports the outcome; during a descent, opens the floor summary page instead.
 */
public class DepthsCmd extends AbstractPlayerCommand {

    public DepthsCmd() {
        super("depths", "server.commands.cultivation.depths.desc");
        this.requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // A run in progress is shown even with the Depths switched off, so it can still be ended.
        if (DepthsManager.hasActiveRun(playerRef.getUuid())) {
            // If the Player component is missing, no page opens and the command ends silently.
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player != null) {
                player.getPageManager().openCustomPage(ref, store, new DepthsUIPage(playerRef));
            }
            // Returning here means start is never reached while a run is active, so a second
            // descent cannot begin from this command.
            return;
        }
        // When the Depths are off, start is never called and the player gets the disabled reply at
        // once.
        if (!DepthsManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.disabled"));
            return;
        }

        // The config is read before start so the realm-too-low reply can name the minimum realm.
        // CultivationRealm.get turns the configured index into a realm.
        DepthsConfig config = Cultivation.getDepthsConfig().get();
        DepthsManager.StartResult result = DepthsManager.start(store, ref, playerRef, world);
        // This is an arrow switch statement over the enum, so no case falls through. A result
        // constant with no case sends no message at all.
        switch (result) {
            case STARTED -> playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.descending"));
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.disabled"));
            case REALM_TOO_LOW -> playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.realmTooLow")
                    .param("realm", Text.of(CultivationRealm.get(config.getDepthsMinEntryRealm()).getTranslationKey())));
            case NOT_IN_REALM -> playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.notInRealm"));
            case ALREADY_IN_RUN -> playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.alreadyInRun"));
            // The seconds left are asked of DepthsManager separately, because StartResult only
            // says that a cooldown applies.
            case COOLDOWN -> {
                // Rounds up so a partial second still counts: 2.1 s left shows as 3.
                int remaining = (int) Math.ceil(DepthsManager.cooldownRemainingSeconds(playerRef.getUuid()));
                playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.cooldown").param("seconds", remaining));
            }
            case BUSY -> playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.busy"));
            case FAILED -> playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.failedToOpen"));
        }
    }
}
