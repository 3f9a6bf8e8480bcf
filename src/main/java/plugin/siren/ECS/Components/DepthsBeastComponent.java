package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;

/**
 * Marks a beast spawned on a Depths floor, tagged with the id of its run, so the floor counts only
 * its own beasts and a beast left from an ended run never counts towards a new one.
 */
public class DepthsBeastComponent implements Component<EntityStore> {
    private String runId = "";

    @Nonnull
    public static ComponentType<EntityStore, DepthsBeastComponent> getComponentType() {
        return Cultivation.get().getDepthsBeastComponentType();
    }

    /**
     * Leaves runId empty; the registry uses this to build the component.
     */
    public DepthsBeastComponent() {}

    public DepthsBeastComponent(@Nonnull String runId) {
        this.runId = runId;
    }

    @Nonnull
    public String getRunId() {
        return runId;
    }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        // Strings are immutable, so sharing runId keeps the copy independent.
        return new DepthsBeastComponent(this.runId);
    }
}
