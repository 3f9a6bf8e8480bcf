/*
 * Holds the running state of one forging ritual on an entity: an active flag, the world name and
 * coordinates where it began, a prebuilt item stack to hand over, its tier and material count,
 * elapsed and target seconds, and a Qi drain rate. start overwrites every field and resets
 * progress to zero. addProgress accumulates elapsed time, which can be compared against
 * getTargetDurationSeconds. clear drops the active flag, the anchor world, the item, the tier and
 * the progress.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * State of a timed forging ritual: where it was started, the stack it will
 * deliver, and how far along it is.
 */
public class ForgingRitualComponent implements Component<EntityStore> {

    public static ComponentType<EntityStore, ForgingRitualComponent> getComponentType() {
        return Cultivation.get().getForgingRitualComponentType();
    }

    /**
     * This flag alone tells a running ritual from a cleared one; the other fields keep their
     * values until start or clear changes them.
     */
    private boolean active;

    // Anchor location where the ritual was started.
    private String anchorWorld = "";
    private double anchorX;
    private double anchorY;
    private double anchorZ;

    // The already-built, not-yet-delivered forged stack.
    @Nullable
    private ItemStack targetItem;

    private int targetTier;
    private int materialsSpent;

    private float progressSeconds;
    private float targetDurationSeconds;
    private float qiDrainPerSecond;

    public boolean isActive() {
        return active;
    }

    /**
     * Calling start while a ritual is active overwrites the previous ritual, including its pending
     * stack.
     */
    public void start(
            String anchorWorld,
            double anchorX,
            double anchorY,
            double anchorZ,
            @Nonnull ItemStack targetItem,
            int targetTier,
            int materialsSpent,
            float targetDurationSeconds,
            float qiDrainPerSecond
    ) {
        this.active = true;
        this.anchorWorld = anchorWorld;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.anchorZ = anchorZ;
        this.targetItem = targetItem;
        this.targetTier = targetTier;
        this.materialsSpent = materialsSpent;
        this.progressSeconds = 0f;
        this.targetDurationSeconds = targetDurationSeconds;
        this.qiDrainPerSecond = qiDrainPerSecond;
    }

    /**
     * Coordinates, materialsSpent, duration and drain rate are left as they were, so check
     * isActive before trusting them.
     */
    public void clear() {
        this.active = false;
        this.anchorWorld = "";
        this.targetItem = null;
        this.targetTier = 0;
        this.progressSeconds = 0f;
    }

    public String getAnchorWorld() {
        return anchorWorld;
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

    @Nullable
    public ItemStack getTargetItem() {
        return targetItem;
    }

    public int getTargetTier() {
        return targetTier;
    }

    public int getMaterialsSpent() {
        return materialsSpent;
    }

    public float getProgressSeconds() {
        return progressSeconds;
    }

    /**
     * Progress has no cap, so it can pass the target duration, and a negative dt lowers it.
     */
    public void addProgress(float dt) {
        this.progressSeconds += dt;
    }

    public float getTargetDurationSeconds() {
        return targetDurationSeconds;
    }

    public float getQiDrainPerSecond() {
        return qiDrainPerSecond;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        ForgingRitualComponent copy = new ForgingRitualComponent();
        copy.active = this.active;
        copy.anchorWorld = this.anchorWorld;
        copy.anchorX = this.anchorX;
        copy.anchorY = this.anchorY;
        copy.anchorZ = this.anchorZ;
        // The clone holds the same ItemStack reference; the stack itself is not copied.
        copy.targetItem = this.targetItem;
        copy.targetTier = this.targetTier;
        copy.materialsSpent = this.materialsSpent;
        copy.progressSeconds = this.progressSeconds;
        copy.targetDurationSeconds = this.targetDurationSeconds;
        copy.qiDrainPerSecond = this.qiDrainPerSecond;
        return copy;
    }
}
