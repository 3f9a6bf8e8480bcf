package plugin.siren.Utils.WeaponSpirit;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationEvents;
import plugin.siren.API.DuelEvents;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.WeaponSpiritConfig;
import plugin.siren.Utils.LifeBound.LifeBoundManager;

/**
 * One-time event hook wiring for the Weapon Spirit devotion engine.
 * Subscribes to three host-API events and credits the appropriate
 * spirit's devotion ledger entry:
 *
 * <ol>
 *   <li>{@link CultivationEvents#onBreakthrough}: +{@code WeaponSpiritDevotionPerBreakthrough}
 *       to a held awakened spirit owned by the player.</li>
 *   <li>{@link DuelEvents#onDuelEnd} + matching
 *       {@link DuelEvents#onDuelPayout}: when the player wins a duel
 *       with at least {@code WeaponSpiritDevotionDuelMinStake} stake
 *       AND the per-spirit duel-win cooldown has lapsed,
 *       +{@code WeaponSpiritDevotionPerDuelWin}. The throttle in
 *       {@link WeaponSpiritDevotionLedger#creditDuelWin} swallows
 *       over-cooldown calls.</li>
 * </ol>
 *
 * <p>Throttling rules live in {@link WeaponSpiritDevotionLedger}; this
 * class only wires events to credit calls.</p>
 */
public final class WeaponSpiritDevotionHooks {

    private WeaponSpiritDevotionHooks() {
    }

    /**
     * Pending duel-win capture: between {@link DuelEvents#onDuelEnd} and
     * {@link DuelEvents#onDuelPayout} the winner's spirit id is stashed
     * here so the payout callback can validate the stake size before
     * crediting. Captures older than the TTL are discarded on payout.
     */
    private record PendingDuelWin(@Nonnull String spiritId, long capturedAtMillis) {
    }

    /**
     * Keyed by winner UUID, so a second duel end before its payout overwrites the first capture.
     * The only removal in this class is the payout lookup, which consumes the entry.
     */
    private static final Map<UUID, PendingDuelWin> PENDING_DUEL_WINS = new ConcurrentHashMap<>();
    /**
     * A payout that arrives more than 60,000 ms after its capture is dropped. A gap of exactly
     * 60,000 ms still counts, because the check uses a strict greater-than.
     */
    private static final long PENDING_DUEL_WIN_TTL_MILLIS = 60_000L;

    /**
     * Wire the three host-API subscribers.
     */
    public static void register() {
        CultivationEvents.onBreakthrough(WeaponSpiritDevotionHooks::onBreakthrough);
        DuelEvents.onDuelEnd(WeaponSpiritDevotionHooks::onDuelEnd);
        DuelEvents.onDuelPayout(WeaponSpiritDevotionHooks::onDuelPayout);
    }

    // ---------------------------------------------------------------
    // Breakthrough
    // ---------------------------------------------------------------

    /**
     * Credit the player's held awakened spirit by the configured
     * breakthrough rate and let the spirit voice the moment. No-op when:
     *   <ul>
     *     <li>the entity or player reference is missing or invalid</li>
     *     <li>the config master switch is off</li>
     *     <li>no held stack is found, or the player doesn't own it</li>
     *     <li>the held stack is not an awakened spirit with an id</li>
     *   </ul>
     */
    private static void onBreakthrough(@Nonnull CultivationEvents.BreakthroughEvent event) {
        Ref<EntityStore> ref = event.ref();
        if (ref == null || !ref.isValid()) {
            return;
        }
        // Config is fetched on every event, so flipping the master switch applies to the next
        // event without re-registering.
        WeaponSpiritConfig config = Cultivation.getWeaponSpiritConfig().get();
        if (!config.isWeaponSpiritEnabled()) {
            return;
        }
        PlayerRef playerRef = event.player();
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        Store<EntityStore> store = ref.getStore();
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
        if (held == null) {
            return;
        }
        // Ownership is checked against the player from the event, so holding someone else's spirit
        // earns nothing.
        if (!WeaponSpiritManager.isOwner(held.stack(), playerRef)) {
            return;
        }
        WeaponSpiritMetadata meta = WeaponSpiritManager.readMetadata(held.stack());
        // A blank id would be ignored by the ledger anyway; stopping here also keeps the voice
        // line from firing.
        if (meta == null || !meta.isAwakened() || meta.getSpiritId().isBlank()) {
            return;
        }
        WeaponSpiritDevotionLedger.creditBreakthrough(meta.getSpiritId(),
            config.getWeaponSpiritDevotionPerBreakthrough());
        WeaponSpiritVoice.breakthroughWitnessed(playerRef, meta, event.newRealm(), config);
    }

