package plugin.siren.ECS.Systems;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Beast.BeastKind;
import plugin.siren.ECS.Components.BreedingRitualComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastPenManager;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Config.BreedingConfig;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/**
 * Runs breeding rituals and holds the open breeding offers. Each interval the offerer's ritual
 * checks that the partner is still here and both companions are still summoned at the offerer's
 * pen, drains the offerer's Qi, and on completion lays a Spirit Beast Egg whose species, hatch time
 * and hatch XP are written into the item's metadata for BeastEggHatchInteraction to read.
 */
public class BeastBreedingSystem extends DelayedEntitySystem<EntityStore> {

    /** The same item wild eggs drop as; a bred one carries the metadata below. */
    public static final String EGG_ITEM_ID = "Cultivation_SpiritBeastEgg";
    public static final String EGG_SPECIES_KEY = "BredSpeciesRoleId";
    public static final String EGG_HATCH_AT_KEY = "HatchAtMillis";
    public static final String EGG_HATCH_XP_KEY = "HatchXp";

    private static final long HOUR_MILLIS = 3_600_000L;

    /** An open offer: who it is for and when it lapses. */
    private record Offer(UUID target, long expiresAtMillis) {}

    /**
     * Offerer uuid to their one open offer. In memory only; a restart drops open offers.
     */
    private static final Map<UUID, Offer> OFFERS = new ConcurrentHashMap<>();

    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
    private final ComponentType<EntityStore, BreedingRitualComponent> ritualComponentType;

    public BeastBreedingSystem(float intervalSec,
                               @Nonnull ComponentType<EntityStore, CultivationComponent> cultivationComponentType,
                               @Nonnull ComponentType<EntityStore, BreedingRitualComponent> ritualComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
        this.ritualComponentType = ritualComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(cultivationComponentType, ritualComponentType);
    }

    // ── Offers ───────────────────────────────────────────────────────────

    /**
     * Opens (or replaces) {@code offerer}'s offer to {@code target}, lapsing after
     * Breeding-Offer-Expiry-Seconds.
     */
    public static void offer(@Nonnull UUID offerer, @Nonnull UUID target) {
        long expiry = Math.round(Cultivation.getBreedingConfig().get().getBreedingOfferExpirySeconds() * 1000.0);
        OFFERS.put(offerer, new Offer(target, System.currentTimeMillis() + expiry));
    }

    /**
     * Takes {@code offerer}'s open offer if it was made to {@code target} and has not lapsed. A
     * lapsed offer is dropped either way; an offer to someone else is left open.
     */
    public static boolean takeOffer(@Nonnull UUID offerer, @Nonnull UUID target) {
        Offer offer = OFFERS.get(offerer);
        if (offer == null) return false;
        if (System.currentTimeMillis() >= offer.expiresAtMillis()) {
            OFFERS.remove(offerer, offer);
            return false;
        }
        if (!offer.target().equals(target)) return false;
        return OFFERS.remove(offerer, offer);
    }

