package plugin.siren.Utils.Beast;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.BeastEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Expedition.ExpeditionManager;

/**
 * The spirit-beast-den registry: a thread-safe list of dens persisted through the {@link Config} passed
 * to {@link #init(Config)}.
 *
 * <p>A den belongs to one keeper (optionally capped per player). Appraising a den rolls a species and arms
 * a hatch timer; once the timer has elapsed the keeper can claim the brood if they meet the species'
 * realm requirement, otherwise the brood re-rolls in place. A claim runs the bind guard (already has a
 * beast, beast away on an expedition).
 */
public final class SpiritDenManager {

    /** Result of an attempted den registration — the caller picks the failure message from this. */
    public enum RegisterResult { DISABLED, TOO_MANY, TOO_CLOSE, REGISTERED }

    /**
     * Result of a claim (kneel) attempt — the caller picks the message from this.
     */
    public enum ClaimResult {
        /** Dens disabled; nothing happened. */
        DISABLED,
        /** No den at that coordinate. */
        NO_DEN,
        /** The kneeling player isn't this den's keeper. */
        NOT_KEEPER,
        /** This den has no brood. */
        NOT_BROODED,
        /** The keeper lacked the realm for the brood's species (or it is unknown) — the brood re-rolled. */
        REROLLED,
        /** A brood exists but its hatch timer hasn't matured. */
        NOT_DUE,
        /** The keeper already has a beast, or the bind was refused. */
        ALREADY_HAS_BEAST,
        /** The keeper is away on an expedition. */
        BEAST_AWAY,
        /** The keeper took their new beast — bound and recorded. */
        CLAIMED
    }

    /**
     * Stays null until init runs; until then persist does nothing, so changes live only in memory.
     */
    private static Config<SpiritDensData> dataFile;

    /**
     * Copy-on-write, so getDenAt, all and the loops inside the locked methods walk a snapshot
     * without taking the class lock, and removing during a loop does not throw.
     */
    private static final List<SpiritDen> DENS = new CopyOnWriteArrayList<>();

    private SpiritDenManager() {
    }

    /** Loads the persisted dens from the given data file. */
    public static void init(@Nonnull Config<SpiritDensData> dataFile) {
        SpiritDenManager.dataFile = dataFile;
        // Cleared first, so calling init again replaces the registry instead of appending
        // duplicates.
        DENS.clear();
        DENS.addAll(Arrays.asList(dataFile.get().getDens()));
        Cultivation.LOGGER.atInfo().log("Loaded %d spirit beast den(s).", DENS.size());
    }

    /** True when the spirit-beast system and beast dens are both switched on. */
    public static boolean isEnabled() {
        return BeastManager.isEnabled()
                && Cultivation.getBeastConfig().get().isBeastDensEnabled();
    }

    // ------------------------------------------------------------------ registry lifecycle

    /**
     * Registers a den at a coordinate for {@code owner}, enforcing the per-player cap and the minimum
     * separation from other dens in the same world. Persists on success.
     */
    public static synchronized RegisterResult register(@Nonnull UUID owner, @Nullable String sectName,
            @Nonnull String world, int x, int y, int z) {
        if (!isEnabled()) return RegisterResult.DISABLED;
        BeastConfig config = Cultivation.getBeastConfig().get();
        int cap = config.getDenMaxPerPlayer();
        // A cap of zero or less means no per-player limit.
        if (cap > 0 && countByOwner(owner) >= cap) return RegisterResult.TOO_MANY;
        double minSep = config.getDenMinSeparationBlocks();
        // A separation of zero or less turns the spacing check off. Only dens in the same world
        // are compared.
        if (minSep > 0) {
            for (SpiritDen other : DENS) {
                if (other.getWorld().equals(world) && other.distanceBlocks(x, y, z) < minSep) {
                    return RegisterResult.TOO_CLOSE;
                }
            }
        }
        DENS.add(new SpiritDen(owner.toString(), world, x, y, z, System.currentTimeMillis()));
        persist();
        return RegisterResult.REGISTERED;
    }

