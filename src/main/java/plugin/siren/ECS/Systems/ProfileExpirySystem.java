package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Text;

/**
 * Ends test profiles whose time is up. On each interval it looks for a player holding an expired
 * test profile and hands it to {@link ProfileManager#expireTest}, which moves a player still
 * inside it back to their first real profile and drops it.
 *
 * <p>Expiry swaps the player's progression components, so it is not done inside the tick: it is
 * queued on the world and re-checked when it runs.</p>
 */
public class ProfileExpirySystem extends DelayedEntitySystem<EntityStore> {

    private final ComponentType<EntityStore, CultivationProfilesComponent> profilesComponentType;

    public ProfileExpirySystem(float intervalSec,
                               ComponentType<EntityStore, CultivationProfilesComponent> profilesComponentType) {
        super(intervalSec);
        this.profilesComponentType = profilesComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(profilesComponentType);
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = chunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }
        CultivationProfilesComponent profiles = chunk.getComponent(index, profilesComponentType);
        if (profiles == null) {
            return;
        }
        CultivationProfilesComponent.Profile test = profiles.getProfile(profiles.getTestProfileIndex());
        long now = System.currentTimeMillis();
        if (test == null || !test.isExpired(now)) {
            return;
        }
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        World world = store.getExternalData().getWorld();
        if (playerRef == null || world == null) {
            return;
        }
        world.execute(() -> {
            // The player may have left, or the test been extended, since the tick queued this.
            if (!ref.isValid()) {
                return;
            }
            boolean wasActive = profiles.isTestActive();
            if (ProfileManager.expireTest(store, ref, playerRef, System.currentTimeMillis()) && playerRef.isValid()) {
                playerRef.sendMessage(Text.of(wasActive
                        ? "server.cultivation.profile.playerMsg.testExpiredReturned"
                        : "server.cultivation.profile.playerMsg.testExpired"));
            }
        });
    }
}
