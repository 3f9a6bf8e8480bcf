package plugin.siren.Utils.CombatDepth;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.CombatDepthEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.CombatDepthConfig;
import plugin.siren.Utils.Text;

/**
 * Grants a spirit stone bonus when the killer's chosen wu xing element
 * counters the victim's chosen element. Stones go to the hotbar, with
 * overflow into storage.
 */
public final class WuxingPvpRewardManager {

    private WuxingPvpRewardManager() {}

    /**
     * Apply the reward if {@code killerDao}'s chosen element counters
     * {@code victimRef}'s chosen element. Fires both {@link
     * CombatDepthEvents.PreWuxingPvpRewardEvent} (cancellable pre-
     * mutation) and {@link CombatDepthEvents.WuxingPvpRewardEvent}
     * (post-mutation) so addons can observe / cancel / mutate the
     * payout amount.
     */
    public static void rewardFor(@Nonnull ComponentAccessor<EntityStore> accessor,
                                 @Nonnull Ref<EntityStore> killerRef,
                                 @Nonnull PlayerRef killerPlayerRef,
                                 @Nonnull DaoComponent killerDao,
                                 @Nonnull Ref<EntityStore> victimRef) {
        CombatDepthConfig cfg = Cultivation.getCombatDepthConfig().get();
        if (!cfg.isWuxingPvpRewardEnabled()) return;

        // A reward needs both sides to have a chosen element. A victim without a DaoComponent
        // counts as having none.
        DaoElement atkElement = killerDao.getChosenElement();
        if (atkElement == null) return;

        DaoComponent victimDao = accessor.getComponent(victimRef, DaoComponent.getComponentType());
        DaoElement defElement = (victimDao == null) ? null : victimDao.getChosenElement();
        if (defElement == null) return;
        if (!atkElement.counters(defElement)) return;

        // Pre-mutation event lets addons cancel or mutate the amount.
        int baseAmount = cfg.getWuxingPvpRewardSpiritStones();
        // Handlers get the configured base amount and may change it; a false result cancels the
        // payout.
        var preEvt = new CombatDepthEvents.PreWuxingPvpRewardEvent(killerRef, killerPlayerRef, baseAmount);
        if (!CombatDepthEvents.firePreWuxingPvpReward(preEvt)) return;

        int amount = preEvt.spiritStones();
        // A zero or negative amount after handlers grants nothing and fires no post event.
        if (amount <= 0) return;

        int grantedAmount = grantSpiritStones(accessor, killerRef, killerPlayerRef, amount);
        // The post event carries the count that actually landed, which can be below the requested
        // amount. It does not fire when nothing landed.
        if (grantedAmount > 0) {
            CombatDepthEvents.fireWuxingPvpReward(
                new CombatDepthEvents.WuxingPvpRewardEvent(killerRef, killerPlayerRef, grantedAmount));
        }
    }

    /**
     * Add {@code amount} spirit stones to the player's hotbar (with
     * overflow into storage if hotbar is full). Returns the actual
     * number landed in the inventory; below {@code amount} when both
     * hotbar and storage were full. The player is notified with the
     * actual count whenever any stones landed.
     */
    private static int grantSpiritStones(@Nonnull ComponentAccessor<EntityStore> accessor,
                                         @Nonnull Ref<EntityStore> ref,
                                         @Nonnull PlayerRef playerRef,
                                         int amount) {
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        // Without a hotbar nothing is granted, not even into storage.
        if (hotbar == null) return 0;

        ItemStack stack = new ItemStack("Cultivation_SpiritStone", amount);
        ItemStackTransaction transaction = hotbar.getInventory().addItemStack(stack);
        ItemStack remainder = transaction.getRemainder();

        int granted;
        // A null remainder means the hotbar took the whole stack.
        if (remainder == null) {
            granted = amount;
        } else {
            // Hotbar couldn't take all of it; spill the remainder into
            // storage so the player still gets paid (or knows how
            // many actually landed via the notification below).
            InventoryComponent.Storage storage = accessor.getComponent(ref, InventoryComponent.Storage.getComponentType());
            if (storage == null) {
                // Without storage only the hotbar's share counts.
                granted = amount - remainder.getQuantity();
            } else {
                ItemStackTransaction storageTxn = storage.getInventory().addItemStack(remainder);
                ItemStack storageRemainder = storageTxn.getRemainder();
                // If amount is 20 and the hotbar leaves 8, and storage then leaves 3,
                // landedInStorage is 5 and granted is 12 + 5 = 17.
                int landedInStorage = (storageRemainder == null) ? remainder.getQuantity() : (remainder.getQuantity() - storageRemainder.getQuantity());
                granted = (amount - remainder.getQuantity()) + landedInStorage;
            }
        }

        // The player is told the landed count, and only when something landed and the PlayerRef is
        // still valid.
        if (granted > 0 && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.combatDepth.playerMsg.wuxingPvpReward")
                .param("stones", String.valueOf(granted)));
        }
        return granted;
    }
}
