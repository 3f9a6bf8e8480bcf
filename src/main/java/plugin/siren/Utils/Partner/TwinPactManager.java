package plugin.siren.Utils.Partner;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Compatibility.Marriage.MarriageCompat;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Components.SpiritPactComponent;
import plugin.siren.Utils.Config.PartnerConfig;

/**
 * Twin Spirit Pact: two married cultivators who each have a bonded Spirit Beast share a Twin
 * Spirit Reservoir, filled while they meditate together. Stateless; the reservoir lives on each
 * cultivator's {@link SpiritPactComponent}.
 *
 * <p>Decay is settled lazily: whenever the reservoir is read or filled, the time since the last
 * fill is charged at the configured decay rate. A gap shorter than {@link #CONTINUOUS_FILL_MILLIS}
 * counts as continuous topping-up and decays nothing.
 */
public final class TwinPactManager {

    /** Fills closer together than this are one unbroken session of topping-up. */
    private static final long CONTINUOUS_FILL_MILLIS = 5_000L;

    /** Both pact beasts' global levels, as found when the pact was resolved. */
    public static final class PactResult {
        private final int ownBeastGlobalLevel;
        private final int partnerBeastGlobalLevel;

        private PactResult(int ownBeastGlobalLevel, int partnerBeastGlobalLevel) {
            this.ownBeastGlobalLevel = ownBeastGlobalLevel;
            this.partnerBeastGlobalLevel = partnerBeastGlobalLevel;
        }

        public int getOwnBeastGlobalLevel() {
            return ownBeastGlobalLevel;
        }

        public int getPartnerBeastGlobalLevel() {
            return partnerBeastGlobalLevel;
        }
    }

    private TwinPactManager() {
    }

    /**
     * Partnered cultivation (with its marriage requirement) and the Twin Pact switch must both be
     * on.
     */
    public static boolean isEnabled() {
        return PartnerManager.isEnabled() && config().isTwinPactEnabled();
    }

    /**
     * The pact between the meditating player and their spouse, or null when there is none: the
     * spouse must be online with a bonded beast of their own. Summoned or not, the pact fills;
     * Twin-Pact-Requires-Both-Beasts-Summoned only holds back spending it.
     */
    @Nullable
    public static PactResult resolve(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull PlayerRef playerRef,
                                     @Nonnull SpiritPactComponent ownPact,
                                     @Nonnull SpiritBeastComponent ownBeast) {
        if (!isEnabled() || !ownBeast.hasBeast()) {
            return null;
        }
        UUID partnerUuid = MarriageCompat.getPartner(playerRef.getUuid());
        if (partnerUuid == null) {
            return null;
        }
        PlayerRef partner = Universe.get().getPlayer(partnerUuid);
        if (partner == null || !partner.isValid()) {
            return null;
        }
        Ref<EntityStore> partnerRef = partner.getReference();
        if (partnerRef == null || !partnerRef.isValid()) {
            return null;
        }
        SpiritBeastComponent partnerBeast = commandBuffer.getComponent(partnerRef, SpiritBeastComponent.getComponentType());
        if (partnerBeast == null || !partnerBeast.hasBeast()) {
            return null;
        }
        // Settle any decay owed since the last session before this one starts filling.
        settleDecay(ownPact, System.currentTimeMillis());
        return new PactResult(ownBeast.getGlobalLevel(), partnerBeast.getGlobalLevel());
    }

    /**
     * Adds {@code amount} to the reservoir, first charging any decay owed, and caps it at the
     * capacity for the two beasts' levels: base + per-level x (own + partner). With the defaults,
     * levels 10 and 15 give 50 + 2 x 25 = 100.
     */
    public static void addToReservoir(@Nonnull SpiritPactComponent pact, float amount,
                                      int ownBeastGlobalLevel, int partnerBeastGlobalLevel) {
        long now = System.currentTimeMillis();
        settleDecay(pact, now);
        float capacity = capacity(ownBeastGlobalLevel, partnerBeastGlobalLevel);
        float filled = pact.getReservoir() + Math.max(0f, amount);
        pact.setReservoir(Math.max(0f, Math.min(capacity, filled)));
        pact.setLastFillMillis(now);
    }

    /**
     * The reservoir as it stands now, decay included, without writing the decay back.
     */
    public static float currentReservoir(@Nonnull SpiritPactComponent pact) {
        return Math.max(0f, pact.getReservoir() - owedDecay(pact, System.currentTimeMillis()));
    }

    /** Capacity for the two beasts' global levels. Negative levels count as 0. */
    private static float capacity(int ownBeastGlobalLevel, int partnerBeastGlobalLevel) {
        PartnerConfig config = config();
        int combined = Math.max(0, ownBeastGlobalLevel) + Math.max(0, partnerBeastGlobalLevel);
        return config.getTwinPactReservoirBase() + config.getTwinPactReservoirPerBeastLevel() * combined;
    }

    private static void settleDecay(@Nonnull SpiritPactComponent pact, long now) {
        float owed = owedDecay(pact, now);
        if (owed > 0f) {
            pact.setReservoir(Math.max(0f, pact.getReservoir() - owed));
            // The decay is now paid up to this moment; the next charge counts from here.
            pact.setLastFillMillis(now);
        }
    }

    /** Decay owed for the time since the last fill; none within an unbroken session. */
    private static float owedDecay(@Nonnull SpiritPactComponent pact, long now) {
        long last = pact.getLastFillMillis();
        if (last <= 0L || pact.getReservoir() <= 0f) {
            return 0f;
        }
        long idleMillis = now - last;
        if (idleMillis <= CONTINUOUS_FILL_MILLIS) {
            return 0f;
        }
        return config().getTwinPactDecayPerSecond() * (idleMillis / 1000f);
    }

    @Nonnull
    private static PartnerConfig config() {
        return Cultivation.getPartnerConfig().get();
    }
}