    // ── Ritual ───────────────────────────────────────────────────────────

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> buffer) {
        Ref<EntityStore> ref = chunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;
        BreedingRitualComponent ritual = chunk.getComponent(index, ritualComponentType);
        CultivationComponent cultivation = chunk.getComponent(index, cultivationComponentType);
        if (ritual == null || cultivation == null) return;

        PlayerRef playerRef = buffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            // An offerer who is gone takes nothing with them; the ritual is dropped silently.
            ritual.clear();
            return;
        }

        if (ritual.getPendingEgg() != null) {
            deliverPendingEgg(buffer, ref, ritual, playerRef);
        }
        if (!ritual.isActive()) return;

        if (!BeastPenManager.isEnabled()) {
            interrupt(ritual, playerRef, null, "server.cultivation.beast.breed.playerMsg.interruptedDisabled");
            return;
        }

        UUID partnerUuid = ritual.getPartnerUuid();
        PlayerRef partner = partnerUuid == null ? null : Universe.get().getPlayer(partnerUuid);
        Ref<EntityStore> partnerRef = partner == null || !partner.isValid() ? null : partner.getReference();
        // The partner must still be online and in this same world.
        if (partnerRef == null || !partnerRef.isValid() || partnerRef.getStore() != store) {
            interrupt(ritual, playerRef, null, "server.cultivation.beast.breed.playerMsg.interruptedPartnerGone");
            return;
        }

        float radius = Cultivation.getBreedingConfig().get().getBreedingPenRadiusBlocks();
        if (!parentStillPenned(buffer, ref, ritual.getParentASpeciesRoleId(), ritual, radius)
                || !parentStillPenned(buffer, partnerRef, ritual.getParentBSpeciesRoleId(), ritual, radius)) {
            interrupt(ritual, playerRef, partner, "server.cultivation.beast.breed.playerMsg.interruptedStrayed");
            return;
        }

        float drain = ritual.getQiDrainPerSecond() * dt;
        // Too little Qi for a whole interval ends the ritual rather than draining it partly.
        if (cultivation.getQi() < drain) {
            interrupt(ritual, playerRef, partner, "server.cultivation.beast.breed.playerMsg.interruptedNoQi");
            return;
        }
        cultivation.setQi(Math.max(0.0F, cultivation.getQi() - drain));
        CultivationManager.refreshHud(buffer, ref, cultivation);

        ritual.addProgress(dt);
        if (ritual.getProgressSeconds() < ritual.getDurationSeconds()) return;

        ItemStack egg = layEgg(ritual);
        ritual.clear();
        if (egg == null) {
            // Both parents' species left the roster mid-ritual: nothing can be laid.
            playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.noEgg"));
            partner.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.noEgg"));
            return;
        }
        partner.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.completePartner")
                .param("player", playerRef.getUsername()));
        ritual.setPendingEgg(egg);
        // Announced once, here; later intervals retry quietly until the egg fits.
        if (!deliverPendingEgg(buffer, ref, ritual, playerRef)) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.eggHeld"));
        }
    }

    /**
     * Whether the player's summoned companion is still the parent the ritual began with and stands
     * within {@code radius} of the pen.
     */
    private static boolean parentStillPenned(@Nonnull ComponentAccessor<EntityStore> accessor,
                                             @Nonnull Ref<EntityStore> ownerRef,
                                             @Nonnull String speciesRoleId,
                                             @Nonnull BreedingRitualComponent ritual,
                                             float radius) {
        SpiritBeastComponent beast = accessor.getComponent(ownerRef, SpiritBeastComponent.getComponentType());
        if (beast == null || !beast.isSummoned() || beast.isMountBody()) return false;
        if (!beast.getSpeciesRoleId().equals(speciesRoleId)) return false;
        Ref<EntityStore> body = beast.getBeastRef();
        TransformComponent transform = body == null ? null : accessor.getComponent(body, TransformComponent.getComponentType());
        if (transform == null) return false;
        Vector3d pos = transform.getPosition();
        double dx = pos.x - ritual.getPenX();
        double dy = pos.y - ritual.getPenY();
        double dz = pos.z - ritual.getPenZ();
        return dx * dx + dy * dy + dz * dz <= (double) radius * radius;
    }

    private static void interrupt(@Nonnull BreedingRitualComponent ritual, @Nonnull PlayerRef offerer,
                                  @Nullable PlayerRef partner, @Nonnull String key) {
        ritual.clear();
        offerer.sendMessage(Text.of(key));
        if (partner != null && partner.isValid()) partner.sendMessage(Text.of(key));
    }

    /**
     * Rolls the egg. Parent A passes its traits with Trait-Inheritance-Parent-A-Chance, otherwise
     * parent B does; the egg runs true to that parent's species with
     * Trait-Inheritance-Species-Match-Chance, otherwise it hatches as another egg-bearing species
     * of the same element. A parent whose species has left the roster yields to the other one.
     */
    @Nullable
    private static ItemStack layEgg(@Nonnull BreedingRitualComponent ritual) {
        BreedingConfig cfg = Cultivation.getBreedingConfig().get();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        BeastSpecies parentA = BeastRegistry.get(ritual.getParentASpeciesRoleId());
        BeastSpecies parentB = BeastRegistry.get(ritual.getParentBSpeciesRoleId());
        BeastSpecies parent = random.nextFloat() < cfg.getTraitInheritanceParentAChance() ? parentA : parentB;
        if (parent == null) parent = parentA != null ? parentA : parentB;
        if (parent == null) return null;

        BeastSpecies child = parent;
        if (random.nextFloat() >= cfg.getTraitInheritanceSpeciesMatchChance()) {
            BeastSpecies kin = rollKin(parent);
            if (kin != null) child = kin;
        }

        float minHours = Math.min(cfg.getIncubationHoursMin(), cfg.getIncubationHoursMax());
        float maxHours = Math.max(cfg.getIncubationHoursMin(), cfg.getIncubationHoursMax());
        float hours = Math.max(0.0F, minHours + random.nextFloat() * (maxHours - minHours));
        long hatchAt = System.currentTimeMillis() + Math.round(hours * HOUR_MILLIS);
        // Example: parents at levels 6 and 10 average 8, giving 60 + 10 x 8 = 140 XP.
        float averageLevel = (ritual.getParentALevel() + ritual.getParentBLevel()) / 2.0F;
        float hatchXp = Math.max(0.0F, cfg.getHatchXpBonusBase() + cfg.getHatchXpBonusPerParentLevel() * averageLevel);

        return new ItemStack(EGG_ITEM_ID, 1)
                .withMetadata(EGG_SPECIES_KEY, Codec.STRING, child.getRoleId())
                .withMetadata(EGG_HATCH_AT_KEY, Codec.LONG, hatchAt)
                .withMetadata(EGG_HATCH_XP_KEY, Codec.FLOAT, hatchXp);
    }

    /**
     * Another species of the parent's element that can come from an egg (a positive EggWeight,
     * never a Familiar), weighted by EggWeight; null when there is none.
     */
    @Nullable
    private static BeastSpecies rollKin(@Nonnull BeastSpecies parent) {
        List<BeastSpecies> pool = new ArrayList<>();
        float total = 0.0F;
        for (BeastSpecies s : BeastRegistry.all()) {
            if (s == parent || s.getEggWeight() <= 0.0F || s.getKind() == BeastKind.FAMILIAR) continue;
            if (s.getElement() == null || s.getElement() != parent.getElement()) continue;
            pool.add(s);
            total += s.getEggWeight();
        }
        if (pool.isEmpty() || total <= 0.0F) return null;
        float roll = ThreadLocalRandom.current().nextFloat() * total;
        for (BeastSpecies s : pool) {
            roll -= s.getEggWeight();
            if (roll <= 0.0F) return s;
        }
        // Float rounding can leave the roll just above zero; the last candidate takes it.
        return pool.get(pool.size() - 1);
    }

    /**
     * Puts the owed egg in the hotbar, or in storage when the hotbar is full, and tells the
     * offerer once it is in hand. An egg that fits nowhere stays owed and is tried again next
     * interval. Returns whether it was delivered.
     */
    private static boolean deliverPendingEgg(@Nonnull ComponentAccessor<EntityStore> accessor,
                                             @Nonnull Ref<EntityStore> ref,
                                             @Nonnull BreedingRitualComponent ritual,
                                             @Nonnull PlayerRef playerRef) {
        ItemStack egg = ritual.getPendingEgg();
        if (egg == null) return false;
        ItemStack left = egg;
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar != null) left = hotbar.getInventory().addItemStack(left).getRemainder();
        if (left != null) {
            InventoryComponent.Storage storage = accessor.getComponent(ref, InventoryComponent.Storage.getComponentType());
            if (storage != null) left = storage.getInventory().addItemStack(left).getRemainder();
        }
        if (left != null) return false;
        ritual.setPendingEgg(null);
        playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.eggLaid"));
        return true;
    }
}
