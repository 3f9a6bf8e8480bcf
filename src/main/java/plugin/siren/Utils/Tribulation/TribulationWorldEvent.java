package plugin.siren.Utils.Tribulation;

import com.hypixel.hytale.builtin.adventure.worldevents.WorldEventRecord;
import com.hypixel.hytale.builtin.adventure.worldevents.action.EventStartAction;
import com.hypixel.hytale.builtin.adventure.worldevents.action.EventStopAction;
import com.hypixel.hytale.builtin.adventure.worldevents.component.WorldEventSignal;
import com.hypixel.hytale.builtin.adventure.worldevents.event.WorldEvent;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.BreakthroughConfig;

/**
 * <p>One world event is tracked per ritualist for the life of their ritual:
 * started when the ritual begins ({@link #begin}), signalled at each phase
 * transition ({@link #signal}), and stopped when the ritual ends ({@link #end}).
 * {@link #clearAll} forgets every tracked event on plugin shutdown.
 */
public final class TribulationWorldEvent {

    /** ritualist uuid -> live world-event uuid, tracked so a signal can target the exact running event. */
    private static final Map<UUID, UUID> ACTIVE = new ConcurrentHashMap<>();

    private TribulationWorldEvent() {
    }

    /**
     * Start the tribulation world event for a ritual. No-op when the feature is
     * disabled. A start that comes back {@code null} from {@code startEvent} is
     * logged and the ritual continues without the world-event presentation.
     *
     * @param commandBuffer the live command buffer for this tick
     * @param playerRef     the ritualist
     */
    public static void begin(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                             @Nonnull PlayerRef playerRef) {
        BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
        if (!config.isTribulationWorldEventEnabled()) {
            return;
        }
        // A null result here is handled below rather than failing the ritual.
        WorldEvent started = EventStartAction.startEvent(commandBuffer,
                new WorldEventRecord(null, config.getTribulationWorldEventAssetId(), true));
        if (started == null) {
            Cultivation.LOGGER.atFine().log(
                    "Tribulation world event did not start for %s (asset '%s') - continuing the ritual without the world-event presentation.",
                    playerRef.getUsername(), config.getTribulationWorldEventAssetId());
            return;
        }
        // A second begin for the same ritualist replaces the tracked uuid, and the earlier one is
        // no longer tracked.
        ACTIVE.put(playerRef.getUuid(), started.uuid);
    }

    /**
     * Send {@code phase}'s signal to the running event. A no-op for
     * {@link TribulationPhase#GATHERING} (which has no id), or when the ritual has no
     * tracked event.
     *
     * @param commandBuffer the ritual's command buffer
     * @param ritualRef     the ritualist's ECS ref the signal is invoked on
     * @param playerRef     the ritualist
     * @param phase         the tribulation phase just entered
     */
    public static void signal(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                              @Nonnull Ref<EntityStore> ritualRef,
                              @Nonnull PlayerRef playerRef,
                              @Nonnull TribulationPhase phase) {
        String signalId = phase.getSignalId();
        if (signalId == null) {
            return;
        }
        // Nothing is tracked when the feature was off or the start failed, so the signal is
        // silently dropped.
        UUID eventUuid = ACTIVE.get(playerRef.getUuid());
        if (eventUuid == null) {
            return;
        }
        // The signal carries the tracked event uuid so it is addressed to this ritual's event.
        commandBuffer.invoke(ritualRef, new WorldEventSignal(eventUuid, signalId));
    }

    /**
     * Stop the ritual's running world event. No-op when the ritual has no tracked event.
     *
     * @param commandBuffer the ritual's command buffer
     * @param playerRef     the ritualist
     */
    public static void end(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull PlayerRef playerRef) {
        // Removing before stopping makes a repeated end a no-op.
        UUID eventUuid = ACTIVE.remove(playerRef.getUuid());
        if (eventUuid == null) {
            return;
        }
        // The predicate matches the event whose uuid equals the tracked one.
        EventStopAction.stopEvent(commandBuffer, eventUuid, (event, id) -> event.uuid.equals(id));
    }

    /** Forget every tracked event on plugin shutdown. */
    public static void clearAll() {
        // Clears tracking only. This call stops no running event.
        ACTIVE.clear();
    }
}
