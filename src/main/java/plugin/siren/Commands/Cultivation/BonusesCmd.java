/*
 * Sends a header, then three groups of chat lines in a fixed order: non-zero skill-tree stat
 * totals, the bonuses reported by CultivationModifiers, and its trait lines. One local flag
 * records whether any line was sent, so that a single "none" line can end an empty report. Each
 * bonus line is coloured by sign, green for a gain and red for a loss.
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

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationBonus;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.SkillTree.SkillTreeStat;
import plugin.siren.Utils.CultivationModifiers;
import plugin.siren.Utils.SkillTreeManager;
import plugin.siren.Utils.Text;

/**
 * /cultivation bonuses lists everything currently bending the player's cultivation: the summed
 * stats of their skill tree, each bonus or penalty a registered modifier source reports (race,
 * capstones, nourishment, add-ons), and the sources' trait lines.
 */
public class BonusesCmd extends AbstractPlayerCommand {

    /**
     * Gains use this colour and losses use NEGATIVE_COLOUR. Skill-tree totals pick a colour by the
     * sign of the summed amount, while modifier bonuses pick one by their own isPositive().
     */
    private static final String POSITIVE_COLOUR = "#7DFFC2";
    private static final String NEGATIVE_COLOUR = "#E88A7A";

    /**
     * Registered as "bonuses" with the alias "buffs", behind the "cultivation" permission.
     */
    public BonusesCmd() {
        super("bonuses", "server.commands.cultivation.bonuses.desc");
        addAliases("buffs");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        playerRef.sendMessage(Text.of("server.commands.cultivation.bonuses.playerMsg.header")
                .bold(true).color("#F6D77B"));
        // Set by every section that sends a line, so the fallback at the end fires only when all
        // three sections were empty.
        boolean any = false;

        // A player with no skill-tree component skips this section instead of failing. The two
        // sections after it still run.
        SkillTreeComponent skills = store.getComponent(ref, SkillTreeComponent.getComponentType());
        if (skills != null) {
            for (Map.Entry<SkillTreeStat, Float> total : SkillTreeManager.sumAllStats(skills).entrySet()) {
                float amount = total.getValue();
                // Totals that sum to exactly zero are hidden. For example, +5 and -5 on one stat
                // print nothing, while a total of -2 still prints in the loss colour.
                if (amount == 0f) continue;
                any = true;
                playerRef.sendMessage(Text.of("server.commands.cultivation.bonuses.playerMsg.line")
                        .param("source", Text.of("server.commands.cultivation.bonuses.playerMsg.skillTreeSource"))
                        .param("stat", Text.of(total.getKey().getTranslationKey()))
                        .param("value", total.getKey().format(amount))
                        .color(amount > 0f ? POSITIVE_COLOUR : NEGATIVE_COLOUR));
            }
        }

        // Every reported bonus prints, whatever its value. No zero filter applies here, unlike the
        // skill-tree totals.
        for (CultivationBonus bonus : CultivationModifiers.bonuses(store, ref)) {
            any = true;
            playerRef.sendMessage(Text.of("server.commands.cultivation.bonuses.playerMsg.line")
                    .param("source", bonus.getSource())
                    .param("stat", Text.of(bonus.getStatLabelKey()))
                    .param("value", bonus.formatValue())
                    .color(bonus.isPositive() ? POSITIVE_COLOUR : NEGATIVE_COLOUR));
        }

        // Trait lines print in the order traits() returns them, all in one fixed colour.
        List<Message> traits = CultivationModifiers.traits(store, ref);
        for (Message trait : traits) {
            any = true;
            playerRef.sendMessage(Text.of("server.commands.cultivation.bonuses.playerMsg.trait")
                    .param("trait", trait)
                    .color("#C8E8FF"));
        }

        // Reached only when no stat total, bonus or trait was sent.
        if (!any) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.bonuses.playerMsg.none").color("#A8B8C8"));
        }
    }
}
