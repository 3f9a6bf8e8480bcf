package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * State of a running breeding ritual, held by the OFFERER: the partner, the pen it runs at, the
 * two parents as they were when it began, and how far along it is. A finished egg that did not fit
 * the offerer's inventory waits here until it does.
 */
public class BreedingRitualComponent implements Component<EntityStore> {

    public static ComponentType<EntityStore, BreedingRitualComponent> getComponentType() {
        return Cultivation.get().getBreedingRitualComponentType();
    }

    private boolean active;
    @Nullable
    private UUID partnerUuid;

    // The offerer's pen, where both beasts must stay.
    private String penWorld = "";
    private double penX;
    private double penY;
    private double penZ;

    // Parent A is the offerer's beast, parent B the partner's.
    private String parentASpeciesRoleId = "";
    private String parentBSpeciesRoleId = "";
    private int parentALevel;
    private int parentBLevel;

    private float progressSeconds;
    private float durationSeconds;
    private float qiDrainPerSecond;

    @Nullable
    private ItemStack pendingEgg;

    public BreedingRitualComponent() {
    }

    /**
     * Overwrites every ritual field and restarts progress at 0. A pending egg is left alone, so a
     * new ritual never swallows an egg still owed.
     */
    public void start(@Nonnull UUID partnerUuid,
                      @Nonnull String penWorld, double penX, double penY, double penZ,
                      @Nonnull String parentASpeciesRoleId, int parentALevel,
                      @Nonnull String parentBSpeciesRoleId, int parentBLevel,
                      float durationSeconds, float qiDrainPerSecond) {
        this.active = true;
        this.partnerUuid = partnerUuid;
        this.penWorld = penWorld;
        this.penX = penX;
        this.penY = penY;
        this.penZ = penZ;
        this.parentASpeciesRoleId = parentASpeciesRoleId;
        this.parentALevel = parentALevel;
        this.parentBSpeciesRoleId = parentBSpeciesRoleId;
        this.parentBLevel = parentBLevel;
        this.progressSeconds = 0f;
        this.durationSeconds = durationSeconds;
        this.qiDrainPerSecond = qiDrainPerSecond;
    }

    /** Ends the ritual. A pending egg stays owed. */
    public void clear() {
        this.active = false;
        this.partnerUuid = null;
        this.penWorld = "";
        this.parentASpeciesRoleId = "";
        this.parentBSpeciesRoleId = "";
        this.progressSeconds = 0f;
    }

    public boolean isActive() { return active; }

    @Nullable
    public UUID getPartnerUuid() { return partnerUuid; }

    public String getPenWorld() { return penWorld; }
    public double getPenX() { return penX; }
    public double getPenY() { return penY; }
    public double getPenZ() { return penZ; }
    public String getParentASpeciesRoleId() { return parentASpeciesRoleId; }
    public String getParentBSpeciesRoleId() { return parentBSpeciesRoleId; }
    public int getParentALevel() { return parentALevel; }
    public int getParentBLevel() { return parentBLevel; }
    public float getProgressSeconds() { return progressSeconds; }

    /** Not capped at the duration; progress can run past it. */
    public void addProgress(float dt) { this.progressSeconds += dt; }

    public float getDurationSeconds() { return durationSeconds; }
    public float getQiDrainPerSecond() { return qiDrainPerSecond; }

    @Nullable
    public ItemStack getPendingEgg() { return pendingEgg; }

    public void setPendingEgg(@Nullable ItemStack pendingEgg) { this.pendingEgg = pendingEgg; }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        BreedingRitualComponent copy = new BreedingRitualComponent();
        copy.active = this.active;
        copy.partnerUuid = this.partnerUuid;
        copy.penWorld = this.penWorld;
        copy.penX = this.penX;
        copy.penY = this.penY;
        copy.penZ = this.penZ;
        copy.parentASpeciesRoleId = this.parentASpeciesRoleId;
        copy.parentBSpeciesRoleId = this.parentBSpeciesRoleId;
        copy.parentALevel = this.parentALevel;
        copy.parentBLevel = this.parentBLevel;
        copy.progressSeconds = this.progressSeconds;
        copy.durationSeconds = this.durationSeconds;
        copy.qiDrainPerSecond = this.qiDrainPerSecond;
        // Copies the reference; ItemStacks are not changed in place.
        copy.pendingEgg = this.pendingEgg;
        return copy;
    }
}
