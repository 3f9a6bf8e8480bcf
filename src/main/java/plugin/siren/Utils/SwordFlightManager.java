package plugin.siren.Utils;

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

import plugin.siren.API.TechniqueEvents;
import plugin.siren.ECS.Components.SwordFlightComponent;

/**
 * Sets / clears the {@link FlyMode} field on a player's {@link MovementSettings}
 * and pushes the result to the client via {@link MovementManager#update}, to
 * enable / disable sword flight.
 */
public final class SwordFlightManager {

    private SwordFlightManager() {}

    /** True when the player's {@link SwordFlightComponent} marks them as flying. */
    public static boolean isFlying(@Nonnull ComponentAccessor<EntityStore> accessor,
                                   @Nonnull Ref<EntityStore> ref) {
        SwordFlightComponent sf = accessor.getComponent(ref, SwordFlightComponent.getComponentType());
        return sf != null && sf.isFlying();
    }

    /**
     * Engages sword flight: flips {@link FlyMode} to ALLOWED, sets horizontal +
     * vertical fly speeds, pushes the {@link MovementManager#update} packet to
     * the client, and marks the {@link SwordFlightComponent} as flying.
     *
     * <p>Listeners of the pre-start event may veto the flight or change the
     * speeds.
     */
    public static void startFlight(@Nonnull ComponentAccessor<EntityStore> accessor,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull PlayerRef playerRef,
                                   float horizontalFlySpeed,
                                   float verticalFlySpeed) {
        // Missing movement state returns before the pre-event, so no events fire and the flight
        // component is left unchanged.
        MovementManager movement = accessor.getComponent(ref, MovementManager.getComponentType());
        if (movement == null) return;
        MovementSettings settings = movement.getSettings();
        if (settings == null) return;

        // Cancellable seam — a veto leaves the vanilla FlyMode untouched.
        TechniqueEvents.PreSwordFlightStartEvent pre = new TechniqueEvents.PreSwordFlightStartEvent(
            ref, playerRef, horizontalFlySpeed, verticalFlySpeed);
        if (!TechniqueEvents.firePreSwordFlightStart(pre)) return;

        // The speeds come from the pre-event, not the parameters, because listeners may have
        // changed them.
        settings.fly = FlyMode.Allowed;
        settings.horizontalFlySpeed = pre.horizontalSpeed();
        settings.verticalFlySpeed = pre.verticalSpeed();
        // The component is marked flying even when the packet cannot be sent to an invalid ref.
        if (playerRef.isValid()) {
            movement.update(playerRef.getPacketHandler());
        }
        // The component is created on the first flight, so isFlying is false for players who never
        // flew.
        getOrCreate(accessor, ref).setFlying(true);
        TechniqueEvents.fireSwordFlightStart(new TechniqueEvents.SwordFlightStartEvent(
            ref, playerRef, pre.horizontalSpeed(), pre.verticalSpeed()));
    }

    /**
     * Re-asserts {@link FlyMode#Allowed} when another system reset the fly
     * mode to {@link FlyMode#Disabled}, by starting flight again.
     */
    public static void reassertFlight(@Nonnull ComponentAccessor<EntityStore> accessor,
                                      @Nonnull Ref<EntityStore> ref,
                                      @Nonnull PlayerRef playerRef,
                                      float horizontalFlySpeed,
                                      float verticalFlySpeed) {
        MovementManager movement = accessor.getComponent(ref, MovementManager.getComponentType());
        if (movement == null) return;
        MovementSettings settings = movement.getSettings();
        if (settings == null) return;
        // Acts only on Disabled; any other fly value is left as is. Each reassert runs the full
        // startFlight path, so the pre-start event fires again and can veto it.
        if (settings.fly == FlyMode.Disabled) {
            startFlight(accessor, ref, playerRef, horizontalFlySpeed, verticalFlySpeed);
        }
    }

    /**
     * Tears down sword flight and restores the player's {@code defaultSettings}
     * fly speeds. In Creative, fly mode stays ALLOWED; otherwise it is set to
     * {@link FlyMode#Disabled}. The flight component and its mount are cleared
     * even when the movement state cannot be restored.
     *
     * @param reason  forwarded to {@link TechniqueEvents} listeners so add-ons can
     *                see what terminated the flight.
     */
    public static void stopFlight(@Nonnull ComponentAccessor<EntityStore> accessor,
                                  @Nonnull Ref<EntityStore> ref,
                                  @Nonnull PlayerRef playerRef,
                                  @Nonnull TechniqueEvents.FlightStopReason reason) {
        // Cancellable seam — a veto keeps the player flying.
        if (!TechniqueEvents.firePreSwordFlightStop(
                new TechniqueEvents.PreSwordFlightStopEvent(ref, playerRef, reason))) {
            return;
        }
        MovementManager movement = accessor.getComponent(ref, MovementManager.getComponentType());
        Player player = accessor.getComponent(ref, Player.getComponentType());
        // If either component is missing, movement is not restored but the component cleanup and
        // the stop event still run.
        if (movement != null && player != null) {
            MovementSettings settings = movement.getSettings();
            MovementSettings defaults = movement.getDefaultSettings();
            if (settings != null) {
                // Creative keeps Allowed so stopping sword flight does not take away creative
                // flying.
                settings.fly = (player.getGameMode() == GameMode.Creative) ? FlyMode.Allowed : FlyMode.Disabled;
                // Without default settings the fly speeds keep their sword-flight values.
                if (defaults != null) {
                    settings.horizontalFlySpeed = defaults.horizontalFlySpeed;
                    settings.verticalFlySpeed = defaults.verticalFlySpeed;
                }
                if (playerRef.isValid()) {
                    movement.update(playerRef.getPacketHandler());
                }
            }
        }
        SwordFlightComponent sf = accessor.getComponent(ref, SwordFlightComponent.getComponentType());
        if (sf != null) {
            sf.setFlying(false);
            // The mount is despawned before its ref is cleared, so it is not left in the world
            // untracked.
            SwordMountManager.despawn(accessor, sf.getMountRef());
            sf.setMountRef(null);
        }
        TechniqueEvents.fireSwordFlightStop(
            new TechniqueEvents.SwordFlightStopEvent(ref, playerRef, reason));
    }

    /** Idempotent {@code putComponent} helper — returns the existing component or adds a new one. */
    @Nonnull
    public static SwordFlightComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                   @Nonnull Ref<EntityStore> ref) {
        SwordFlightComponent sf = accessor.getComponent(ref, SwordFlightComponent.getComponentType());
        if (sf == null) {
            sf = new SwordFlightComponent();
            accessor.putComponent(ref, SwordFlightComponent.getComponentType(), sf);
        }
        return sf;
    }
}
