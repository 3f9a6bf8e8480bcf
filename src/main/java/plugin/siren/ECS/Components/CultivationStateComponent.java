package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Tribulation.TribulationOmen;

/**
 * Transient cultivation and meditation state for one player: the meditation anchor, the
 * progress timers of each pursuit (breakthrough, advancement, retreat, refinement, beast
 * evolution and the trials), the trial composure bars, the tribulation window counters and
 * the Qi Sense readouts.
 */
public class CultivationStateComponent implements Component<EntityStore> {

    /** Reasons stored in the vein block notice. */
    public static final int VEIN_BLOCK_NONE = 0;
    /**
     * 0 (NONE) is also what setMeditating writes at each start or stop.
     */
    public static final int VEIN_BLOCK_SHALLOW = 1;
    public static final int VEIN_BLOCK_DEPLETED = 2;

    private boolean meditating;
    /** The player's recorded meditation anchor position. */
    private double anchorX;
    private double anchorY;
    private double anchorZ;
    private boolean breakthroughAttempting;
    private float breakthroughProgressSeconds;
    /** Start time of the breakthrough ritual in milliseconds; 0 when unset. */
    private long breakthroughRitualStartMillis;
    private boolean advancementAttempting;
    private float advancementProgressSeconds;
    private boolean retreatAttempting;
    private float retreatProgressSeconds;
    private boolean retreatTrialFired;
    private boolean refinementAttempting;
    private float refinementProgressSeconds;
    private String refinementElement = "";
    private int refinementTargetTier;
    private boolean beastEvolutionAttempting;
    private float beastEvolutionProgressSeconds;
    private String beastEvolutionTargetRoleId = "";
    private float beastEvolutionSuccessChance;
    private int lastNotifiedVeinTier;
    private int lastNotifiedInstability;

    /** Heart-devil composure bar; armed once per attempt, drained by the caller. */
    private float heartDevilComposure;
    private boolean heartDevilComposureArmed;
    /** Dream trial progress. */
    private boolean dreamTrialAttempting;
    private float dreamTrialProgressSeconds;
    /** Dream-trial composure bar; armed once per attempt. */
    private float dreamTrialComposure;
    private boolean dreamTrialComposureArmed;
    /** Inner-demon trial progress. */
    private boolean innerDemonAttempting;
    private float innerDemonProgressSeconds;
    /** Inner-demon composure bar; armed once per attempt. */
    private float innerDemonComposure;
    private boolean innerDemonComposureArmed;
    /** Echo name for the inner-demon trial; empty when none was given. */
    private String innerDemonEchoName = "";
    /** Echo intensity, clamped to 0..1; 0 when none was given. */
    private float innerDemonEchoIntensity;
    /** Cleanse rite progress. */
    private boolean cleanseRiteAttempting;
    private float cleanseRiteProgressSeconds;
    /** Cleanse-rite composure bar; armed once per attempt. */
    private float cleanseRiteComposure;
    private boolean cleanseRiteComposureArmed;
    /** The injury the rite targets (-1 = none). */
    private int cleanseRiteTargetInjuryOrdinal = -1;
    /** The targeted injury's magnitude at entry, clamped to 0..1. */
    private float cleanseRiteTargetMagnitudeAtEntry;
    /** Carried-injury count at entry, never negative. */
    private int cleanseRiteCarriedCountAtEntry;
    /** Last notified weather element, or "" when none. */
    private String lastNotifiedWeatherElement = "";
    /** Last notified terrain element, or "" when none. */
    private String lastNotifiedTerrainElement = "";
    /** Tribulation strikes fired in the current trial window; cleared by
     *  {@link #resetTribulationStrikeIndex}. */
    private int tribulationStrikeIndex;
    /** Pills consumed inside this trial window; cleared with the window. */
    private int tribulationPotionsConsumed;
    /** Attempt sacrifices paid inside this trial window; cleared with the window. */
    private int sacrificeUseCount;
    /** Whether the ward pill was used this attempt. */
    private boolean wardPillUsedThisAttempt;
    /** Location strength and auspicious timing percentages latched for the current trial
     *  window. Zeroed with the window. */
    private float latchedLocationStrengthPercent;
    private float latchedAuspiciousTimingPercent;
    /** Current tribulation omen; reset to NONE with the trial window. */
    private plugin.siren.Utils.Tribulation.TribulationOmen tribulationOmen;
    /** Tribulation reward held until it can be granted. */
    private boolean tribulationRewardPending;
    /** Whether the held reward belongs to a breakthrough ritual. */
    private boolean tribulationRewardBreakthrough;
    /** Seconds meditated in the current span; reset whenever meditation starts or stops. */
    private float meditationSeconds;
    /** VEIN_BLOCK_* reason for the current meditation span. */
    private int veinBlockNotice;
    /** Current qi flow rate; zeroed when meditation stops. */
    private float qiFlowPerSecond;
    /** Meditation partner (null = none); cleared when meditation stops. */
    private java.util.UUID partneredWith;
    // ── Qi Sense readout (transient, never persisted) ──
    /** Whether a sense reading is present. */
    private boolean senseActive;
    /** Whether the sense reading is precise. */
    private boolean sensePrecise;
    /** Realm tier of the reading. */
    private int senseTier;
    /** Alignment id of the reading. */
    private int senseAlignment;
    private float senseQi;
    private float senseMaxQi;
    /** Ritual requirement of the reading. */
    private float senseRitualRequired;
    /** Ritual verdict of the reading. */
    private int senseRitualVerdict;
    /** Whether a treasure reading is present. */
    private boolean senseTreasureActive;
    /** True = the reading is a vault. */
    private boolean senseTreasureIsVault;
    /** Direction to the treasure in degrees. */
    private float senseTreasureDirectionDegrees;
    /** Distance to the treasure in chunks. */
    private int senseTreasureDistanceChunks;

