package com.hypixel.hytale.server.core.command.system.basecommands;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

/**
 * A command only players can run. It runs as a task on the sender's world (on its next tick),
 * with the sender's entity, store and world at hand.
 */
public abstract class AbstractPlayerCommand extends AbstractCommand {

	protected AbstractPlayerCommand(String name, String description) {
		super(name, description);
	}

	protected AbstractPlayerCommand(String description) {
		super(description);
	}

	protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
			PlayerRef playerRef, World world);

	@Override
	protected final CompletableFuture<Void> execute(CommandContext context) {
		if (!context.isPlayer()) {
			context.sendMessage(Message.raw("Only a player can run " + getFullName() + "."));
			return CompletableFuture.completedFuture(null);
		}
		PlayerRef playerRef = context.senderAs(PlayerRef.class);
		Ref<EntityStore> ref = playerRef.getReference();
		if (ref == null || !ref.isValid()) {
			context.sendMessage(Message.raw("You are not in a world."));
			return CompletableFuture.completedFuture(null);
		}
		Store<EntityStore> store = ref.getStore();
		World world = store.getExternalData().getWorld();
		return CompletableFuture.runAsync(() -> execute(context, store, ref, playerRef, world), world);
	}
}
