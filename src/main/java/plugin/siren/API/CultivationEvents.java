package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.ECS.SkillTree.SkillNode;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of a cultivator's own path: meditation, Qi gain, rituals, advancements, breakthroughs and
 * demotions, the trials of a ritual (tribulation lightning, the Heart-Devil, the Inner Demon, Qi
 * deviation), meridian cleansing, skill unlocks, ascension and reincarnation.
 * <p>
 * {@code player} is the player's {@link PlayerRef}; it is {@code null} where the caller found no
 * player component on {@code ref}.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class CultivationEvents {

    private static final List<Consumer<PreMeditationStartEvent>> PRE_MEDITATION_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<MeditationStartEvent>> MEDITATION_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreMeditationStopEvent>> PRE_MEDITATION_STOP = new CopyOnWriteArrayList<>();
    private static final List<Consumer<MeditationStopEvent>> MEDITATION_STOP = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreQiGainEvent>> PRE_QI_GAIN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<QiGainEvent>> QI_GAIN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreRitualStartEvent>> PRE_RITUAL_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<RitualStartEvent>> RITUAL_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreAdvancementEvent>> PRE_ADVANCEMENT = new CopyOnWriteArrayList<>();
    private static final List<Consumer<AdvancementEvent>> ADVANCEMENT = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreBreakthroughEvent>> PRE_BREAKTHROUGH = new CopyOnWriteArrayList<>();
    private static final List<Consumer<BreakthroughEvent>> BREAKTHROUGH = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreDemotionEvent>> PRE_DEMOTION = new CopyOnWriteArrayList<>();
    private static final List<Consumer<DemotionEvent>> DEMOTION = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreTribulationOmenEvent>> PRE_TRIBULATION_OMEN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<TribulationOmenEvent>> TRIBULATION_OMEN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreTribulationStrikeEvent>> PRE_TRIBULATION_STRIKE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<TribulationStrikeEvent>> TRIBULATION_STRIKE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreHeartDevilTrialEvent>> PRE_HEART_DEVIL_TRIAL = new CopyOnWriteArrayList<>();
    private static final List<Consumer<HeartDevilTrialEvent>> HEART_DEVIL_TRIAL = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreQiDeviationEvent>> PRE_QI_DEVIATION = new CopyOnWriteArrayList<>();
    private static final List<Consumer<QiDeviationEvent>> QI_DEVIATION = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreInnerDemonTrialEvent>> PRE_INNER_DEMON_TRIAL = new CopyOnWriteArrayList<>();
    private static final List<Consumer<InnerDemonTrialEvent>> INNER_DEMON_TRIAL = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreCleanseRiteEvent>> PRE_CLEANSE_RITE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<CleanseRiteEvent>> CLEANSE_RITE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreSkillUnlockEvent>> PRE_SKILL_UNLOCK = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SkillUnlockEvent>> SKILL_UNLOCK = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreAscensionEvent>> PRE_ASCENSION = new CopyOnWriteArrayList<>();
    private static final List<Consumer<AscensionEvent>> ASCENSION = new CopyOnWriteArrayList<>();
    private static final List<Consumer<AscensionFailedEvent>> ASCENSION_FAILED = new CopyOnWriteArrayList<>();
    private static final List<Consumer<AscensionLegacyEvent>> ASCENSION_LEGACY = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreReincarnationEvent>> PRE_REINCARNATION = new CopyOnWriteArrayList<>();
    private static final List<Consumer<ReincarnationEvent>> REINCARNATION = new CopyOnWriteArrayList<>();
    private static final List<Consumer<ReincarnationFailedEvent>> REINCARNATION_FAILED = new CopyOnWriteArrayList<>();

    private CultivationEvents() {
    }

    /** Why a player stopped meditating. */
    public enum MeditationStopReason {
        COMMAND,
        RITUAL_COMPLETE,
        MOVED
    }

    /** The kind of ritual a player started. */
    public enum RitualType {
        BREAKTHROUGH,
        ADVANCEMENT,
        REFINEMENT
    }

    /** A player is about to start meditating. */
    public static final class PreMeditationStartEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;

        public PreMeditationStartEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player) {
            this.ref = ref;
            this.player = player;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }
    }

    /** A player started meditating. */
    public record MeditationStartEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player) {
    }

    /** A player is about to stop meditating; a cancel keeps them meditating. */
    public static final class PreMeditationStopEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final MeditationStopReason reason;

        public PreMeditationStopEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                      @Nonnull MeditationStopReason reason) {
            this.ref = ref;
            this.player = player;
            this.reason = reason;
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
        public MeditationStopReason reason() {
            return reason;
        }
    }

    /** A player stopped meditating. */
    public record MeditationStopEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                      @Nonnull MeditationStopReason reason) {
    }

    /**
     * A player is about to gain {@code amount} Qi (all multipliers applied); a listener may change
     * the amount, and a non-positive amount credits nothing.
     */
    public static final class PreQiGainEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private float amount;

        public PreQiGainEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player, float amount) {
            this.ref = ref;
            this.player = player;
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

        public float amount() {
            return amount;
        }

        public void setAmount(float amount) {
            this.amount = amount;
        }
    }

    /** A player gained {@code amount} Qi and now holds {@code qi}. */
    public record QiGainEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player, float amount,
                              float qi) {
    }

    /** A player is about to start a ritual of {@code type} lasting {@code durationSeconds}. */
    public static final class PreRitualStartEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final RitualType type;
        private final float durationSeconds;

        public PreRitualStartEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                   @Nonnull RitualType type, float durationSeconds) {
            this.ref = ref;
            this.player = player;
            this.type = type;
            this.durationSeconds = durationSeconds;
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
        public RitualType type() {
            return type;
        }

        public float durationSeconds() {
            return durationSeconds;
        }
    }

    /** A player started a ritual of {@code type}. */
    public record RitualStartEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                   @Nonnull RitualType type) {
    }

    /**
     * A player is about to advance from {@code fromStage} to {@code toStage} within {@code realm}
     * for {@code qiCost} Qi; a listener may change the cost.
     */
    public static final class PreAdvancementEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final CultivationRealm realm;
        private final CultivationStage fromStage;
        private final CultivationStage toStage;
        private float qiCost;

        public PreAdvancementEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                   @Nonnull CultivationRealm realm, @Nonnull CultivationStage fromStage,
                                   @Nonnull CultivationStage toStage, float qiCost) {
            this.ref = ref;
            this.player = player;
            this.realm = realm;
            this.fromStage = fromStage;
            this.toStage = toStage;
            this.qiCost = qiCost;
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
        public CultivationStage fromStage() {
            return fromStage;
        }

        @Nonnull
        public CultivationStage toStage() {
            return toStage;
        }

        public float qiCost() {
            return qiCost;
        }

        public void setQiCost(float qiCost) {
            this.qiCost = qiCost;
        }
    }

    /** A player advanced and is now at {@code realm}/{@code stage}. */
    public record AdvancementEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                   @Nonnull CultivationRealm realm, @Nonnull CultivationStage stage) {
    }

    /**
     * A player is about to break through from {@code fromRealm} to {@code toRealm} for
     * {@code qiCost} Qi; a listener may change the cost.
     */
    public static final class PreBreakthroughEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final CultivationRealm fromRealm;
        private final CultivationRealm toRealm;
        private float qiCost;

        public PreBreakthroughEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                    @Nonnull CultivationRealm fromRealm, @Nonnull CultivationRealm toRealm,
                                    float qiCost) {
            this.ref = ref;
            this.player = player;
            this.fromRealm = fromRealm;
            this.toRealm = toRealm;
            this.qiCost = qiCost;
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
        public CultivationRealm fromRealm() {
            return fromRealm;
        }

        @Nonnull
        public CultivationRealm toRealm() {
            return toRealm;
        }

        public float qiCost() {
            return qiCost;
        }

        public void setQiCost(float qiCost) {
            this.qiCost = qiCost;
        }
    }

    /** A player broke through and is now in {@code realm}. */
    public record BreakthroughEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                    @Nonnull CultivationRealm realm) {
        /** The realm just reached; the same value as {@link #realm()}. */
        @Nonnull
        public CultivationRealm newRealm() {
            return realm;
        }
    }

    /**
     * A player is about to fall from {@code fromStage} to {@code toStage} within {@code realm}
     * after a failed advancement, or a failed breakthrough when {@code wasBreakthrough}; a cancel
     * keeps stage and Qi.
     */
    public static final class PreDemotionEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final CultivationRealm realm;
        private final CultivationStage fromStage;
        private final CultivationStage toStage;
        private final boolean wasBreakthrough;

        public PreDemotionEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                @Nonnull CultivationRealm realm, @Nonnull CultivationStage fromStage,
                                @Nonnull CultivationStage toStage, boolean wasBreakthrough) {
            this.ref = ref;
            this.player = player;
            this.realm = realm;
            this.fromStage = fromStage;
            this.toStage = toStage;
            this.wasBreakthrough = wasBreakthrough;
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
        public CultivationStage fromStage() {
            return fromStage;
        }

        @Nonnull
        public CultivationStage toStage() {
            return toStage;
        }

        public boolean wasBreakthrough() {
            return wasBreakthrough;
        }
    }

    /** A player fell from {@code fromStage} to {@code toStage} within {@code realm}. */
    public record DemotionEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                @Nonnull CultivationRealm realm, @Nonnull CultivationStage fromStage,
                                @Nonnull CultivationStage toStage, boolean wasBreakthrough) {
    }

    /**
     * The omen of a ritual's tribulation is about to be read; {@code storm} is whether a storm
     * gathers, and a listener may change it.
     */
    public static final class PreTribulationOmenEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private boolean storm;
        private final boolean breakthroughRitual;

        public PreTribulationOmenEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                       boolean storm, boolean breakthroughRitual) {
            this.ref = ref;
            this.player = player;
            this.storm = storm;
            this.breakthroughRitual = breakthroughRitual;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }

        public boolean storm() {
            return storm;
        }

        public void setStorm(boolean storm) {
            this.storm = storm;
        }

        public boolean breakthroughRitual() {
            return breakthroughRitual;
        }
    }

    /**
     * A ritual's tribulation omen was read: a storm gathers when {@code storm}, otherwise the sky
     * stays calm.
     */
    public record TribulationOmenEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                       boolean storm, boolean breakthroughRitual) {
    }

    /**
     * A tribulation bolt is about to strike a player for {@code damage}; a listener may change the
     * damage, and a negative value counts as 0.
     */
    public static final class PreTribulationStrikeEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private float damage;
        private final boolean breakthroughRitual;

        public PreTribulationStrikeEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                         float damage, boolean breakthroughRitual) {
            this.ref = ref;
            this.player = player;
            this.damage = damage;
            this.breakthroughRitual = breakthroughRitual;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }

        public float damage() {
            return damage;
        }

        public void setDamage(float damage) {
            this.damage = damage;
        }

        public boolean breakthroughRitual() {
            return breakthroughRitual;
        }
    }

    /** A tribulation bolt struck a player for {@code damage} (0 when a ward absorbed it). */
    public record TribulationStrikeEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                         float damage, boolean breakthroughRitual) {
    }

    /**
     * A Heart-Devil pulse is about to drain {@code composureDrain} composure from a player whose
     * Dao leans by {@code leanFraction}; a listener may change the drain.
     */
    public static final class PreHeartDevilTrialEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private float composureDrain;
        private final float leanFraction;
        private final int pulseIndex;
        private final boolean breakthroughRitual;

        public PreHeartDevilTrialEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                       float composureDrain, float leanFraction, int pulseIndex,
                                       boolean breakthroughRitual) {
            this.ref = ref;
            this.player = player;
            this.composureDrain = composureDrain;
            this.leanFraction = leanFraction;
            this.pulseIndex = pulseIndex;
            this.breakthroughRitual = breakthroughRitual;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }

        public float composureDrain() {
            return composureDrain;
        }

        public void setComposureDrain(float composureDrain) {
            this.composureDrain = composureDrain;
        }

        public float leanFraction() {
            return leanFraction;
        }

        public int pulseIndex() {
            return pulseIndex;
        }

        public boolean breakthroughRitual() {
            return breakthroughRitual;
        }
    }

    /**
     * A Heart-Devil pulse passed; the player has {@code composure} left and deviated when
     * {@code deviated}.
     */
    public record HeartDevilTrialEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                       float composure, boolean deviated, boolean breakthroughRitual) {
    }

    /**
     * A player is about to suffer a Qi deviation: a stage demotion when {@code demotes}, otherwise
     * the loss of {@code qiLoss} Qi. A listener may change either.
     */
    public static final class PreQiDeviationEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private boolean demotes;
        private float qiLoss;
        private final boolean breakthroughRitual;

        public PreQiDeviationEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, boolean demotes,
                                   float qiLoss, boolean breakthroughRitual) {
            this.ref = ref;
            this.player = player;
            this.demotes = demotes;
            this.qiLoss = qiLoss;
            this.breakthroughRitual = breakthroughRitual;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }

        public boolean demotes() {
            return demotes;
        }

        public void setDemotes(boolean demotes) {
            this.demotes = demotes;
        }

        public float qiLoss() {
            return qiLoss;
        }

        public void setQiLoss(float qiLoss) {
            this.qiLoss = qiLoss;
        }

        public boolean breakthroughRitual() {
            return breakthroughRitual;
        }
    }

    /**
     * A player suffered a Qi deviation: demoted a stage when {@code demoted}, otherwise lost
     * {@code qiLoss} Qi.
     */
    public record QiDeviationEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, boolean demoted,
                                   float qiLoss, boolean breakthroughRitual) {
    }

    /**
     * An Inner Demon pulse is about to drain {@code composureDrain} composure;
     * {@code nemesisActive} and {@code nemesisIntensity} describe the echo of the player's nemesis.
     * A listener may change the drain.
     */
    public static final class PreInnerDemonTrialEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private float composureDrain;
        private final float nemesisIntensity;
        private final int pulseIndex;
        private final boolean nemesisActive;

        public PreInnerDemonTrialEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                       float composureDrain, float nemesisIntensity, int pulseIndex,
                                       boolean nemesisActive) {
            this.ref = ref;
            this.player = player;
            this.composureDrain = composureDrain;
            this.nemesisIntensity = nemesisIntensity;
            this.pulseIndex = pulseIndex;
            this.nemesisActive = nemesisActive;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }

        public float composureDrain() {
            return composureDrain;
        }

        public void setComposureDrain(float composureDrain) {
            this.composureDrain = composureDrain;
        }

        public float nemesisIntensity() {
            return nemesisIntensity;
        }

        public int pulseIndex() {
            return pulseIndex;
        }

        public boolean nemesisActive() {
            return nemesisActive;
        }
    }

    /**
     * An Inner Demon pulse passed; the player has {@code composure} left and was broken when
     * {@code destroyed}.
     */
    public record InnerDemonTrialEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                       float composure, boolean destroyed, float nemesisIntensity,
                                       boolean nemesisActive) {
    }

    /**
     * A meridian cleansing pulse is about to drain {@code composureDrain} composure while cleansing
     * an injury of {@code targetMagnitude}; a listener may change the drain.
     */
    public static final class PreCleanseRiteEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private float composureDrain;
        private final float targetMagnitude;
        private final int pulseIndex;
        private final boolean companionPresent;

        public PreCleanseRiteEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                   float composureDrain, float targetMagnitude, int pulseIndex,
                                   boolean companionPresent) {
            this.ref = ref;
            this.player = player;
            this.composureDrain = composureDrain;
            this.targetMagnitude = targetMagnitude;
            this.pulseIndex = pulseIndex;
            this.companionPresent = companionPresent;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }

        public float composureDrain() {
            return composureDrain;
        }

        public void setComposureDrain(float composureDrain) {
            this.composureDrain = composureDrain;
        }

        public float targetMagnitude() {
            return targetMagnitude;
        }

        public int pulseIndex() {
            return pulseIndex;
        }

        public boolean companionPresent() {
            return companionPresent;
        }
    }

    /**
     * A meridian cleansing pulse passed; the player has {@code composure} left and the rite broke
     * when {@code broken}.
     */
    public record CleanseRiteEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, float composure,
                                   boolean broken, float targetMagnitude, boolean companionPresent) {
    }

    /**
     * A player is about to unlock skill {@code node} for {@code pointCost} points; a listener may
     * change the cost (a negative cost counts as 0).
     */
    public static final class PreSkillUnlockEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final SkillNode node;
        private int pointCost;

        public PreSkillUnlockEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                   @Nonnull SkillNode node, int pointCost) {
            this.ref = ref;
            this.player = player;
            this.node = node;
            this.pointCost = pointCost;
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
        public SkillNode node() {
            return node;
        }

        public int pointCost() {
            return pointCost;
        }

        public void setPointCost(int pointCost) {
            this.pointCost = pointCost;
        }
    }

    /** A player unlocked skill {@code node}; its stat modifiers are already applied. */
    public record SkillUnlockEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                   @Nonnull SkillNode node) {
    }

    /**
     * A player is about to begin an ascension ritual ({@code prestige} for a prestige or legacy
     * ascension).
     */
    public static final class PreAscensionEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final boolean prestige;

        public PreAscensionEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, boolean prestige) {
            this.ref = ref;
            this.player = player;
            this.prestige = prestige;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }

        public boolean prestige() {
            return prestige;
        }
    }

    /** A player ascended; {@code ascensionCount} already counts this ascension. */
    public record AscensionEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, int ascensionCount,
                                 boolean prestige) {
    }

    /** A player's ascension ritual failed; {@code abandoned} when they stood up during it. */
    public record AscensionFailedEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                       boolean abandoned) {
    }

    /**
     * A legacy ascension left its legacy: to sect {@code sectName} when {@code grantSect},
     * otherwise as a banked mote ({@code fellBack} when the sect could not take it).
     */
    public record AscensionLegacyEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                       boolean grantSect, boolean fellBack, @Nullable String sectName) {
    }

    /** A player is about to begin a reincarnation ritual. */
    public static final class PreReincarnationEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;

        public PreReincarnationEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player) {
            this.ref = ref;
            this.player = player;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }
    }

    /**
     * A player reincarnated from {@code fromRealm} to {@code toRealm} and was granted
     * {@code bloodlinePoints}.
     */
    public record ReincarnationEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                     @Nonnull CultivationRealm fromRealm, @Nonnull CultivationRealm toRealm,
                                     int bloodlinePoints) {
    }

    /** A player's reincarnation ritual failed; {@code abandoned} when they stood up during it. */
    public record ReincarnationFailedEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                           boolean abandoned) {
    }

    public static void onPreMeditationStart(@Nonnull Consumer<PreMeditationStartEvent> listener) {
        PRE_MEDITATION_START.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreMeditationStart(@Nonnull PreMeditationStartEvent event) {
        dispatch(PRE_MEDITATION_START, event);
        return !event.isCancelled();
    }

    public static void onMeditationStart(@Nonnull Consumer<MeditationStartEvent> listener) {
        MEDITATION_START.add(listener);
    }

    public static void fireMeditationStart(@Nonnull MeditationStartEvent event) {
        dispatch(MEDITATION_START, event);
    }

    public static void onPreMeditationStop(@Nonnull Consumer<PreMeditationStopEvent> listener) {
        PRE_MEDITATION_STOP.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreMeditationStop(@Nonnull PreMeditationStopEvent event) {
        dispatch(PRE_MEDITATION_STOP, event);
        return !event.isCancelled();
    }

    public static void onMeditationStop(@Nonnull Consumer<MeditationStopEvent> listener) {
        MEDITATION_STOP.add(listener);
    }

    public static void fireMeditationStop(@Nonnull MeditationStopEvent event) {
        dispatch(MEDITATION_STOP, event);
    }

    public static void onPreQiGain(@Nonnull Consumer<PreQiGainEvent> listener) {
        PRE_QI_GAIN.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreQiGain(@Nonnull PreQiGainEvent event) {
        dispatch(PRE_QI_GAIN, event);
        return !event.isCancelled();
    }

    public static void onQiGain(@Nonnull Consumer<QiGainEvent> listener) {
        QI_GAIN.add(listener);
    }

    public static void fireQiGain(@Nonnull QiGainEvent event) {
        dispatch(QI_GAIN, event);
    }

    public static void onPreRitualStart(@Nonnull Consumer<PreRitualStartEvent> listener) {
        PRE_RITUAL_START.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreRitualStart(@Nonnull PreRitualStartEvent event) {
        dispatch(PRE_RITUAL_START, event);
        return !event.isCancelled();
    }

    public static void onRitualStart(@Nonnull Consumer<RitualStartEvent> listener) {
        RITUAL_START.add(listener);
    }

    public static void fireRitualStart(@Nonnull RitualStartEvent event) {
        dispatch(RITUAL_START, event);
    }

    public static void onPreAdvancement(@Nonnull Consumer<PreAdvancementEvent> listener) {
        PRE_ADVANCEMENT.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreAdvancement(@Nonnull PreAdvancementEvent event) {
        dispatch(PRE_ADVANCEMENT, event);
        return !event.isCancelled();
    }

    public static void onAdvancement(@Nonnull Consumer<AdvancementEvent> listener) {
        ADVANCEMENT.add(listener);
    }

    public static void fireAdvancement(@Nonnull AdvancementEvent event) {
        dispatch(ADVANCEMENT, event);
    }

    public static void onPreBreakthrough(@Nonnull Consumer<PreBreakthroughEvent> listener) {
        PRE_BREAKTHROUGH.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreBreakthrough(@Nonnull PreBreakthroughEvent event) {
        dispatch(PRE_BREAKTHROUGH, event);
        return !event.isCancelled();
    }

    public static void onBreakthrough(@Nonnull Consumer<BreakthroughEvent> listener) {
        BREAKTHROUGH.add(listener);
    }

    public static void fireBreakthrough(@Nonnull BreakthroughEvent event) {
        dispatch(BREAKTHROUGH, event);
    }

    public static void onPreDemotion(@Nonnull Consumer<PreDemotionEvent> listener) {
        PRE_DEMOTION.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreDemotion(@Nonnull PreDemotionEvent event) {
        dispatch(PRE_DEMOTION, event);
        return !event.isCancelled();
    }

    public static void onDemotion(@Nonnull Consumer<DemotionEvent> listener) {
        DEMOTION.add(listener);
    }

    public static void fireDemotion(@Nonnull DemotionEvent event) {
        dispatch(DEMOTION, event);
    }

    public static void onPreTribulationOmen(@Nonnull Consumer<PreTribulationOmenEvent> listener) {
        PRE_TRIBULATION_OMEN.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreTribulationOmen(@Nonnull PreTribulationOmenEvent event) {
        dispatch(PRE_TRIBULATION_OMEN, event);
        return !event.isCancelled();
    }

    public static void onTribulationOmen(@Nonnull Consumer<TribulationOmenEvent> listener) {
        TRIBULATION_OMEN.add(listener);
    }

    public static void fireTribulationOmen(@Nonnull TribulationOmenEvent event) {
        dispatch(TRIBULATION_OMEN, event);
    }

    public static void onPreTribulationStrike(@Nonnull Consumer<PreTribulationStrikeEvent> listener) {
        PRE_TRIBULATION_STRIKE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreTribulationStrike(@Nonnull PreTribulationStrikeEvent event) {
        dispatch(PRE_TRIBULATION_STRIKE, event);
        return !event.isCancelled();
    }

    public static void onTribulationStrike(@Nonnull Consumer<TribulationStrikeEvent> listener) {
        TRIBULATION_STRIKE.add(listener);
    }

    public static void fireTribulationStrike(@Nonnull TribulationStrikeEvent event) {
        dispatch(TRIBULATION_STRIKE, event);
    }

    public static void onPreHeartDevilTrial(@Nonnull Consumer<PreHeartDevilTrialEvent> listener) {
        PRE_HEART_DEVIL_TRIAL.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreHeartDevilTrial(@Nonnull PreHeartDevilTrialEvent event) {
        dispatch(PRE_HEART_DEVIL_TRIAL, event);
        return !event.isCancelled();
    }

    public static void onHeartDevilTrial(@Nonnull Consumer<HeartDevilTrialEvent> listener) {
        HEART_DEVIL_TRIAL.add(listener);
    }

    public static void fireHeartDevilTrial(@Nonnull HeartDevilTrialEvent event) {
        dispatch(HEART_DEVIL_TRIAL, event);
    }

    public static void onPreQiDeviation(@Nonnull Consumer<PreQiDeviationEvent> listener) {
        PRE_QI_DEVIATION.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreQiDeviation(@Nonnull PreQiDeviationEvent event) {
        dispatch(PRE_QI_DEVIATION, event);
        return !event.isCancelled();
    }

    public static void onQiDeviation(@Nonnull Consumer<QiDeviationEvent> listener) {
        QI_DEVIATION.add(listener);
    }

    public static void fireQiDeviation(@Nonnull QiDeviationEvent event) {
        dispatch(QI_DEVIATION, event);
    }

    public static void onPreInnerDemonTrial(@Nonnull Consumer<PreInnerDemonTrialEvent> listener) {
        PRE_INNER_DEMON_TRIAL.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreInnerDemonTrial(@Nonnull PreInnerDemonTrialEvent event) {
        dispatch(PRE_INNER_DEMON_TRIAL, event);
        return !event.isCancelled();
    }

    public static void onInnerDemonTrial(@Nonnull Consumer<InnerDemonTrialEvent> listener) {
        INNER_DEMON_TRIAL.add(listener);
    }

    public static void fireInnerDemonTrial(@Nonnull InnerDemonTrialEvent event) {
        dispatch(INNER_DEMON_TRIAL, event);
    }

    public static void onPreCleanseRite(@Nonnull Consumer<PreCleanseRiteEvent> listener) {
        PRE_CLEANSE_RITE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreCleanseRite(@Nonnull PreCleanseRiteEvent event) {
        dispatch(PRE_CLEANSE_RITE, event);
        return !event.isCancelled();
    }

    public static void onCleanseRite(@Nonnull Consumer<CleanseRiteEvent> listener) {
        CLEANSE_RITE.add(listener);
    }

    public static void fireCleanseRite(@Nonnull CleanseRiteEvent event) {
        dispatch(CLEANSE_RITE, event);
    }

    public static void onPreSkillUnlock(@Nonnull Consumer<PreSkillUnlockEvent> listener) {
        PRE_SKILL_UNLOCK.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreSkillUnlock(@Nonnull PreSkillUnlockEvent event) {
        dispatch(PRE_SKILL_UNLOCK, event);
        return !event.isCancelled();
    }

    public static void onSkillUnlock(@Nonnull Consumer<SkillUnlockEvent> listener) {
        SKILL_UNLOCK.add(listener);
    }

    public static void fireSkillUnlock(@Nonnull SkillUnlockEvent event) {
        dispatch(SKILL_UNLOCK, event);
    }

    public static void onPreAscension(@Nonnull Consumer<PreAscensionEvent> listener) {
        PRE_ASCENSION.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreAscension(@Nonnull PreAscensionEvent event) {
        dispatch(PRE_ASCENSION, event);
        return !event.isCancelled();
    }

    public static void onAscension(@Nonnull Consumer<AscensionEvent> listener) {
        ASCENSION.add(listener);
    }

    public static void fireAscension(@Nonnull AscensionEvent event) {
        dispatch(ASCENSION, event);
    }

    public static void onAscensionFailed(@Nonnull Consumer<AscensionFailedEvent> listener) {
        ASCENSION_FAILED.add(listener);
    }

    public static void fireAscensionFailed(@Nonnull AscensionFailedEvent event) {
        dispatch(ASCENSION_FAILED, event);
    }

    public static void onAscensionLegacy(@Nonnull Consumer<AscensionLegacyEvent> listener) {
        ASCENSION_LEGACY.add(listener);
    }

    public static void fireAscensionLegacy(@Nonnull AscensionLegacyEvent event) {
        dispatch(ASCENSION_LEGACY, event);
    }

    public static void onPreReincarnation(@Nonnull Consumer<PreReincarnationEvent> listener) {
        PRE_REINCARNATION.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreReincarnation(@Nonnull PreReincarnationEvent event) {
        dispatch(PRE_REINCARNATION, event);
        return !event.isCancelled();
    }

    public static void onReincarnation(@Nonnull Consumer<ReincarnationEvent> listener) {
        REINCARNATION.add(listener);
    }

    public static void fireReincarnation(@Nonnull ReincarnationEvent event) {
        dispatch(REINCARNATION, event);
    }

    public static void onReincarnationFailed(@Nonnull Consumer<ReincarnationFailedEvent> listener) {
        REINCARNATION_FAILED.add(listener);
    }

    public static void fireReincarnationFailed(@Nonnull ReincarnationFailedEvent event) {
        dispatch(REINCARNATION_FAILED, event);
    }
}
