/*
 * Tags an entity with one encounter id string, for code that needs to match a boss to its
 * encounter; the component type handle is read from the plugin's shared object on each call.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;

/**
 * Marks an entity as a dungeon boss, tagged with the id of its encounter.
 */
public class DungeonBossComponent implements Component<EntityStore> {
    /**
     * Defaults to the empty string, so a component made with the no-argument constructor never
     * returns null from getEncounterId.
     */
    private String encounterId = "";

    @Nonnull
    public static ComponentType<EntityStore, DungeonBossComponent> getComponentType() {
        return Cultivation.get().getDungeonBossComponentType();
    }

    public DungeonBossComponent() {}

    public DungeonBossComponent(@Nonnull String encounterId) {
        this.encounterId = encounterId;
    }

    @Nonnull
    public String getEncounterId() {
        return encounterId;
    }

    public void setEncounterId(@Nonnull String encounterId) {
        this.encounterId = encounterId;
    }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        // Strings are immutable, so sharing the reference leaves the clone independent of the
        // original.
        DungeonBossComponent copy = new DungeonBossComponent();
        copy.encounterId = this.encounterId;
        return copy;
    }
}
