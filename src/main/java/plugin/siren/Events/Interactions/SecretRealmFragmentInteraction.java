/*
 * Opens a secret realm when a fragment is used, centred on the chunk the player stands in.
 * firstRun resolves the player's entity, world and position, then turns the position into chunk
 * coordinates and asks SecretRealmManager.openFromFragment for an outcome. Only OPENED spawns the
 * burst, removes one fragment through consumeFragment and reports the realm and its duration.
 * Every other listed outcome sends its own message and leaves the stack alone. A missing entity,
 * buffer, player, world or transform ends the use without a message.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Realm.SecretRealmTier;
import plugin.siren.Utils.Text;

/**
 * Shatters a Realm Fragment: a secret realm opens at once, centred on the chunk the player stands
 * in. The fragment is spent only when the realm actually opens; every refusal keeps it.
 */
public class SecretRealmFragmentInteraction extends SimpleInstantInteraction {

    /** Burst spawned where the fragment shatters. */
    private static final String SHATTER_PARTICLE_ID = "Cultivation_QiGathering";

    /**
     * Declares no keys of its own, so only the base interaction fields are decoded.
     */
    public static final BuilderCodec<SecretRealmFragmentInteraction> CODEC =
            BuilderCodec.builder(
                            SecretRealmFragmentInteraction.class,
                            SecretRealmFragmentInteraction::new,
                            SimpleInstantInteraction.CODEC
                    )
                    .documentation("Shatters a Realm Fragment, opening a secret realm around the player.")
                    .build();

    @Override
    protected void firstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {

        Ref<EntityStore> ref = context.getEntity();
        if (ref == null || !ref.isValid()) return;

        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        World world = commandBuffer.getExternalData().getWorld();
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (world == null || transform == null) return;
        Vector3d pos = transform.getPosition();
        // Flooring before the int cast keeps negative positions in the right block: x = -0.5
        // floors to -1, while a bare cast would give 0 and could pick the neighbouring chunk.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));

        // The manager alone decides whether this spot and world allow a realm, so any new refusal
        // reason needs its own case below to reach the player.
        SecretRealmManager.FragmentResult result = SecretRealmManager.openFromFragment(world.getName(), chunkX, chunkZ, playerRef);
        switch (result) {
            case OPENED -> {
                // The position is copied so the effect gets its own vector rather than the
                // transform's.
                ParticleUtil.spawnParticleEffect(SHATTER_PARTICLE_ID, new Vector3d(pos), commandBuffer);
                // Consumed only after the realm exists, so a refusal can never cost the player a
                // fragment.
                consumeFragment(context);
                // The minutes shown are the configured duration with negatives clamped to 0 and
                // then rounded, so 29.6 reads as 30.
                playerRef.sendMessage(Text.of("server.cultivation.secretRealm.playerMsg.fragmentOpened")
                        .param("realm", Text.of(SecretRealmTier.SECRET_REALM.getTranslationKey()))
                        .param("minutes", Math.round(Math.max(0f, Cultivation.getSecretRealmConfig().get().getDurationMinutes()))));
            }
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.secretRealm.playerMsg.disabled"));
            case NOT_HERE -> playerRef.sendMessage(Text.of("server.cultivation.secretRealm.playerMsg.fragmentNotHere"));
            case INSIDE_REALM -> playerRef.sendMessage(Text.of("server.cultivation.secretRealm.playerMsg.fragmentInsideRealm"));
            case WORLD_FULL -> playerRef.sendMessage(Text.of("server.cultivation.secretRealm.playerMsg.fragmentWorldFull"));
            case PROTECTED -> playerRef.sendMessage(Text.of("server.cultivation.secretRealm.playerMsg.fragmentProtected"));
        }
    }

    /** Removes one fragment from the held stack. */
    private static void consumeFragment(@Nonnull InteractionContext context) {
        ItemStack heldItem = context.getHeldItem();
        ItemContainer heldItemContainer = context.getHeldItemContainer();
        // With no held item or container nothing is removed, yet the realm has already opened by
        // this point.
        if (heldItem == null || heldItemContainer == null) return;
        // Exactly one item is taken from the held slot, whose index the container takes as a
        // short.
        ItemStackSlotTransaction remove = heldItemContainer.removeItemStackFromSlot(
                (short) context.getHeldItemSlot(), heldItem, 1);
        // Only on success is the context's held item replaced with the slot's new contents. A
        // failed removal leaves both the slot and the context unchanged.
        if (remove.succeeded()) {
            context.setHeldItem(remove.getSlotAfter());
        }
    }
}
