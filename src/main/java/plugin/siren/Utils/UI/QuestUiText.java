package plugin.siren.Utils.UI;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Quest.QuestProgress;
import plugin.siren.Utils.Quest.QuestStep;
import plugin.siren.Utils.Text;

/**
 * The wording of quest steps and states shared by the HUD, the quest log and the chat lines.
 */
public final class QuestUiText {

    private QuestUiText() {
    }

    /** One line naming what a step asks for, e.g. "Bring 8x Spirit Herb" or "Slay 6 Wolf". */
    @Nonnull
    public static Message stepSummary(@Nonnull QuestStep step) {
        return switch (step) {
            case QuestStep.TurnInItems turnIn -> Text.of("server.cultivation.quest.step.turnIn")
                    .param("items", itemList(turnIn));
            case QuestStep.SlayRolePrefix slay -> Text.of("server.cultivation.quest.step.slay")
                    .param("count", slay.target())
                    .param("target", humanizeRole(slay.rolePrefix().get()));
            case QuestStep.Speak speak -> Text.of("server.cultivation.quest.step.speak");
            case QuestStep.DialogChoiceStep choice -> Text.of("server.cultivation.quest.step.choice");
        };
    }

    /** The items of a hand-in as "8x Spirit Herb, 3x Cinnabar Ink", named by their item assets. */
    @Nonnull
    private static Message itemList(@Nonnull QuestStep.TurnInItems turnIn) {
        List<Message> parts = new ArrayList<>();
        for (QuestStep.ItemRequirement requirement : turnIn.items()) {
            if (!parts.isEmpty()) {
                parts.add(Message.raw(", "));
            }
            Item item = Item.getAssetMap().getAsset(requirement.itemId());
            parts.add(Message.raw(requirement.amount() + "x "));
            // An item id without an asset is shown as the raw id.
            parts.add(item != null ? item.getTranslationMessage() : Message.raw(requirement.itemId()));
        }
        return Message.join(parts.toArray(new Message[0]));
    }

    /** The state of a chain as shown in the log: under way, reward waiting, or finished. */
    @Nonnull
    public static Message stateLabel(@Nonnull QuestProgress progress) {
        return Text.of(switch (progress.getState()) {
            case QuestProgress.STATE_AWAITING_REWARD -> "server.commands.quest.playerMsg.statusAwaitingReward";
            case QuestProgress.STATE_COMPLETED -> "server.customUI.cultivation.quest.statusCompleted";
            default -> "server.commands.quest.playerMsg.statusActive";
        });
    }

    /**
     * A readable creature name from a role prefix: the "Cultivation_" and "Campaign_" parts are
     * dropped, underscores become spaces and joined words are split, so
     * "Cultivation_Campaign_RuinsHeart" reads "Ruins Heart". A blank prefix reads as "?".
     */
    @Nonnull
    private static Message humanizeRole(@Nonnull String rolePrefix) {
        String name = rolePrefix.trim();
        if (name.startsWith("Cultivation_")) {
            name = name.substring("Cultivation_".length());
        }
        if (name.startsWith("Campaign_")) {
            name = name.substring("Campaign_".length());
        }
        name = name.replace('_', ' ').replaceAll("(?<=[a-z])(?=[A-Z])", " ").trim();
        return Message.raw(name.isEmpty() ? "?" : name);
    }
}
