package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.BeastSpecies;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of spirit beasts: binding, summoning, XP and levels, evolution, and broods at spirit dens.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class BeastEvents {

    private static final List<Consumer<PreBeastBindEvent>> PRE_BEAST_BIND = new CopyOnWriteArrayList<>();
    private static final List<Consumer<BeastBindEvent>> BEAST_BIND = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreBeastSummonEvent>> PRE_BEAST_SUMMON = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreBeastXpGainEvent>> PRE_BEAST_XP_GAIN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreBeastAdvanceEvent>> PRE_BEAST_ADVANCE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<BeastAdvanceEvent>> BEAST_ADVANCE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<BeastXpGainEvent>> BEAST_XP_GAIN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<BeastEvolveEvent>> BEAST_EVOLVE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreBeastDenBroodEvent>> PRE_BEAST_DEN_BROOD = new CopyOnWriteArrayList<>();
    private static final List<Consumer<BeastDenBroodEvent>> BEAST_DEN_BROOD = new CopyOnWriteArrayList<>();

    private BeastEvents() {
    }

    /** Where a bound beast came from. */
    public enum BindSource {
        DEN,
        /** Tamed in the wild with a Beast Taming Talisman. */
        TAME,
        /** Hatched from a Spirit Beast Egg, wild or bred. */
        EGG
    }

    /**
     * A player is about to bind a beast of {@code species}; nothing has changed yet. {@code player}
     * is {@code null} when the entity has no player component.
     */
    public static final class PreBeastBindEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final BeastSpecies species;
        private final BindSource source;

        public PreBeastBindEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                 @Nonnull BeastSpecies species, @Nonnull BindSource source) {
            this.ref = ref;
            this.player = player;
            this.species = species;
            this.source = source;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nullable
        public PlayerRef player() {
            return player;
        }

        @Nonnull
        public BeastSpecies species() {
            return species;
        }

        @Nonnull
        public BindSource source() {
            return source;
        }
    }

    /** A player bound a beast of {@code species}, replacing any beast bound before. */
    public record BeastBindEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                 @Nonnull BeastSpecies species, @Nonnull BindSource source) {
    }

    /** A player's beast of {@code species} is about to be summoned. */
    public static final class PreBeastSummonEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final BeastSpecies species;

        public PreBeastSummonEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                   @Nonnull BeastSpecies species) {
            this.ref = ref;
            this.player = player;
            this.species = species;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nullable
        public PlayerRef player() {
            return player;
        }

        @Nonnull
        public BeastSpecies species() {
            return species;
        }
    }

    /**
     * A player's beast is about to gain {@code amount} XP; a listener may change the amount, and a
     * non-positive amount gains nothing.
     */
    public static final class PreBeastXpGainEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final SpiritBeastComponent beast;
        private float amount;

        public PreBeastXpGainEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                   @Nonnull SpiritBeastComponent beast, float amount) {
            this.ref = ref;
            this.player = player;
            this.beast = beast;
            this.amount = amount;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nullable
        public PlayerRef player() {
            return player;
        }

        @Nonnull
        public SpiritBeastComponent beast() {
            return beast;
        }

        public float amount() {
            return amount;
        }

        public void setAmount(float amount) {
            this.amount = amount;
        }
    }

    /**
     * A player's beast has the XP for its next level and is about to advance from
     * {@code realm}/{@code stage}; a cancel stops levelling but keeps the XP.
     */
    public static final class PreBeastAdvanceEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final CultivationRealm realm;
        private final CultivationStage stage;

        public PreBeastAdvanceEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                    @Nonnull CultivationRealm realm, @Nonnull CultivationStage stage) {
            this.ref = ref;
            this.player = player;
            this.realm = realm;
            this.stage = stage;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nullable
        public PlayerRef player() {
            return player;
        }

        @Nonnull
        public CultivationRealm realm() {
            return realm;
        }

        @Nonnull
        public CultivationStage stage() {
            return stage;
        }
    }

    /** A player's beast advanced one level and is now at {@code realm}/{@code stage}. */
    public record BeastAdvanceEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                    @Nonnull CultivationRealm realm, @Nonnull CultivationStage stage) {
    }

    /** A player's beast gained {@code amount} XP, which raised it {@code levels} levels. */
    public record BeastXpGainEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player, float amount,
                                   int levels) {
    }

    /**
     * A beast evolution ritual finished. On success the beast evolved from {@code from} into
     * {@code target}; on failure {@code target} is {@code null} and the beast may have lost a
     * stage.
     */
    public record BeastEvolveEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                   @Nonnull SpiritBeastComponent beast, @Nonnull BeastSpecies from,
                                   @Nullable BeastSpecies target, boolean success) {
    }

    /**
     * A spirit den at {@code x}, {@code y}, {@code z} in {@code world} is about to start a brood of
     * {@code species} after an offering scored {@code offeringScore}; a cancel leaves the den idle.
     */
    public static final class PreBeastDenBroodEvent extends CancellableEvent {
        private final String world;
        private final int x;
        private final int y;
        private final int z;
        private final BeastSpecies species;
        private final int offeringScore;

        public PreBeastDenBroodEvent(@Nonnull String world, int x, int y, int z,
                                     @Nonnull BeastSpecies species, int offeringScore) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.species = species;
            this.offeringScore = offeringScore;
        }

        @Nonnull
        public String world() {
            return world;
        }

        public int x() {
            return x;
        }

        public int y() {
            return y;
        }

        public int z() {
            return z;
        }

        @Nonnull
        public BeastSpecies species() {
            return species;
        }

        public int offeringScore() {
            return offeringScore;
        }
    }

    /** A spirit den started (and saved) a brood of {@code species}. */
    public record BeastDenBroodEvent(@Nonnull String world, int x, int y, int z,
                                     @Nonnull BeastSpecies species, int offeringScore) {
    }

    public static void onPreBeastBind(@Nonnull Consumer<PreBeastBindEvent> listener) {
        PRE_BEAST_BIND.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreBeastBind(@Nonnull PreBeastBindEvent event) {
        dispatch(PRE_BEAST_BIND, event);
        return !event.isCancelled();
    }

    public static void onBeastBind(@Nonnull Consumer<BeastBindEvent> listener) {
        BEAST_BIND.add(listener);
    }

    public static void fireBeastBind(@Nonnull BeastBindEvent event) {
        dispatch(BEAST_BIND, event);
    }

    public static void onPreBeastSummon(@Nonnull Consumer<PreBeastSummonEvent> listener) {
        PRE_BEAST_SUMMON.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreBeastSummon(@Nonnull PreBeastSummonEvent event) {
        dispatch(PRE_BEAST_SUMMON, event);
        return !event.isCancelled();
    }

    public static void onPreBeastXpGain(@Nonnull Consumer<PreBeastXpGainEvent> listener) {
        PRE_BEAST_XP_GAIN.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreBeastXpGain(@Nonnull PreBeastXpGainEvent event) {
        dispatch(PRE_BEAST_XP_GAIN, event);
        return !event.isCancelled();
    }

    public static void onPreBeastAdvance(@Nonnull Consumer<PreBeastAdvanceEvent> listener) {
        PRE_BEAST_ADVANCE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreBeastAdvance(@Nonnull PreBeastAdvanceEvent event) {
        dispatch(PRE_BEAST_ADVANCE, event);
        return !event.isCancelled();
    }

    public static void onBeastAdvance(@Nonnull Consumer<BeastAdvanceEvent> listener) {
        BEAST_ADVANCE.add(listener);
    }

    public static void fireBeastAdvance(@Nonnull BeastAdvanceEvent event) {
        dispatch(BEAST_ADVANCE, event);
    }

    public static void onBeastXpGain(@Nonnull Consumer<BeastXpGainEvent> listener) {
        BEAST_XP_GAIN.add(listener);
    }

    public static void fireBeastXpGain(@Nonnull BeastXpGainEvent event) {
        dispatch(BEAST_XP_GAIN, event);
    }

    public static void onBeastEvolve(@Nonnull Consumer<BeastEvolveEvent> listener) {
        BEAST_EVOLVE.add(listener);
    }

    public static void fireBeastEvolve(@Nonnull BeastEvolveEvent event) {
        dispatch(BEAST_EVOLVE, event);
    }

    public static void onPreBeastDenBrood(@Nonnull Consumer<PreBeastDenBroodEvent> listener) {
        PRE_BEAST_DEN_BROOD.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreBeastDenBrood(@Nonnull PreBeastDenBroodEvent event) {
        dispatch(PRE_BEAST_DEN_BROOD, event);
        return !event.isCancelled();
    }

    public static void onBeastDenBrood(@Nonnull Consumer<BeastDenBroodEvent> listener) {
        BEAST_DEN_BROOD.add(listener);
    }

    public static void fireBeastDenBrood(@Nonnull BeastDenBroodEvent event) {
        dispatch(BEAST_DEN_BROOD, event);
    }
}
