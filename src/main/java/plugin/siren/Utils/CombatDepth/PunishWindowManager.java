/*
 * Opens a timed punish window on a defender, tagged with the opener and a bonus percent. The two
 * public entry points pull either the interrupt or the counter-hit bonus and duration from
 * CombatDepthConfig and pass them to open. open checks the enable flag, the opener and that both
 * values are positive. It then creates the defender's PunishWindowComponent if absent and sets it
 * with an absolute deadline.
 */
package plugin.siren.Utils.CombatDepth;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.PunishWindowComponent;
import plugin.siren.Utils.Config.CombatDepthConfig;

/**
 * Opens punish windows on a defender, either from an interrupt or
 * from a counter hit, using the bonus and duration from the combat
 * depth config.
 */
public final class PunishWindowManager {

    private PunishWindowManager() {}

    /** Open a punish window on {@code defenderRef} via the interrupt path. */
    public static void openFromInterrupt(@Nonnull ComponentAccessor<EntityStore> accessor,
                                         @Nonnull Ref<EntityStore> defenderRef,
                                         @Nullable UUID openerUuid) {
        CombatDepthConfig cfg = config();
        open(accessor, defenderRef, openerUuid,
            cfg.getPunishWindowInterruptBonusPercent(),
            cfg.getPunishWindowInterruptDurationSeconds());
    }

    /** Open a punish window on {@code defenderRef} via the counter-hit path. */
    public static void openFromCounterHit(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> defenderRef,
                                          @Nullable UUID openerUuid) {
        CombatDepthConfig cfg = config();
        open(accessor, defenderRef, openerUuid,
            cfg.getPunishWindowCounterHitBonusPercent(),
            cfg.getPunishWindowCounterHitDurationSeconds());
    }

    private static void open(@Nonnull ComponentAccessor<EntityStore> accessor,
                             @Nonnull Ref<EntityStore> defenderRef,
                             @Nullable UUID openerUuid,
                             float bonusPercent,
                             float durationSeconds) {
        // open re-reads the config itself, so the enable flag gates both paths even though the
        // callers already fetched their values.
        if (!config().isPunishWindowEnabled()) return;
        // A window needs an opener to attribute it to; a null UUID opens nothing.
        if (openerUuid == null) return;
        // A zero or negative bonus or duration in the config turns off that path alone.
        if (bonusPercent <= 0f || durationSeconds <= 0f) return;

        PunishWindowComponent w = accessor.getComponent(defenderRef, PunishWindowComponent.getComponentType());
        // The component is created on the first window and reused afterwards, so later calls
        // overwrite the existing instance through w.open.
        if (w == null) {
            w = new PunishWindowComponent();
            accessor.putComponent(defenderRef, PunishWindowComponent.getComponentType(), w);
        }
        // The deadline is wall-clock milliseconds, e.g. 2.5 s adds 2500 ms; the cast truncates any
        // fractional millisecond.
        long deadline = System.currentTimeMillis() + (long) (durationSeconds * 1000f);
        w.open(openerUuid, deadline, bonusPercent);
    }

    @Nonnull
    private static CombatDepthConfig config() {
        // The config holder is read on every call rather than cached in this class.
        return Cultivation.getCombatDepthConfig().get();
    }
}
