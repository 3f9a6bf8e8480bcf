package plugin.siren.Utils.Rival;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.role.support.DisplayNameSupport;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3dc;

import plugin.siren.API.RivalEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.RivalCultivatorComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Boss.WorldBossManager;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.RivalConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Manual.ManualManager;
import plugin.siren.Utils.Manual.ManualRegistry;
import plugin.siren.Utils.Market.MarketCurrency;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.Text;

/**
 * Orchestrates the Rival Cultivator encounter lifecycle: spawning lone rivals near players, resolving
 * their duels (win, flee, despawn), the Nemesis escalation when a challenger flees, and the optional
 * encounter-dialog buff purchases.
 *
 * <h2>Spawning: per-world periodic roll</h2>
 * A rival spawns on a <b>per-world real-time timer</b>: each qualifying world rolls on its own
 * randomised interval, measured against the wall-clock time passed to {@link #tick}. Heavenly-realm
 * and sea-of-consciousness worlds never spawn rivals.
 */
public final class RivalManager {

    private RivalManager() {
    }

    /** encounterId -> encounter. Live view for the resolver/hook to locate an entity's encounter. */
    private static final Map<String, RivalEncounter> ENCOUNTERS = new ConcurrentHashMap<>();

    /**
     * worldName -> next due spawn time (milliseconds). Absent until
     * {@link #tick} first sees the world, which seeds its first randomised interval then.
     */
    private static final Map<String, Long> NEXT_SPAWN_DUE_MILLIS = new ConcurrentHashMap<>();

    /** Candidate spawn positions attempted per spawn before giving up on a single roll. */
    private static final int MAX_PLACEMENT_ATTEMPTS = 6;

    public static boolean isEnabled() {
        return Cultivation.getRivalConfig().get().isRivalEnabled();
    }

    // ============================================================
    //  SPAWNING
    // ============================================================

    /**
     * Per-world periodic spawn check. The actual spawn roll is gated by elapsed real-time, so most
     * calls are no-ops.
     *
     * <p>The first call for a given enabled world SEEDS that world's first roll time (a random offset
     * within the interval) rather than rolling immediately so a fresh entry world does not erupt rivals
     * the moment it loads.</p>
     */
    public static void tick(@Nonnull Store<EntityStore> store, @Nonnull World world, long nowMillis) {
        // While disabled, the sweep does not run either, so expired rivals stay in place until
        // rivals are enabled again.
        if (!isEnabled()) return;
        RivalConfig config = Cultivation.getRivalConfig().get();
        String worldName = world.getName();
        // These returns come before seeding, so excluded worlds never get an entry in
        // NEXT_SPAWN_DUE_MILLIS.
        if (HeavenlyRealmManager.isHeavenlyWorld(worldName)) return;
        if (SeaOfConsciousnessManager.isSeaWorld(worldName)) return;

        // The sweep runs before the cap check, so rivals that expire on this tick free their slots
        // before the count is taken.
        sweepExpired(store, worldName, nowMillis, config);

        // Seed this world's first roll if we've never seen it, then wait for it to come due.
        long dueAt = NEXT_SPAWN_DUE_MILLIS.computeIfAbsent(worldName,
                w -> nowMillis + ThreadLocalRandom.current().nextLong(0, intervalMillis(config) + 1));
        // The seed above is drawn from [0, interval], so a zero offset makes dueAt equal nowMillis
        // and the first roll happens on the same tick.
        if (nowMillis < dueAt) return;

        // At the per-world cap: skip this roll and re-arm the timer so the missed roll is not banked.
        if (concurrentRoamingCount(worldName) >= Math.max(0, config.getRivalMaxConcurrentPerWorld())) {
            // The cap is floored at 0, and the count is never negative, so a cap of 0 or below
            // skips every roll and this world never spawns a rival.
            scheduleNextSpawn(worldName, nowMillis, config);
            return;
        }

        // An empty world returns without re-arming the timer, so the roll stays due and fires on
        // the first tick that has a player.
        Collection<PlayerRef> online = world.getPlayerRefs();
        if (online.isEmpty()) return; // nobody in this world — nothing to anchor a spawn to.

        trySpawn(store, world, worldName, online, nowMillis, config);
        // The timer is re-armed even when trySpawn placed nothing, so a failed placement uses up
        // the roll instead of retrying on the next tick.
        scheduleNextSpawn(worldName, nowMillis, config);
    }

    /** Re-arm {@code worldName}'s next roll a full random interval from {@code nowMillis}. */
    private static void scheduleNextSpawn(@Nonnull String worldName, long nowMillis, @Nonnull RivalConfig config) {
        NEXT_SPAWN_DUE_MILLIS.put(worldName, nowMillis + intervalMillis(config));
    }

