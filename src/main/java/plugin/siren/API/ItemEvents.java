package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import plugin.siren.ECS.Dao.DaoElement;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of items: loot dropped by a kill, spirit pills and spirit cores consumed, and the
 * elemental refinement of a held weapon.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class ItemEvents {

    private static final List<Consumer<PreLootDropEvent>> PRE_LOOT_DROP = new CopyOnWriteArrayList<>();
    private static final List<Consumer<LootDropEvent>> LOOT_DROP = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PrePillConsumeEvent>> PRE_PILL_CONSUME = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PillConsumeEvent>> PILL_CONSUME = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreSpiritCoreConsumeEvent>> PRE_SPIRIT_CORE_CONSUME = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SpiritCoreConsumeEvent>> SPIRIT_CORE_CONSUME = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreRefinementStartEvent>> PRE_REFINEMENT_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<RefinementStartEvent>> REFINEMENT_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreRefinementCompleteEvent>> PRE_REFINEMENT_COMPLETE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<RefinementCompleteEvent>> REFINEMENT_COMPLETE = new CopyOnWriteArrayList<>();

    private ItemEvents() {
    }

    /** The kind of loot a kill drops. */
    public enum LootType {
        CULTIVATION_CORE,
        BEAST_EGG
    }

    /** How a weapon refinement ended: refined, unchanged, stripped of tiers, or destroyed. */
    public enum RefinementOutcome {
        SUCCESS,
        FAILED,
        DEMOTED,
        DESTROYED
    }

    /**
     * A kill is about to drop {@code itemId} as loot of {@code type} to the killer; a listener may
     * swap the item id.
     */
    public static final class PreLootDropEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final LootType type;
        private String itemId;

        public PreLootDropEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                @Nonnull LootType type, @Nonnull String itemId) {
            this.ref = ref;
            this.player = player;
            this.type = type;
            this.itemId = itemId;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }

        @Nonnull
        public LootType type() {
            return type;
        }

        @Nonnull
        public String itemId() {
            return itemId;
        }

        public void setItemId(@Nonnull String itemId) {
            this.itemId = itemId;
        }
    }

    /** A kill dropped {@code itemId} into the killer's inventory. */
    public record LootDropEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                @Nonnull LootType type, @Nonnull String itemId) {
    }

    /** A player is about to consume a spirit pill with effect {@code effectId}. */
    public static final class PrePillConsumeEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String effectId;

        public PrePillConsumeEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                   @Nonnull String effectId) {
            this.ref = ref;
            this.player = player;
            this.effectId = effectId;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }

        @Nonnull
        public String effectId() {
            return effectId;
        }
    }

    /** A player consumed a spirit pill with effect {@code effectId}. */
    public record PillConsumeEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                   @Nonnull String effectId) {
    }

    /**
     * A player is about to absorb a spirit core for {@code qi} Qi ({@code meditatingBonus} when the
     * meditation bonus is included); a listener may change the Qi.
     */
    public static final class PreSpiritCoreConsumeEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private float qi;
        private final boolean meditatingBonus;

        public PreSpiritCoreConsumeEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, float qi,
                                         boolean meditatingBonus) {
            this.ref = ref;
            this.player = player;
            this.qi = qi;
            this.meditatingBonus = meditatingBonus;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }

        public float qi() {
            return qi;
        }

        public void setQi(float qi) {
            this.qi = qi;
        }

        public boolean meditatingBonus() {
            return meditatingBonus;
        }
    }

    /** A player absorbed a spirit core for {@code qi} Qi. */
    public record SpiritCoreConsumeEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, float qi) {
    }

    /**
     * A player is about to start refining their held weapon with {@code element} towards tier
     * {@code targetTier} for {@code qiCost} Qi; a listener may change the cost.
     */
    public static final class PreRefinementStartEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final DaoElement element;
        private final int targetTier;
        private float qiCost;

        public PreRefinementStartEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                       @Nonnull DaoElement element, int targetTier, float qiCost) {
            this.ref = ref;
            this.player = player;
            this.element = element;
            this.targetTier = targetTier;
            this.qiCost = qiCost;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }

        @Nonnull
        public DaoElement element() {
            return element;
        }

        public int targetTier() {
            return targetTier;
        }

        public float qiCost() {
            return qiCost;
        }

        public void setQiCost(float qiCost) {
            this.qiCost = qiCost;
        }
    }

    /** A player started a weapon refinement and paid {@code qiCost} Qi. */
    public record RefinementStartEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                       @Nonnull DaoElement element, int targetTier, float qiCost) {
    }

    /**
     * A weapon refinement is about to be rolled with {@code successChance} (0 to 1); a listener may
     * change the chance.
     */
    public static final class PreRefinementCompleteEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final DaoElement element;
        private final int targetTier;
        private float successChance;

        public PreRefinementCompleteEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                          @Nonnull DaoElement element, int targetTier, float successChance) {
            this.ref = ref;
            this.player = player;
            this.element = element;
            this.targetTier = targetTier;
            this.successChance = successChance;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }

        @Nonnull
        public DaoElement element() {
            return element;
        }

        public int targetTier() {
            return targetTier;
        }

        public float successChance() {
            return successChance;
        }

        public void setSuccessChance(float successChance) {
            this.successChance = successChance;
        }
    }

    /**
     * A weapon refinement ended with {@code outcome}; {@code stack} is the weapon afterwards,
     * {@code null} when it was destroyed.
     */
    public record RefinementCompleteEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                          @Nonnull DaoElement element, int targetTier,
                                          @Nonnull RefinementOutcome outcome, @Nullable ItemStack stack) {
    }

    public static void onPreLootDrop(@Nonnull Consumer<PreLootDropEvent> listener) {
        PRE_LOOT_DROP.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreLootDrop(@Nonnull PreLootDropEvent event) {
        dispatch(PRE_LOOT_DROP, event);
        return !event.isCancelled();
    }

    public static void onLootDrop(@Nonnull Consumer<LootDropEvent> listener) {
        LOOT_DROP.add(listener);
    }

    public static void fireLootDrop(@Nonnull LootDropEvent event) {
        dispatch(LOOT_DROP, event);
    }

    public static void onPrePillConsume(@Nonnull Consumer<PrePillConsumeEvent> listener) {
        PRE_PILL_CONSUME.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePrePillConsume(@Nonnull PrePillConsumeEvent event) {
        dispatch(PRE_PILL_CONSUME, event);
        return !event.isCancelled();
    }

    public static void onPillConsume(@Nonnull Consumer<PillConsumeEvent> listener) {
        PILL_CONSUME.add(listener);
    }

    public static void firePillConsume(@Nonnull PillConsumeEvent event) {
        dispatch(PILL_CONSUME, event);
    }

    public static void onPreSpiritCoreConsume(@Nonnull Consumer<PreSpiritCoreConsumeEvent> listener) {
        PRE_SPIRIT_CORE_CONSUME.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreSpiritCoreConsume(@Nonnull PreSpiritCoreConsumeEvent event) {
        dispatch(PRE_SPIRIT_CORE_CONSUME, event);
        return !event.isCancelled();
    }

    public static void onSpiritCoreConsume(@Nonnull Consumer<SpiritCoreConsumeEvent> listener) {
        SPIRIT_CORE_CONSUME.add(listener);
    }

    public static void fireSpiritCoreConsume(@Nonnull SpiritCoreConsumeEvent event) {
        dispatch(SPIRIT_CORE_CONSUME, event);
    }

    public static void onPreRefinementStart(@Nonnull Consumer<PreRefinementStartEvent> listener) {
        PRE_REFINEMENT_START.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreRefinementStart(@Nonnull PreRefinementStartEvent event) {
        dispatch(PRE_REFINEMENT_START, event);
        return !event.isCancelled();
    }

    public static void onRefinementStart(@Nonnull Consumer<RefinementStartEvent> listener) {
        REFINEMENT_START.add(listener);
    }

    public static void fireRefinementStart(@Nonnull RefinementStartEvent event) {
        dispatch(REFINEMENT_START, event);
    }

    public static void onPreRefinementComplete(@Nonnull Consumer<PreRefinementCompleteEvent> listener) {
        PRE_REFINEMENT_COMPLETE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreRefinementComplete(@Nonnull PreRefinementCompleteEvent event) {
        dispatch(PRE_REFINEMENT_COMPLETE, event);
        return !event.isCancelled();
    }

    public static void onRefinementComplete(@Nonnull Consumer<RefinementCompleteEvent> listener) {
        REFINEMENT_COMPLETE.add(listener);
    }

    public static void fireRefinementComplete(@Nonnull RefinementCompleteEvent event) {
        dispatch(REFINEMENT_COMPLETE, event);
    }
}
