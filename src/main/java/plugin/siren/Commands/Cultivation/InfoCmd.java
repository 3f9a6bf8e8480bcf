/*
 * Sends the calling player a series of chat messages about their cultivation: realm and stage,
 * difficulty with its strength percent, the breakthrough-quality factors with their net sum, and
 * then either a max-level notice or qi progress and purity. Every value is read from the player's
 * CultivationComponent, directly or through CultivationManager helpers. If that component is
 * absent, only a single notice is sent and nothing else is read. Each line is a translation key
 * filled with parameters and given its own colour.
 */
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

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.CultivationDifficulty;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

public class InfoCmd extends AbstractPlayerCommand {
    /**
     * Registers "info" with the alias "i", gated by the "cultivation" permission and the
     * "hytale:None" permission group.
     */
    public InfoCmd() {
        super("info", "server.commands.cultivation.info.desc");
        this.addAliases(new String[]{"i"});
        this.requirePermission("cultivation");
        this.setPermissionGroups(new String[]{"hytale:None"});
    }

    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // Without the component there is nothing to report, so the player gets one notice and the
        // rest of the method is skipped.
        if (cultivation == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.info.playerMsg.noComponent"));
        } else {
            // Computed before any message is sent, but only used at the end to choose between the
            // maxed line and the qi lines.
            boolean isMaxLevel = CultivationManager.isMaxLevel(store, ref, cultivation);
            Message header = Text.of("server.commands.cultivation.info.playerMsg.title").bold(true).color("#7DFFC2");
            playerRef.sendMessage(header);
            Message realm = Text.of("server.commands.cultivation.info.playerMsg.realm").param("realm", CultivationManager.getRankLabel(store, ref, cultivation)).param("stage", CultivationManager.getSubRankLabel(store, ref, cultivation)).color("#8FECFF");
            playerRef.sendMessage(realm);
            CultivationDifficulty difficulty = CultivationManager.getCurrentDifficulty(store, ref);
            String key;
            // Maps the difficulty to the translation key of its label. The default arm throws, so
            // a value outside the three listed cases aborts the command after the realm line and
            // before the difficulty line.
            switch (difficulty) {
                case SIMPLE -> key = "server.customUI.cultivation.settings.difficultySimple";
                case DIFFICULT -> key = "server.customUI.cultivation.settings.difficultyDifficult";
                case DEFAULT -> key = "server.customUI.cultivation.settings.difficultyDefault";
                default -> throw new MatchException((String)null, (Throwable)null);
            }

            String diffLabelKey = key;
            // Math.round turns the float into a whole percent, so 62.5 shows as 63 and 62.4 as 62.
            int strengthPct = Math.round(cultivation.getDifficultyStrengthPercent());
            // The difficulty parameter is a nested Message, so the player sees the translated
            // label rather than the raw key.
            Message diff = Text.of("server.commands.cultivation.info.playerMsg.difficulty").param("difficulty", Text.of(diffLabelKey)).param("percent", String.valueOf(strengthPct)).color("#C8FFEA");
            playerRef.sendMessage(diff);

            // Breakdown of the factors behind the latest breakthrough quality, plus their net sum.
            Message quality = Text.of("server.commands.cultivation.info.playerMsg.breakthroughQuality")
                    .param("location", CultivationManager.formatSignedPercent(cultivation.getLocationStrengthPercent()))
                    .param("tribulation", CultivationManager.formatSignedPercent(cultivation.getTribulationPerformancePercent()))
                    .param("timing", CultivationManager.formatSignedPercent(cultivation.getAuspiciousTimingPercent()))
                    .param("sacrifice", CultivationManager.formatSignedPercent(cultivation.getSacrificePenaltyPercent()))
                    .param("net", CultivationManager.formatSignedPercent(CultivationManager.getBreakthroughQualityNetPercent(cultivation)))
                    .color("#C8FFEA");
            playerRef.sendMessage(quality);

            if (isMaxLevel) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.info.playerMsg.maxed").color("#C8FFEA"));
            } else {
                float qi = CultivationManager.getQi(store, ref, cultivation);
                float required = CultivationManager.getQiRequiredForNext(store, ref, cultivation);
                // The (int) casts truncate toward zero rather than round, so 149.9 qi against
                // 300.0 required shows as 149 / 300.
                Message qiMessage = Text.of("server.commands.cultivation.info.playerMsg.qi").param("qi", String.valueOf((int)qi)).param("required", String.valueOf((int)required)).color("#C8FFEA");
                playerRef.sendMessage(qiMessage);
                // Current qi purity.
                int purityPct = Math.round(CultivationManager.getCurrentQiPurityPercent(cultivation));
                Message purityMessage = Text.of("server.commands.cultivation.info.playerMsg.qiPurity").param("purity", String.valueOf(purityPct)).color("#C8FFEA");
                playerRef.sendMessage(purityMessage);
            }
        }
    }
}
