/*
 * Holds one entity's alchemy ritual: the cauldron's world and position, the pill being brewed,
 * herb statistics, elapsed brewing time and the live tending-minigame state. start fills the
 * ritual fields and marks it active, elapsed time is fed in through addProgress, and clear ends
 * it. clone gives each copy its own Tending bag, so copies do not share minigame counters.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Alchemy.AlchemyTendAction;
import plugin.siren.Utils.Alchemy.AlchemyTendGauge;

public class AlchemyRitualComponent implements Component<EntityStore> {

    /**
     * Only start sets this true and only clear sets it false. The other fields keep stale values
     * either way, so check this before trusting them.
     */
    private boolean active;

    /**
     * Delegates to the Cultivation plugin instance for the component type registered there.
     */
    public static ComponentType<EntityStore, AlchemyRitualComponent> getComponentType() {
        return Cultivation.get().getAlchemyRitualComponentType();
    }

    /**
     * An empty string, not null, marks "no cauldron", and clear resets it to that.
     */
    private String cauldronWorld = "";
    private double cauldronX;
    private double cauldronY;
    private double cauldronZ;
    private String pillEffect = "";
    private float herbQualityAvg;
    private int herbCount;
    /**
     * Changes only through addProgress and is reset to zero by start and clear. Nothing here caps
     * it at targetDurationSeconds, so a target of 10 with progress 9.8 plus dt 0.5 reaches 10.3.
     */
    private float progressSeconds;
    private float targetDurationSeconds;
    private float qiDrainPerSecond;

    // --- Tending minigame state ----
    private Tending tending = new Tending();

    public boolean isActive() {
        return active;
    }

    /**
     * Overwrites every ritual field and restarts progress at zero, but leaves Tending as it was.
     */
    public void start(String world, double x, double y, double z,
            String pillEffect, float herbQualityAvg, int herbCount,
            float targetDurationSeconds, float qiDrainPerSecond) {
        this.active = true;
        this.cauldronWorld = world;
        this.cauldronX = x;
        this.cauldronY = y;
        this.cauldronZ = z;
        this.pillEffect = pillEffect;
        this.herbQualityAvg = herbQualityAvg;
        this.herbCount = herbCount;
        this.progressSeconds = 0f;
        this.targetDurationSeconds = targetDurationSeconds;
        this.qiDrainPerSecond = qiDrainPerSecond;
    }

    /**
     * Resets only the active flag, world, pill effect and progress. Coordinates, herb stats,
     * duration, drain and Tending keep their last values.
     */
    public void clear() {
        this.active = false;
        this.cauldronWorld = "";
        this.pillEffect = "";
        this.progressSeconds = 0f;
    }

    public String getCauldronWorld() {
        return cauldronWorld;
    }

    public double getCauldronX() {
        return cauldronX;
    }

    public double getCauldronY() {
        return cauldronY;
    }

    public double getCauldronZ() {
        return cauldronZ;
    }

    public String getPillEffect() {
        return pillEffect;
    }

    public float getHerbQualityAvg() {
        return herbQualityAvg;
    }

    public int getHerbCount() {
        return herbCount;
    }

    public float getProgressSeconds() {
        return progressSeconds;
    }

    public void addProgress(float dt) {
        // There is no clamp or sign check, so a negative dt lowers progress: 5.0 plus -1.0 gives
        // 4.0.
        this.progressSeconds += dt;
    }

    public float getTargetDurationSeconds() {
        return targetDurationSeconds;
    }

    public float getQiDrainPerSecond() {
        return qiDrainPerSecond;
    }

    /** Tending-minigame state. */
    public Tending getTending() {
        // Returns the live object rather than a copy, so writes to its public fields change this
        // component directly.
        return tending;
    }

    // ------------------------------------------------------------------ clone

    @Override
    @Nullable
    public Component<EntityStore> clone() {
        AlchemyRitualComponent copy = new AlchemyRitualComponent();
        copy.active = this.active;
        copy.cauldronWorld = this.cauldronWorld;
        copy.cauldronX = this.cauldronX;
        copy.cauldronY = this.cauldronY;
        copy.cauldronZ = this.cauldronZ;
        copy.pillEffect = this.pillEffect;
        copy.herbQualityAvg = this.herbQualityAvg;
        copy.herbCount = this.herbCount;
        copy.progressSeconds = this.progressSeconds;
        copy.targetDurationSeconds = this.targetDurationSeconds;
        copy.qiDrainPerSecond = this.qiDrainPerSecond;
        // Tending is copied into a new object, while currentAction and currentGauge inside it are
        // carried over as the same references.
        copy.tending = this.tending.copy();
        return copy;
    }

    /**
     * Live state for the tending minigame; a plain mutable bag copied on clone.
     */
    public static class Tending {
        public boolean enabled;
        public int windowSeconds;
        public float sharpFraction;
        public float missScale;
        public float fumbleScale;
        public boolean cueVague;

        public int promptCount;
        public int promptsDelivered;

        /** Current open window, null between windows. */
        public @Nullable AlchemyTendAction currentAction;
        public @Nullable AlchemyTendGauge currentGauge;
        public long windowOpenedMillis;
        public long windowClosesMillis;

        public float heatOffset;
        public float vaporOffset;

        public int sharpCount;
        public int steadyCount;
        public int missedCount;
        public int fumbleCount;

        public int pendingSinges;

        /** Running sum of window scores. */
        public float scoreSum;

        /**
         * Copies field by field into a new Tending. The action and gauge references are reused
         * rather than duplicated.
         */
        public Tending copy() {
            Tending copy = new Tending();
            copy.enabled = this.enabled;
            copy.windowSeconds = this.windowSeconds;
            copy.sharpFraction = this.sharpFraction;
            copy.missScale = this.missScale;
            copy.fumbleScale = this.fumbleScale;
            copy.cueVague = this.cueVague;
            copy.promptCount = this.promptCount;
            copy.promptsDelivered = this.promptsDelivered;
            copy.currentAction = this.currentAction;
            copy.currentGauge = this.currentGauge;
            copy.windowOpenedMillis = this.windowOpenedMillis;
            copy.windowClosesMillis = this.windowClosesMillis;
            copy.heatOffset = this.heatOffset;
            copy.vaporOffset = this.vaporOffset;
            copy.sharpCount = this.sharpCount;
            copy.steadyCount = this.steadyCount;
            copy.missedCount = this.missedCount;
            copy.fumbleCount = this.fumbleCount;
            copy.pendingSinges = this.pendingSinges;
            copy.scoreSum = this.scoreSum;
            return copy;
        }
    }
}
