package plugin.siren.Utils.Treasure;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Text;

public final class RuinRelicRegistry {
    private record Relic(String itemId, float weight) {}

    private static final List<Relic> RELICS = List.of(
        new Relic("Cultivation_Relic_WardstoneShard", 3f),
        new Relic("Cultivation_Relic_HollowedToken",  2f),
        new Relic("Cultivation_Relic_VoidglassShard", 1f)
    );

    private RuinRelicRegistry() {}

    /**
     * Roll a relic using weighted probability.
     * Weights: WardstoneShard 3, HollowedToken 2, VoidglassShard 1.
     * Safe to call from any thread (ThreadLocalRandom).
     */
    @Nonnull
    public static String rollRelic() {
        float total = 0f;
        for (Relic r : RELICS) total += r.weight();

        // nextFloat is in [0, 1), so roll lies in [0, total). With weights 3, 2, 1 the total is 6:
        // a roll of 4.2 leaves 1.2 after WardstoneShard and -0.8 after HollowedToken, which is
        // returned.
        float roll = ThreadLocalRandom.current().nextFloat() * total;
        for (Relic r : RELICS) {
            roll -= r.weight();
            if (roll <= 0f) return r.itemId();
        }
        // Reached only when float rounding leaves roll just above zero after the last subtraction;
        // the last relic takes that case.
        return RELICS.get(RELICS.size() - 1).itemId();
    }

    /**
     * Roll a relic and grant it to the player identified by {@code ref}.
     * Tries the hotbar first; overflow goes to storage.
     * Sends a chat confirmation message to the player.
     *
     * @param accessor component accessor for the player entity
     * @param ref      player entity ref
     * @param playerRef  wrapper for chat message (may be {@code null})
     * @return {@code true} if the relic was fully granted; {@code false} if an inventory is missing or full
     */
    public static boolean rollAndGrant(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nullable PlayerRef playerRef) {

        String itemId = rollRelic();

        InventoryComponent.Hotbar hotbar = accessor.getComponent(
                ref, InventoryComponent.Hotbar.getComponentType());
        // Without a hotbar the grant fails at once and storage is not tried.
        if (hotbar == null) return false;

        ItemStackTransaction tx = hotbar.getInventory().addItemStack(new ItemStack(itemId, 1));

        // The stack holds one item, so any remainder means it did not fit; a fresh single stack is
        // then offered to storage.
        if (tx.getRemainder() != null) {
            InventoryComponent.Storage storage = accessor.getComponent(
                    ref, InventoryComponent.Storage.getComponentType());
            if (storage == null) return false;

            ItemStackTransaction overflow = storage.getInventory().addItemStack(
                    new ItemStack(itemId, 1));
            if (overflow.getRemainder() != null) return false;
        }

        // The message follows only a full grant; every false return above skips it.
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.foundRelic"));
        }

        return true;
    }
}
