package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Removes the Tiger and Ape body shapeshifts when the player disconnects.
 */
public final class ShapeshiftManager {

    /**
     * Resolved through the EntityEffect asset map on each call, not cached as an index.
     */
    private static final String TIGER_BODY_EFFECT_ID =
            "Cultivation_Shapeshift_TigerBody";
    private static final String APE_BODY_EFFECT_ID =
            "Cultivation_Shapeshift_ApeBody";

    private ShapeshiftManager() {}

    /**
     * Strips any active shapeshift from {@code ref}. Called on disconnect so
     * a logout doesn't leave the next login in a stale morphed state.
     *
     * <p>Safe to call when the player isn't shapeshifted.
     */
    public static void revertOnDisconnect(@Nonnull ComponentAccessor<EntityStore> store,
                                          @Nonnull Ref<EntityStore> ref) {
        EffectControllerComponent controller =
                store.getComponent(ref, EffectControllerComponent.getComponentType());
        // An entity without an effect controller has no effects to remove.
        if (controller == null) return;
        // The two effects are checked independently, so an entity carrying both loses both.
        removeIfActive(controller, store, ref, TIGER_BODY_EFFECT_ID);
        removeIfActive(controller, store, ref, APE_BODY_EFFECT_ID);
    }

    private static void removeIfActive(@Nonnull EffectControllerComponent controller,
                                       @Nonnull ComponentAccessor<EntityStore> store,
                                       @Nonnull Ref<EntityStore> ref,
                                       @Nonnull String effectId) {
        // Integer.MIN_VALUE means the effect asset isn't loaded, so there is
        // no valid index to remove.
        int idx = EntityEffect.getAssetMap().getIndex(effectId);
        if (idx == Integer.MIN_VALUE) return;
        // Removal runs only for an effect the controller reports as present.
        if (!controller.hasEffect(idx)) return;
        controller.removeEffect(ref, idx, store);
    }
}
