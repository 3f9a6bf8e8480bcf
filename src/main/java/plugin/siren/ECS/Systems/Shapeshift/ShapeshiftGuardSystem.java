/*
 * Cancels a cancellable ECS event on a player entity whenever either of two shapeshift body
 * effects is active, and sends that player a localized restricted notice no more than once per
 * cooldown window. Subclasses supply only the event type, and handle runs its checks in order:
 * already cancelled, valid reference, effect controller present, body effect active. Only then
 * does it cancel. The cooldown map is static, so every guard built on this class shares one
 * timestamp per player UUID, and forget clears that entry.
 */
package plugin.siren.ECS.Systems.Shapeshift;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ICancellableEcsEvent;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Text;

/**
 * Cancels a player's action event while the player carries a shapeshift body effect, and
 * tells the player (at most once per cooldown) that the action is restricted.
 */
public abstract class ShapeshiftGuardSystem<E extends EcsEvent & ICancellableEcsEvent> extends EntityEventSystem<EntityStore, E> {

    /**
     * Only entities with a Player component reach handle, so non-player entities carrying the same
     * effects are not guarded here.
     */
    private static final Query<EntityStore> QUERY = Query.and(Player.getComponentType());

    private static final String TIGER_BODY_EFFECT_ID = "Cultivation_Shapeshift_TigerBody";
    private static final String APE_BODY_EFFECT_ID = "Cultivation_Shapeshift_ApeBody";

    /**
     * With this 3-second window, a notice sent at 10,000 ms silences an attempt at 12,500 ms
     * (difference 2,500). An attempt at 13,000 ms sends again, because a difference of 3,000 is
     * not below the limit.
     */
    private static final long RESTRICTED_MESSAGE_COOLDOWN_MILLIS = 3_000L;

    /** Timestamp of the last "restricted" message per player, for per-player cooldown. */
    private static final Map<UUID, Long> LAST_RESTRICTED_MESSAGE = new ConcurrentHashMap<>();

    protected ShapeshiftGuardSystem(@Nonnull Class<E> eventType) {
        super(eventType);
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull E event
    ) {
        // Already cancelled — nothing for us to do.
        if (event.isCancelled()) {
            return;
        }

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (!ref.isValid()) {
            return;
        }

        // Read through the command buffer; a player without an effect controller cannot hold a
        // body effect, so the action goes ahead.
        EffectControllerComponent effectController = commandBuffer.getComponent(
                ref,
                EffectControllerComponent.getComponentType()
        );
        if (effectController == null || !isShapeshifted(effectController)) {
            return;
        }

        // Cancellation does not depend on the notice, so the action is blocked even when no valid
        // PlayerRef is found to message.
        event.setCancelled(true);

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null && playerRef.isValid()) {
            notifyRestricted(playerRef);
        }
    }

    /**
     * True if either shapeshift body effect is active, checked by effect index against
     * {@link EffectControllerComponent#hasEffect}.
     */
    private static boolean isShapeshifted(@Nonnull EffectControllerComponent effectController) {
        // Both ids are resolved to indices on every call. An id absent from the asset map comes
        // back as Integer.MIN_VALUE, and that form is skipped rather than queried. A tiger match
        // returns before the ape lookup runs.
        int tigerBodyIndex = EntityEffect.getAssetMap().getIndex(TIGER_BODY_EFFECT_ID);
        if (tigerBodyIndex != Integer.MIN_VALUE && effectController.hasEffect(tigerBodyIndex)) {
            return true;
        }

        int apeBodyIndex = EntityEffect.getAssetMap().getIndex(APE_BODY_EFFECT_ID);
        return apeBodyIndex != Integer.MIN_VALUE && effectController.hasEffect(apeBodyIndex);
    }

    private static void notifyRestricted(@Nonnull PlayerRef playerRef) {
        long now = System.currentTimeMillis();
        // The timestamp is written only when a message is actually sent, so repeated blocked
        // attempts inside the window do not extend it.
        Long lastMessageAt = LAST_RESTRICTED_MESSAGE.get(playerRef.getUuid());
        if (lastMessageAt != null && now - lastMessageAt < RESTRICTED_MESSAGE_COOLDOWN_MILLIS) {
            return;
        }

        LAST_RESTRICTED_MESSAGE.put(playerRef.getUuid(), now);
        playerRef.sendMessage(Text.of("server.cultivation.technique.shapeshift.playerMsg.restricted"));
    }

    /** Drops a player's cooldown entry. */
    public static void forget(@Nonnull UUID uuid) {
        // With no stored timestamp, this player's next restricted action sends a notice at once.
        LAST_RESTRICTED_MESSAGE.remove(uuid);
    }
}
