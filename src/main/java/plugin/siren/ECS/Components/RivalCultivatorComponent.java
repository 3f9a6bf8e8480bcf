package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;

/**
 * Tags a wandering rival cultivator NPC with the id of its live encounter, the key
 * {@link plugin.siren.Utils.Rival.RivalManager} finds the encounter under. The rival is spawned
 * non-serialized, so the tag is never saved.
 */
public class RivalCultivatorComponent implements Component<EntityStore> {

    /** Empty on a blank tag, which matches no encounter. */
    @Nonnull
    private String encounterId = "";

    public RivalCultivatorComponent() {
    }

    public RivalCultivatorComponent(@Nonnull String encounterId) {
        this.encounterId = encounterId;
    }

    @Nonnull
    public static ComponentType<EntityStore, RivalCultivatorComponent> getComponentType() {
        return Cultivation.get().getRivalCultivatorComponentType();
    }

    @Nonnull
    public String getEncounterId() {
        return encounterId;
    }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        return new RivalCultivatorComponent(encounterId);
    }
}