    // ---------------------------------------------------------------
    // Duel-win — two-step capture-then-credit through DuelEnd + Payout
    // ---------------------------------------------------------------

    /**
     * Stash the winner's spirit id in {@link #PENDING_DUEL_WINS} on the
     * duel-end event. The matching payout callback either credits or
     * discards based on the stake size.
     *
     * <p>Voided outcomes are dropped immediately.</p>
     */
    private static void onDuelEnd(@Nonnull DuelEvents.DuelEndEvent event) {
        // Voided duels never leave a capture, so their payout finds nothing to credit.
        if (event.reason() == DuelEvents.DuelEndReason.VOIDED) {
            return;
        }
        WeaponSpiritConfig config = Cultivation.getWeaponSpiritConfig().get();
        if (!config.isWeaponSpiritEnabled()) {
            return;
        }
        // The winner must be online and valid when the duel ends; otherwise no capture is
        // recorded.
        PlayerRef winnerPlayerRef = Universe.get().getPlayer(event.winner());
        if (winnerPlayerRef == null || !winnerPlayerRef.isValid()) {
            return;
        }
        Ref<EntityStore> ref = winnerPlayerRef.getReference();
        if (ref == null || !ref.isValid()) {
            return;
        }
        // Hop into the winner's world before reading inventory.
        hopToOwnWorld(ref, () -> {
            // The task runs later on the world thread, so the refs are checked again; either may
            // have gone invalid since they were queued.
            if (!ref.isValid() || !winnerPlayerRef.isValid()) {
                return;
            }
            Store<EntityStore> store = ref.getStore();
            LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
            if (held == null) {
                return;
            }
            if (!WeaponSpiritManager.isOwner(held.stack(), winnerPlayerRef)) {
                return;
            }
            WeaponSpiritMetadata meta = WeaponSpiritManager.readMetadata(held.stack());
            if (meta == null || !meta.isAwakened() || meta.getSpiritId().isBlank()) {
                return;
            }
            // The capture is written only once the queued task has run. A payout handled before
            // that finds no entry and credits nothing.
            PENDING_DUEL_WINS.put(event.winner(),
                new PendingDuelWin(meta.getSpiritId(), System.currentTimeMillis()));
        });
    }

    /**
     * Resolve the pending duel-win capture against the payout: credit
     * the spirit only when the capture is fresh, the stake meets the
     * configured minimum AND the per-spirit cooldown timer is satisfied
     * (the ledger throttle handles the latter).
     */
    private static void onDuelPayout(@Nonnull DuelEvents.DuelPayoutEvent event) {
        WeaponSpiritConfig config = Cultivation.getWeaponSpiritConfig().get();
        if (!config.isWeaponSpiritEnabled()) {
            return;
        }
        // Removing rather than reading means each capture is used at most once, even when a later
        // check rejects it.
        PendingDuelWin pending = PENDING_DUEL_WINS.remove(event.winner());
        if (pending == null) {
            return;
        }
        if (System.currentTimeMillis() - pending.capturedAtMillis() > PENDING_DUEL_WIN_TTL_MILLIS) {
            return;
        }
        if (event.amount() < config.getWeaponSpiritDevotionDuelMinStake()) {
            return;
        }
        // Minutes are converted to milliseconds, for example 2.5 becomes 150,000. A zero or
        // negative setting disables the ledger throttle.
        long cooldownMillis = (long) (config.getWeaponSpiritDevotionDuelCooldownMinutes() * 60_000.0f);
        // The accepted/blocked result is ignored; a win inside the cooldown is silently dropped.
        WeaponSpiritDevotionLedger.creditDuelWin(pending.spiritId(),
            config.getWeaponSpiritDevotionPerDuelWin(), cooldownMillis);
    }

    // ---------------------------------------------------------------
    // World-thread hop
    // ---------------------------------------------------------------

    private static void hopToOwnWorld(@Nonnull Ref<EntityStore> ref, @Nonnull Runnable task) {
        Store<EntityStore> store = ref.getStore();
        // Without a world the task is never queued, and no capture is recorded.
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }
        world.execute(task);
    }
}
