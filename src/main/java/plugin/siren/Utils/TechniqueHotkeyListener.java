package plugin.siren.Utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.interaction.CancelInteractionChain;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChain;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChains;
import com.hypixel.hytale.protocol.packets.inventory.SetActiveSlot;
import com.hypixel.hytale.server.core.universe.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Technique.HotkeyKey;
import plugin.siren.ECS.Technique.HotkeyModifier;
import plugin.siren.Utils.Alchemy.AlchemyTendInput;

/**
 * Watches the interaction chains players send for the key half of a hotkey chord. A hotbar swap
 * (keys 1 to 9) or, with Q-E-R hotkeys on, the drop, use or swap-set interaction (Q, E, R) that
 * arrives while a modifier is armed, and forms a chord the player bound, is taken out of the
 * packet, undone on the client and fired on the world thread. Every other chain is left alone.
 * A Fire Watch prompt gets first look at slot swaps, since its window is the more urgent reader
 * of the same keys.
 */
public class TechniqueHotkeyListener {

    /** Installs the listener on every connection. */
    public void register() {
        PacketHandler.registerInboundFilter(this::onInbound);
    }

    /** Returns true when the packet was emptied and needs no further handling. */
    private boolean onInbound(@Nonnull PacketHandler handler, @Nonnull Object packet) {
        if (!(packet instanceof SyncInteractionChains chains)) {
            return false;
        }
        PlayerRef playerRef = Universe.get().getPlayerByUsername(handler.getPlayerName());
        if (playerRef == null || !playerRef.isValid()) {
            return false;
        }
        if (AlchemyTendInput.mayBeOpen()) {
            AlchemyTendInput.tryConsume(playerRef, chains);
        }
        if (TechniqueManager.isHotkeysEnabled()) {
            interceptChord(playerRef, chains);
        }
        return chains.updates == null || chains.updates.length == 0;
    }

    /** Takes out the first chain that completes a bound chord, if any. */
    private static void interceptChord(@Nonnull PlayerRef playerRef, @Nonnull SyncInteractionChains chains) {
        UUID uuid = playerRef.getUuid();
        HotkeyModifier modifier = TechniqueHotkeys.armedModifier(uuid, System.currentTimeMillis());
        if (modifier == null || chains.updates == null) {
            return;
        }
        for (SyncInteractionChain chain : chains.updates) {
            HotkeyKey key = keyOf(chain);
            if (key == null || !TechniqueHotkeys.isBound(uuid, modifier, key)) {
                continue;
            }
            // One press fires one chord.
            TechniqueHotkeys.disarm(uuid);
            chains.updates = without(chains.updates, chain);
            dispatch(playerRef, chain, modifier, key);
            return;
        }
    }

    /** The key a chain stands for, or null for a chain no hotkey key produces. */
    @Nullable
    private static HotkeyKey keyOf(@Nullable SyncInteractionChain chain) {
        if (chain == null) {
            return null;
        }
        if ((chain.interactionType == InteractionType.SwapFrom || chain.interactionType == InteractionType.SwapTo)
                && chain.data != null) {
            return HotkeyKey.forHotbarSlot(chain.data.targetSlot);
        }
        if (!TechniqueManager.isSimpleKeyHotkeysEnabled()) {
            return null;
        }
        if (chain.interactionType == InteractionType.Drop) {
            return HotkeyKey.Q;
        }
        if (chain.interactionType == InteractionType.Use) {
            return HotkeyKey.E;
        }
        return chain.interactionType == InteractionType.SwapSet ? HotkeyKey.R : null;
    }

    /**
     * On the world thread: tell the client to drop the chain (and, for a swap, to go back to the
     * slot it left), then fire the chord.
     */
    private static void dispatch(@Nonnull PlayerRef playerRef, @Nonnull SyncInteractionChain chain,
                                 @Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            return;
        }
        Store<EntityStore> store = ref.getStore();
        World world = store == null ? null : store.getExternalData().getWorld();
        if (world == null) {
            return;
        }
        world.execute(() -> {
            if (!ref.isValid() || !playerRef.isValid()) {
                return;
            }
            playerRef.getPacketHandler().writeNoCache(new CancelInteractionChain(chain.chainId, chain.forkedId));
            if (!key.isLetterKey()) {
                playerRef.getPacketHandler().writeNoCache(new SetActiveSlot(-1, chain.activeHotbarSlot));
            }
            try {
                TechniqueHotkeys.fire(store, ref, playerRef, modifier, key);
            } catch (Throwable t) {
                Cultivation.LOGGER.atWarning().withCause(t).log(
                        "Hotkey %s+%s threw while firing for %s.", modifier, key, playerRef.getUsername());
            }
        });
    }

    /** A fresh array of every chain except {@code remove}, compared by identity. */
    @Nonnull
    private static SyncInteractionChain[] without(@Nonnull SyncInteractionChain[] updates,
                                                  @Nonnull SyncInteractionChain remove) {
        List<SyncInteractionChain> kept = new ArrayList<>(updates.length);
        for (SyncInteractionChain chain : updates) {
            if (chain != remove) {
                kept.add(chain);
            }
        }
        return kept.toArray(new SyncInteractionChain[0]);
    }
}