    public static ComponentType<EntityStore, CultivationStateComponent> getComponentType() {
        // Looked up through the plugin instance on every call; it is not cached in this class.
        return Cultivation.get().getCultivationStateComponentType();
    }

    public CultivationStateComponent() {
        // Fields not assigned here keep their declared initializers or Java defaults: zero, false,
        // or null for the partner.
        this.meditating = false;
        this.anchorX = 0.0;
        this.anchorY = 0.0;
        this.anchorZ = 0.0;
        this.breakthroughAttempting = false;
        this.breakthroughProgressSeconds = 0.0f;
        this.breakthroughRitualStartMillis = 0L;
        this.advancementAttempting = false;
        this.advancementProgressSeconds = 0.0f;
        this.retreatAttempting = false;
        this.retreatProgressSeconds = 0.0f;
        this.retreatTrialFired = false;
        this.refinementAttempting = false;
        this.refinementProgressSeconds = 0.0f;
        this.refinementElement = "";
        this.refinementTargetTier = 0;
        this.beastEvolutionAttempting = false;
        this.beastEvolutionProgressSeconds = 0.0f;
        this.beastEvolutionTargetRoleId = "";
        this.beastEvolutionSuccessChance = 0.0f;
        this.lastNotifiedVeinTier = -1; // -1 = nothing notified yet
        this.lastNotifiedInstability = -1;
        this.tribulationStrikeIndex = 0;
        this.tribulationPotionsConsumed = 0;
        this.sacrificeUseCount = 0;
        this.wardPillUsedThisAttempt = false;
        this.latchedLocationStrengthPercent = 0f;
        this.latchedAuspiciousTimingPercent = 0f;
        this.heartDevilComposure = 0f;
        this.heartDevilComposureArmed = false;
        this.dreamTrialAttempting = false;
        this.dreamTrialProgressSeconds = 0f;
        this.dreamTrialComposure = 0f;
        this.dreamTrialComposureArmed = false;
        this.cleanseRiteAttempting = false;
        this.cleanseRiteProgressSeconds = 0f;
        this.cleanseRiteComposure = 0f;
        this.cleanseRiteComposureArmed = false;
        this.cleanseRiteTargetInjuryOrdinal = -1;
        this.cleanseRiteTargetMagnitudeAtEntry = 0f;
        this.cleanseRiteCarriedCountAtEntry = 0;
        this.lastNotifiedWeatherElement = "";
        this.lastNotifiedTerrainElement = "";
        this.tribulationRewardPending = false;
        this.tribulationRewardBreakthrough = false;
        // The omen starts at NONE, not null, matching the @Nonnull getter.
        this.tribulationOmen = plugin.siren.Utils.Tribulation.TribulationOmen.NONE;
        this.veinBlockNotice = 0;
        this.qiFlowPerSecond = 0f;
        this.senseActive = false;
        this.sensePrecise = false;
        this.senseTier = 0;
        this.senseAlignment = 0;
        this.senseQi = 0f;
        this.senseMaxQi = 0f;
        this.senseRitualRequired = 0f;
        this.senseRitualVerdict = 0;
        this.senseTreasureActive = false;
        this.senseTreasureIsVault = false;
        this.senseTreasureDirectionDegrees = 0f;
        this.senseTreasureDistanceChunks = 0;
    }

