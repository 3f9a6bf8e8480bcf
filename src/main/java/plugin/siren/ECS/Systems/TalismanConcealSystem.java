package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.TalismanConcealComponent;
import plugin.siren.Utils.Config.TalismanConfig;
import plugin.siren.Utils.Text;

/**
 * Keeps the concealing talismans' veils in step: while a veil holds, its configured entity effect
 * is put on the user for the veil's remaining time; when the veil fades the effect is lifted and
 * the user told. Once neither veil is left, the conceal component is removed.
 */
public class TalismanConcealSystem extends DelayedEntitySystem<EntityStore> {

    /** Veils run for tens of seconds, so a one-second check is fine-grained enough. */
    private static final float CHECK_INTERVAL_SECONDS = 1.0f;

    private final ComponentType<EntityStore, TalismanConcealComponent> concealComponentType;

    public TalismanConcealSystem(@Nonnull ComponentType<EntityStore, TalismanConcealComponent> concealComponentType) {
        super(CHECK_INTERVAL_SECONDS);
        this.concealComponentType = concealComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(concealComponentType);
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;
        TalismanConcealComponent conceal = archetypeChunk.getComponent(index, concealComponentType);
        if (conceal == null) return;

        long now = System.currentTimeMillis();
        TalismanConfig config = Cultivation.getTalismanConfig().get();
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());

        // ---- breath concealing ----
        if (conceal.isBreathConcealed(now)) {
            if (!conceal.isBreathConcealingShown()) {
                showVeil(commandBuffer, ref, config.getBreathConcealingEntityEffect(),
                        conceal.getBreathConcealingExpiresAtMillis() - now);
                conceal.setBreathConcealingShown(true);
            }
        } else if (conceal.getBreathConcealingExpiresAtMillis() > 0L) {
            liftVeil(commandBuffer, ref, config.getBreathConcealingEntityEffect());
            conceal.clearBreathConcealing();
            if (playerRef != null && playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.breathConcealingFaded"));
            }
        }

        // ---- concealing ----
        if (conceal.isConcealed(now)) {
            if (!conceal.isConcealingShown()) {
                showVeil(commandBuffer, ref, config.getConcealingEntityEffect(),
                        conceal.getConcealingExpiresAtMillis() - now);
                conceal.setConcealingShown(true);
            }
        } else if (conceal.getConcealingExpiresAtMillis() > 0L) {
            liftVeil(commandBuffer, ref, config.getConcealingEntityEffect());
            conceal.clearConcealing();
            if (playerRef != null && playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.concealingFaded"));
            }
        }

        // Nothing left to track: both veils faded (or were never drawn).
        if (conceal.getBreathConcealingExpiresAtMillis() <= 0L && conceal.getConcealingExpiresAtMillis() <= 0L) {
            commandBuffer.tryRemoveComponent(ref, concealComponentType);
        }
    }

    /**
     * Puts the veil's effect on the entity for {@code remainingMillis}, replacing any running copy
     * so a re-used talisman restarts the timer. A blank effect id only keeps the timer.
     */
    private static void showVeil(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                 @Nullable String effectId, long remainingMillis) {
        EntityEffect effect = resolveEffect(effectId);
        EffectControllerComponent controller = commandBuffer.getComponent(ref, EffectControllerComponent.getComponentType());
        if (effect == null || controller == null || remainingMillis <= 0L) return;
        controller.addEffect(ref, effect, remainingMillis / 1000f, OverlapBehavior.OVERWRITE, commandBuffer);
    }

    /** Lifts the veil's effect from the entity, if it is still on. */
    private static void liftVeil(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                 @Nullable String effectId) {
        if (effectId == null || effectId.isBlank()) return;
        int effectIndex = EntityEffect.getAssetMap().getIndex(effectId);
        if (effectIndex == Integer.MIN_VALUE) return;
        EffectControllerComponent controller = commandBuffer.getComponent(ref, EffectControllerComponent.getComponentType());
        if (controller != null) controller.removeEffect(ref, effectIndex, commandBuffer);
    }

    @Nullable
    private static EntityEffect resolveEffect(@Nullable String effectId) {
        if (effectId == null || effectId.isBlank()) return null;
        int effectIndex = EntityEffect.getAssetMap().getIndex(effectId);
        // Integer.MIN_VALUE marks an id the asset map does not know.
        if (effectIndex == Integer.MIN_VALUE) return null;
        return EntityEffect.getAssetMap().getAsset(effectIndex);
    }
}
