package plugin.siren.Utils.Quest;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationJournalComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Faction.FactionId;
import plugin.siren.Utils.Faction.FactionManager;
import plugin.siren.Utils.Manual.ManualManager;
import plugin.siren.Utils.Manual.ManualRegistry;
import plugin.siren.Utils.Text;

/**
 * The stock {@link QuestReward}s. Amounts are suppliers read at grant time, so a reward follows
 * the config in force when the chain pays out. Each kind owns a fixed mask bit: Qi 0, faction
 * standing 1, manual 2, lore 4 (bit 3 is left to custom rewards such as the campaign's technique
 * grant), so one chain can carry one of each.
 */
public final class QuestRewards {

    private static final int BIT_QI = 0;
    private static final int BIT_FACTION_STANDING = 1;
    private static final int BIT_MANUAL = 2;
    private static final int BIT_LORE = 4;

    private QuestRewards() {
    }

    /**
     * Banked Qi through the normal gain path (so realm multipliers apply). A zero or negative
     * amount pays nothing; a player without cultivation is retried later.
     */
    @Nonnull
    public static QuestReward qi(@Nonnull DoubleSupplier amount) {
        return new QuestReward() {
            @Override
            public int maskBit() {
                return BIT_QI;
            }

            @Override
            public boolean grant(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                 @Nullable PlayerRef playerRef) {
                float qi = (float) amount.getAsDouble();
                if (qi <= 0f) {
                    return true;
                }
                CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
                if (cultivation == null) {
                    return false;
                }
                float gained = CultivationManager.addQi(accessor, ref, cultivation, qi, playerRef);
                if (gained > 0f && playerRef != null && playerRef.isValid()) {
                    playerRef.sendMessage(Text.of("server.cultivation.quest.playerMsg.rewardQi")
                            .param("qi", Math.round(gained)));
                }
                // A capped player (max level) gains nothing, which still counts as paid.
                return true;
            }
        };
    }

    /**
     * Standing with {@code faction}. The faction manager applies its own path rules and tells the
     * player; with factions disabled nothing is paid and the reward counts as done.
     */
    @Nonnull
    public static QuestReward factionStanding(@Nonnull FactionId faction, @Nonnull DoubleSupplier amount) {
        return new QuestReward() {
            @Override
            public int maskBit() {
                return BIT_FACTION_STANDING;
            }

            @Override
            public boolean grant(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                 @Nullable PlayerRef playerRef) {
                float standing = (float) amount.getAsDouble();
                if (standing > 0f) {
                    FactionManager.addStanding(accessor, ref, faction, standing, playerRef);
                }
                return true;
            }
        };
    }

    /**
     * A manual with {@code chance} (0..1). On a hit the manual is {@code manualId} when given,
     * otherwise a weighted draw from the manual table, and {@code fallbackManualId} when the table
     * has nothing to draw. A full inventory leaves it for a retry, which rolls the chance again.
     */
    @Nonnull
    public static QuestReward manual(@Nonnull DoubleSupplier chance, @Nullable Supplier<String> manualId,
                                     @Nonnull Supplier<String> fallbackManualId) {
        return new QuestReward() {
            @Override
            public int maskBit() {
                return BIT_MANUAL;
            }

            @Override
            public boolean grant(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                 @Nullable PlayerRef playerRef) {
                if (!ManualManager.isEnabled()) {
                    return true;
                }
                float odds = (float) chance.getAsDouble();
                // A chance of 1 or more always hits, because nextFloat stays below 1.
                if (odds <= 0f || ThreadLocalRandom.current().nextFloat() >= odds) {
                    return true;
                }
                String id = manualId != null ? manualId.get() : ManualRegistry.rollDrop();
                if (id == null || id.isBlank()) {
                    id = fallbackManualId.get();
                }
                if (id == null || id.isBlank()) {
                    return true;
                }
                if (!ManualManager.award(accessor, ref, id)) {
                    if (playerRef != null && playerRef.isValid()) {
                        playerRef.sendMessage(Text.of("server.cultivation.quest.playerMsg.rewardInventoryFull"));
                    }
                    return false;
                }
                if (playerRef != null && playerRef.isValid()) {
                    playerRef.sendMessage(Text.of("server.cultivation.quest.playerMsg.rewardManual")
                            .param("manual", ManualManager.manualName(id)));
                }
                return true;
            }
        };
    }

    /**
     * Unlocks a lore page in the player's journal, read in the codex. Already-known lore pays
     * nothing more; a player without a journal yet is retried later.
     */
    @Nonnull
    public static QuestReward lore(@Nonnull Supplier<String> loreId) {
        return new QuestReward() {
            @Override
            public int maskBit() {
                return BIT_LORE;
            }

            @Override
            public boolean grant(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                 @Nullable PlayerRef playerRef) {
                String id = loreId.get();
                if (id == null || id.isBlank()) {
                    return true;
                }
                CultivationJournalComponent journal = accessor.getComponent(ref,
                        CultivationJournalComponent.getComponentType());
                if (journal == null) {
                    return false;
                }
                if (journal.unlockLore(id) && playerRef != null && playerRef.isValid()) {
                    playerRef.sendMessage(Text.of("server.cultivation.quest.playerMsg.loreUnlocked")
                            .param("lore", Text.of(loreKey(id, "title"))));
                }
                return true;
            }
        };
    }

    /**
     * Translation key of one part of a lore page: the part of the id after its first colon, so
     * "cultivation:rootsOfRuinCh4" and "title" give
     * {@code server.cultivation.lore.rootsOfRuinCh4.title}.
     */
    @Nonnull
    public static String loreKey(@Nonnull String loreId, @Nonnull String part) {
        int colon = loreId.indexOf(':');
        String suffix = colon < 0 ? loreId : loreId.substring(colon + 1);
        return "server.cultivation.lore." + suffix + "." + part;
    }
}