    public CultivationStateComponent(CultivationStateComponent other) {
        // Every field assigned here is a primitive, a String or an enum constant. Strings and enum
        // constants are immutable, so the copy shares no mutable state with other.
        this.meditating = other.meditating;
        this.anchorX = other.anchorX;
        this.anchorY = other.anchorY;
        this.anchorZ = other.anchorZ;
        this.breakthroughAttempting = other.breakthroughAttempting;
        this.breakthroughProgressSeconds = other.breakthroughProgressSeconds;
        this.breakthroughRitualStartMillis = other.breakthroughRitualStartMillis;
        this.advancementAttempting = other.advancementAttempting;
        this.advancementProgressSeconds = other.advancementProgressSeconds;
        this.retreatAttempting = other.retreatAttempting;
        this.retreatProgressSeconds = other.retreatProgressSeconds;
        this.retreatTrialFired = other.retreatTrialFired;
        this.refinementAttempting = other.refinementAttempting;
        this.refinementProgressSeconds = other.refinementProgressSeconds;
        this.refinementElement = other.refinementElement;
        this.refinementTargetTier = other.refinementTargetTier;
        this.beastEvolutionAttempting = other.beastEvolutionAttempting;
        this.beastEvolutionProgressSeconds = other.beastEvolutionProgressSeconds;
        this.beastEvolutionTargetRoleId = other.beastEvolutionTargetRoleId;
        this.beastEvolutionSuccessChance = other.beastEvolutionSuccessChance;
        this.lastNotifiedVeinTier = other.lastNotifiedVeinTier;
        this.lastNotifiedInstability = other.lastNotifiedInstability;
        this.tribulationStrikeIndex = other.tribulationStrikeIndex;
        this.tribulationPotionsConsumed = other.tribulationPotionsConsumed;
        this.sacrificeUseCount = other.sacrificeUseCount;
        this.wardPillUsedThisAttempt = other.wardPillUsedThisAttempt;
        this.latchedLocationStrengthPercent = other.latchedLocationStrengthPercent;
        this.latchedAuspiciousTimingPercent = other.latchedAuspiciousTimingPercent;
        this.heartDevilComposure = other.heartDevilComposure;
        this.heartDevilComposureArmed = other.heartDevilComposureArmed;
        this.dreamTrialAttempting = other.dreamTrialAttempting;
        this.dreamTrialProgressSeconds = other.dreamTrialProgressSeconds;
        this.dreamTrialComposure = other.dreamTrialComposure;
        this.dreamTrialComposureArmed = other.dreamTrialComposureArmed;
        this.cleanseRiteAttempting = other.cleanseRiteAttempting;
        this.cleanseRiteProgressSeconds = other.cleanseRiteProgressSeconds;
        this.cleanseRiteComposure = other.cleanseRiteComposure;
        this.cleanseRiteComposureArmed = other.cleanseRiteComposureArmed;
        this.cleanseRiteTargetInjuryOrdinal = other.cleanseRiteTargetInjuryOrdinal;
        this.cleanseRiteTargetMagnitudeAtEntry = other.cleanseRiteTargetMagnitudeAtEntry;
        this.cleanseRiteCarriedCountAtEntry = other.cleanseRiteCarriedCountAtEntry;
        this.lastNotifiedWeatherElement = other.lastNotifiedWeatherElement;
        this.lastNotifiedTerrainElement = other.lastNotifiedTerrainElement;
        this.tribulationRewardPending = other.tribulationRewardPending;
        this.tribulationRewardBreakthrough = other.tribulationRewardBreakthrough;
        this.tribulationOmen = other.tribulationOmen;
        this.veinBlockNotice = other.veinBlockNotice;
        this.qiFlowPerSecond = other.qiFlowPerSecond;
        this.senseActive = other.senseActive;
        this.sensePrecise = other.sensePrecise;
        this.senseTier = other.senseTier;
        this.senseAlignment = other.senseAlignment;
        this.senseQi = other.senseQi;
        this.senseMaxQi = other.senseMaxQi;
        this.senseRitualRequired = other.senseRitualRequired;
        this.senseRitualVerdict = other.senseRitualVerdict;
        this.senseTreasureActive = other.senseTreasureActive;
        this.senseTreasureIsVault = other.senseTreasureIsVault;
        this.senseTreasureDirectionDegrees = other.senseTreasureDirectionDegrees;
        this.senseTreasureDistanceChunks = other.senseTreasureDistanceChunks;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new CultivationStateComponent(this);
    }

    public boolean isMeditating() {
        return meditating;
    }

    /** Meditation partner, or null when none. */
    @Nullable
    public java.util.UUID getPartneredWith() { return partneredWith; }
    /**
     * Only a stop clears the partner, so a partner assigned before setMeditating(true) survives
     * the start. One assigned just before a stop is dropped.
     */
    public void setPartneredWith(@Nullable java.util.UUID id) { partneredWith = id; }

    /**
     * Every call starts a fresh span, even one that repeats the current value: setMeditating(true)
     * while already meditating still zeroes the dwell time and the block notice. A vein block
     * notice must therefore be written after this call, or it is wiped.
     */
    public void setMeditating(boolean meditating) {
        this.meditating = meditating;
        // Each start or stop begins a fresh span: no leftover block notice or dwell time.
        this.veinBlockNotice = 0;
        this.meditationSeconds = 0.0f;
        // The flow rate and partner belong to the span that ended.
        if (!meditating) {
            this.qiFlowPerSecond = 0f;
            this.partneredWith = null;
        }
    }

