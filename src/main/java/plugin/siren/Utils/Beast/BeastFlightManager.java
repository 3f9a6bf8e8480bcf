/*
 * Lets a player fly while on a mount by editing the movement settings in the player's
 * MovementManager component, sending them to the client, and recording the state in a
 * BeastMountFlightComponent. startFlight grants flight with the given speeds and sets the flag.
 * reassertFlight calls startFlight again only when something has switched flight off. stopFlight
 * restores the fly permission for the player's game mode and the default speeds, then clears the
 * flag. isFlying reads only that flag and never the movement settings.
 */
package plugin.siren.Utils.Beast;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.FlyMode;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.BeastMountFlightComponent;

public final class BeastFlightManager {

    private BeastFlightManager() {}

    /**
     * An entity that never started flight has no component, so it counts as not flying.
     */
    public static boolean isFlying(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref) {
        BeastMountFlightComponent flight = store.getComponent(ref, BeastMountFlightComponent.getComponentType());
        return flight != null && flight.isFlying();
    }

    public static void startFlight(
            ComponentAccessor<EntityStore> store,
            Ref<EntityStore> ref,
            PlayerRef playerRef,
            float horizontalSpeed,
            float verticalSpeed
    ) {
        MovementManager move = store.getComponent(ref, MovementManager.getComponentType());
        if (move == null) return;
        MovementSettings cap = move.getSettings();
        if (cap == null) return;
        // The settings are edited in place, so the client only sees them after move.update below.
        cap.fly = FlyMode.Allowed;
        cap.horizontalFlySpeed = horizontalSpeed;
        cap.verticalFlySpeed = verticalSpeed;
        // If the connection is no longer valid, only the server-side settings change, but the flag
        // below is still set.
        if (playerRef.isValid()) move.update(playerRef.getPacketHandler());
        // The early returns above leave the flag untouched, so it is only set once the settings
        // have actually been granted.
        getOrCreate(store, ref).setFlying(true);
    }

    public static void reassertFlight(
            ComponentAccessor<EntityStore> store,
            Ref<EntityStore> ref,
            PlayerRef playerRef,
            float horizontalSpeed,
            float verticalSpeed
    ) {
        MovementManager move = store.getComponent(ref, MovementManager.getComponentType());
        if (move == null) return;
        MovementSettings cap = move.getSettings();
        if (cap == null) return;
        // It only acts when fly mode is Disabled. When flight is already Allowed it returns
        // without touching the speeds, so calling it repeatedly costs little.
        if (cap.fly != FlyMode.Disabled) return;
        startFlight(store, ref, playerRef, horizontalSpeed, verticalSpeed);
    }

    public static void stopFlight(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef) {
        MovementManager move = store.getComponent(ref, MovementManager.getComponentType());
        Player player = store.getComponent(ref, Player.getComponentType());
        if (move != null && player != null) {
            MovementSettings cap = move.getSettings();
            MovementSettings defaults = move.getDefaultSettings();
            if (cap != null) {
                // Creative players keep their own flight after dismounting, while every other game
                // mode loses it.
                cap.fly = player.getGameMode() == GameMode.Creative ? FlyMode.Allowed : FlyMode.Disabled;
                // Without default settings the mount speeds stay in place, and only the fly mode
                // is reset.
                if (defaults != null) {
                    cap.horizontalFlySpeed = defaults.horizontalFlySpeed;
                    cap.verticalFlySpeed = defaults.verticalFlySpeed;
                }
                if (playerRef.isValid()) move.update(playerRef.getPacketHandler());
            }
        }
        // The flag is cleared even when the movement or player component is missing, so isFlying
        // turns false regardless.
        BeastMountFlightComponent flight = store.getComponent(ref, BeastMountFlightComponent.getComponentType());
        if (flight != null) flight.setFlying(false);
    }

    @Nonnull
    public static BeastMountFlightComponent getOrCreate(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref) {
        BeastMountFlightComponent flight = store.getComponent(ref, BeastMountFlightComponent.getComponentType());
        // The flag component is attached the first time flight starts, and later calls reuse it.
        if (flight == null) {
            flight = new BeastMountFlightComponent();
            store.putComponent(ref, BeastMountFlightComponent.getComponentType(), flight);
        }
        return flight;
    }
}
