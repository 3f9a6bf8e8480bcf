package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Marks an NPC as the giver of one quest chain. Givers are spawned non-serialized and tagged at
 * spawn time, so the tag is registered without a codec and never saved.
 */
public class QuestGiverComponent implements Component<EntityStore> {

    /**
     * Installed by {@link #init} once the component is registered. Null before that, and callers
     * then spawn their NPCs untagged.
     */
    @Nullable
    private static volatile ComponentType<EntityStore, QuestGiverComponent> componentType;

    /** The chain this NPC offers or is the turn-in point of; empty on a blank tag. */
    @Nonnull
    private String chainId = "";

    public QuestGiverComponent() {
    }

    public QuestGiverComponent(@Nonnull String chainId) {
        this.chainId = chainId;
    }

    /** Installs the registered component type. */
    public static void init(@Nullable ComponentType<EntityStore, QuestGiverComponent> type) {
        componentType = type;
    }

    @Nullable
    public static ComponentType<EntityStore, QuestGiverComponent> getComponentType() {
        return componentType;
    }

    @Nonnull
    public String getChainId() {
        return chainId;
    }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        return new QuestGiverComponent(chainId);
    }
}