    /** Why the current span was blocked at the vein (VEIN_BLOCK_*). */
    public int getVeinBlockNotice() { return veinBlockNotice; }
    /**
     * The value is not checked against the VEIN_BLOCK_* constants, and setMeditating overwrites it
     * with 0.
     */
    public void setVeinBlockNotice(int notice) { this.veinBlockNotice = notice; }

    /** Records where this player sat when they meditated. */
    public void setAnchor(double x, double y, double z) {
        // Stopping meditation does not clear the anchor; it keeps the last position until set
        // again.
        this.anchorX = x;
        this.anchorY = y;
        this.anchorZ = z;
    }

    public double getAnchorX() {
        return anchorX;
    }

    public double getAnchorY() {
        return anchorY;
    }

    public double getAnchorZ() {
        return anchorZ;
    }

    /** Vein tier last notified to this player (-1 = none yet). */
    public int getLastNotifiedVeinTier() {
        return lastNotifiedVeinTier;
    }

    public void setLastNotifiedVeinTier(int tier) {
        this.lastNotifiedVeinTier = tier;
    }

    /** Instability value last notified (-1 = none yet). */
    public int getLastNotifiedInstability() {
        return lastNotifiedInstability;
    }

    public void setLastNotifiedInstability(int band) {
        this.lastNotifiedInstability = band;
    }

    /** Tribulation strikes fired in the current trial window. */
    public int getTribulationStrikeIndex() {
        return tribulationStrikeIndex;
    }

    public void incrementTribulationStrikeIndex() {
        // A plain int counter with no upper bound; only the window reset brings it back to 0.
        this.tribulationStrikeIndex++;
    }

    /** Pills spent inside this trial window. */
    public int getTribulationPotionsConsumed() { return tribulationPotionsConsumed; }
    public void incrementTribulationPotionsConsumed() { this.tribulationPotionsConsumed++; }

    /** Attempt sacrifices paid this window. */
    public int getSacrificeUseCount() { return sacrificeUseCount; }
    public void incrementSacrificeUseCount() { this.sacrificeUseCount++; }

    /** Ward Pill latch for the current attempt. */
    public boolean isWardPillUsedThisAttempt() { return wardPillUsedThisAttempt; }
    public void setWardPillUsedThisAttempt(boolean used) { this.wardPillUsedThisAttempt = used; }

    /** Percentages latched for the current trial window. */
    public float getLatchedLocationStrengthPercent() { return latchedLocationStrengthPercent; }
    public void setLatchedLocationStrengthPercent(float v) { this.latchedLocationStrengthPercent = v; }
    public float getLatchedAuspiciousTimingPercent() { return latchedAuspiciousTimingPercent; }
    public void setLatchedAuspiciousTimingPercent(float v) { this.latchedAuspiciousTimingPercent = v; }

    /** Restarts the tribulation window so a fresh attempt starts at 0. */
    public void resetTribulationStrikeIndex() {
        // The breakthrough, advancement and refinement resets call this. The retreat and
        // beast-evolution resets do not, so those pursuits leave the window as it was.
        this.tribulationStrikeIndex = 0;
        this.tribulationOmen = plugin.siren.Utils.Tribulation.TribulationOmen.NONE;
        // The pill count, sacrifice count, ward latch and latched percentages belong to the window too.
        this.tribulationPotionsConsumed = 0;
        this.sacrificeUseCount = 0;
        this.wardPillUsedThisAttempt = false;
        this.latchedLocationStrengthPercent = 0f;
        this.latchedAuspiciousTimingPercent = 0f;
    }

    @Nonnull
    public plugin.siren.Utils.Tribulation.TribulationOmen getTribulationOmen() {
        return tribulationOmen;
    }

    public void setTribulationOmen(@Nonnull plugin.siren.Utils.Tribulation.TribulationOmen omen) {
        // @Nonnull is not checked at runtime; a null passed in is stored and returned by the
        // getter.
        this.tribulationOmen = omen;
    }

    /** Weather element last notified, or "" when none. */
    public String getLastNotifiedWeatherElement() {
        return lastNotifiedWeatherElement;
    }

    public void setLastNotifiedWeatherElement(String element) {
        // Null is stored as "", so the getter returns "" rather than null. The terrain setter does
        // the same.
        this.lastNotifiedWeatherElement = element == null ? "" : element;
    }

    /** Terrain element last notified, or "" when none. */
    public String getLastNotifiedTerrainElement() {
        return lastNotifiedTerrainElement;
    }

