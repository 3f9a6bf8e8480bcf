package plugin.siren.Utils.Meridian;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.ECS.Meridian.MeridianInjury;
import plugin.siren.Utils.Text;

/**
 * Shared repair rules for everything that mends Meridian Injuries without curing them outright
 * (the Meridian-Mending Pill, the Meridian Opening Art), and the "deepest injury" choice the
 * Marrow-Cleansing Rite aims at. The deepest injury is the one with the longest recovery time
 * left.
 */
public final class MeridianRepairUtil {

    private MeridianRepairUtil() {
    }

    /** True when the component carries at least one injury; a missing component carries none. */
    public static boolean hasAnyInjury(@Nullable MeridianInjuryComponent component) {
        return component != null && MeridianInjuryManager.countCarried(component) > 0;
    }

    /**
     * The carried injury with the longest recovery time left, or null when none is carried. On a
     * tie the kind declared first in {@link MeridianInjury} wins.
     */
    @Nullable
    public static MeridianInjury deepestCarried(@Nullable MeridianInjuryComponent component) {
        if (component == null) {
            return null;
        }
        MeridianInjury deepest = null;
        float deepestRemaining = 0f;
        for (MeridianInjury injury : MeridianInjury.values()) {
            float remaining = component.getRemainingSeconds(injury);
            if (remaining > deepestRemaining) {
                deepest = injury;
                deepestRemaining = remaining;
            }
        }
        return deepest;
    }

    /**
     * Takes {@code seconds} of recovery time off the deepest injury; whatever is left after it
     * heals spills into the next-deepest, up to {@code maxInjuries} distinct injuries. Healed
     * injuries are cleared and announced. Returns how many injuries were touched. For example,
     * 900 s against injuries with 500 s and 300 s left heals the 500 s one, then the 400 s left
     * over heal the 300 s one too: two touched.
     */
    public static int reduceDeepestFirst(@Nonnull ComponentAccessor<EntityStore> accessor,
                                         @Nonnull Ref<EntityStore> ref,
                                         @Nullable PlayerRef playerRef,
                                         float seconds,
                                         int maxInjuries,
                                         @Nonnull String reason) {
        MeridianInjuryComponent component = MeridianInjuryManager.getIfPresent(accessor, ref);
        if (component == null || seconds <= 0f || maxInjuries <= 0) {
            return 0;
        }
        float budget = seconds;
        int touched = 0;
        while (budget > 0f && touched < maxInjuries) {
            MeridianInjury deepest = deepestCarried(component);
            if (deepest == null) {
                break;
            }
            touched++;
            float remaining = component.getRemainingSeconds(deepest);
            if (remaining > budget) {
                component.setRemainingSeconds(deepest, remaining - budget);
                if (playerRef != null && playerRef.isValid()) {
                    playerRef.sendMessage(Text.of("server.cultivation.meridian.playerMsg.mended")
                            .param("injury", Text.of(deepest.getNameKey()))
                            .param("minutes", MeridianInjuryManager.minutesOf(remaining - budget)));
                }
                budget = 0f;
                break;
            }
            budget -= remaining;
            MeridianInjuryManager.clear(component, deepest);
            if (playerRef != null && playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.meridian.playerMsg.healed")
                        .param("injury", Text.of(deepest.getNameKey())));
            }
        }
        if (touched > 0) {
            Cultivation.LOGGER.atFine().log("Mended %d meridian injuries with %.0f s (%s).", touched, seconds, reason);
            MeridianInjuryManager.refreshHud(accessor, ref);
        }
        return touched;
    }
}
