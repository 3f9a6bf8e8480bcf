package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Per-session admin bypass. While a player's bypass is on, gates that check it (realm and point
 * requirements, leader checks, land and den protection, formation limits, vein strength) let the
 * player through. It lives only in memory: it is dropped when the player disconnects and never
 * survives a restart.
 */
public final class AdminBypass {

    /** UUIDs with the bypass switched on. */
    private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();

    /**
     * Static helpers only, never instantiated.
     */
    private AdminBypass() {
    }

    /** Switches the bypass on or off for {@code uuid}. */
    public static void setActive(@Nonnull UUID uuid, boolean active) {
        if (active) {
            ACTIVE.add(uuid);
        } else {
            ACTIVE.remove(uuid);
        }
    }

    /** Flips the bypass for {@code uuid} and returns the new state. */
    public static boolean toggle(@Nonnull UUID uuid) {
        // remove() reports whether it was on, so a failed remove means it is being switched on.
        if (ACTIVE.remove(uuid)) {
            return false;
        }
        ACTIVE.add(uuid);
        return true;
    }

    /** A null UUID (no acting player) never bypasses. */
    public static boolean isActive(@Nullable UUID uuid) {
        return uuid != null && ACTIVE.contains(uuid);
    }

    /** A null or disconnected player never bypasses. */
    public static boolean isActive(@Nullable PlayerRef playerRef) {
        return playerRef != null && playerRef.isValid() && isActive(playerRef.getUuid());
    }

    /** Looks up the entity's player; entities that are not players never bypass. */
    public static boolean isActive(@Nonnull ComponentAccessor<EntityStore> accessor, @Nullable Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return false;
        }
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        return isActive(playerRef);
    }

    /** Drops the player's bypass, e.g. on disconnect. */
    public static void forget(@Nullable UUID uuid) {
        if (uuid != null) {
            ACTIVE.remove(uuid);
        }
    }
}
