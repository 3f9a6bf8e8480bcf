/*
 * Runs a fixed chain of gates: the config switch, the presence of both cultivation components, an
 * already running dream trial, other busy activities, the realm minimum and cooldown that an admin
 * can bypass, the player's transform, and finally an open secret realm at the player's chunk that
 * admits them. Each gate returns early, most with their own message, so player state is changed
 * only after every gate has passed. On success it flags the trial in the state component, arms
 * composure, registers the run with DreamTrialSystem under the player's UUID and the site id,
 * reports the duration and refreshes the HUD.
 */
package plugin.siren.Commands.Cultivation.Realm;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Systems.DreamTrialSystem;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.DreamTrialConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Realm.SecretRealmSite;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation dreamtrial} — gazes into the Hollow Mirror, which answers only inside an
 * open secret realm that admits the cultivator. The trial itself is run by {@link DreamTrialSystem}.
 * Admin bypass skips the realm gate and the cooldown, never the checks against overlapping trials.
 */
public class DreamTrialCmd extends AbstractPlayerCommand {

    public DreamTrialCmd() {
        super("dreamtrial", "server.commands.cultivation.dreamtrial.desc");
        this.requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // The config is read once per call and feeds the switch, the realm minimum, the composure
        // cap and the duration.
        DreamTrialConfig config = Cultivation.getDreamTrialConfig().get();
        if (!config.isDreamTrialEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.dreamTrial.playerMsg.disabled"));
            return;
        }
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // A player without cultivation gets no reply, as with the other trials.
        if (state == null || cultivation == null) {
            return;
        }
        // This is checked before the general busy gate, so a player already in a dream trial gets
        // the more specific reply.
        if (state.isDreamTrialAttempting()) {
            playerRef.sendMessage(Text.of("server.cultivation.dreamTrial.playerMsg.alreadyInTrial"));
            return;
        }
        // Any of these five other activities blocks the trial, and admin bypass does not skip this
        // check.
        if (state.isMeditating() || state.isBreakthroughAttempting() || state.isRetreatAttempting()
                || state.isInnerDemonAttempting() || state.isCleanseRiteAttempting()) {
            playerRef.sendMessage(Text.of("server.cultivation.dreamTrial.playerMsg.busy"));
            return;
        }
        // Bypass skips only the realm minimum and the cooldown. The busy checks above and the
        // mirror check below still apply.
        if (!AdminBypass.isActive(store, ref)) {
            CultivationRealm realm = CultivationAPI.getRealm(store, ref);
            // -1 stands for "no realm", below every ordinal.
            if ((realm == null ? -1 : realm.ordinal()) < config.getDreamTrialMinEntryRealm()) {
                // The reply names the minimum realm by looking up its configured ordinal.
                playerRef.sendMessage(Text.of("server.cultivation.dreamTrial.playerMsg.realmTooLow")
                        .param("realm", Text.of(CultivationRealm.get(config.getDreamTrialMinEntryRealm()).getTranslationKey())));
                return;
            }
            // The cooldown is tracked per player UUID inside DreamTrialSystem.
            float cooldown = DreamTrialSystem.cooldownRemainingSeconds(playerRef.getUuid());
            if (cooldown > 0f) {
                // Rounds up so a partial second still counts: 2.1 s left shows as 3.
                playerRef.sendMessage(Text.of("server.cultivation.dreamTrial.playerMsg.cooldown")
                        .param("seconds", (int) Math.ceil(cooldown)));
                return;
            }
        }

        // A missing transform ends the command without a reply.
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }
        Vector3d pos = transform.getPosition();
        // Positions are floored before the cast so negative coordinates land in the right block.
        // For example, x = -0.5 floors to -1, whereas a plain cast would give 0. The block is then
        // turned into a chunk coordinate for the site lookup by world name.
        SecretRealmSite site = SecretRealmManager.getOpenSite(world.getName(),
                ChunkUtil.chunkCoordinate((int) Math.floor(pos.x)), ChunkUtil.chunkCoordinate((int) Math.floor(pos.z)));
        // No open site and a site that does not admit the player both give the same noMirror
        // reply.
        if (site == null || SecretRealmManager.admissionOf(store, ref, site) != SecretRealmManager.Admission.ADMITTED) {
            playerRef.sendMessage(Text.of("server.cultivation.dreamTrial.playerMsg.noMirror"));
            return;
        }

        // All state changes start here, after every gate has passed.
        state.startDreamTrial();
        // Armed now, so the composure bar shows from the first moment of the reflection.
        state.armDreamTrialComposure(config.getDreamTrialMaxComposure());
        // The trial is tied to this player's UUID and this site's id.
        DreamTrialSystem.begin(playerRef.getUuid(), site.getId());
        playerRef.sendMessage(Text.of("server.cultivation.dreamTrial.playerMsg.entered")
                .param("seconds", Math.round(Math.max(0f, config.getDreamTrialDurationSeconds()))));
        // The HUD is refreshed after the state change so it shows the new trial.
        CultivationManager.refreshHud(store, ref, cultivation);
    }
}
