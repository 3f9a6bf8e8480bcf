/*
 * Gets the calling player into an inner demon trial. It first checks the live inner demon config,
 * then loads the player's cultivation state and turns the current realm into an ordinal. Both go
 * to InnerDemonManager.enter, and each returned EnterResult becomes one localized chat message.
 * The echo name is read only after enter has run.
 */
package plugin.siren.Commands.Cultivation.Rival;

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
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.InnerDemonConfig;
import plugin.siren.Utils.InnerDemon.InnerDemonManager;
import plugin.siren.Utils.Text;

/**
 * Enters the issuing player into the Inner Demon trial through
 * {@link InnerDemonManager#enter} and reports the outcome. Gated by the
 * {@code cultivation} permission.
 */
public class InnerDemonCmd extends AbstractPlayerCommand {

    public InnerDemonCmd() {
        super("innerdemon", "server.commands.cultivation.innerdemon.desc");
        this.requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The config is fetched on every run instead of being kept in a field, so the enabled flag
        // and the minimum entry realm are read fresh each time the command is used.
        InnerDemonConfig config = Cultivation.getInnerDemonConfig().get();
        // Checked before any component lookup. The manager can still answer DISABLED on its own,
        // and that case is handled in the switch below.
        if (!config.isInnerDemonEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.innerDemon.playerMsg.disabled"));
            return;
        }

        var cultivation = store.getComponent(ref, CultivationStateComponent.getComponentType());
        // A player with no cultivation state gets no message at all; the command simply ends.
        if (cultivation == null) {
            return;
        }

        CultivationRealm currentRealm = CultivationAPI.getRealm(store, ref);
        // An unknown realm is sent as -1. Because ordinal() follows declaration order, reordering
        // CultivationRealm constants changes the number passed; the third constant, for example,
        // is sent as 2.
        int realmOrdinal = currentRealm == null ? -1 : currentRealm.ordinal();

        InnerDemonManager.EnterResult result = InnerDemonManager.enter(store, store, ref, playerRef, cultivation, realmOrdinal);
        switch (result) {
            case ENTERED -> {
                // The name is read after enter returned, so it reflects whatever enter left on the
                // component. An empty name selects the generic message instead of the named one.
                String name = cultivation.getInnerDemonEchoName();
                if (name.isEmpty()) {
                    playerRef.sendMessage(Text.of("server.cultivation.innerDemon.playerMsg.enteredGeneric"));
                } else {
                    playerRef.sendMessage(Text.of("server.cultivation.innerDemon.playerMsg.enteredNemesis").param("name", name));
                }
            }
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.innerDemon.playerMsg.disabled"));
            // The realm shown is the configured minimum entry realm, looked up by index and passed
            // as a nested Text so its translation key is localized too.
            case REALM_TOO_LOW -> playerRef.sendMessage(Text.of("server.cultivation.innerDemon.playerMsg.realmTooLow")
                    .param("realm", Text.of(CultivationRealm.get(config.getInnerDemonMinEntryRealm()).getTranslationKey())));
            case ALREADY_IN_TRIAL -> playerRef.sendMessage(Text.of("server.cultivation.innerDemon.playerMsg.alreadyInTrial"));
            case COOLDOWN -> {
                // The cooldown is looked up by UUID and rounded up, so 0.2 seconds left shows as 1
                // rather than 0.
                int remaining = (int) Math.ceil(InnerDemonManager.cooldownRemainingSeconds(playerRef.getUuid()));
                playerRef.sendMessage(Text.of("server.cultivation.innerDemon.playerMsg.cooldown").param("seconds", String.valueOf(remaining)));
            }
            // Any other result value sends no message.
            default -> {
            }
        }
    }

}
