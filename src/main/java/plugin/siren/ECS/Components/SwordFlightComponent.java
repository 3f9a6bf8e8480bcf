package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Sword flight state: whether the player is flying on a sword, and the sword entity they ride.
 * Not persisted, so a player always rejoins on foot.
 */
public class SwordFlightComponent implements Component<EntityStore> {

    private boolean flying;

    /**
     * The spawned sword mount, or null before it exists or after it was despawned.
     */
    @Nullable
    private Ref<EntityStore> mountRef;

    public static ComponentType<EntityStore, SwordFlightComponent> getComponentType() {
        return Cultivation.get().getSwordFlightComponentType();
    }

    public SwordFlightComponent() {
    }

    public SwordFlightComponent(SwordFlightComponent other) {
        this.flying = other.flying;
        this.mountRef = other.mountRef;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new SwordFlightComponent(this);
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    @Nullable
    public Ref<EntityStore> getMountRef() {
        return mountRef;
    }

    public void setMountRef(@Nullable Ref<EntityStore> mountRef) {
        this.mountRef = mountRef;
    }
}
