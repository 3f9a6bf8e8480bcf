package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.WeaponSpiritConfig;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritManager;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritPerkManager;

/**
 * Keeps each player's weapon-spirit perk snapshot in step with what they hold: when the held
 * stack changes (a swap, or the same blade's spirit levelling), the snapshot is recomputed, so a
 * perk never outlives the weapon that grants it. A spirit taken back in hand goes through the
 * re-equip hook first, which writes any Devotion lost to neglect.
 */
public class WeaponSpiritPerkRefreshSystem extends DelayedEntitySystem<EntityStore> {

    /** How often held stacks are compared, in seconds. */
    private static final float INTERVAL_SECONDS = 0.5f;

    /** The stack each player held at the last check; weak so departed players drop out. */
    private final Map<Ref<EntityStore>, ItemStack> lastHeld = new WeakHashMap<>();

    public WeaponSpiritPerkRefreshSystem() {
        super(INTERVAL_SECONDS);
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(PlayerRef.getComponentType());
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(commandBuffer, ref);
        ItemStack stack = held == null ? null : held.stack();
        // Stacks compare by item and metadata, so a spirit's growth on the same blade counts too.
        if (lastHeld.containsKey(ref) && Objects.equals(lastHeld.get(ref), stack)) {
            return;
        }
        WeaponSpiritConfig config = Cultivation.getWeaponSpiritConfig().get();
        PlayerRef owner = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        // A spirit taken back in hand (not the same blade growing there) catches up on its neglect.
        if (stack != null && owner != null
                && !WeaponSpiritManager.getSpiritId(stack).equals(WeaponSpiritManager.getSpiritId(lastHeld.get(ref)))) {
            ItemStack kept = WeaponSpiritManager.noticeReequip(stack, owner, config);
            if (kept != stack) {
                held.container().replaceItemStackInSlot(held.slot(), stack, kept);
                stack = kept;
            }
        }
        lastHeld.put(ref, stack);
        WeaponSpiritPerkManager.refresh(commandBuffer, ref, config);
    }
}
