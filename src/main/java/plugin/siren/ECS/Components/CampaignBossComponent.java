/*
 * Tags an entity as a campaign boss and can record the owning player's UUID. clone shares that
 * UUID reference, which is harmless because java.util.UUID is immutable.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Marks a campaign boss mob, optionally with the UUID of its owning player.
 */
public class CampaignBossComponent implements Component<EntityStore> {

    @Nullable
    private UUID ownerUuid;

    @Nonnull
    public static ComponentType<EntityStore, CampaignBossComponent> getComponentType() {
        return Cultivation.get().getCampaignBossComponentType();
    }

    /**
     * Creates an ownerless boss; getOwnerUuid returns null until setOwnerUuid is given a value.
     */
    public CampaignBossComponent() {
    }

    public CampaignBossComponent(@Nonnull UUID ownerUuid) {
        this.ownerUuid = ownerUuid;
    }

    @Nullable
    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    /**
     * Passing null detaches the boss from any owner.
     */
    public void setOwnerUuid(@Nullable UUID ownerUuid) {
        this.ownerUuid = ownerUuid;
    }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        CampaignBossComponent copy = new CampaignBossComponent();
        copy.ownerUuid = this.ownerUuid;
        return copy;
    }
}
