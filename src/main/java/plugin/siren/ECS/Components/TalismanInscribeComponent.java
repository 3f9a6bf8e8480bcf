package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * State of a timed talisman inscription: the desk it is bound to, the talisman and element being
 * inscribed, and how far along it is. Not persisted - a logout abandons the ritual, whose
 * materials were already spent at the start.
 */
public class TalismanInscribeComponent implements Component<EntityStore> {

    public static ComponentType<EntityStore, TalismanInscribeComponent> getComponentType() {
        return Cultivation.get().getTalismanInscribeComponentType();
    }

    private boolean active;

    // Desk location where the ritual was started.
    private String deskWorld = "";
    private double deskX;
    private double deskY;
    private double deskZ;

    private String talismanId = "";
    /** Enum name of the element inscribed into the talisman; blank for none. */
    private String element = "";

    private float progressSeconds;
    private float targetDurationSeconds;
    private float qiDrainPerSecond;

    public boolean isActive() {
        return active;
    }

    /**
     * Overwrites every field and restarts progress at 0, so calling this while a ritual is active
     * discards the earlier one's progress.
     */
    public void start(@Nonnull String deskWorld, double deskX, double deskY, double deskZ,
                      @Nonnull String talismanId, @Nullable String element,
                      float targetDurationSeconds, float qiDrainPerSecond) {
        this.active = true;
        this.deskWorld = deskWorld;
        this.deskX = deskX;
        this.deskY = deskY;
        this.deskZ = deskZ;
        this.talismanId = talismanId;
        this.element = element == null ? "" : element;
        this.progressSeconds = 0f;
        this.targetDurationSeconds = targetDurationSeconds;
        this.qiDrainPerSecond = qiDrainPerSecond;
    }

    /** Ends the ritual; start sets every field again before the next one. */
    public void clear() {
        this.active = false;
        this.deskWorld = "";
        this.talismanId = "";
        this.element = "";
        this.progressSeconds = 0f;
    }

    public String getDeskWorld() {
        return deskWorld;
    }

    public double getDeskX() {
        return deskX;
    }

    public double getDeskY() {
        return deskY;
    }

    public double getDeskZ() {
        return deskZ;
    }

    public String getTalismanId() {
        return talismanId;
    }

    public String getElement() {
        return element;
    }

    public float getProgressSeconds() {
        return progressSeconds;
    }

    /** Not capped at the target; progress can run past it. */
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
        TalismanInscribeComponent copy = new TalismanInscribeComponent();
        copy.active = this.active;
        copy.deskWorld = this.deskWorld;
        copy.deskX = this.deskX;
        copy.deskY = this.deskY;
        copy.deskZ = this.deskZ;
        copy.talismanId = this.talismanId;
        copy.element = this.element;
        copy.progressSeconds = this.progressSeconds;
        copy.targetDurationSeconds = this.targetDurationSeconds;
        copy.qiDrainPerSecond = this.qiDrainPerSecond;
        return copy;
    }
}
