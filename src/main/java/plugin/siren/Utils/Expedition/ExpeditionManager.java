package plugin.siren.Utils.Expedition;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Text;

/**
 * Owns the runtime state of the beast expedition system. Players send their
 * bonded beast away for a fixed real-world duration and later claim the
 * rewards: typed items, an optional manual drop, and beast XP.
 *
 * <ul>
 *   <li>Timers are wall-clock ({@code sentAt + durationMillis}) and run with
 *       the server off.</li>
 *   <li>Ledger-first persistence — entries are persisted the moment they are
 *       added or mutated, and delivery progress is recorded per entry.</li>
 *   <li>Settle-on-join — entries whose type is gone or whose beast no longer
 *       matches are removed and the player is told on join.</li>
 * </ul>
 */
public final class ExpeditionManager {

    private ExpeditionManager() {
    }

    /**
     * Outcome of a {@link #send} attempt.
     */
    public enum SendResult {
        DISABLED, ALREADY_AWAY, NO_BEAST, FAMILIAR_INELIGIBLE, UNKNOWN_TYPE, SUCCESS
    }

    public enum ClaimResultKind {
        DISABLED, NO_EXPEDITION, NOT_READY, TYPE_GONE, SUCCESS
    }

    /**
     * Everything a claim produced, for the caller to render.
     */
    public record ClaimOutcome(@Nonnull ClaimResultKind kind, @Nullable ExpeditionType type,
                               @Nullable String rewardItemId, int itemsDelivered, int itemsHeldBack,
                               boolean manualDelivered, boolean manualHeldBack,
                               boolean xpGrantedThisCall, float xpAmount,
                               boolean fullyComplete, long remainingMillis) {
    }

    // ── State ────────────────────────────────────────────────────────────

    private static final List<ExpeditionType> TYPES = new CopyOnWriteArrayList<>();
    private static Config<ExpeditionsData> dataFile;
    private static final List<Expedition> EXPEDITIONS = new CopyOnWriteArrayList<>();

    /**
     * Registers the built-in expedition types and loads the ledger.
     */
    public static void init(@Nonnull Config<ExpeditionsData> file) {
        // Types must be registered before the ledger loads, because the sweep below drops every
        // entry whose type is not yet registered. A type registered only after init is not seen by
        // this sweep.
        registerBuiltInTypes();
        dataFile = file;
        EXPEDITIONS.clear();
        EXPEDITIONS.addAll(Arrays.asList(file.get().getExpeditions()));
        Cultivation.LOGGER.atInfo().log("Loaded %d beast expedition(s).", EXPEDITIONS.size());
        // Does nothing while the system is disabled, so type-gone entries loaded then stay until a
        // later sweep, claim or join.
        sweep(System.currentTimeMillis());
    }

    private static void registerBuiltInTypes() {
        registerType(ExpeditionType.forageTheMistyVale());
        registerType(ExpeditionType.huntTheRidge());
        registerType(ExpeditionType.delveTheOldCavern());
    }

    public static boolean isEnabled() {
        return BeastManager.isEnabled() && Cultivation.getBeastConfig().get().isExpeditionsEnabled();
    }

    // ── Type registry ────────────────────────────────────────────────────

    /**
     * Registers (or replaces the same-id) expedition type. A replacement moves
     * to the end of the registry, and every active expedition referencing the
     * id is rendered and paid under the new definition.
     */
    public static synchronized void registerType(@Nullable ExpeditionType type) {
        // Null, id-less or blank-id types are ignored silently.
        if (type == null || type.getId() == null || type.getId().isBlank()) {
            return;
        }
        // Ids are compared case-insensitively. The replacement is appended, so it now comes after
        // the other types in the first-match scan of getType.
        TYPES.removeIf(t -> t.getId().equalsIgnoreCase(type.getId()));
        TYPES.add(type);
    }

    @Nonnull
    public static List<ExpeditionType> getAllTypes() {
        return new ArrayList<>(TYPES);
    }

