package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * Something an item or block does when used. Interaction types are registered by id in
 * {@link #CODEC}; item assets name them with their settings, which the type's codec reads.
 */
public abstract class Interaction {
	public static final CodecMapCodec<Interaction> CODEC = new CodecMapCodec<>();

	/**
	 * An interaction of the type registered as {@code id}, with the settings in {@code config}
	 * (the type's defaults for keys it lacks); null when no such type is registered.
	 */
	@Nullable
	public static Interaction create(@Nonnull String id, @Nullable JsonObject config) {
		if (CODEC.getCodec(id) == null) return null;
		return CODEC.decode(id, config == null ? new JsonObject() : config);
	}

	/**
	 * Runs the interaction type registered as {@code id} (default settings) for {@code ref}, with
	 * the item in its active hotbar slot in hand; changes go through a command buffer applied at
	 * the end. Returns false when no such type is registered.
	 */
	public static boolean runForEntity(@Nonnull String id, @Nonnull InteractionType type, @Nonnull Ref<EntityStore> ref,
			@Nonnull CooldownHandler cooldownHandler) {
		return runForEntity(id, null, type, ref, cooldownHandler);
	}

	/** {@link #runForEntity(String, InteractionType, Ref, CooldownHandler)} with the item asset's settings. */
	public static boolean runForEntity(@Nonnull String id, @Nullable JsonObject config, @Nonnull InteractionType type,
			@Nonnull Ref<EntityStore> ref, @Nonnull CooldownHandler cooldownHandler) {
		Interaction interaction = create(id, config);
		if (interaction == null) return false;
		Store<EntityStore> store = ref.getStore();
		InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
		CommandBuffer<EntityStore> buffer = new CommandBuffer<>(store);
		InteractionContext context = hotbar == null
				? new InteractionContext(ref, buffer, null, -1, null)
				: new InteractionContext(ref, buffer, hotbar.getInventory(), hotbar.getActiveSlot(), hotbar.getActiveItem());
		interaction.run(type, context, cooldownHandler);
		buffer.flush();
		return true;
	}

	/** Runs the interaction once for the context's entity. */
	public void run(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
		this.firstRun(type, context, cooldownHandler);
	}

	/** What happens on the first (here: only) tick of the interaction. */
	protected abstract void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
			@Nonnull CooldownHandler cooldownHandler);
}
