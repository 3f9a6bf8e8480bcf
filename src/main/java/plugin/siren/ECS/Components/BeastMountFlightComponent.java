package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Marks a rider whose movement settings currently grant flight from a flying beast mount, so the
 * flight can be taken back when they climb off. Not persisted.
 */
public class BeastMountFlightComponent implements Component<EntityStore> {

    private boolean flying;

    public static ComponentType<EntityStore, BeastMountFlightComponent> getComponentType() {
        return Cultivation.get().getBeastMountFlightComponentType();
    }

    public BeastMountFlightComponent() {
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        BeastMountFlightComponent copy = new BeastMountFlightComponent();
        copy.flying = this.flying;
        return copy;
    }
}
