/*
 * Both features are judged off the same Qi deviation config snapshot, and the command answers with
 * a single disabled notice only when both are off. Otherwise the two reports are independent. The
 * deviation status is sent only when deviation is enabled. The rush report is sent only when rush
 * risk is enabled, the caller has a cultivation component and a rank-up remains, so either report
 * can appear without the other.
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

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Config.QiDeviationConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.QiDeviation.QiDeviationManager;
import plugin.siren.Utils.QiDeviation.QiDeviationRiskManager;
import plugin.siren.Utils.Text;

/**
 * <b>/cultivation deviation</b> — the player's Qi Deviation standing: whether a deviation is
 * running and for how long, and how stable the foundation of the pending rank-up is (the rush
 * risk). Pure read — no component writes.
 */
public class DeviationCmd extends AbstractPlayerCommand {

    /**
     * Registered as the "deviation" subcommand for the ordinary cultivation permission.
     */
    public DeviationCmd() {
        super("deviation", "server.commands.cultivation.deviation.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        QiDeviationConfig config = Cultivation.getQiDeviationConfig().get();
        boolean deviationEnabled = config.isDeviationEnabled();
        // Whether rush risk applies is decided by the risk manager from the config, not by reading
        // a single flag here.
        boolean rushEnabled = QiDeviationRiskManager.isEnabled(config);
        if (!deviationEnabled && !rushEnabled) {
            playerRef.sendMessage(Text.of("server.cultivation.deviation.playerMsg.disabled"));
            return;
        }

        if (deviationEnabled) {
            // A positive remainder means a deviation is still running; zero or less falls through
            // to the clear message.
            float remainingSeconds = QiDeviationManager.getRemainingSeconds(store, ref);
            if (remainingSeconds > 0f) {
                // For example, 61 seconds left reads as 2 minutes and 30 seconds reads as 1
                // minute.
                playerRef.sendMessage(Text.of("server.cultivation.deviation.playerMsg.statusDeviated")
                        // Rounded up, so the last seconds still read as 1 minute.
                        .param("minutes", (int) Math.ceil(remainingSeconds / 60f))
                        .param("percent", Math.round(config.getDeviationQiGainPenaltyPercent()))
                        .param("heartDevil", Math.round(config.getDeviationHeartDevilRiskIncreasePercent()))
                        .param("multiplier", String.valueOf(config.getDeviationCompanionCureMultiplier())));
            } else {
                playerRef.sendMessage(Text.of("server.cultivation.deviation.playerMsg.statusClear"));
            }
        }

        // Below this point is the rush report, which depends only on rush risk being enabled.
        if (!rushEnabled) {
            return;
        }
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) {
            return;
        }
        float cost = CultivationManager.getQiRequiredForNext(store, ref, cultivation);
        // At max level there is no rank-up left to rush.
        if (cost == Float.MAX_VALUE) {
            return;
        }
        // Stability weighs the Qi actually meditated since the last rank-up against the cost of
        // the next one; the risk chance then comes from that stability and the realm's ordinal.
        float stability = QiDeviationRiskManager.getStability(cultivation.getMeditatedQiSinceRankUp(), cost, config);
        float chance = QiDeviationRiskManager.getRiskChance(stability, cultivation.getRealm().ordinal(), config);
        // Stability and chance are fractions shown as whole percents, so 0.75 reads as 75.
        // Meditated Qi is clamped at zero so a negative tally shows as 0. "needed" is the cost
        // times the earned fraction, so a cost of 1000 with a fraction of 0.5 needs 500.
        playerRef.sendMessage(Text.of("server.cultivation.deviation.playerMsg.rushStatus")
                .param("stability", Math.round(stability * 100f))
                .param("chance", Math.round(chance * 100f))
                .param("meditated", Math.round(Math.max(0f, cultivation.getMeditatedQiSinceRankUp())))
                .param("needed", Math.round(cost * config.getDeviationRushEarnedQiFraction())));
    }
}