    @Nullable
    public static ExpeditionType getType(@Nullable String idOrAlias) {
        if (idOrAlias == null || idOrAlias.isBlank()) {
            return null;
        }
        // The first type whose matches() accepts the string wins, so on an alias clash the
        // earlier-registered type takes it.
        for (ExpeditionType t : TYPES) {
            if (t.matches(idOrAlias)) {
                return t;
            }
        }
        return null;
    }

    // ── Queries ──────────────────────────────────────────────────────────

    @Nullable
    public static Expedition getPersonal(@Nonnull UUID owner) {
        String uuid = owner.toString();
        for (Expedition e : EXPEDITIONS) {
            // Owners are matched case-insensitively by uuid string. Only the first entry is
            // returned, so one entry per owner is assumed; send refuses a second one through
            // isAway.
            if (e.getOwnerUuid().equalsIgnoreCase(uuid)) {
                return e;
            }
        }
        return null;
    }

    /**
     * True only while the system is enabled and the owner has a ledger entry.
     */
    public static boolean isAway(@Nonnull UUID owner) {
        // While the system is disabled this is false even if an entry exists. describeAway does
        // not check this and will still describe the entry.
        return isEnabled() && getPersonal(owner) != null;
    }

    /**
     * The player-facing away line, or an empty message if the uuid has no
     * entry.
     */
    @Nonnull
    public static Message describeAway(@Nonnull UUID owner) {
        Expedition e = getPersonal(owner);
        if (e == null) {
            // No entry gives an empty message rather than null.
            return Message.raw("");
        }
        ExpeditionType type = getType(e.getTypeId());
        Message typeName = type == null ? Message.raw(e.getTypeId()) : Text.of(type.getTranslationKey());
        long now = System.currentTimeMillis();
        Message status;
        if (e.isReady(now)) {
            status = Text.of("server.cultivation.beast.expedition.status.ready");
        } else {
            long remaining = e.remainingMillis(now);
            status = Text.of("server.cultivation.beast.expedition.status.running")
                    .param("hours", String.valueOf(remaining / 3_600_000L))
                    .param("minutes", String.valueOf((remaining % 3_600_000L) / 60_000L));
        }
        return Text.of("server.cultivation.beast.expedition.playerMsg.away")
                .param("type", typeName)
                .param("status", status);
    }

    // ── Maintenance ──────────────────────────────────────────────────────

    /**
     * Removes every ledger entry whose type is no longer registered, with no
     * online player required. Persists only if something was removed.
     */
    public static synchronized void sweep(long nowMillis) {
        if (!isEnabled()) {
            return;
        }
        boolean changed = false;
        // Iterates a fixed copy so entries can be removed from the live list inside the loop.
        for (Expedition e : List.copyOf(EXPEDITIONS)) {
            if (getType(e.getTypeId()) == null) {
                EXPEDITIONS.remove(e);
                changed = true;
            }
        }
        if (changed) {
            persist();
        }
    }

    // ── Send (ECS context) ───────────────────────────────────────────────

    /**
     * Sends the player's bonded beast on an expedition. Snapshots the species,
     * level and start time into an {@link Expedition} whose end time is
     * {@code sentAt + type duration}. Persists the entry before returning
     * success.
     *
     * <p>
     * Checks run in a fixed order: DISABLED, ALREADY_AWAY, NO_BEAST,
     * FAMILIAR_INELIGIBLE, UNKNOWN_TYPE.
     */
    public static synchronized SendResult send(@Nonnull UUID owner,
                                               @Nonnull SpiritBeastComponent beast,
                                               @Nonnull String typeIdOrAlias) {
        if (!isEnabled()) {
            return SendResult.DISABLED;
        }
        // Sweeping first means a leftover entry of an unregistered type cannot cause ALREADY_AWAY
        // and block a new send.
        sweep(System.currentTimeMillis());
        if (isAway(owner)) {
            return SendResult.ALREADY_AWAY;
        }
        if (!beast.hasBeast()) {
            return SendResult.NO_BEAST;
        }
        String tameBlock = BeastManager.getExpeditionBlockReasonForFamiliar(
                BeastManager.getSpecies(beast));
        if (tameBlock != null) {
            return SendResult.FAMILIAR_INELIGIBLE;
        }
        ExpeditionType type = getType(typeIdOrAlias);
        if (type == null) {
            return SendResult.UNKNOWN_TYPE;
        }
        long now = System.currentTimeMillis();
        // Species and level are snapshotted here. Rewards and XP are later computed from this
        // level, not the beast's level at claim time.
        EXPEDITIONS.add(new Expedition(owner.toString(), type.getId(), beast.getSpeciesRoleId(),
                beast.getGlobalLevel(), now, now + type.getDurationMillis()));
        persist();
        return SendResult.SUCCESS;
    }