    public void setLastNotifiedTerrainElement(String element) {
        this.lastNotifiedTerrainElement = element == null ? "" : element;
    }

    public boolean isBreakthroughAttempting() {
        return breakthroughAttempting;
    }

    public void setBreakthroughAttempting(boolean breakthroughAttempting) {
        this.breakthroughAttempting = breakthroughAttempting;
    }

    public float getBreakthroughProgressSeconds() {
        return breakthroughProgressSeconds;
    }

    public void addBreakthroughProgress(float deltaSeconds) {
        // No clamp is applied, so a negative delta lowers the timer and can take it below 0. The
        // same holds for every other add*Progress method here.
        this.breakthroughProgressSeconds += deltaSeconds;
    }

    /**
     * Breakthrough reset — also disarms the heart-devil composure bar and clears the
     * tribulation window, so the next attempt starts fresh.
     */
    public void resetBreakthroughProgress() {
        // The heart-devil bar is shared by breakthrough, advancement and retreat, so this reset
        // also disarms a bar armed by either of the other two pursuits. The ritual start time is
        // not cleared here.
        this.breakthroughAttempting = false;
        this.breakthroughProgressSeconds = 0.0f;
        disarmHeartDevilComposure();
        resetTribulationStrikeIndex();
    }

    /** Start time of the breakthrough ritual in milliseconds. */
    public long getBreakthroughRitualStartMillis() { return breakthroughRitualStartMillis; }
    /**
     * resetBreakthroughProgress does not touch this; it holds its value until set again.
     */
    public void setBreakthroughRitualStartMillis(long millis) { this.breakthroughRitualStartMillis = millis; }

    public boolean isAdvancementAttempting() {
        return advancementAttempting;
    }

    public void setAdvancementAttempting(boolean advancementAttempting) {
        this.advancementAttempting = advancementAttempting;
    }

    public float getAdvancementProgressSeconds() {
        return advancementProgressSeconds;
    }

    public void addAdvancementProgress(float deltaSeconds) {
        this.advancementProgressSeconds += deltaSeconds;
    }

    /** Advancement reset — also disarms the heart-devil bar and clears the tribulation window. */
    public void resetAdvancementProgress() {
        // As with the breakthrough reset, this disarms the heart-devil bar even if breakthrough or
        // retreat armed it.
        this.advancementAttempting = false;
        this.advancementProgressSeconds = 0.0f;
        disarmHeartDevilComposure();
        resetTribulationStrikeIndex();
    }

    /** Starts a retreat with zeroed progress and no trial fired yet. */
    public void startRetreat() {
        this.retreatAttempting = true;
        this.retreatProgressSeconds = 0f;
        this.retreatTrialFired = false;
    }

    public boolean isRetreatAttempting() {
        return retreatAttempting;
    }

    public float getRetreatProgressSeconds() {
        return retreatProgressSeconds;
    }

    public float addRetreatProgress(float deltaSeconds) {
        this.retreatProgressSeconds += deltaSeconds;
        return this.retreatProgressSeconds;
    }

    public boolean isRetreatTrialFired() {
        return retreatTrialFired;
    }

    public void markRetreatTrialFired() {
        // Latches until startRetreat or resetRetreatProgress. Within one retreat, the trial can
        // then be seen as already fired.
        this.retreatTrialFired = true;
    }

    public void resetRetreatProgress() {
        // Disarms the shared heart-devil bar. Unlike the breakthrough and advancement resets, it
        // leaves the tribulation window untouched.
        this.retreatAttempting = false;
        this.retreatProgressSeconds = 0f;
        this.retreatTrialFired = false;
        disarmHeartDevilComposure();
    }

    /**
     * Starts a refinement pursuit; the element and target tier are kept with the pursuit
     * itself (a null element is stored as "").
     */
    public void startRefinement(String elementName, int targetTier) {
        // Starting does not clear the tribulation window; only the reset does. Counts left from an
        // earlier pursuit carry in unless a reset ran first.
        this.refinementAttempting = true;
        this.refinementProgressSeconds = 0f;
        this.refinementElement = elementName == null ? "" : elementName;
        this.refinementTargetTier = targetTier;
    }

    public boolean isRefinementAttempting() {
        return refinementAttempting;
    }

    public float getRefinementProgressSeconds() {
        return refinementProgressSeconds;
    }

    public void addRefinementProgress(float deltaSeconds) {
        this.refinementProgressSeconds += deltaSeconds;
    }

    public String getRefinementElement() {
        return refinementElement;
    }

    public int getRefinementTargetTier() {
        return refinementTargetTier;
    }

    /** Clears the element and target and the tribulation window. */
    public void resetRefinementProgress() {
        // Leaves the heart-devil bar alone; of the shared state, only the tribulation window is
        // cleared with this pursuit.
        this.refinementAttempting = false;
        this.refinementProgressSeconds = 0f;
        this.refinementElement = "";
        this.refinementTargetTier = 0;
        resetTribulationStrikeIndex();
    }

