package plugin.siren.Utils.Campaign;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CampaignEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.CampaignConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Faction.FactionId;
import plugin.siren.Utils.Faction.FactionManager;
import plugin.siren.Utils.Quest.QuestChain;
import plugin.siren.Utils.Quest.QuestManager;
import plugin.siren.Utils.Quest.QuestProgress;
import plugin.siren.Utils.Quest.QuestRegistry;
import plugin.siren.Utils.Quest.QuestReward;
import plugin.siren.Utils.Quest.QuestRewards;
import plugin.siren.Utils.Quest.QuestStep;
import plugin.siren.Utils.TechniqueUnlockManager;
import plugin.siren.Utils.Text;

/**
 * The built-in campaign "Roots of Ruin": its five chapters, their backing
 * {@link QuestChain}s, the campaign NPCs, and the {@link CampaignEvents} hook
 * that reacts to chapter advances. Tuning values are read from {@link CampaignConfig}.
 */
public final class BuiltInCampaign {

    /** Campaign id. */
    public static final String CAMPAIGN_ROOTS_OF_RUIN = "cultivation:rootsOfRuin";

    /** Per-chapter quest chain ids — each chapter is exactly one chain. */
    public static final String CHAIN_CH1 = "cultivation:rootsOfRuinCh1";
    public static final String CHAIN_CH2 = "cultivation:rootsOfRuinCh2";
    public static final String CHAIN_CH3 = "cultivation:rootsOfRuinCh3";
    public static final String CHAIN_CH4 = "cultivation:rootsOfRuinCh4";
    public static final String CHAIN_CH5 = "cultivation:rootsOfRuinCh5";

    /** Stable character ids for the campaign's named NPCs. */
    public static final String CHARACTER_MENTOR = "cultivation:elderShen";
    public static final String CHARACTER_ALLY = "cultivation:linQingzhu";
    public static final String CHARACTER_ANTAGONIST = "cultivation:duanHeiyan";
    public static final String CHARACTER_BOSS = "cultivation:ruinsHeart";

    /** Spawn-role ids for the campaign's scripted NPCs. */
    public static final String NPC_ROLE_MENTOR = "Cultivation_Campaign_ElderShen";
    public static final String NPC_ROLE_ALLY = "Cultivation_Campaign_LinQingzhu";
    public static final String NPC_ROLE_ANTAGONIST = "Cultivation_Campaign_DuanHeiyan";
    public static final String NPC_ROLE_BOSS = "Cultivation_Campaign_RuinsHeart";

    /**
     * Chapter 3 choice index for "trust Elder Shen". Chapter 4's outcome then
     * grants the trusted Qi reward ({@code ch4RewardQiTrusted}).
     */
    public static final int CH3_OPTION_TRUST = 0;

    /**
     * Chapter 3 choice index for "confront Elder Shen". Chapter 4's outcome then
     * grants the confronted Qi reward ({@code ch4RewardQiConfronted}) and a faction
     * standing bonus ({@code ch4RewardFactionStandingConfronted}).
     * The menu counts 0-based: option A = 0, option B = 1.
     */
    public static final int CH3_OPTION_CONFRONT = 1;

    /** 0-based index of Chapter 5, the boss chapter. */
    private static final int CH5_CHAPTER_INDEX = 4;

    private static final String ITEM_SPIRIT_HERB = "Cultivation_SpiritHerb";
    private static final String ITEM_SPIRIT_STONE = "Cultivation_SpiritStone";
    private static final String ITEM_SPIRIT_PAPER = "Cultivation_SpiritPaper";
    private static final String ITEM_CINNABAR_INK = "Cultivation_CinnabarInk";

    /**
     * Guarded by the class lock, since registerAll is the only method that reads or writes it.
     */
    private static boolean registered;

    private BuiltInCampaign() {
    }

    /**
     * Registers the five quest chains and the campaign itself. Idempotent.
     */
    public static synchronized void registerAll() {
        if (registered) {
            return;
        }
        // Set before any registry call, so every later call returns at once and the chains and
        // campaign are never registered twice.
        registered = true;

        // Quest chains first — chapter builders reference them by id.
        QuestRegistry.register(chapter1Chain());
        QuestRegistry.register(chapter2Chain());
        QuestRegistry.register(chapter3Chain());
        QuestRegistry.register(chapter4Chain());
        QuestRegistry.register(chapter5Chain());

        // The chapters are appended in the order ch1 to ch5, which makes their 0-based indexes 0
        // to 4. CH5_CHAPTER_INDEX depends on this order.
        CampaignRegistry.register(Campaign.builder(CAMPAIGN_ROOTS_OF_RUIN)
                .nameKey("server.cultivation.campaign.rootsOfRuin.name")
                .chapter(chapter1())
                .chapter(chapter2())
                .chapter(chapter3())
                .chapter(chapter4())
                .chapter(chapter5())
                .build());

        Cultivation.LOGGER.atInfo().log("Registered built-in campaign 'Roots of Ruin' (5 chapters).");
    }