    /**
     * Next per-world roll interval in milliseconds. Picks a uniform-random duration in
     * [min, max] minutes so rivals don't pop at a fixed cadence. Robust to a misconfigured pair
     * (min > max) or a non-positive min. Floored at 30 seconds so a zero/negative config can't
     * degenerate into a per-call spawn storm.
     */
    private static long intervalMillis(@Nonnull RivalConfig config) {
        float a = config.getRivalSpawnIntervalMinMinutes();
        float b = config.getRivalSpawnIntervalMaxMinutes();
        float lo = Math.min(a, b);
        float hi = Math.max(a, b);
        // An equal or inverted pair uses the larger value as a fixed interval, so the random draw
        // is skipped.
        float minutes = (lo >= hi) ? hi
                : lo + ThreadLocalRandom.current().nextFloat() * (hi - lo);
        float clamped = Math.max(0.5f, minutes); // 30 s floor
        // Example: min 2 and max 5 pick a value in [2, 5] minutes, so 3.5 gives 210000 ms; min 0
        // and max 0 hit the floor and give 30000 ms.
        return (long) (clamped * 60_000.0);
    }

    /** Count of a world's encounters not yet resolved — resolved ones don't consume the cap. */
    private static int concurrentRoamingCount(@Nonnull String worldName) {
        int count = 0;
        for (RivalEncounter e : ENCOUNTERS.values()) {
            if (e.getWorldName().equals(worldName) && e.getPhase() != RivalEncounter.Phase.RESOLVED) {
                count++;
            }
        }
        return count;
    }

    /**
     * Despawn any of {@code worldName}'s still-{@code ROAMING} rivals whose lifetime has elapsed and
     * resolve them {@link RivalEncounter.Result#DESPAWNED}, freeing their slot against the per-world
     * cap. A {@code 0} lifetime disables despawning.
     */
    private static void sweepExpired(@Nonnull Store<EntityStore> store, @Nonnull String worldName,
                                     long nowMillis, @Nonnull RivalConfig config) {
        // Example: 2.5 minutes gives 150000 ms. A negative value is clamped to 0, which turns the
        // sweep off.
        long lifetimeMillis = (long) (Math.max(0f, config.getRivalLifetimeMinutes()) * 60_000.0);
        if (lifetimeMillis <= 0L) return;
        // ConcurrentHashMap iterators are weakly consistent, so resolveNoContest removing the
        // entry from ENCOUNTERS inside this loop does not throw ConcurrentModificationException.
        for (RivalEncounter e : ENCOUNTERS.values()) {
            // Only ROAMING rivals expire. A CHALLENGED rival is never despawned by lifetime.
            if (!e.getWorldName().equals(worldName) || e.getPhase() != RivalEncounter.Phase.ROAMING) continue;
            if (nowMillis - e.getSpawnedAtMillis() < lifetimeMillis) continue;
            Ref<EntityStore> npcRef = e.getNpcRef();
            // The encounter is resolved even when the entity is already gone, so a stale encounter
            // still frees its cap slot.
            if (npcRef.isValid()) store.removeEntity(npcRef, RemoveReason.REMOVE);
            resolveNoContest(e, RivalEncounter.Result.DESPAWNED);
        }
    }

    private static void trySpawn(@Nonnull Store<EntityStore> store, @Nonnull World world,
                                 @Nonnull String worldName, @Nonnull Collection<PlayerRef> online, long nowMillis,
                                 @Nonnull RivalConfig config) {
        // Nemesis escalation: roll to anchor on a player with a returning nemesis instead of a random
        // player. A null result falls back to a random player.
        RivalNemesisManager.NemesisReturn nemesisReturn = RivalNemesisManager.rollReturn(online, config);
        PlayerRef anchor = (nemesisReturn != null) ? nemesisReturn.getPlayer() : pickRandom(online);

        // A missing reference or transform ends the roll without trying another player, and tick
        // still re-arms the timer.
        Ref<EntityStore> refStore = anchor.getReference();
        if (refStore == null || !refStore.isValid()) return;
        TransformComponent tc = store.getComponent(refStore, TransformComponent.getComponentType());
        if (tc == null) return;

        Vector3dc anchorPos = tc.getPosition();

        // Swapped min and max radius config values are put back in order here.
        int minRadius = Math.min(config.getRivalSpawnAnchorMinRadiusChunks(),
                config.getRivalSpawnAnchorMaxRadiusChunks());
        int maxRadius = Math.max(config.getRivalSpawnAnchorMinRadiusChunks(),
                config.getRivalSpawnAnchorMaxRadiusChunks());

        for (int attempt = 0; attempt < MAX_PLACEMENT_ATTEMPTS; attempt++) {
            // Example: min 2 and max 4 give 2, 3 or 4 chunks with equal odds. Equal bounds always
            // use that single radius.
            int radiusChunks = (minRadius >= maxRadius)
                    ? maxRadius
                    : minRadius + ThreadLocalRandom.current().nextInt(maxRadius - minRadius + 1);
            // One chunk is counted as 32 blocks here, so 3 chunks give a 96-block ring around the
            // anchor.
            int radiusBlocks = radiusChunks * 32;
            double angle = ThreadLocalRandom.current().nextDouble(0.0, Math.PI * 2.0);
            // floor rather than an int cast, so negative coordinates land in the block that
            // contains them: -3.2 gives -4, where truncation would give -3.
            int x = (int) Math.floor(anchorPos.x() + Math.cos(angle) * radiusBlocks);
            int z = (int) Math.floor(anchorPos.z() + Math.sin(angle) * radiusBlocks);

            Integer groundY = ChunkGeometry.groundHeightAt(world, x, z);
            // A column with no ground height tries a fresh angle and radius. After
            // MAX_PLACEMENT_ATTEMPTS misses the roll spawns nothing.
            if (groundY == null) continue;

            // The +0.5 offsets centre the NPC in the block column, and +1 puts it on top of the
            // ground block.
            spawnAt(store, worldName, new Vector3d(x + 0.5, groundY + 1.0, z + 0.5), config, nemesisReturn);
            return;
        }
    }

