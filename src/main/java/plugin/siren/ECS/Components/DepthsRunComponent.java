package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;

/**
 * Marks a player who is down in the Depths, tagged with the id of their run, so a death anywhere
 * can end the run it belongs to and never a later one.
 */
public class DepthsRunComponent implements Component<EntityStore> {
    private String runId = "";

    @Nonnull
    public static ComponentType<EntityStore, DepthsRunComponent> getComponentType() {
        return Cultivation.get().getDepthsRunComponentType();
    }

    /**
     * Leaves runId empty; the registry uses this to build the component.
     */
    public DepthsRunComponent() {}

    public DepthsRunComponent(@Nonnull String runId) {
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
        return new DepthsRunComponent(this.runId);
    }
}
