package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * The two concealing veils a talisman can draw over its user - breath concealing (the cultivation
 * aura) and concealing (the body) - each with an absolute expiry in millis. TalismanConcealSystem
 * keeps each veil's entity effect in step and lifts it when the veil fades.
 */
public class TalismanConcealComponent implements Component<EntityStore> {

    public static ComponentType<EntityStore, TalismanConcealComponent> getComponentType() {
        return Cultivation.get().getTalismanConcealComponentType();
    }

    /** The entity's conceal state, attached on first use. */
    @Nonnull
    public static TalismanConcealComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                       @Nonnull Ref<EntityStore> ref) {
        TalismanConcealComponent component = accessor.getComponent(ref, getComponentType());
        if (component == null) {
            component = new TalismanConcealComponent();
            accessor.putComponent(ref, getComponentType(), component);
        }
        return component;
    }

    private long breathConcealingExpiresAtMillis;
    private long concealingExpiresAtMillis;
    /** Whether the system has put each veil's effect on the entity and still has to lift it. */
    private boolean breathConcealingShown;
    private boolean concealingShown;

    /** Starts (or restarts) breath concealing until {@code expiresAtMillis}; timers do not stack. */
    public void activateBreathConcealing(long expiresAtMillis) {
        this.breathConcealingExpiresAtMillis = expiresAtMillis;
        this.breathConcealingShown = false;
    }

    /** Starts (or restarts) concealing until {@code expiresAtMillis}; timers do not stack. */
    public void activateConcealing(long expiresAtMillis) {
        this.concealingExpiresAtMillis = expiresAtMillis;
        this.concealingShown = false;
    }

    /** Forgets a faded breath-concealing veil, so it is reported as faded only once. */
    public void clearBreathConcealing() {
        this.breathConcealingExpiresAtMillis = 0L;
        this.breathConcealingShown = false;
    }

    /** Forgets a faded concealing veil, so it is reported as faded only once. */
    public void clearConcealing() {
        this.concealingExpiresAtMillis = 0L;
        this.concealingShown = false;
    }

    /** Expiry is exclusive: at the expiry millisecond the veil is already gone. */
    public boolean isBreathConcealed(long nowMillis) {
        return nowMillis < breathConcealingExpiresAtMillis;
    }

    public boolean isConcealed(long nowMillis) {
        return nowMillis < concealingExpiresAtMillis;
    }

    public long getBreathConcealingExpiresAtMillis() {
        return breathConcealingExpiresAtMillis;
    }

    public long getConcealingExpiresAtMillis() {
        return concealingExpiresAtMillis;
    }

    public boolean isBreathConcealingShown() {
        return breathConcealingShown;
    }

    public void setBreathConcealingShown(boolean shown) {
        this.breathConcealingShown = shown;
    }

    public boolean isConcealingShown() {
        return concealingShown;
    }

    public void setConcealingShown(boolean shown) {
        this.concealingShown = shown;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        TalismanConcealComponent copy = new TalismanConcealComponent();
        copy.breathConcealingExpiresAtMillis = this.breathConcealingExpiresAtMillis;
        copy.concealingExpiresAtMillis = this.concealingExpiresAtMillis;
        copy.breathConcealingShown = this.breathConcealingShown;
        copy.concealingShown = this.concealingShown;
        return copy;
    }
}