    public void startBeastEvolution(String targetRoleId, float successChance) {
        this.beastEvolutionAttempting = true;
        this.beastEvolutionProgressSeconds = 0f;
        this.beastEvolutionTargetRoleId = targetRoleId == null ? "" : targetRoleId;
        // The success chance is stored as given, without the clamping the trial start methods
        // apply.
        this.beastEvolutionSuccessChance = successChance;
    }

    public boolean isBeastEvolutionAttempting() {
        return beastEvolutionAttempting;
    }

    public float getBeastEvolutionProgressSeconds() {
        return beastEvolutionProgressSeconds;
    }

    public void addBeastEvolutionProgress(float deltaSeconds) {
        this.beastEvolutionProgressSeconds += deltaSeconds;
    }

    public String getBeastEvolutionTargetRoleId() {
        return beastEvolutionTargetRoleId;
    }

    public float getBeastEvolutionSuccessChance() {
        return beastEvolutionSuccessChance;
    }

    public void resetBeastEvolutionProgress() {
        // Clears only beast-evolution fields. Neither the heart-devil bar nor the tribulation
        // window is touched.
        this.beastEvolutionAttempting = false;
        this.beastEvolutionProgressSeconds = 0f;
        this.beastEvolutionTargetRoleId = "";
        this.beastEvolutionSuccessChance = 0f;
    }

    /** Holds a tribulation reward until it can be granted. */
    public void markTribulationRewardPending(boolean breakthroughReward) {
        // Only one reward is held. A second call before clearing replaces the breakthrough flag
        // rather than adding another reward.
        this.tribulationRewardPending = true;
        this.tribulationRewardBreakthrough = breakthroughReward;
    }

    public boolean isTribulationRewardPending() { return tribulationRewardPending; }
    public boolean isTribulationRewardBreakthrough() { return tribulationRewardBreakthrough; }

    public void clearTribulationRewardPending() {
        this.tribulationRewardPending = false;
        this.tribulationRewardBreakthrough = false;
    }

    /**
     * The heart-devil bar. Arms to the given maximum only once per attempt and returns the
     * current value.
     */
    public float armHeartDevilComposure(float max) {
        // Once armed, later calls ignore max. For example, arm(100) gives 100, drain(30) gives 70,
        // and arm(120) still returns 70. Only a disarm lets a new maximum take effect.
        if (!heartDevilComposureArmed) {
            heartDevilComposure = max;
            heartDevilComposureArmed = true;
        }
        return heartDevilComposure;
    }

    public float drainHeartDevilComposure(float drain) {
        // Floors at 0 but has no upper cap. Draining 30 from 20 leaves 0. A negative drain raises
        // the bar, even past the armed maximum. Draining before arming works on 0 and stays at 0.
        // The other three drain methods follow the same rule.
        heartDevilComposure = Math.max(0f, heartDevilComposure - drain);
        return heartDevilComposure;
    }

    public boolean isHeartDevilComposureArmed() {
        return heartDevilComposureArmed;
    }

    public float getHeartDevilComposure() {
        return heartDevilComposure;
    }

    /** The bar is disarmed (not merely zeroed) so the next attempt arms a fresh full bar. */
    private void disarmHeartDevilComposure() {
        this.heartDevilComposureArmed = false;
        this.heartDevilComposure = 0f;
    }

    public void startDreamTrial() {
        // Only the timer restarts here. The composure bar keeps its armed state and value until
        // resetDreamTrialProgress runs.
        this.dreamTrialAttempting = true;
        this.dreamTrialProgressSeconds = 0f;
    }

    public boolean isDreamTrialAttempting() { return dreamTrialAttempting; }
    public float getDreamTrialProgressSeconds() { return dreamTrialProgressSeconds; }

    /** Adds progress and returns the new total. */
    public float addDreamTrialProgress(float deltaSeconds) {
        dreamTrialProgressSeconds += deltaSeconds;
        return dreamTrialProgressSeconds;
    }

    public void resetDreamTrialProgress() {
        this.dreamTrialAttempting = false;
        this.dreamTrialProgressSeconds = 0f;
        // Disarmed (not just zeroed): the next attempt arms its own full bar.
        this.dreamTrialComposureArmed = false;
        this.dreamTrialComposure = 0f;
    }

    /** Arm-once-per-attempt, same contract as {@link #armHeartDevilComposure(float)}. */
    public float armDreamTrialComposure(float max) {
        if (!dreamTrialComposureArmed) {
            dreamTrialComposure = max;
            dreamTrialComposureArmed = true;
        }
        return dreamTrialComposure;
    }

