/*
 * Claims a treasure cache at the player's position. Treasure must be enabled, and the spirit sense
 * stage is worked out from CultivationComponent and the spirit vein config. Claims are turned away
 * unless that stage is Precise. The TransformComponent position and the world name then go to
 * TreasureCacheManager.claimCache, and each ClaimResult becomes a chat message. TreasureEnterCmd
 * runs the same checks and calls enterVault instead.
 */
package plugin.siren.Commands.Cultivation.Treasure;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.SpiritSenseRange;
import plugin.siren.Utils.SpiritSenseStage;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Treasure.TreasureCacheManager;

/**
 * {@code claim} subcommand of {@link TreasureCmd} — claims the treasure cache
 * at the player's position. Requires Precise spirit sense.
 */
public class TreasureClaimCmd extends AbstractPlayerCommand {

    public TreasureClaimCmd() {
        super("claim", "server.commands.cultivation.treasure.claim.desc");
        this.requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Checked before any component is read, so a disabled feature costs no lookups.
        if (!TreasureCacheManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.disabled"));
            return;
        }

        CultivationComponent cult = store.getComponent(ref, CultivationComponent.getComponentType());
        SpiritVeinConfig veinConfig = Cultivation.getSpiritVeinConfig().get();
        // A missing CultivationComponent counts as LOCKED. The player then gets the requirement
        // message instead of a silent failure.
        SpiritSenseStage stage = cult == null ? SpiritSenseStage.LOCKED
                : SpiritSenseRange.stageOf(store, ref, cult, veinConfig);
        if (!stage.isPrecise()) {
            // The required realm and stage come from config indices turned into enum constants.
            // Each is passed as a nested Text so both names are localized.
            playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.notUnlocked")
                    .param("realm", Text.of(CultivationRealm.get(veinConfig.getSpiritSensePreciseMinRealm()).getTranslationKey()))
                    .param("stage", Text.of(CultivationStage.get(veinConfig.getSpiritSensePreciseMinStage()).getTranslationKey())));
            return;
        }

        var transform = store.getComponent(ref, TransformComponent.getComponentType());
        // Without a transform there is no position to search from, so the command ends without a
        // message.
        if (transform == null) {
            return;
        }
        Vector3d pos = transform.getPosition();

        // The world name is passed with the position, so a site in another world with matching
        // coordinates is not picked up here.
        TreasureCacheManager.ClaimResult result = TreasureCacheManager.claimCache(
                store, ref, playerRef, world.getName(), pos);
        switch (result) {
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.disabled"));
            case NO_SITE_NEARBY -> playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.noneNearby"));
            case ALREADY_CLAIMED -> playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.alreadyClaimed"));
            // This gives the same requirement message as the local check above, so the player sees
            // one wording whichever side refuses.
            case NOT_UNLOCKED -> playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.notUnlocked")
                    .param("realm", Text.of(CultivationRealm.get(veinConfig.getSpiritSensePreciseMinRealm()).getTranslationKey()))
                    .param("stage", Text.of(CultivationStage.get(veinConfig.getSpiritSensePreciseMinStage()).getTranslationKey())));
            // No message is sent here for any other result value.
            default -> {
            }
        }
    }

}