    /**
     * Wires the {@link CampaignEvents} hooks used by this campaign.
     */
    public static void registerHooks() {
        CampaignEvents.onCampaignChapterAdvance(BuiltInCampaign::onChapterAdvance);
    }

    // ---- Advance hook ----

    /**
     * Fires after every campaign chapter advance. On entering Chapter 5, sends the
     * player a lead-in message matching their Chapter 3 choice.
     */
    private static void onChapterAdvance(@Nonnull CampaignEvents.CampaignChapterAdvanceEvent event) {
        // The hook receives chapter advances for every campaign, so events for other campaign ids
        // are ignored.
        if (!CAMPAIGN_ROOTS_OF_RUIN.equals(event.campaignId())) {
            return;
        }
        // Only entering Chapter 5 sends a lead-in. reactivateStrandedChapter5 also fires this
        // event, so a player moved back into Chapter 5 gets the message again.
        if (event.newChapterIndex() == CH5_CHAPTER_INDEX) {
            PlayerRef playerRef = event.player();
            // If the player, the entity ref or its store is missing, the lead-in is dropped
            // without any retry.
            if (playerRef == null || !playerRef.isValid()) {
                return;
            }
            Ref<EntityStore> ref = event.ref();
            if (ref == null || !ref.isValid()) {
                return;
            }
            Store<EntityStore> store = ref.getStore();
            if (store == null) {
                return;
            }
            // A player with no Chapter 3 progress gets the trusted lead-in.
            boolean confronted = confrontedElderShen(store, ref);
            playerRef.sendMessage(Text.of(confronted
                    ? "server.cultivation.campaign.rootsOfRuin.ch5.leadIn.confronted"
                    : "server.cultivation.campaign.rootsOfRuin.ch5.leadIn.trusted"));
        }
    }

    /**
     * If the campaign is recorded as completed (state 2) while the Chapter 5 chain
     * was never finished, moves the player back into Chapter 5 and re-fires the
     * chapter advance events.
     */
    public static void reactivateStrandedChapter5(@Nonnull Store<EntityStore> store,
                                                  @Nonnull Ref<EntityStore> ref,
                                                  @Nullable PlayerRef playerRef) {
        // When campaigns are disabled, a stranded player's progress is left as it is.
        if (!CampaignManager.isEnabled()) {
            return;
        }
        CampaignProgress progress = CampaignManager.getProgress(store, ref, CAMPAIGN_ROOTS_OF_RUIN);
        // Only a campaign recorded as completed (state 2) can be stranded. A missing progress
        // record or any other state is left alone.
        if (progress == null || progress.getState() != 2) {
            return;
        }
        // A finished Chapter 5 chain means the completion is genuine.
        if (QuestManager.hasCompleted(store, ref, CHAIN_CH5)) {
            return;
        }
        // Captured before the progress changes, so both events report the move from the recorded
        // chapter to Chapter 5.
        int previous = progress.getCurrentChapterIndex();
        CampaignEvents.PreCampaignChapterAdvanceEvent pre = new CampaignEvents.PreCampaignChapterAdvanceEvent(
                ref, playerRef, CAMPAIGN_ROOTS_OF_RUIN, previous, CH5_CHAPTER_INDEX);
        // A listener can veto the move. In that case the progress stays completed and no advance
        // event fires.
        if (!CampaignEvents.firePreCampaignChapterAdvance(pre)) {
            return;
        }
        // State, index and completion time are reset before the unlock, so tryUnlockCurrentChapter
        // sees Chapter 5 as current and the campaign as active again.
        progress.setState(1);
        progress.setCurrentChapterIndex(CH5_CHAPTER_INDEX);
        progress.setCompletedMillis(0L);
        CampaignManager.tryUnlockCurrentChapter(store, ref, CAMPAIGN_ROOTS_OF_RUIN);
        // Fired only after the progress is updated, so onChapterAdvance sees the player already in
        // Chapter 5.
        CampaignEvents.fireCampaignChapterAdvance(new CampaignEvents.CampaignChapterAdvanceEvent(
                ref, playerRef, CAMPAIGN_ROOTS_OF_RUIN, previous, CH5_CHAPTER_INDEX));
    }

    // ---- Chapter definitions ----