    /** Removes the den at a coordinate; {@code true} when one was removed and persisted. */
    public static synchronized boolean unregister(@Nonnull String world, int x, int y, int z) {
        for (SpiritDen den : DENS) {
            if (den.isAt(world, x, y, z)) {
                // Only the first den found at the coordinate is removed.
                DENS.remove(den);
                persist();
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ appraisal (brood lifecycle)

    /** The den at a coordinate, or {@code null}. */
    @Nullable
    public static SpiritDen getDenAt(@Nonnull String world, int x, int y, int z) {
        for (SpiritDen den : DENS) {
            if (den.isAt(world, x, y, z)) return den;
        }
        return null;
    }

    /**
     * Records the appraisal score on the den and, if it has no brood yet, tries to arm one: the score must
     * reach {@link BeastConfig#getDenMinOfferingScore()}, a species is rolled up to a realm cap derived
     * from the score and the keeper's realm, and the pre-brood event must not be cancelled. The hatch
     * timer shrinks with the score down to a configured minimum. Always persists.
     *
     * @return {@code true} when a fresh brood was armed by this call; {@code false} otherwise
     */
    public static synchronized boolean ensureBrood(@Nonnull SpiritDen den, int offeringScore,
            @Nullable Map<String, Integer> offeringElements, int maxRealmOrdinal) {
        if (!isEnabled()) return false;
        // The score is stored even when no brood is armed, because claim re-rolls with this stored
        // value.
        den.setAppraisalScore(offeringScore);
        // An existing brood is kept as it is, so a re-roll must clear it first.
        if (den.hasBrood()) {
            persist();
            return false;
        }
        BeastConfig config = Cultivation.getBeastConfig().get();
        if (offeringScore < config.getDenMinOfferingScore()) {
            persist();
            return false;
        }
        // Realm cap is the lower of the keeper's realm and the realm the score can afford.
        int rollCap = Math.min(maxRealmOrdinal, offeringScore / Math.max(1, config.getDenOfferingScorePerRealm()));
        BeastSpecies species = BeastRegistry.rollWeighted(rollCap, toElementScores(offeringElements));
        if (species == null) {
            persist();
            return false;
        }
        // Example: 60 minutes minus 0.1 × 250 gives 35 minutes. With a score of 500 the result is
        // 10, which a 15-minute minimum raises to 15.
        float broodMinutes = Math.max(config.getDenBroodMinutesMinimum(), config.getDenBroodMinutes()
                - config.getDenBroodMinutesReductionPerOfferingScore() * offeringScore);
        // Example: 35 minutes is 2,100,000 ms.
        long dueAt = System.currentTimeMillis() + Math.round(broodMinutes * 60_000f);
        // The veto event fires before setBrood, so a cancelled brood leaves no state behind apart
        // from the score.
        if (!BeastEvents.firePreBeastDenBrood(new BeastEvents.PreBeastDenBroodEvent(
                den.getWorld(), den.getX(), den.getY(), den.getZ(), species, offeringScore))) {
            // An event consumer vetoed the brood — the den stays idle.
            persist();
            return false;
        }
        DaoElement element = species.getElement();
        // A species with no element is stored as an empty string.
        den.setBrood(species.getRoleId(), element == null ? "" : element.name(), dueAt);
        persist();
        // The post event fires only after the brood has been saved.
        BeastEvents.fireBeastDenBrood(new BeastEvents.BeastDenBroodEvent(
                den.getWorld(), den.getX(), den.getY(), den.getZ(), species, offeringScore));
        return true;
    }

    /**
     * Attempts to claim a matured brood for the kneeling keeper: checks the den's keeper, that the brood
     * is due, and the species' realm requirement, then runs the bind guard. A brood whose species is
     * unknown or above the keeper's realm is re-rolled in place.
     */
    public static synchronized ClaimResult claim(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> player, @Nonnull PlayerRef ref,
            @Nonnull String world, int x, int y, int z) {
        if (!isEnabled()) return ClaimResult.DISABLED;
        SpiritDen den = getDenAt(world, x, y, z);
        if (den == null) return ClaimResult.NO_DEN;
        // Keeper UUIDs are compared case-insensitively, the same way countByOwner compares them.
        if (!den.getOwnerUuid().equalsIgnoreCase(ref.getUuid().toString())) return ClaimResult.NOT_KEEPER;
        if (!den.hasBrood()) return ClaimResult.NOT_BROODED;
        long now = System.currentTimeMillis();
        // A brood whose due time equals now counts as matured.
        if (now < den.getBroodDueMillis()) return ClaimResult.NOT_DUE;

        CultivationComponent breaker = accessor.getComponent(player, CultivationComponent.getComponentType());
        // A player with no cultivation component is treated as realm 0.
        int realm = breaker == null ? 0 : breaker.getRealm().ordinal();
        BeastSpecies species = BeastRegistry.get(den.getBroodSpeciesRoleId());
        if (species == null || species.getMinRealm() > realm) {
            // Not realmed enough for this brood — re-roll in place with the den's stored appraisal score.
            int offeringScore = den.getAppraisalScore();
            // Must come before ensureBrood, which would otherwise keep the old brood. The re-roll
            // gets no element weighting and is capped at the keeper's realm. It can leave the den
            // idle, and REROLLED is still returned.
            den.clearBrood();
            ensureBrood(den, offeringScore, null, realm);
            return ClaimResult.REROLLED;
        }

        // The den keeps its brood on every refusal below, so the keeper can kneel again.
        SpiritBeastComponent beast = BeastManager.getOrCreate(accessor, player);
        if (beast.hasBeast()) return ClaimResult.ALREADY_HAS_BEAST;
        if (ExpeditionManager.isAway(ref.getUuid())) return ClaimResult.BEAST_AWAY;
        // A refused bind is reported as ALREADY_HAS_BEAST.
        if (!BeastManager.bind(accessor, player, species, BeastEvents.BindSource.DEN)) {
            return ClaimResult.ALREADY_HAS_BEAST;
        }
        // The brood is cleared only after a successful bind.
        den.clearBrood();
        den.incrementClaimCount();
        // The den can be appraised again right away.
        den.setNextAppraisalAtMillis(now);
        persist();
        return ClaimResult.CLAIMED;
    }

    // ------------------------------------------------------------------ queries

    public static List<SpiritDen> all() {
        // A copy, so callers cannot change the registry.
        return new ArrayList<>(DENS);
    }

    /** The block footprint of a den. */
    public static int getFootprintBlocks() {
        return 24;
    }

    private static int countByOwner(@Nonnull UUID owner) {
        String uuid = owner.toString();
        int count = 0;
        for (SpiritDen den : DENS) {
            if (den.getOwnerUuid().equalsIgnoreCase(uuid)) count++;
        }
        return count;
    }

    @Nullable
    private static Map<DaoElement, Integer> toElementScores(
            @Nullable Map<String, Integer> raw) {
        // Null, empty and all-unmatched input all come back as null. Unknown names and null counts
        // are dropped. Keys that resolve to the same element are summed.
        if (raw == null || raw.isEmpty()) return null;
        Map<DaoElement, Integer> out = new EnumMap<>(
                DaoElement.class);
        for (Map.Entry<String, Integer> entry : raw.entrySet()) {
            DaoElement element =
                    DaoElement.fromName(entry.getKey());
            if (element != null && entry.getValue() != null) out.merge(element, entry.getValue(), Integer::sum);
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * Write the current in-memory state to the config file. Called after any registry mutation.
     */
    private static void persist() {
        if (dataFile == null) return; // init has not been called yet
        // The whole list is rewritten on every save.
        dataFile.get().setDens(DENS.toArray(SpiritDen[]::new));
        dataFile.save();
    }
}