    // ── Claim (ECS context) ──────────────────────────────────────────────

    /** All claimable checks; a non-null outcome is a rejection. */
    private record ClaimLookup(@Nullable ClaimOutcome earlyResult,
                               @Nullable Expedition expedition,
                               @Nullable ExpeditionType type) {
    }

    /**
     * Shared claim prologue: no entry / type-gone / not ready checks under
     * the manager lock. On success the entry and its type are returned for
     * the caller to settle.
     */
    private static synchronized ClaimLookup lookupClaimable(@Nonnull UUID owner) {
        Expedition e = getPersonal(owner);
        if (e == null) {
            return new ClaimLookup(new ClaimOutcome(ClaimResultKind.NO_EXPEDITION, null,
                    null, 0, 0, false, false, false, 0f, false, 0L), null, null);
        }
        ExpeditionType type = getType(e.getTypeId());
        if (type == null) {
            // type-gone entries are normally swept earlier; drop it here too
            EXPEDITIONS.remove(e);
            persist();
            return new ClaimLookup(new ClaimOutcome(ClaimResultKind.TYPE_GONE, null,
                    null, 0, 0, false, false, false, 0f, false, 0L), null, null);
        }
        long now = System.currentTimeMillis();
        if (!e.isReady(now)) {
            return new ClaimLookup(new ClaimOutcome(ClaimResultKind.NOT_READY, type, null, 0,
                    0, false, false, false, 0f, false, e.remainingMillis(now)), null, null);
        }
        return new ClaimLookup(null, e, type);
    }

    /**
     * Settles the player's matured expedition into their inventory. The bonus
     * multiplier comes from the sent beast's species, or 1 if that species is
     * no longer registered.
     *
     * <p>
     * Whatever the inventory couldn't hold stays owed and is delivered by a
     * later claim as room allows; the entry is removed only once all items,
     * the manual drop and the XP have been handed over.
     */
    @Nonnull
    public static ClaimOutcome claim(@Nonnull UUID owner,
                                     @Nonnull ComponentAccessor<EntityStore> accessor,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nullable PlayerRef playerRef) {
        if (!isEnabled()) {
            return new ClaimOutcome(ClaimResultKind.DISABLED, null, null, 0, 0,
                    false, false, false, 0f, false, 0L);
        }
        ClaimLookup lookup = lookupClaimable(owner);
        // A non-null early result is a rejection and is returned unchanged.
        if (lookup.earlyResult() != null) {
            return lookup.earlyResult();
        }
        Expedition e = lookup.expedition();
        ExpeditionType type = lookup.type();

        BeastSpecies species = BeastRegistry.get(e.getSpeciesRoleId());
        // The multiplier is resolved outside the manager lock, between lookupClaimable and
        // applyClaim.
        float bonusMultiplier = species == null ? 1f : BeastManager.getBonusMultiplier(accessor, ref, species);

        return applyClaim(e, type, accessor, ref, playerRef, bonusMultiplier);
    }

