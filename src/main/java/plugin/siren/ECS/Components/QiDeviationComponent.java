package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * A player's Qi Deviation (走火入魔): the wall-clock time until which the deviation lasts. Being
 * an absolute time, it keeps running while the player is offline.
 */
public class QiDeviationComponent implements Component<EntityStore> {

    /**
     * Only the end time is persisted; 0 (or any past time) means not deviated.
     */
    public static final BuilderCodec<QiDeviationComponent> CODEC = BuilderCodec.builder(QiDeviationComponent.class, QiDeviationComponent::new)
            .append(new KeyedCodec<>("DeviatedUntilMillis", Codec.LONG),
                    (comp, value) -> comp.deviatedUntilMillis = Math.max(0L, value),
                    comp -> comp.deviatedUntilMillis).add()
            .build();

    private long deviatedUntilMillis;

    /**
     * Not persisted: when the remaining time was last announced.
     */
    private long lastReminderMillis;

    public static ComponentType<EntityStore, QiDeviationComponent> getComponentType() {
        return Cultivation.get().getQiDeviationComponentType();
    }

    public QiDeviationComponent() {
    }

    public QiDeviationComponent(QiDeviationComponent other) {
        this.deviatedUntilMillis = other.deviatedUntilMillis;
        this.lastReminderMillis = other.lastReminderMillis;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new QiDeviationComponent(this);
    }

    /** The end is exclusive: at exactly the end time the deviation is over. */
    public boolean isDeviated(long nowMillis) {
        return nowMillis < deviatedUntilMillis;
    }

    /** Milliseconds left, never negative. */
    public long getRemainingMillis(long nowMillis) {
        return Math.max(0L, deviatedUntilMillis - nowMillis);
    }

    public long getDeviatedUntilMillis() {
        return deviatedUntilMillis;
    }

    public void setDeviatedUntilMillis(long deviatedUntilMillis) {
        this.deviatedUntilMillis = Math.max(0L, deviatedUntilMillis);
    }

    public long getLastReminderMillis() {
        return lastReminderMillis;
    }

    public void setLastReminderMillis(long lastReminderMillis) {
        this.lastReminderMillis = lastReminderMillis;
    }

    /** Ends the deviation, whether or not it was still running. */
    public void clear() {
        this.deviatedUntilMillis = 0L;
        this.lastReminderMillis = 0L;
    }
}
