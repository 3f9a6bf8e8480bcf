package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;

/**
 * Marks an entity as a world boss (the Calamity Beast or an Event World Boss), tagged with the id
 * of its encounter so a tag left from an older encounter never acts on the current one.
 */
public class WorldBossComponent implements Component<EntityStore> {
    private String encounterId = "";

    @Nonnull
    public static ComponentType<EntityStore, WorldBossComponent> getComponentType() {
        return Cultivation.get().getWorldBossComponentType();
    }

    /**
     * Leaves encounterId empty; the registry uses this to build the component.
     */
    public WorldBossComponent() {}

    public WorldBossComponent(@Nonnull String encounterId) {
        this.encounterId = encounterId;
    }

    @Nonnull
    public String getEncounterId() {
        return encounterId;
    }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        // Strings are immutable, so sharing encounterId keeps the copy independent.
        return new WorldBossComponent(this.encounterId);
    }
}
