/*
 * Enters the treasure vault at the player's position. The gating is the same as in
 * TreasureClaimCmd: the feature must be enabled and spirit sense must be Precise, with a missing
 * cultivation component counting as LOCKED. The position and world name then go to
 * TreasureCacheManager.enterVault. Its result is a ClaimResult, so the same four failure values
 * are mapped to the same messages.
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
 * {@code enter} subcommand of {@link TreasureCmd} — enters the treasure vault
 * at the player's position. Requires Precise spirit sense.
 */
public class TreasureEnterCmd extends AbstractPlayerCommand {

    public TreasureEnterCmd() {
        super("enter", "server.commands.cultivation.treasure.enter.desc");
        this.requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // Checked first, so no component is looked up while the feature is off.
        if (!TreasureCacheManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.disabled"));
            return;
        }

        CultivationComponent cult = store.getComponent(ref, CultivationComponent.getComponentType());
        SpiritVeinConfig veinConfig = Cultivation.getSpiritVeinConfig().get();
        // Absent cultivation data is read as LOCKED, which sends the player down the
        // requirement-message path below.
        SpiritSenseStage stage = cult == null ? SpiritSenseStage.LOCKED
                : SpiritSenseRange.stageOf(store, ref, cult, veinConfig);
        if (!stage.isPrecise()) {
            // The realm and stage are config indices resolved through CultivationRealm.get and
            // CultivationStage.get. They are passed as nested Text so the client localizes their
            // names.
            playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.notUnlocked")
                    .param("realm", Text.of(CultivationRealm.get(veinConfig.getSpiritSensePreciseMinRealm()).getTranslationKey()))
                    .param("stage", Text.of(CultivationStage.get(veinConfig.getSpiritSensePreciseMinStage()).getTranslationKey())));
            return;
        }

        var transform = store.getComponent(ref, TransformComponent.getComponentType());
        // With no transform there is no position to match against a site, so the command stops
        // silently.
        if (transform == null) {
            return;
        }
        Vector3d pos = transform.getPosition();

        // enterVault returns the same result enum as claimCache, so the switch below covers the
        // same cases as the claim command.
        TreasureCacheManager.ClaimResult result = TreasureCacheManager.enterVault(
                store, ref, playerRef, world.getName(), pos);
        switch (result) {
            // enterVault can return DISABLED on its own, apart from the isEnabled check above.
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.disabled"));
            case NO_SITE_NEARBY -> playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.noneNearby"));
            case ALREADY_CLAIMED -> playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.alreadyClaimed"));
            // This gives the same text as the local stage check, so the player sees one
            // requirement message whichever side turns them away.
            case NOT_UNLOCKED -> playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.notUnlocked")
                    .param("realm", Text.of(CultivationRealm.get(veinConfig.getSpiritSensePreciseMinRealm()).getTranslationKey()))
                    .param("stage", Text.of(CultivationStage.get(veinConfig.getSpiritSensePreciseMinStage()).getTranslationKey())));
            // Result values not listed here send nothing from this command.
            default -> {
            }
        }
    }

}
