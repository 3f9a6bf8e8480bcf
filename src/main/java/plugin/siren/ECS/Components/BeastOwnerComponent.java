package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Tags a summoned spirit-beast body (companion or mount) with the entity of the player who owns
 * it. Not persisted: a body never outlives its owner's session.
 */
public class BeastOwnerComponent implements Component<EntityStore> {

    @Nullable
    private Ref<EntityStore> ownerRef;

    public static ComponentType<EntityStore, BeastOwnerComponent> getComponentType() {
        return Cultivation.get().getBeastOwnerComponentType();
    }

    public BeastOwnerComponent() {
    }

    @Nullable
    public Ref<EntityStore> getOwnerRef() {
        return ownerRef;
    }

    public void setOwnerRef(@Nullable Ref<EntityStore> ownerRef) {
        this.ownerRef = ownerRef;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        BeastOwnerComponent copy = new BeastOwnerComponent();
        // Refs are handles, so the copy points at the same owner entity.
        copy.ownerRef = this.ownerRef;
        return copy;
    }
}
