/*
 * Cleans up after a player disconnects in two phases. First it drops that player's UUID-keyed
 * in-memory entries across many managers and systems, right on the calling thread. Then, only if
 * the entity reference is still valid and its store has a world, it queues a task on that world.
 * The task checks validity again, hands seclusion and retreat over to their disconnect handling,
 * reverts any shapeshift, and saves the profile after those three calls.
 */
package plugin.siren.Events;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import plugin.siren.ECS.Systems.CultivationDeathSystem;
import plugin.siren.ECS.Systems.PathWarKillSystem;
import plugin.siren.ECS.Systems.SeaBoundarySystem;
import plugin.siren.ECS.Systems.SectTerritorySystem;
import plugin.siren.ECS.Systems.Shapeshift.ShapeshiftGuardSystem;
import plugin.siren.ECS.Systems.TribulationStormSystem;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Alchemy.AlchemyTendInput;
import plugin.siren.Utils.Dao.PersonalDaoManager;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Dwelling.SeclusionManager;
import plugin.siren.Utils.EndlessLevelingBridge;
import plugin.siren.Utils.Land.LandProtectionManager;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Quest.QuestSiteMarkers;
import plugin.siren.Utils.Retreat.RetreatManager;
import plugin.siren.Utils.ShapeshiftManager;
import plugin.siren.Utils.SpiritSenseSnapshot;
import plugin.siren.Utils.TechniqueHotkeys;

public class PlayerDisconnectEventM {
    /**
     * Clears per-player in-memory state, then on the world thread hands ongoing seclusion/retreat
     * over to their disconnect handling, reverts any shapeshift and saves the profile.
     */
    public static void onPlayerDisconnectEvent(PlayerDisconnectEvent event) {
        PlayerRef playerRef = event.getPlayerRef();

        if (playerRef == null) return; // Has no playerRef

        // These calls need only the UUID, so they still run when the entity reference checked
        // below is missing or already invalid.
        DuelManager.voidDuel(playerRef.getUuid());
        TechniqueHotkeys.forget(playerRef.getUuid());
        AlchemyTendInput.forget(playerRef.getUuid());
        EndlessLevelingBridge.clear(playerRef.getUuid());
        SpiritSenseSnapshot.forget(playerRef.getUuid());
        CultivationDeathSystem.forget(playerRef.getUuid());
        PathWarKillSystem.forget(playerRef.getUuid());
        QuestSiteMarkers.untrackPlayer(playerRef.getUuid());

        PersonalDaoManager.forget(playerRef.getUuid());
        SectTerritorySystem.forget(playerRef.getUuid());
        LandProtectionManager.forget(playerRef.getUuid());
        ShapeshiftGuardSystem.forget(playerRef.getUuid());
        AdminBypass.forget(playerRef.getUuid());
        TribulationStormSystem.forget(playerRef.getUuid());
        SeaBoundarySystem.forget(playerRef.getUuid());

        // Without a live reference the method ends here, after the UUID cleanup above but before
        // seclusion, retreat, shapeshift handling and the profile save.
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) return;

        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        if (world == null) return;

        // The store, ref, UUID and world name are captured here and used only inside the task, so
        // they are read later on the world's thread rather than during the event call.
        world.execute(() -> {
            // The entity may no longer be valid by the time the world thread runs this task.
            if (!ref.isValid()) return;

            // Seclusion gets the world name as well as the store, ref and UUID.
            SeclusionManager.enterOnDisconnect(store, ref, playerRef.getUuid(), world.getName());
            RetreatManager.onInterruptedByDisconnect(store, ref);
            ShapeshiftManager.revertOnDisconnect(store, ref);
            // Persist the profile at logout.
            ProfileManager.save(store, ref);
        });
    }
}
