package plugin.siren.Commands.Cultivation.Admin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Text;

/**
 * Resolves who an admin command acts on, the caller ({@link #onSelf}) or a named player
 * ({@link #onPlayer}), and runs the action on that player's world thread with their store and
 * entity ref.
 */
public final class AdminTarget {

    /** What an admin command does to its resolved target. */
    @FunctionalInterface
    public interface Action {
        void apply(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                   @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef target, boolean targetingSelf);
    }

    /**
     * Static helpers only, never instantiated.
     */
    private AdminTarget() {
    }

    /**
     * Targets the caller. A console caller has no entity, so it is told to use the
     * {@code player} variant instead.
     */
    @Nonnull
    public static CompletableFuture<Void> onSelf(@Nonnull CommandContext context, @Nonnull Action action) {
        if (!context.isPlayer()) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.playerOnly"));
            return CompletableFuture.completedFuture(null);
        }
        Ref<EntityStore> ref = context.senderAsPlayerRef();
        if (ref == null || !ref.isValid()) {
            return CompletableFuture.completedFuture(null);
        }
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        return CompletableFuture.runAsync(() -> {
            // Re-read on the world thread: the player may have left since the command was typed.
            if (!ref.isValid()) {
                return;
            }
            PlayerRef self = store.getComponent(ref, PlayerRef.getComponentType());
            if (self == null) {
                return;
            }
            action.apply(context, store, ref, self, true);
        }, world);
    }

    /**
     * Targets {@code target}. An offline target is reported to the caller by name. The action is
     * told whether the caller named themselves, so it can skip the separate confirmation.
     */
    @Nonnull
    public static CompletableFuture<Void> onPlayer(@Nonnull CommandContext context, @Nullable PlayerRef target,
                                                   @Nonnull Action action) {
        Ref<EntityStore> ref = target == null ? null : target.getReference();
        if (target == null || !target.isValid() || ref == null || !ref.isValid()) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.targetOffline")
                    .param("player", target == null ? "?" : target.getUsername()));
            return CompletableFuture.completedFuture(null);
        }
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        return CompletableFuture.runAsync(() -> {
            if (!ref.isValid()) {
                return;
            }
            action.apply(context, store, ref, target, isSender(context, store, target));
        }, world);
    }

    /**
     * Whether the command's sender is {@code target} itself. Runs on the thread of {@code store}, the
     * target's store, so a sender in another world is read from no other store.
     */
    private static boolean isSender(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                                    @Nonnull PlayerRef target) {
        if (!context.isPlayer()) {
            return false;
        }
        Ref<EntityStore> senderRef = context.senderAsPlayerRef();
        if (senderRef == null || !senderRef.isValid() || senderRef.getStore() != store) {
            return false;
        }
        PlayerRef sender = senderRef.getStore().getComponent(senderRef, PlayerRef.getComponentType());
        return sender != null && sender.getUuid().equals(target.getUuid());
    }
}
