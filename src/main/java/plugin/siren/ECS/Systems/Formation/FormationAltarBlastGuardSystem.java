/*
 * Vetoes damage to formation array-eye, anchor and heart blocks whenever at least one altar
 * footprint covers the damaged position, without looking at what dealt the damage. The cheap
 * checks run first (already cancelled, feature disabled, no world), then the FormationManager
 * footprint lookup, and only then the FormationAugmentBridge block-kind checks.
 */
package plugin.siren.ECS.Systems.Formation;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.WorldEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

import plugin.siren.Utils.Formation.Formation;
import plugin.siren.Utils.Formation.FormationAugmentBridge;
import plugin.siren.Utils.Formation.FormationManager;

/**
 * Cancels block damage to an array-eye or anchor/heart block that lies within the footprint of a
 * nearby formation altar.
 */
public class FormationAltarBlastGuardSystem extends WorldEventSystem<EntityStore, DamageBlockEvent> {

    public FormationAltarBlastGuardSystem() {
        // Registers for DamageBlockEvent as a world-level event, so handle receives no entity
        // reference.
        super(DamageBlockEvent.class);
    }

    @Override
    public void handle(@Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull DamageBlockEvent event) {
        // Events cancelled elsewhere are left alone, and a disabled formation feature protects
        // nothing.
        if (event.isCancelled()) return;
        if (!FormationManager.isEnabled()) return;

        World world = store.getExternalData().getWorld();
        if (world == null) return;

        Vector3i target = event.getTargetBlock();

        // No altar footprint nearby means nothing here is protected.
        List<Formation> nearby = FormationManager.getAltarsWithFootprintOf(
                world.getName(), target.x, target.y, target.z, 24);
        if (nearby.isEmpty()) return;

        // isEye only lets the anchor/heart lookup be skipped; both kinds of block are cancelled in
        // the same way.
        boolean isEye = FormationAugmentBridge.isArrayEyeAt(world, target.x, target.y, target.z);
        if (!isEye && !FormationAugmentBridge.isAnchorOrHeartAt(world, target.x, target.y, target.z)) return;

        event.setCancelled(true);
    }
}
