package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.WorldEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

import plugin.siren.Utils.Beast.SpiritDen;
import plugin.siren.Utils.Beast.SpiritDenHearthGuard;
import plugin.siren.Utils.Beast.SpiritDenManager;

/**
 * Cancels world-level block damage (blasts) to a registered Spirit Den hearth while hearth
 * protection is on. A blast has no player behind it, so nobody is exempt here; a keeper who wants
 * the hearth gone breaks it by hand, which SpiritDenBreakGuardSystem lets through.
 */
public class SpiritDenBlastGuardSystem extends WorldEventSystem<EntityStore, DamageBlockEvent> {

    public SpiritDenBlastGuardSystem() {
        super(DamageBlockEvent.class);
    }

    @Override
    public void handle(@Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull DamageBlockEvent event) {
        // Already-cancelled damage, or dens switched off, leaves the event untouched.
        if (event.isCancelled()) return;
        if (!SpiritDenManager.isEnabled()) return;
        if (!SpiritDenHearthGuard.HEARTH_BLOCK_ID.equals(event.getBlockType().getId())) return;

        World world = store.getExternalData().getWorld();
        if (world == null) return;

        Vector3i target = event.getTargetBlock();
        // Null when protection is off or no den is registered at this hearth, which then takes
        // damage as normal.
        SpiritDen den = SpiritDenHearthGuard.findProtectedDen(world.getName(), target.x, target.y, target.z);
        if (den == null) return;

        event.setCancelled(true);
    }
}