    @Nonnull
    private static Chapter chapter1() {
        // Realm gate and NPC placement are passed as suppliers. Each read goes through config(),
        // so it uses the current CampaignConfig rather than a value captured at registration.
        return Chapter.builder("ch1")
                .nameKey("server.cultivation.campaign.rootsOfRuin.ch1.name")
                .chain(CHAIN_CH1)
                .minRealmOrdinal(() -> config().getCh1MinRealmOrdinal())
                .namedNpc(CHARACTER_MENTOR, NPC_ROLE_MENTOR,
                        () -> config().getCh1MentorWorld(),
                        () -> config().getCh1MentorX(),
                        () -> config().getCh1MentorY(),
                        () -> config().getCh1MentorZ())
                .build();
    }

    @Nonnull
    private static Chapter chapter2() {
        return Chapter.builder("ch2")
                .nameKey("server.cultivation.campaign.rootsOfRuin.ch2.name")
                .chain(CHAIN_CH2)
                .minRealmOrdinal(() -> config().getCh2MinRealmOrdinal())
                .namedNpc(CHARACTER_ALLY, NPC_ROLE_ALLY,
                        () -> config().getCh2AllyWorld(),
                        () -> config().getCh2AllyX(),
                        () -> config().getCh2AllyY(),
                        () -> config().getCh2AllyZ())
                .build();
    }

    @Nonnull
    private static Chapter chapter3() {
        // This uses the same character id and spawn role as Chapter 1, with Chapter 3's own
        // coordinates.
        return Chapter.builder("ch3")
                .nameKey("server.cultivation.campaign.rootsOfRuin.ch3.name")
                .chain(CHAIN_CH3)
                .minRealmOrdinal(() -> config().getCh3MinRealmOrdinal())
                .namedNpc(CHARACTER_MENTOR, NPC_ROLE_MENTOR,
                        () -> config().getCh3MentorWorld(),
                        () -> config().getCh3MentorX(),
                        () -> config().getCh3MentorY(),
                        () -> config().getCh3MentorZ())
                .build();
    }

    @Nonnull
    private static Chapter chapter4() {
        return Chapter.builder("ch4")
                .nameKey("server.cultivation.campaign.rootsOfRuin.ch4.name")
                .chain(CHAIN_CH4)
                .minRealmOrdinal(() -> config().getCh4MinRealmOrdinal())
                .namedNpc(CHARACTER_ANTAGONIST, NPC_ROLE_ANTAGONIST,
                        () -> config().getCh4AntagonistWorld(),
                        () -> config().getCh4AntagonistX(),
                        () -> config().getCh4AntagonistY(),
                        () -> config().getCh4AntagonistZ())
                .build();
    }

    @Nonnull
    private static Chapter chapter5() {
        return Chapter.builder("ch5")
                .nameKey("server.cultivation.campaign.rootsOfRuin.ch5.name")
                .chain(CHAIN_CH5)
                .minRealmOrdinal(() -> config().getCh5MinRealmOrdinal())
                .namedNpc(CHARACTER_BOSS, NPC_ROLE_BOSS,
                        () -> config().getCh5BossWorld(),
                        () -> config().getCh5BossX(),
                        () -> config().getCh5BossY(),
                        () -> config().getCh5BossZ())
                // The boss NPC is scoped to the player who owns it.
                .ownerScopedNpc()
                .build();
    }

    // ---- Chain definitions ----

    @Nonnull
    private static QuestChain chapter1Chain() {
        // The chain uses the same nameKey and realm-gate supplier as its chapter, so the chapter
        // and the chain always agree.
        return QuestChain.builder(CHAIN_CH1)
                .nameKey("server.cultivation.campaign.rootsOfRuin.ch1.name")
                .minRealmOrdinal(() -> config().getCh1MinRealmOrdinal())
                // Step 1 — turn in Spirit Herbs.
                .step(new QuestStep.TurnInItems(
                        QuestChain.dialogKeyFor(CHAIN_CH1, 1),
                        List.of(new QuestStep.ItemRequirement(ITEM_SPIRIT_HERB, () -> config().getCh1HerbCount()))))
                // Step 2 — slay mobs whose role matches the configured kill prefix.
                .step(new QuestStep.SlayRolePrefix(
                        QuestChain.dialogKeyFor(CHAIN_CH1, 2),
                        () -> config().getKillRolePrefix(),
                        () -> config().getCh1SlayCount()))
                // Step 3 — speak to Elder Shen; the chain then completes and the rewards grant.
                .step(new QuestStep.Speak(
                        QuestChain.dialogKeyFor(CHAIN_CH1, 3)))
                .reward(QuestRewards.qi(() -> config().getCh1RewardQi()))
                .reward(QuestRewards.factionStanding(FactionId.AZURE_DAWN,
                        () -> config().getCh1RewardFactionStanding()))
                .build();
    }