    private static void spawnAt(@Nonnull Store<EntityStore> store, @Nonnull String worldName,
                                @Nonnull Vector3d pos, @Nonnull RivalConfig config,
                                @Nullable RivalNemesisManager.NemesisReturn nemesisReturn) {
        Pair<Ref<EntityStore>, INonPlayerCharacter> pair = NPCPlugin.get()
                .spawnNPC(
                        store,
                        "Cultivation_RivalCultivator",
                        null,
                        pos,
                        new Rotation3f()
                );
        // A failed spawn returns before anything is registered, so it never counts against the
        // per-world cap.
        if (pair == null) return;
        Ref<EntityStore> npcRef = pair.first();
        if (npcRef == null || !npcRef.isValid()) return;

        // Non-serialized so the NPC does not persist across server restarts.
        store.ensureComponent(npcRef, EntityStore.REGISTRY.getNonSerializedComponentType());

        String encounterId = UUID.randomUUID().toString();
        ComponentType<EntityStore, RivalCultivatorComponent> tagType = RivalCultivatorComponent.getComponentType();
        // This tag links the entity to its encounter for getEncounterForNpc. The encounter id must
        // match the key used in ENCOUNTERS.put below.
        store.putComponent(npcRef, tagType, new RivalCultivatorComponent(encounterId));

        // A nemesis returns stronger (scaled max health by tier) and wears its nemesis name; a random
        // spawn keeps the base health and the archetype's own name.
        int tier = (nemesisReturn != null) ? nemesisReturn.getRecord().getTier() : 0;
        float maxHealth = config.getRivalMaxHealth();
        if (nemesisReturn != null) {
            // resolveWin scales the rewards by this same tierMultiplier, so health and payout rise
            // together.
            maxHealth *= RivalNemesisManager.tierMultiplier(tier);
            DisplayNameSupport.setDisplayName(npcRef, nemesisReturn.getRecord().getName(), true, store);
        }
        EntityStatMap statMap = store.getComponent(npcRef, EntityStatMap.getComponentType());
        // With no stat map the override is skipped and the NPC keeps its role's own health, even
        // for a nemesis.
        if (statMap != null) WorldBossManager.applyMaxHealthOverride(statMap, maxHealth);

        RivalEncounter enc;
        // A nemesis encounter carries no buff offers. Only a general rival rolls a roster.
        if (nemesisReturn != null) {
            enc = new RivalEncounter(encounterId, worldName, npcRef, true, tier,
                    nemesisReturn.getRecord().getName());
        } else {
            // General rival: roll the encounter-dialog buff roster ONCE, fixed for this encounter's life.
            OfferRoster roster = rollOfferRoster(config);
            enc = new RivalEncounter(encounterId, worldName, npcRef, false, 0, null,
                    roster.offerBarter, roster.offerManual, roster.offerInsight,
                    roster.offerBarterItemId, roster.offerManualItemId);
        }
        // The encounter is registered last, so lookups through the tag return null until the
        // entity is fully set up.
        ENCOUNTERS.put(encounterId, enc);
    }

    /** The rolled buff-offer roster for one general rival. */
    private record OfferRoster(boolean offerBarter, boolean offerManual, boolean offerInsight,
                               @Nullable String offerBarterItemId, @Nullable String offerManualItemId) {
    }

