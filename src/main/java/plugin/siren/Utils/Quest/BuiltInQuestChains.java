package plugin.siren.Utils.Quest;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.QuestConfig;
import plugin.siren.Utils.Text;

/**
 * The built-in chains offered by the wandering hermits: the Herb Basket, the Hunt and the Riddle.
 * Tuning values are read from {@link QuestConfig} when a step or reward is checked. The
 * campaign's chains are registered by the campaign itself.
 */
public final class BuiltInQuestChains {

    public static final String CHAIN_HERB_BASKET = "cultivation:hermitHerbBasket";
    public static final String CHAIN_HUNT = "cultivation:hermitHunt";
    public static final String CHAIN_RIDDLE = "cultivation:hermitRiddle";

    /** NPC role of the wandering hermit who offers these chains. */
    private static final String HERMIT_ROLE = "Cultivation_QuestHermit";

    /** The 0-based option of the riddle's choice that answers it rightly. */
    private static final int RIDDLE_ANSWER = 1;

    private static final String ITEM_SPIRIT_HERB = "Cultivation_SpiritHerb";

    /** Guarded by the class lock. */
    private static boolean registered;

    private BuiltInQuestChains() {
    }

    /** Registers the three chains. Idempotent. */
    public static synchronized void registerAll() {
        if (registered) {
            return;
        }
        registered = true;
        QuestRegistry.register(herbBasket());
        QuestRegistry.register(hunt());
        QuestRegistry.register(riddle());
        Cultivation.LOGGER.atInfo().log("Registered %d built-in quest chain(s).", 3);
    }

    @Nonnull
    private static QuestChain herbBasket() {
        return QuestChain.builder(CHAIN_HERB_BASKET)
                .nameKey("server.cultivation.quest.hermitHerbBasket.name")
                .wanderingGiver(HERMIT_ROLE)
                // Step 1 - bring the hermit Spirit Herbs.
                .step(new QuestStep.TurnInItems(
                        QuestChain.dialogKeyFor(CHAIN_HERB_BASKET, 1),
                        List.of(new QuestStep.ItemRequirement(ITEM_SPIRIT_HERB, () -> config().getHermitHerbCount()))))
                // Step 2 - hear what the herbs are for.
                .step(new QuestStep.Speak(QuestChain.dialogKeyFor(CHAIN_HERB_BASKET, 2)))
                .reward(QuestRewards.qi(() -> config().getHermitHerbRewardQi()))
                .reward(QuestRewards.manual(() -> config().getHermitManualChance(), null,
                        () -> config().getHermitFallbackManualId()))
                .build();
    }

    @Nonnull
    private static QuestChain hunt() {
        return QuestChain.builder(CHAIN_HUNT)
                .nameKey("server.cultivation.quest.hermitHunt.name")
                .minRealmOrdinal(() -> config().getHermitHuntMinRealmOrdinal())
                .wanderingGiver(HERMIT_ROLE)
                // Step 1 - thin out the beasts troubling the hermit's valley.
                .step(new QuestStep.SlayRolePrefix(
                        QuestChain.dialogKeyFor(CHAIN_HUNT, 1),
                        () -> config().getHermitHuntRolePrefix(),
                        () -> config().getHermitHuntSlayCount()))
                // Step 2 - report back.
                .step(new QuestStep.Speak(QuestChain.dialogKeyFor(CHAIN_HUNT, 2)))
                .reward(QuestRewards.qi(() -> config().getHermitHuntRewardQi()))
                .reward(QuestRewards.manual(() -> config().getHermitManualChance(), null,
                        () -> config().getHermitFallbackManualId()))
                .build();
    }

    @Nonnull
    private static QuestChain riddle() {
        // The option order fixes RIDDLE_ANSWER: the second option is the right one.
        return QuestChain.builder(CHAIN_RIDDLE)
                .nameKey("server.cultivation.quest.hermitRiddle.name")
                .minRealmOrdinal(() -> config().getHermitRiddleMinRealmOrdinal())
                .wanderingGiver(HERMIT_ROLE)
                // Step 1 - the hermit poses the riddle.
                .step(new QuestStep.Speak(QuestChain.dialogKeyFor(CHAIN_RIDDLE, 1)))
                // Step 2 - answer it.
                .step(new QuestStep.DialogChoiceStep(
                        QuestChain.dialogKeyFor(CHAIN_RIDDLE, 2),
                        List.of(
                                "server.cultivation.quest.hermitRiddle.choice.optionMountain",
                                "server.cultivation.quest.hermitRiddle.choice.optionRiver",
                                "server.cultivation.quest.hermitRiddle.choice.optionSword")))
                // Step 3 - hear the hermit's verdict.
                .step(new QuestStep.Speak(QuestChain.dialogKeyFor(CHAIN_RIDDLE, 3)))
                .reward(riddleReward())
                .reward(QuestRewards.lore(() -> CHAIN_RIDDLE))
                .build();
    }

    /**
     * The riddle's Qi: the full Hermit-Riddle-Reward-Qi for the right answer, half of it for a
     * wrong one. It pays through the stock Qi reward, so it uses the Qi bit.
     */
    @Nonnull
    private static QuestReward riddleReward() {
        QuestReward full = QuestRewards.qi(() -> config().getHermitRiddleRewardQi());
        QuestReward half = QuestRewards.qi(() -> config().getHermitRiddleRewardQi() * 0.5f);
        return new QuestReward() {
            @Override
            public int maskBit() {
                return full.maskBit();
            }

            @Override
            public boolean grant(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                 @Nullable PlayerRef playerRef) {
                QuestProgress progress = QuestManager.getProgress(accessor, ref, CHAIN_RIDDLE);
                boolean right = progress != null && progress.getChoiceIndex() == RIDDLE_ANSWER;
                if (playerRef != null && playerRef.isValid()) {
                    playerRef.sendMessage(Text.of(right
                            ? "server.cultivation.quest.hermitRiddle.verdict.right"
                            : "server.cultivation.quest.hermitRiddle.verdict.wrong"));
                }
                return (right ? full : half).grant(accessor, ref, playerRef);
            }
        };
    }

    @Nonnull
    private static QuestConfig config() {
        return QuestManager.config();
    }
}
