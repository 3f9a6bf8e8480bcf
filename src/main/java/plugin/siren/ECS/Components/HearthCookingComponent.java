/*
 * Tracks one cooking ritual on an entity: a recipe key, a quality score fixed at start, and
 * elapsed versus target seconds. start sets every field and zeroes progress, addProgress
 * accumulates time, and clear resets the flag, the key and the progress.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * State of a timed Hearth cooking ritual: which recipe is being cooked, the
 * quality score it was started with, and how much ritual time has passed.
 */
public class HearthCookingComponent implements Component<EntityStore> {

    public static ComponentType<EntityStore, HearthCookingComponent> getComponentType() {
        return Cultivation.get().getHearthCookingComponentType();
    }

    private boolean active;

    private String recipeKey = "";

    // Quality score captured when the ritual was started.
    private float qualityScore;

    private float progressSeconds;
    private float targetDurationSeconds;

    public boolean isActive() {
        return active;
    }

    /**
     * Calling start while a ritual is active replaces it and restarts progress at zero.
     */
    public void start(String recipeKey, float qualityScore, float targetDurationSeconds) {
        this.active = true;
        this.recipeKey = recipeKey;
        this.qualityScore = qualityScore;
        this.progressSeconds = 0f;
        this.targetDurationSeconds = targetDurationSeconds;
    }

    /**
     * qualityScore and targetDurationSeconds are left as they were until the next start.
     */
    public void clear() {
        this.active = false;
        this.recipeKey = "";
        this.progressSeconds = 0f;
    }

    public String getRecipeKey() {
        return recipeKey;
    }

    public float getQualityScore() {
        return qualityScore;
    }

    public float getProgressSeconds() {
        return progressSeconds;
    }

    /**
     * Progress has no upper bound; it is compared against getTargetDurationSeconds by whoever
     * reads it.
     */
    public void addProgress(float dt) {
        this.progressSeconds += dt;
    }

    public float getTargetDurationSeconds() {
        return targetDurationSeconds;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        HearthCookingComponent copy = new HearthCookingComponent();
        copy.active = this.active;
        copy.recipeKey = this.recipeKey;
        copy.qualityScore = this.qualityScore;
        copy.progressSeconds = this.progressSeconds;
        copy.targetDurationSeconds = this.targetDurationSeconds;
        return copy;
    }
}