    /**
     * Roll which dialog-accessible buffs a newly spawned general rival carries and which item fills
     * each offered slot. Returns an all-absent roster when the encounter-dialog system is disabled.
     * An item slot is offered only when its pool has a non-blank item AND its chance roll hits; the
     * Insight slot needs no item.
     *
     * @param config rival config holding the offer chances, item-id pools, and the enable gate.
     * @return the offered slots, each with its rolled item id (null where not offered).
     */
    @Nonnull
    private static OfferRoster rollOfferRoster(@Nonnull RivalConfig config) {
        if (!config.isRivalOfferDialogEnabled()) {
            return new OfferRoster(false, false, false, null, null);
        }
        List<String> barterPool = parseCsvIds(config.getRivalOfferBarterItemIds());
        // The pool check comes before the chance, so an empty pool never offers the slot, and
        // pickRandomId only ever sees a non-empty list.
        boolean offerBarter = !barterPool.isEmpty() && rollChance(config.getRivalOfferBarterChance());
        String barterItemId = offerBarter ? pickRandomId(barterPool) : null;
        List<String> manualPool = parseCsvIds(config.getRivalOfferManualItemIds());
        boolean offerManual = !manualPool.isEmpty() && rollChance(config.getRivalOfferManualChance());
        String manualItemId = offerManual ? pickRandomId(manualPool) : null;
        boolean offerInsight = rollChance(config.getRivalOfferInsightChance());
        return new OfferRoster(offerBarter, offerManual, offerInsight, barterItemId, manualItemId);
    }

    /** A chance roll by probability {@code p ∈ [0,1]}. */
    private static boolean rollChance(float p) {
        // p of 0 or below never hits. p of 1 or above always hits, because nextFloat is below 1.
        // Example: 0.25 hits about one roll in four.
        return p > 0f && ThreadLocalRandom.current().nextFloat() < p;
    }