    /**
     * Applies one claim pass under the manager lock: partial item delivery,
     * a single lifetime manual-drop roll, and a one-time beast XP grant. The
     * caller supplies the already-resolved bonus multiplier. Items that don't
     * fit and an undelivered manual stay owed for a later claim; the entry is
     * removed once everything is delivered.
     */
    private static synchronized ClaimOutcome applyClaim(@Nonnull Expedition e,
                                                        @Nonnull ExpeditionType type,
                                                        @Nonnull ComponentAccessor<EntityStore> accessor,
                                                        @Nonnull Ref<EntityStore> ref,
                                                        @Nullable PlayerRef playerRef,
                                                        float bonusMultiplier) {
        String rewardItemId = type.rewardItemId(e.getBeastGlobalLevel());
        int totalAmount = type.computeRewardAmount(e.getBeastGlobalLevel(), bonusMultiplier);
        // The total is recomputed on each claim from the snapshotted level and the current
        // multiplier. If the multiplier has dropped below what was already delivered, the clamp
        // keeps the outstanding amount at zero. For example, a total of 12 with 8 delivered leaves
        // 4 outstanding; if 3 fit, 1 is held back.
        int outstanding = Math.max(0, totalAmount - e.getDeliveredAmount());
        int deliveredNow = 0;
        if (outstanding > 0) {
            deliveredNow = grantItems(accessor, ref, rewardItemId, outstanding);
            e.setDeliveredAmount(e.getDeliveredAmount() + deliveredNow);
        }
        int itemsHeldBack = outstanding - deliveredNow;

        // One roll per expedition, made on the first claim; a rolled manual
        // that can't be delivered stays on the entry.
        if (!e.isManualRolled()) {
            float dropChance = type.getManualDropChance();
            // The roll is marked as made before the chance is tested, so a later claim never rolls
            // again, even when the drop chance is zero or the roll misses.
            e.setManualRolled(true);
            if (dropChance > 0 && ThreadLocalRandom.current().nextFloat() < dropChance) {
                e.setManualItemId(type.rollManualId());
            }
        }
        // The manual is only cleared once it has actually been placed;
        // a full inventory keeps it owed for later.
        boolean manualDelivered = false;
        boolean manualHeldBack = false;
        // An empty id means no manual is owed, either because none dropped or because it was
        // already delivered.
        if (!e.getManualItemId().isEmpty()) {
            int granted = grantItems(accessor, ref, e.getManualItemId(), 1);
            if (granted >= 1) {
                manualDelivered = true;
                e.setManualItemId("");
            } else {
                manualHeldBack = true;
            }
        }

        // Beast XP is granted once; it is marked as granted even when no
        // beast is present to receive it.
        boolean xpGrantedThisCall = false;
        float xpAmount = 0f;
        if (!e.isXpGranted()) {
            xpAmount = type.computeBeastXp(e.getBeastGlobalLevel(), bonusMultiplier);
            SpiritBeastComponent sbc = accessor.getComponent(ref, SpiritBeastComponent.getComponentType());
            if (sbc != null && sbc.hasBeast()) {
                BeastManager.addXp(accessor, ref, sbc, xpAmount, playerRef);
            }
            // Marked even when no bonded beast was present to receive the XP, so that XP is never
            // offered again.
            e.setXpGranted(true);
            xpGrantedThisCall = true;
        }

        // The entry completes only when all three conditions hold: items paid in full, no manual
        // owed, and XP granted. Otherwise it stays in the ledger for the next claim.
        boolean fullyComplete = e.getDeliveredAmount() >= totalAmount
                && e.getManualItemId().isEmpty() && e.isXpGranted();
        if (fullyComplete) {
            // Flagged before removal. After removal the entry is absent from the persisted array.
            e.setClaimed(true);
            EXPEDITIONS.remove(e);
        }
        // Persists on every pass, even when nothing was delivered, so the delivered count, the
        // manual roll and the XP flag survive a restart without being re-rolled or paid twice.
        persist();

        return new ClaimOutcome(ClaimResultKind.SUCCESS, type, rewardItemId, deliveredNow,
                itemsHeldBack, manualDelivered, manualHeldBack, xpGrantedThisCall, xpAmount,
                fullyComplete, 0L);
    }

