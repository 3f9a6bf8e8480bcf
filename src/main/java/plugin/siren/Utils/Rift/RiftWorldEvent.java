package plugin.siren.Utils.Rift;

import com.hypixel.hytale.builtin.adventure.worldevents.WorldEventRecord;
import com.hypixel.hytale.builtin.adventure.worldevents.action.EventStartAction;
import com.hypixel.hytale.builtin.adventure.worldevents.action.EventStopAction;
import com.hypixel.hytale.builtin.adventure.worldevents.component.WorldEventSignal;
import com.hypixel.hytale.builtin.adventure.worldevents.event.WorldEvent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.RiftConfig;

/**
 * Bridges a Void Rift's lifecycle onto the configured world-event asset: {@link #begin} starts an event
 * for a rift, {@link #signal} fires the signal of a rift phase on it, and {@link #end} stops it.
 * The started event's UUID is tracked per rift id in {@link #ACTIVE}.
 */
public final class RiftWorldEvent {
    /** riftId -&gt; UUID of the world event started for that rift. */
    private static final Map<String, UUID> ACTIVE = new ConcurrentHashMap<>();

    private RiftWorldEvent() {
    }

    /**
     * Starts the world event for this rift. No-op when the feature is disabled; if the event does not start,
     * the rift continues without it.
     */
    public static void begin(@Nonnull Store<EntityStore> store, @Nonnull String riftId) {
        RiftConfig config = Cultivation.getRiftConfig().get();
        if (!config.isRiftWorldEventEnabled()) {
            return;
        }
        WorldEvent started = EventStartAction.startEvent(store, new WorldEventRecord(null, config.getRiftWorldEventAssetId(), true));
        if (started == null) {
            Cultivation.LOGGER.atFine().log("Void Rift %s: world event did not start (asset '%s') - continuing the rift without the world-event presentation.", riftId, config.getRiftWorldEventAssetId());
            return;
        }
        // Replaces any UUID already tracked for this rift id. Only the latest event is signalled
        // or stopped afterwards.
        ACTIVE.put(riftId, started.uuid);
    }

    /**
     * Fires the world-event signal for the given phase on this rift's event. No-op if this rift has no
     * event instance or the phase has no signal.
     */
    public static void signal(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> anchorRef, @Nonnull String riftId,
                              @Nonnull RiftPhase phase) {
        String signalId = phase.getSignalId();
        if (signalId == null) {
            return;
        }
        UUID eventUuid = ACTIVE.get(riftId);
        // There is no entry when the feature was off, the event failed to start, or end already
        // ran. The signal is then dropped.
        if (eventUuid == null) {
            return;
        }
        // anchorRef is only the entity the signal is invoked on; the target event is chosen by
        // eventUuid.
        store.invoke(anchorRef, new WorldEventSignal(eventUuid, signalId));
    }

    /**
     * Stops this rift's event instance. The predicate matches by UUID so only this rift's event is stopped.
     */
    public static void end(@Nonnull Store<EntityStore> store, @Nonnull String riftId) {
        // The entry is removed first, so a second end for the same rift is a no-op.
        UUID eventUuid = ACTIVE.remove(riftId);
        if (eventUuid == null) {
            return;
        }
        EventStopAction.stopEvent(store, eventUuid, (event, id) -> event.uuid.equals(id));
    }

    /** Forgets all tracked event instances. */
    public static void clearAll() {
        // Entries are dropped without stopping their events.
        ACTIVE.clear();
    }
}