    @Nonnull
    private static QuestChain chapter2Chain() {
        return QuestChain.builder(CHAIN_CH2)
                .nameKey("server.cultivation.campaign.rootsOfRuin.ch2.name")
                .minRealmOrdinal(() -> config().getCh2MinRealmOrdinal())
                // Step 1 — turn in Spirit Stones.
                .step(new QuestStep.TurnInItems(
                        QuestChain.dialogKeyFor(CHAIN_CH2, 1),
                        List.of(new QuestStep.ItemRequirement(ITEM_SPIRIT_STONE, () -> config().getCh2SpiritStoneCount()))))
                // Step 2 — slay mobs whose role matches the configured kill prefix.
                .step(new QuestStep.SlayRolePrefix(
                        QuestChain.dialogKeyFor(CHAIN_CH2, 2),
                        () -> config().getKillRolePrefix(),
                        () -> config().getCh2SlayCount()))
                // Step 3 — speak to Lin Qingzhu.
                .step(new QuestStep.Speak(
                        QuestChain.dialogKeyFor(CHAIN_CH2, 3)))
                .reward(QuestRewards.qi(() -> config().getCh2RewardQi()))
                // A chance-based manual reward, falling back to the hermit fallback manual id.
                .reward(QuestRewards.manual(() -> config().getCh2RewardManualChance(),
                        null, () -> QuestManager.config().getHermitFallbackManualId()))
                .build();
    }

    @Nonnull
    private static QuestChain chapter3Chain() {
        // The order of the two choice keys must match CH3_OPTION_TRUST (0) and CH3_OPTION_CONFRONT
        // (1). Swapping them flips the Chapter 4 reward and the Chapter 5 lead-in.
        return QuestChain.builder(CHAIN_CH3)
                .nameKey("server.cultivation.campaign.rootsOfRuin.ch3.name")
                .minRealmOrdinal(() -> config().getCh3MinRealmOrdinal())
                // Step 1 — turn in Spirit Paper and Cinnabar Ink.
                .step(new QuestStep.TurnInItems(
                        QuestChain.dialogKeyFor(CHAIN_CH3, 1),
                        List.of(
                                new QuestStep.ItemRequirement(ITEM_SPIRIT_PAPER, () -> config().getCh3PaperCount()),
                                new QuestStep.ItemRequirement(ITEM_CINNABAR_INK, () -> config().getCh3InkCount()))))
                // Step 2 — the branchpoint. Two localized options; the picked index is
                // stored as the chain progress's choice index and read later by
                // confrontedElderShen to pick Chapter 4's and Chapter 5's variants.
                .step(new QuestStep.DialogChoiceStep(
                        QuestChain.dialogKeyFor(CHAIN_CH3, 2),
                        List.of(
                                "server.cultivation.campaign.rootsOfRuin.ch3.choice.optionTrust",
                                "server.cultivation.campaign.rootsOfRuin.ch3.choice.optionConfront")))
                // Step 3 — speak to Elder Shen, whichever option was picked.
                .step(new QuestStep.Speak(QuestChain.dialogKeyFor(CHAIN_CH3, 3)))
                .reward(QuestRewards.qi(() -> config().getCh3RewardQi()))
                .build();
    }

    @Nonnull
    private static QuestReward outcomeReward() {
        // Everything is computed at grant time, so it reflects the Chapter 3 choice and the config
        // values in effect when Chapter 4 pays out.
        return new QuestReward() {
            @Override
            public int maskBit() {
                return 0;
            }

            @Override
            public boolean grant(@Nonnull ComponentAccessor<EntityStore> accessor,
                                 @Nonnull Ref<EntityStore> ref,
                                 @Nullable PlayerRef playerRef) {
                // The Chapter 3 choice decides the Qi amount and whether faction standing is granted.
                boolean confronted = confrontedElderShen(accessor, ref);
                CampaignConfig cfg = config();
                // Confronting pays ch4RewardQiConfronted and trusting pays ch4RewardQiTrusted. For
                // example, with 300 and 200 configured, a player who confronted gets 300 Qi.
                float qi = confronted ? cfg.getCh4RewardQiConfronted() : cfg.getCh4RewardQiTrusted();
                CultivationComponent cult = accessor.getComponent(ref, CultivationComponent.getComponentType());
                // A zero or negative configured amount grants no Qi. A missing
                // CultivationComponent skips only the Qi, and the standing and message still
                // follow.
                if (cult != null && qi > 0f) {
                    CultivationManager.addQi(accessor, ref, cult, qi, playerRef);
                }
                // Faction standing goes only to the confront path, and only when the configured
                // amount is positive.
                if (confronted) {
                    float standing = cfg.getCh4RewardFactionStandingConfronted();
                    if (standing > 0f) {
                        FactionManager.addStanding(accessor, ref, FactionId.AZURE_DAWN, standing, playerRef);
                    }
                }
                if (playerRef != null && playerRef.isValid()) {
                    playerRef.sendMessage(Text.of(confronted
                            ? "server.cultivation.campaign.rootsOfRuin.ch4.outcome.confronted"
                            : "server.cultivation.campaign.rootsOfRuin.ch4.outcome.trusted"));
                }
                // Reports success on every path, including when nothing was granted.
                return true;
            }
        };
    }

