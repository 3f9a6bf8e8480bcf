/*
 * Toggles and reads per-stat, per-direction change suppression on an entity's EntityStatMap. Each
 * setter funnels into setSuppressed and each query into isSuppressed, and only those two look up
 * the stat map through the accessor. The health variants pass the default health index, and the
 * clear variants pass false. A suppression stays on the stat map until a call with the same index
 * and direction clears it.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.StatChangeDirection;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Wrapper around {@link EntityStatMap#setStatChangeSuppressed}, so callers can
 * shield entities from stat changes on a per-slot basis. All methods are
 * no-ops (or return false) when the entity has no stat map.
 *
 * <p>Suppression blocks only listed {@link StatChangeDirection directions}; the
 * caller is responsible for unsuppressing again on the matching cleanup path.
 */
public class StatSuppressionManager {

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private StatSuppressionManager() {}

    /**
     * Every setter here ends up in this method, so any change to how the stat map is found or
     * written belongs in this one place.
     */
    public static void setSuppressed(@Nonnull ComponentAccessor<EntityStore> accessor,
                                     @Nonnull Ref<EntityStore> ref,
                                     int statIndex,
                                     @Nonnull StatChangeDirection direction,
                                     boolean suppressed) {
        EntityStatMap statMap = accessor.getComponent(ref, EntityStatMap.getComponentType());
        // Returning early means a later isSuppressed on the same entity also reports false,
        // because both look up the same component.
        if (statMap == null) {
            return;
        }
        statMap.setStatChangeSuppressed(statIndex, direction, suppressed);
    }

    public static void setHealthSuppressed(@Nonnull ComponentAccessor<EntityStore> accessor,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nonnull StatChangeDirection direction,
                                           boolean suppressed) {
        // The health index is resolved through DefaultEntityStatTypes on each call rather than
        // cached.
        setSuppressed(accessor, ref, DefaultEntityStatTypes.getHealth(), direction, suppressed);
    }

    public static void clearSuppressed(@Nonnull ComponentAccessor<EntityStore> accessor,
                                       @Nonnull Ref<EntityStore> ref,
                                       int statIndex,
                                       @Nonnull StatChangeDirection direction) {
        // Clearing is a set with false, so it shares the early return when there is no stat map.
        setSuppressed(accessor, ref, statIndex, direction, false);
    }

    public static void clearHealthSuppressed(@Nonnull ComponentAccessor<EntityStore> accessor,
                                             @Nonnull Ref<EntityStore> ref,
                                             @Nonnull StatChangeDirection direction) {
        setHealthSuppressed(accessor, ref, direction, false);
    }

    public static boolean isSuppressed(@Nonnull ComponentAccessor<EntityStore> accessor,
                                       @Nonnull Ref<EntityStore> ref,
                                       int statIndex,
                                       @Nonnull StatChangeDirection direction) {
        EntityStatMap statMap = accessor.getComponent(ref, EntityStatMap.getComponentType());
        if (statMap == null) {
            // A missing stat map reads as not suppressed, which matches the setter doing nothing
            // in that case.
            return false;
        }
        return statMap.isStatChangeSuppressed(statIndex, direction);
    }

    public static boolean isHealthSuppressed(@Nonnull ComponentAccessor<EntityStore> accessor,
                                             @Nonnull Ref<EntityStore> ref,
                                             @Nonnull StatChangeDirection direction) {
        return isSuppressed(accessor, ref, DefaultEntityStatTypes.getHealth(), direction);
    }
}