    public float drainDreamTrialComposure(float drain) {
        dreamTrialComposure = Math.max(0f, dreamTrialComposure - drain);
        return dreamTrialComposure;
    }

    public boolean isDreamTrialComposureArmed() { return dreamTrialComposureArmed; }
    public float getDreamTrialComposure() { return dreamTrialComposure; }

    // ── Inner-demon trial ──

    /** Starts the inner-demon trial.
     *
     *  @param echoName the echo's name; {@code null} is stored as ""
     *  @param echoIntensity clamped to 0..1 */
    public void startInnerDemonTrial(String echoName, float echoIntensity) {
        // For example, 1.5 is stored as 1 and -0.2 as 0. Starting does not disarm the composure
        // bar, so a bar left armed by an earlier unreset trial keeps its value.
        this.innerDemonAttempting = true;
        this.innerDemonProgressSeconds = 0f;
        this.innerDemonEchoName = echoName == null ? "" : echoName;
        this.innerDemonEchoIntensity = Math.max(0f, Math.min(1f, echoIntensity));
    }

    public boolean isInnerDemonAttempting() { return innerDemonAttempting; }
    public float getInnerDemonProgressSeconds() { return innerDemonProgressSeconds; }

    /** The echo's name ({@code ""} = none). */
    public String getInnerDemonEchoName() { return innerDemonEchoName; }

    /** The echo's intensity (0..1). */
    public float getInnerDemonEchoIntensity() { return innerDemonEchoIntensity; }

    /** Returns the new progress total. */
    public float addInnerDemonProgress(float deltaSeconds) {
        innerDemonProgressSeconds += deltaSeconds;
        return innerDemonProgressSeconds;
    }

    public void resetInnerDemonProgress() {
        // Disarms the inner-demon bar and drops the echo. The heart-devil bar and the tribulation
        // window are left as they are.
        this.innerDemonAttempting = false;
        this.innerDemonProgressSeconds = 0f;
        this.innerDemonComposureArmed = false;
        this.innerDemonComposure = 0f;
        this.innerDemonEchoName = "";
        this.innerDemonEchoIntensity = 0f;
    }

    /** Full bar armed on entry (arm-once, like {@link #armHeartDevilComposure}). */
    public float armInnerDemonComposure(float max) {
        if (!innerDemonComposureArmed) {
            innerDemonComposure = max;
            innerDemonComposureArmed = true;
        }
        return innerDemonComposure;
    }

    public float drainInnerDemonComposure(float drain) {
        innerDemonComposure = Math.max(0f, innerDemonComposure - drain);
        return innerDemonComposure;
    }

    public boolean isInnerDemonComposureArmed() { return innerDemonComposureArmed; }
    public float getInnerDemonComposure() { return innerDemonComposure; }

    // ── Cleanse Rite ──

    /** Starts the rite for the given injury; the magnitude is clamped to 0..1 and the count
     *  to at least 0. */
    public void startCleanseRite(int targetInjuryOrdinal, float targetMagnitudeAtEntry, int carriedCountAtEntry) {
        // A magnitude of 1.4 is stored as 1 and a count of -2 as 0. The ordinal is stored as
        // given, so passing -1 reads the same as no target. Starting does not rearm the composure
        // bar.
        this.cleanseRiteAttempting = true;
        this.cleanseRiteProgressSeconds = 0f;
        this.cleanseRiteTargetInjuryOrdinal = targetInjuryOrdinal;
        this.cleanseRiteTargetMagnitudeAtEntry = Math.max(0f, Math.min(1f, targetMagnitudeAtEntry));
        this.cleanseRiteCarriedCountAtEntry = Math.max(0, carriedCountAtEntry);
    }

    public boolean isCleanseRiteAttempting() { return cleanseRiteAttempting; }
    public float getCleanseRiteProgressSeconds() { return cleanseRiteProgressSeconds; }
    public float addCleanseRiteProgress(float deltaSeconds) {
        cleanseRiteProgressSeconds += deltaSeconds;
        return cleanseRiteProgressSeconds;
    }
    public void resetCleanseRiteProgress() {
        this.cleanseRiteAttempting = false;
        this.cleanseRiteProgressSeconds = 0f;
        this.cleanseRiteComposureArmed = false;
        this.cleanseRiteComposure = 0f;
        this.cleanseRiteTargetInjuryOrdinal = -1;
        this.cleanseRiteTargetMagnitudeAtEntry = 0f;
        this.cleanseRiteCarriedCountAtEntry = 0;
    }
    public float armCleanseRiteComposure(float max) {
        // Arm-once, like the other bars; only resetCleanseRiteProgress disarms it.
        if (!cleanseRiteComposureArmed) {
            cleanseRiteComposure = max;
            cleanseRiteComposureArmed = true;
        }
        return cleanseRiteComposure;
    }
    public float drainCleanseRiteComposure(float drain) {
        cleanseRiteComposure = Math.max(0f, cleanseRiteComposure - drain);
        return cleanseRiteComposure;
    }
    public boolean isCleanseRiteComposureArmed() { return cleanseRiteComposureArmed; }
    public float getCleanseRiteComposure() { return cleanseRiteComposure; }
    public int getCleanseRiteTargetInjuryOrdinal() { return cleanseRiteTargetInjuryOrdinal; }
    public float getCleanseRiteTargetMagnitudeAtEntry() { return cleanseRiteTargetMagnitudeAtEntry; }
    public int getCleanseRiteCarriedCountAtEntry() { return cleanseRiteCarriedCountAtEntry; }