    /**
     * {@code true} when the player confronted Elder Shen (Ch3 step 2 picked option B);
     * {@code false} for the trust path (option A) or when there is no Ch3 progress.
     */
    public static boolean confrontedElderShen(@Nonnull ComponentAccessor<EntityStore> accessor,
                                              @Nonnull Ref<EntityStore> ref) {
        QuestProgress ch3 = QuestManager.getProgress(accessor, ref, CHAIN_CH3);
        // Any choice index other than CH3_OPTION_CONFRONT reads as trust.
        return ch3 != null && ch3.getChoiceIndex() == CH3_OPTION_CONFRONT;
    }

    @Nonnull
    private static QuestChain chapter4Chain() {
        // The outcome reward comes before the lore unlock, so the Chapter 3 choice is resolved
        // first.
        return QuestChain.builder(CHAIN_CH4)
                .nameKey("server.cultivation.campaign.rootsOfRuin.ch4.name")
                .minRealmOrdinal(() -> config().getCh4MinRealmOrdinal())
                // Step 1 — slay mobs whose role matches the configured kill prefix.
                .step(new QuestStep.SlayRolePrefix(
                        QuestChain.dialogKeyFor(CHAIN_CH4, 1),
                        () -> config().getKillRolePrefix(),
                        () -> config().getCh4SlayCount()))
                // Step 2 — speak to Duan Heiyan.
                .step(new QuestStep.Speak(
                        QuestChain.dialogKeyFor(CHAIN_CH4, 2)))
                // Outcome reward that depends on the Chapter 3 choice.
                .reward(outcomeReward())
                // Lore unlock keyed to the chain id.
                .reward(QuestRewards.lore(() -> CHAIN_CH4))
                .build();
    }

    @Nonnull
    private static QuestReward voidscarReward() {
        return new QuestReward() {
            @Override
            public int maskBit() {
                return 3;
            }

            @Override
            public boolean grant(@Nonnull ComponentAccessor<EntityStore> accessor,
                                 @Nonnull Ref<EntityStore> ref,
                                 @Nullable PlayerRef playerRef) {
                // The victory message is sent before the technique grant and its own grant
                // message.
                if (playerRef != null && playerRef.isValid()) {
                    playerRef.sendMessage(Text.of("server.cultivation.campaign.rootsOfRuin.ch5.victory"));
                }
                // Grants the Voidscar Reclamation technique.
                TechniqueUnlockManager.grantSanctioned(accessor, ref, playerRef,
                        Technique.VOIDSCAR_RECLAMATION,
                        "server.cultivation.campaign.rootsOfRuin.ch5.reward.granted");
                // Reports success whatever grantSanctioned did.
                return true;
            }
        };
    }

    @Nonnull
    private static QuestChain chapter5Chain() {
        // The target role and count are fixed rather than configured. One kill of the boss role is
        // the whole chapter.
        return QuestChain.builder(CHAIN_CH5)
                .nameKey("server.cultivation.campaign.rootsOfRuin.ch5.name")
                .minRealmOrdinal(() -> config().getCh5MinRealmOrdinal())
                // The chapter's one objective — defeat the Ruins Heart boss.
                .step(new QuestStep.SlayRolePrefix(
                        QuestChain.dialogKeyFor(CHAIN_CH5, 1),
                        () -> NPC_ROLE_BOSS,
                        () -> 1))
                // Rewards: Qi payout, the Voidscar technique, then the chain's lore entry.
                .reward(QuestRewards.qi(() -> config().getCh5RewardQi()))
                .reward(voidscarReward())
                .reward(QuestRewards.lore(() -> CHAIN_CH5))
                .build();
    }

    @Nonnull
    private static CampaignConfig config() {
        // Every config supplier in this class reads through here at call time.
        return CampaignManager.config();
    }
}