    /** Parse a CSV of item ids into a trimmed, non-blank list (null/blank -> empty). */
    @Nonnull
    private static List<String> parseCsvIds(@Nullable String csv) {
        if (csv == null || csv.isBlank()) return List.of();
        List<String> out = new ArrayList<>();
        // Example: " a, ,b " gives [a, b]. Empty pieces from doubled or trailing commas are
        // dropped.
        for (String part : csv.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) out.add(trimmed);
        }
        return out;
    }

    /** Uniformly pick one of a non-empty id list. */
    @Nonnull
    private static String pickRandomId(@Nonnull List<String> ids) {
        return ids.get(ThreadLocalRandom.current().nextInt(ids.size()));
    }

    @Nonnull
    private static PlayerRef pickRandom(@Nonnull Collection<PlayerRef> players) {
        // Requires a non-empty collection, because nextInt(0) throws IllegalArgumentException.
        // tick returns early on an empty world.
        int target = ThreadLocalRandom.current().nextInt(players.size());
        int i = 0;
        for (PlayerRef pr : players) {
            if (i++ == target) return pr;
        }
        return players.iterator().next(); // unreachable for a non-empty collection
    }

    // ============================================================
    //  CHALLENGE / RESOLUTION
    // ============================================================

    /**
     * Challenge a roaming rival.
     *
     * @return {@code true} if it is a valid rival challenge that the challenger has now entered.
     */
    public static boolean challenge(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> npcRef,
                                    @Nonnull PlayerRef challengerPlayerRef) {
        if (!isEnabled()) return false;

        RivalEncounter enc = getEncounterForNpc(store, npcRef);
        if (enc == null || enc.getPhase() != RivalEncounter.Phase.ROAMING) return false;

        UUID challengerUuid = challengerPlayerRef.getUuid();

        RivalEvents.PreRivalChallengeEvent preEvent = new RivalEvents.PreRivalChallengeEvent(
                enc.getId(), challengerUuid, npcRef);
        // The veto runs before any state change, so a cancelled challenge leaves the rival ROAMING
        // and sends no message.
        if (!RivalEvents.firePreRivalChallenge(preEvent)) return false;

        // When enterChallenged refuses, the method returns false and the challenger gets no
        // message.
        if (!enc.enterChallenged(challengerUuid)) return false;

        challengerPlayerRef.sendMessage(Text.of("server.cultivation.rival.playerMsg.challenged"));
        return true;
    }

    // ============================================================
    //  OPTIONAL DIALOG BUFF OFFERS (one-time purchase)
    // ============================================================

    /**
     * Distinct outcomes of {@link #purchaseOffer} so the menu can send precise feedback.
     */
    public enum PurchaseResult {
        /** Master switch off or the encounter-dialog system disabled — no slots are reachable. */
        DISABLED,
        /** The encounter is gone / no longer roaming, or this slot was never offered this spawn. */
        NOT_OFFERED,
        /** The slot was already bought this encounter (one-time). */
        ALREADY_CONSUMED,
        /** The Manual slot targets a technique the buyer already knows. */
        ALREADY_KNOWN,
        /** No player cultivation block to add Qi to (Insight slot). */
        NO_CULTIVATION,
        /** Could not pay the spirit-stone price. */
        INSUFFICIENT_FUNDS,
        /** Could not place the purchased item/manual (inventory full); funds were refunded. */
        INVENTORY_FULL,
        /** The purchase went through. */
        SUCCESS
    }

    /**
     * Purchase one rival encounter-dialog buff slot. Looked up FRESHLY by {@code npcRef}, so a rival
     * that fled/despawned while the menu was open resolves to {@link PurchaseResult#NOT_OFFERED} rather
     * than acting on a stale menu. The purchase pays the configured spirit-stone price (from the
     * player's hotbar/storage pool) before granting the buff, and refunds it if the inventory turns
     * out to be full. Marks the slot consumed so it cannot be bought twice.
     *
     * @param playerEntityRef the purchasing player.
     * @param npcRef          the rival NPC whose encounter carries the offer.
     * @param slot            which slot is being bought.
     */
    @Nonnull
    public static PurchaseResult purchaseOffer(@Nonnull Store<EntityStore> store,
                                               @Nonnull Ref<EntityStore> playerEntityRef,
                                               @Nonnull Ref<EntityStore> npcRef,
                                               @Nonnull RivalEncounter.OfferSlot slot) {
        RivalConfig config = Cultivation.getRivalConfig().get();
        if (!isEnabled() || !config.isRivalOfferDialogEnabled()) return PurchaseResult.DISABLED;

        RivalEncounter enc = getEncounterForNpc(store, npcRef);
        // Each rejection up to and including the consumed check returns before any payment is
        // taken.
        if (enc == null || enc.getPhase() != RivalEncounter.Phase.ROAMING || !enc.offers(slot)) {
            return PurchaseResult.NOT_OFFERED;
        }
        if (enc.isOfferConsumed(slot)) return PurchaseResult.ALREADY_CONSUMED;

        // Pool hotbar + storage so a buyer can pay from any carried stash.
        ItemContainer pooled = InventoryComponent.getCombined(store, playerEntityRef,
                new ComponentType[]{InventoryComponent.Hotbar.getComponentType(),
                        InventoryComponent.Storage.getComponentType()});

        // Each slot charges its own price and grants its own reward, then consumes itself.
        return switch (slot) {
            case BARTER -> purchaseBarter(playerEntityRef, enc, config, pooled);
            case MANUAL -> purchaseManual(store, playerEntityRef, enc, config, pooled);
            case INSIGHT -> purchaseInsight(store, playerEntityRef, enc, config, pooled);
        };
    }

    /**
     * Buy the item barter. Price is configurable spirit stones; then the configured quantity of the
     * rolled item id is granted, refunding the price if the inventory is full.
     */
    @Nonnull
    private static PurchaseResult purchaseBarter(@Nonnull Ref<EntityStore> playerRef, @Nonnull RivalEncounter enc,
                                                 @Nonnull RivalConfig config, @Nonnull ItemContainer pooled) {
        String barterItemId = enc.getOfferBarterItemId();
        // A roster that offers barter always has an item id. This guard only catches an encounter
        // built some other way.
        if (barterItemId == null || barterItemId.isEmpty()) return PurchaseResult.NOT_OFFERED;

        // Quantity is at least 1, and a negative price is treated as free.
        int quantity = Math.max(1, config.getRivalOfferBarterQuantity());
        long priceStones = Math.max(0, config.getRivalOfferBarterPriceStones());
        // Payment is taken before the grant, so any failure after this point must refund.
        if (!MarketCurrency.charge(pooled, priceStones)) return PurchaseResult.INSUFFICIENT_FUNDS;

        ItemStack grant = new ItemStack(barterItemId, quantity);
        if (!MarketCurrency.grantItem(pooled, grant)) {
            // Full for the stack — refund so the failed purchase is cost-neutral.
            MarketCurrency.grantItem(pooled, new ItemStack("Cultivation_SpiritStone", (int) priceStones));
            return PurchaseResult.INVENTORY_FULL;
        }
        // The slot is consumed only on success, so a refused or refunded purchase can be tried
        // again.
        enc.consumeOffer(RivalEncounter.OfferSlot.BARTER);
        return PurchaseResult.SUCCESS;
    }

    /**
     * Buy the technique manual. The purchase is REFUSED when the buyer already knows the offered
     * concrete technique. A failed award refunds the configured spirit-stone price.
     */
    @Nonnull
    private static PurchaseResult purchaseManual(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerRef,
                                                 @Nonnull RivalEncounter enc, @Nonnull RivalConfig config,
                                                 @Nonnull ItemContainer pooled) {
        String manualItemId = enc.getOfferManualItemId();
        // An unset id or an id that ManualRegistry does not know both count as never offered.
        ManualRegistry.Manual chosen = (manualItemId == null) ? null : ManualRegistry.byItemId(manualItemId);
        if (chosen == null) return PurchaseResult.NOT_OFFERED;

        // A concrete-technique manual the buyer already knows can't be learned — refuse before charging.
        // A random-technique manual is never refused here.
        if (chosen.teachesTechnique() && !chosen.teachesRandomTechnique()) {
            Technique offered = Technique.fromId(chosen.techniqueId());
            // A technique id that Technique.fromId cannot resolve is not refused here. The
            // decision is left to ManualManager.award.
            if (offered != null) {
                TechniqueComponent techniques = TechniqueManager.getOrCreate(store, playerRef);
                if (techniques.hasLearned(offered.getId())) return PurchaseResult.ALREADY_KNOWN;
            }
        }

        long priceStones = Math.max(0, config.getRivalOfferManualPriceStones());
        if (!MarketCurrency.charge(pooled, priceStones)) return PurchaseResult.INSUFFICIENT_FUNDS;

        // Every failed award is reported as INVENTORY_FULL, whatever the cause.
        if (!ManualManager.award(store, playerRef, manualItemId)) {
            // Award failed — refund so the failed purchase is cost-neutral.
            MarketCurrency.grantItem(pooled, new ItemStack("Cultivation_SpiritStone", (int) priceStones));
            return PurchaseResult.INVENTORY_FULL;
        }
        enc.consumeOffer(RivalEncounter.OfferSlot.MANUAL);
        return PurchaseResult.SUCCESS;
    }

    /** Buy the flat Qi surge. Priced in spirit stones; adds a configurable flat Qi and refreshes the HUD. */
    @Nonnull
    private static PurchaseResult purchaseInsight(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerRef,
                                                  @Nonnull RivalEncounter enc, @Nonnull RivalConfig config,
                                                  @Nonnull ItemContainer pooled) {
        CultivationComponent cultivation = store.getComponent(playerRef, CultivationComponent.getComponentType());
        // Checked before charging, so a player without cultivation pays nothing.
        if (cultivation == null) return PurchaseResult.NO_CULTIVATION;

        long priceStones = Math.max(0, config.getRivalOfferInsightPriceStones());
        if (!MarketCurrency.charge(pooled, priceStones)) return PurchaseResult.INSUFFICIENT_FUNDS;

        // A negative Qi config adds nothing, but the price is still charged and the slot is still
        // consumed.
        float qiGain = Math.max(0f, config.getRivalOfferInsightQi());
        cultivation.setQi(cultivation.getQi() + qiGain);
        CultivationManager.recordQiSourceQuality(cultivation, qiGain, false);
        CultivationManager.refreshHud(store, playerRef, cultivation);
        enc.consumeOffer(RivalEncounter.OfferSlot.INSIGHT);
        return PurchaseResult.SUCCESS;
    }

    /**
     * Whether the player can cover {@code price} spirit stones from their hotbar+storage pool.
     * A non-positive price is always affordable.
     */
    public static boolean canAfford(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerEntityRef,
                                    long price) {
        // A price of 0 or below returns true without touching the inventory, the same way charge
        // is given a clamped price of 0.
        if (price <= 0) return true;
        ItemContainer pooled = InventoryComponent.getCombined(store, playerEntityRef,
                new ComponentType[]{InventoryComponent.Hotbar.getComponentType(),
                        InventoryComponent.Storage.getComponentType()});
        return pooled.countItemStacks(s -> "Cultivation_SpiritStone".equals(s.getItemId())) >= price;
    }

    /**
     * Whether the Manual slot's offered technique is already known by {@code playerEntityRef}.
     * A non-technique manual or a random-technique manual is never "known".
     */
    public static boolean alreadyKnowsOfferedManual(@Nonnull Store<EntityStore> store,
                                                    @Nonnull Ref<EntityStore> playerEntityRef,
                                                    @Nonnull RivalEncounter encounter) {
        String manualItemId = encounter.getOfferManualItemId();
        ManualRegistry.Manual chosen = (manualItemId == null) ? null : ManualRegistry.byItemId(manualItemId);
        if (chosen == null || !chosen.teachesTechnique() || chosen.teachesRandomTechnique()) return false;
        Technique offered = Technique.fromId(chosen.techniqueId());
        if (offered == null) return false;
        TechniqueComponent techniques = TechniqueManager.getOrCreate(store, playerEntityRef);
        return techniques.hasLearned(offered.getId());
    }

    /**
     * Challenger won the duel: resolve the encounter, award the configured rewards, and update the
     * nemesis record if it was one.
     */
    public static void resolveWin(@Nonnull Store<EntityStore> store, @Nonnull RivalEncounter encounter,
                                  @Nonnull Ref<EntityStore> winnerRef, @Nonnull PlayerRef winnerPlayerRef) {
        // This guard makes the method idempotent. Resolving and removing first means a repeated
        // death report returns here without paying twice.
        if (encounter.getPhase() == RivalEncounter.Phase.RESOLVED) return;
        encounter.enterResolution(RivalEncounter.Result.WON);
        ENCOUNTERS.remove(encounter.getId());

        RivalConfig config = Cultivation.getRivalConfig().get();

        // A nemesis returns stronger, so its slain-reward is scaled by the SAME tier multiplier that
        // scaled its health. A general rival keeps the flat base reward.
        float mult = encounter.isNemesis()
                ? RivalNemesisManager.tierMultiplier(encounter.getNemesisTier()) : 1.0f;

        // --- Guaranteed Qi ---
        float qiReward = Math.max(0f, config.getRivalRewardQi() * mult);
        // Example: a base of 100 Qi and a multiplier of 1.5 give 150. A winner without cultivation
        // gets no Qi, but the event below still reports qiReward.
        if (qiReward > 0f) {
            CultivationComponent cultivation = store.getComponent(winnerRef,
                    CultivationComponent.getComponentType());
            if (cultivation != null) {
                cultivation.setQi(cultivation.getQi() + qiReward);
                CultivationManager.recordQiSourceQuality(cultivation, qiReward, false);
                CultivationManager.refreshHud(store, winnerRef, cultivation);
                winnerPlayerRef.sendMessage(Text.of("server.cultivation.rival.playerMsg.wonQi")
                        .param("qi", String.valueOf((int) qiReward)));
            }
        }

        // --- Chance Manual. The odds are scaled by the tier multiplier, clamped to 1.0 since it is a
        // probability. ---
        boolean manualAwarded = ManualManager.rollAndAward(store, winnerRef, winnerPlayerRef,
                Math.min(1.0f, config.getRivalRewardManualChance() * mult),
                "server.cultivation.rival.playerMsg.wonManual");

        // --- Independent chance to drop the configured material item, with the same tier-scaled,
        // clamped probability treatment. ---
        boolean materialAwarded = rollMaterial(store, winnerRef, winnerPlayerRef, config, mult);

        RivalEvents.fireRivalDefeated(new RivalEvents.RivalDefeatedEvent(
                encounter.getId(), winnerPlayerRef.getUuid(), encounter.getWorldName(),
                qiReward, manualAwarded, materialAwarded));

        // --- Nemesis: a win may retire this nemesis; otherwise the player is told to win again. ---
        if (encounter.isNemesis()) {
            // A nemesis with no stored name sends an empty string as the name parameter.
            String name = (encounter.getNemesisName() != null) ? encounter.getNemesisName() : "";
            boolean retired = RivalNemesisManager.onPlayerWon(winnerPlayerRef.getUuid(), config);
            winnerPlayerRef.sendMessage(Text.of(retired
                    ? "server.cultivation.rival.playerMsg.nemesisRetired"
                    : "server.cultivation.rival.playerMsg.nemesisWinAgain")
                    .param("name", name));
        }
    }

    /**
     * The independent material chance: roll the configured chance (scaled by the nemesis tier
     * multiplier and clamped to 1.0) and, on a hit, grant the configured item. Granted preferring the
     * hotbar and overflowing to the storage bag. A missing / blank item id, a missed roll, or a full
     * inventory all degrade to "no material" without throwing.
     */
    private static boolean rollMaterial(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> winnerRef,
                                        @Nonnull PlayerRef winnerPr, @Nonnull RivalConfig config, float tierMultiplier) {
        float chance = Math.min(1.0f, config.getRivalRewardMaterialChance() * tierMultiplier);
        String itemId = config.getRivalRewardMaterialItemId();
        // A chance of 0 or below, or no item id, gives no material. A chance scaled to 1.0 or more
        // always hits.
        if (chance <= 0f || itemId == null || itemId.isBlank()) return false;
        if (ThreadLocalRandom.current().nextFloat() >= chance) return false;

        ItemStack reward = new ItemStack(itemId, 1);
        InventoryComponent.Hotbar hotbar = store.getComponent(winnerRef, InventoryComponent.Hotbar.getComponentType());
        // Hotbar and storage are tried as separate containers, so the item goes whole into one of
        // them and never splits across both.
        boolean granted = hotbar != null && MarketCurrency.grantItem(hotbar.getInventory(), reward);
        if (!granted) {
            InventoryComponent.Storage storage = store.getComponent(winnerRef,
                    InventoryComponent.Storage.getComponentType());
            granted = storage != null && MarketCurrency.grantItem(storage.getInventory(), reward);
        }
        if (granted) {
            winnerPr.sendMessage(Text.of("server.cultivation.rival.playerMsg.wonMaterial"));
        }
        return granted;
    }

    /**
     * Resolve an encounter with no reward, and — when the challenger FLED — escalate any existing
     * nemesis or create a new one.
     */
    public static void resolveNoContest(@Nonnull RivalEncounter encounter, @Nonnull RivalEncounter.Result result) {
        // Repeat calls are no-ops. The encounter leaves ENCOUNTERS before escalation, so its cap
        // slot is free even if escalation throws.
        if (encounter.getPhase() == RivalEncounter.Phase.RESOLVED) return;
        encounter.enterResolution(result);
        ENCOUNTERS.remove(encounter.getId());

        // Nemesis escalation: only a flee escalates.
        if (result != RivalEncounter.Result.FLED) return;
        UUID challengerUuid = encounter.getChallengerUuid();
        // Without a recorded challenger there is nobody to escalate against.
        if (challengerUuid == null) return;

        RivalConfig config = Cultivation.getRivalConfig().get();
        // Escalation is recorded even when the player is offline. Only the messages below need a
        // live PlayerRef.
        boolean created = RivalNemesisManager.onPlayerLost(challengerUuid, encounter, config);

        PlayerRef pr = Universe.get().getPlayer(challengerUuid);
        if (pr == null || !pr.isValid()) return;
        // The record is read after onPlayerLost, so the name and tier shown are the updated ones.
        RivalNemesisData.NemesisRecord record = RivalNemesisManager.getRecord(challengerUuid.toString());
        if (record == null) return;
        if (created) {
            pr.sendMessage(Text.of("server.cultivation.rival.playerMsg.nemesisBorn")
                    .param("name", record.getName()));
        } else if (encounter.isNemesis()) {
            // An existing nemesis escalated after the challenger fled from it.
            pr.sendMessage(Text.of("server.cultivation.rival.playerMsg.nemesisEscalated")
                    .param("name", record.getName()).param("tier", record.getTier()));
        }
    }

    // ============================================================
    //  LOOKUP
    // ============================================================

    @Nullable
    public static RivalEncounter getEncounter(@Nullable String encounterId) {
        return (encounterId == null) ? null : ENCOUNTERS.get(encounterId);
    }

    @Nullable
    public static RivalEncounter getEncounterForNpc(@Nonnull Store<EntityStore> store,
                                                    @Nonnull Ref<EntityStore> npcRef) {
        RivalCultivatorComponent tag = store.getComponent(npcRef, RivalCultivatorComponent.getComponentType());
        // A tagged NPC whose encounter was resolved or cleared returns null, so callers treat it
        // as not a rival.
        return (tag == null) ? null : getEncounter(tag.getEncounterId());
    }

    /** The encounter the given player is currently CHALLENGED in, if any. */
    @Nullable
    public static RivalEncounter getActiveEncounterByChallenger(@Nonnull UUID challengerUuid) {
        // Returns the first CHALLENGED match found in the map.
        for (RivalEncounter enc : ENCOUNTERS.values()) {
            if (enc.getPhase() == RivalEncounter.Phase.CHALLENGED
                    && challengerUuid.equals(enc.getChallengerUuid())) {
                return enc;
            }
        }
        return null;
    }

    /**
     * Resolve the killer ref to a PlayerRef, resolving a beast killer back to its owner, and falling
     * back to the engaged challenger when no player killer is found.
     */
    @Nullable
    public static PlayerRef resolveKiller(@Nonnull Store<EntityStore> store, @Nullable Ref<EntityStore> killerRef,
                                          @Nonnull RivalEncounter encounter) {
        if (killerRef != null && killerRef.isValid()) {
            BeastOwnerComponent tag = store.getComponent(killerRef, BeastOwnerComponent.getComponentType());
            if (tag != null) {
                Ref<EntityStore> ownerRef = tag.getOwnerRef();
                // A beast whose owner is gone drops the killer, so the kill falls back to the
                // challenger.
                killerRef = (ownerRef != null && ownerRef.isValid()) ? ownerRef : null;
            }
            if (killerRef != null) {
                // A killer that is not a player, such as another NPC, also falls back to the
                // challenger.
                PlayerRef pr = store.getComponent(killerRef, PlayerRef.getComponentType());
                if (pr != null && pr.isValid()) return pr;
            }
        }
        UUID challenger = encounter.getChallengerUuid();
        return (challenger == null) ? null : Universe.get().getPlayer(challenger);
    }

    /** Clear all rival state. */
    public static void clearAll() {
        ENCOUNTERS.clear();
        // Clearing the due times makes every world seed a fresh random first roll on its next
        // tick. Spawned NPCs are not removed, and their tags will then find no encounter.
        NEXT_SPAWN_DUE_MILLIS.clear();
    }
}