    public float getQiFlowPerSecond() {
        return qiFlowPerSecond;
    }

    public void setQiFlowPerSecond(float qiFlowPerSecond) {
        // setMeditating(true) does not reset the rate, so a value written while not meditating
        // persists until the next stop.
        this.qiFlowPerSecond = qiFlowPerSecond;
    }

    public float getMeditationSeconds() {
        return meditationSeconds;
    }

    /** Adds meditation time; returns the new total. */
    public float addMeditationSeconds(float seconds) {
        // The total restarts from 0 on every setMeditating call, whether starting or stopping.
        this.meditationSeconds += seconds;
        return this.meditationSeconds;
    }

    /** Whether a sense reading is present. */
    public boolean isSenseActive() {
        return senseActive;
    }

    public boolean isSensePrecise() {
        return sensePrecise;
    }

    /** Realm tier of the last reading. */
    public int getSenseTier() {
        return senseTier;
    }

    /** Alignment id of the last reading. */
    public int getSenseAlignment() {
        return senseAlignment;
    }

    public float getSenseQi() {
        return senseQi;
    }

    public float getSenseMaxQi() {
        return senseMaxQi;
    }

    /** Fill ratio 0..1; 0 when the maximum is not positive. */
    public float getSenseRatio() {
        // For example, 30 of 120 gives 0.25, 150 of 100 is capped at 1, and a negative qi gives 0.
        // The positive-maximum guard keeps the division away from a zero or negative divisor.
        return senseMaxQi <= 0f ? 0f : Math.max(0f, Math.min(1f, senseQi / senseMaxQi));
    }

    /** Ritual requirement of the last reading. */
    public float getSenseRitualRequired() {
        return senseRitualRequired;
    }

    /** Ritual verdict of the last reading. */
    public int getSenseRitualVerdict() {
        return senseRitualVerdict;
    }

    /** Writes a reading and marks it active. */
    public void setSenseReading(boolean precise, int tier, int alignment, float qi,
                                float maxQi, float ritualRequired, int ritualVerdict) {
        // Leaves the treasure reading untouched; the two readings are set and cleared
        // independently.
        this.senseActive = true;
        this.sensePrecise = precise;
        this.senseTier = tier;
        this.senseAlignment = alignment;
        this.senseQi = qi;
        this.senseMaxQi = maxQi;
        this.senseRitualRequired = ritualRequired;
        this.senseRitualVerdict = ritualVerdict;
    }

    /** Reset all sense fields to the inert state ({@link #isSenseActive} false). */
    public void clearSenseReading() {
        // Does not clear the treasure reading; clearSenseTreasureReading does that.
        this.senseActive = false;
        this.sensePrecise = false;
        this.senseTier = 0;
        this.senseAlignment = 0;
        this.senseQi = 0f;
        this.senseMaxQi = 0f;
        this.senseRitualRequired = 0f;
        this.senseRitualVerdict = 0;
    }

    /** Whether a treasure reading is present. */
    public boolean isSenseTreasureActive() {
        return senseTreasureActive;
    }

    public boolean isSenseTreasureVault() {
        return senseTreasureIsVault;
    }

    /** Direction to the treasure in degrees. */
    public float getSenseTreasureDirectionDegrees() {
        return senseTreasureDirectionDegrees;
    }

    /** Distance to the treasure in chunks. */
    public int getSenseTreasureDistanceChunks() {
        return senseTreasureDistanceChunks;
    }

    /** Writes a treasure reading and marks it active. */
    public void setSenseTreasureReading(boolean isVault, float directionDegrees, int distanceChunks) {
        this.senseTreasureActive = true;
        this.senseTreasureIsVault = isVault;
        this.senseTreasureDirectionDegrees = directionDegrees;
        this.senseTreasureDistanceChunks = distanceChunks;
    }

    /** Resets the treasure reading to the inert state. */
    public void clearSenseTreasureReading() {
        this.senseTreasureActive = false;
        this.senseTreasureIsVault = false;
        this.senseTreasureDirectionDegrees = 0f;
        this.senseTreasureDistanceChunks = 0;
    }
}
