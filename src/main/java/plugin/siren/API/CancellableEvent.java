package plugin.siren.API;

/**
 * Base of the cancellable {@code Pre…} events of the {@code *Events} classes: a listener that
 * cancels one refuses the action the event announces.
 */
public abstract class CancellableEvent {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