    // ── Join settlement (ECS context) ────────────────────────────────────

    /**
     * Settles an owner's entry on join. Removes it (no delivery) when the
     * type is gone or the bonded beast no longer matches the sent one, and
     * notifies the player. A still-valid entry is left untouched and is
     * delivered later by {@link #claim}.
     */
    public static synchronized void settleOnJoin(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                 @Nonnull Ref<EntityStore> ref,
                                                 @Nonnull PlayerRef playerRef,
                                                 @Nonnull UUID uuid) {
        if (!isEnabled()) {
            return;
        }
        Expedition e = getPersonal(uuid);
        if (e == null) {
            return;
        }
        if (getType(e.getTypeId()) == null) {
            // The expedition type is no longer registered: drop the entry
            // and tell the player.
            EXPEDITIONS.remove(e);
            persist();
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.typeGone"));
            }
            return;
        }
        // Lost or swapped bonded beast: the trip belongs to the sent species,
        // so erase it and notify.
        SpiritBeastComponent sbc = accessor.getComponent(ref, SpiritBeastComponent.getComponentType());
        // A lapse is any missing component, missing beast, or a different species role id (exact,
        // case-sensitive match). A level change alone does not lapse the trip.
        boolean lapsed = sbc == null || !sbc.hasBeast()
                || !sbc.getSpeciesRoleId().equals(e.getSpeciesRoleId());
        if (lapsed) {
            EXPEDITIONS.remove(e);
            persist();
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.lapsedOnJoin"));
            }
        }
    }

    // ── Ledger view ──────────────────────────────────────────────────────

    /**
     * Every active ledger entry, as a copy so callers can iterate without
     * racing the live list.
     */
    public static List<Expedition> all() {
        return new ArrayList<>(EXPEDITIONS);
    }

    // ── Delivery helpers ─────────────────────────────────────────────────

    /**
     * Adds {@code itemId × quantity} via Hotbar then Storage overflow and
     * returns how many actually landed. Zero when there is no room at all —
     * the caller keeps the rest owed.
     */
    private static int grantItems(@Nonnull ComponentAccessor<EntityStore> accessor,
                                  @Nonnull Ref<EntityStore> ref,
                                  @Nonnull String itemId,
                                  int quantity) {
        if (quantity <= 0) {
            return 0;
        }
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        // Without a hotbar nothing is placed, and storage is not tried either.
        if (hotbar == null) {
            return 0;
        }
        // The hotbar is tried first. A null remainder means the whole stack fit.
        ItemStackTransaction hotTx = hotbar.getInventory().addItemStack(new ItemStack(itemId, quantity));
        ItemStack overflow = hotTx.getRemainder();
        if (overflow == null) {
            return quantity;
        }
        // Example: 10 requested and 4 left over from the hotbar gives 6 placed. If storage then
        // leaves 1, the result is 6 + 3 = 9.
        int placed = quantity - overflow.getQuantity();
        InventoryComponent.Storage storage = accessor.getComponent(ref, InventoryComponent.Storage.getComponentType());
        if (storage == null) {
            // Only the hotbar share counts when there is no storage; the overflow stays owed.
            return placed;
        }
        ItemStackTransaction stoTx = storage.getInventory().addItemStack(overflow);
        ItemStack stoOverflow = stoTx.getRemainder();
        return placed + (overflow.getQuantity() - (stoOverflow == null ? 0 : stoOverflow.getQuantity()));
    }

    private static void persist() {
        // Null before init.
        if (dataFile == null) {
            return;
        }
        // The whole ledger is rewritten on each save, not just the changed entry.
        dataFile.get().setExpeditions(EXPEDITIONS.toArray(Expedition[]::new));
        dataFile.save();
    }

}
