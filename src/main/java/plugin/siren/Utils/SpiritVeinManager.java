package plugin.siren.Utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.SplittableRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.Config.SpiritVeinConfig;

/**
 * Stateless helpers for the per-chunk Spirit Veins: rolling a chunk's vein from the world seed the
 * first time it is touched, refilling it with elapsed time, and draining it.
 *
 * <p>A vein's tier, capacity and alignment are a pure function of the world seed and the chunk
 * index, so the same chunk always rolls the same vein; only its current Qi is state.</p>
 */
public final class SpiritVeinManager {

    /** Mixes the chunk index into the seed so neighbouring chunks roll independently. */
    private static final long CHUNK_MIX = 0x9E3779B97F4A7C15L;

    private SpiritVeinManager() {
    }

    /** What a vein holds at a moment, without touching the chunk. */
    public record Reading(int tier, float qi, float maxQi, boolean evilAligned) {

        /** Fill ratio 0..1; 0 for a vein without capacity. */
        public float ratio() {
            return maxQi <= 0f ? 0f : Math.max(0f, Math.min(1f, qi / maxQi));
        }
    }

    /**
     * The chunk's vein, rolled from the world seed and stored on the chunk the first time it is
     * asked for. A Meteor Shower overlay is applied (or lifted) on every call, so a boosted vein
     * reverts once the shower ends.
     */
    @Nonnull
    public static SpiritVeinComponent getOrCreateVein(@Nonnull Store<ChunkStore> store,
                                                      @Nonnull Ref<ChunkStore> chunkRef,
                                                      long chunkIndex, long worldSeed) {
        SpiritVeinComponent vein = store.getComponent(chunkRef, SpiritVeinComponent.getComponentType());
        if (vein == null) {
            vein = roll(chunkIndex, worldSeed, System.currentTimeMillis());
            store.putComponent(chunkRef, SpiritVeinComponent.getComponentType(), vein);
        }
        CelestialManager.applyMeteorOverlay(vein, chunkIndex, worldSeed);
        return vein;
    }

    /**
     * Refills the vein for the time since it was last updated, then stamps {@code nowMillis}. The
     * rate is the configured regen times the tier multiplier times any celestial boost. A clock
     * that runs backwards refills nothing.
     */
    public static void regenerate(@Nonnull SpiritVeinComponent vein, long nowMillis) {
        long elapsed = nowMillis - vein.getLastUpdateMillis();
        vein.setLastUpdateMillis(nowMillis);
        if (elapsed <= 0L || vein.getQi() >= vein.getMaxQi()) {
            return;
        }
        float seconds = elapsed / 1000f;
        float gained = regenPerSecond(vein.getTier()) * seconds;
        if (gained > 0f) {
            vein.setQi(vein.getQi() + gained);
        }
    }

    /**
     * Draws up to {@code amount} Qi from the vein and returns what was actually drawn. The
     * extraction multiplier makes each point of vein Qi yield that many points for the drawer: at
     * 1.5, drawing 3 Qi costs the vein only 2. A non-positive amount or multiplier draws nothing.
     */
    public static float drain(@Nonnull SpiritVeinComponent vein, float amount, float extractionMultiplier) {
        if (amount <= 0f || extractionMultiplier <= 0f) {
            return 0f;
        }
        float available = vein.getQi() * extractionMultiplier;
        float drawn = Math.min(amount, available);
        if (drawn <= 0f) {
            return 0f;
        }
        vein.setQi(vein.getQi() - drawn / extractionMultiplier);
        return drawn;
    }

    /**
     * What the chunk's vein holds at {@code nowMillis}. A loaded chunk is read through
     * {@link #getOrCreateVein} and refilled up to now; an unloaded one (null or invalid ref) is
     * read as freshly rolled, i.e. full, and nothing is stored.
     */
    @Nonnull
    public static Reading read(@Nonnull Store<ChunkStore> store, @Nullable Ref<ChunkStore> chunkRef,
                               long chunkIndex, long worldSeed, long nowMillis) {
        SpiritVeinComponent vein;
        if (chunkRef != null && chunkRef.isValid()) {
            vein = getOrCreateVein(store, chunkRef, chunkIndex, worldSeed);
            regenerate(vein, nowMillis);
        } else {
            vein = roll(chunkIndex, worldSeed, nowMillis);
        }
        return new Reading(vein.getTier(), vein.getQi(), vein.getMaxQi(), vein.isEvilAligned());
    }

    /** The refill rate of a vein of this tier, in Qi per second. */
    public static float regenPerSecond(int tier) {
        SpiritVeinConfig config = Cultivation.getSpiritVeinConfig().get();
        float tierMultiplier = switch (tier) {
            case SpiritVeinComponent.TIER_RICH -> config.getSpiritVeinRichRegenMultiplier();
            case SpiritVeinComponent.TIER_DRAGON -> config.getSpiritVeinDragonRegenMultiplier();
            default -> 1f;
        };
        return Math.max(0f, config.getSpiritVeinRegenPerSecond() * tierMultiplier
                * CelestialManager.veinRegenMultiplier());
    }

    /**
     * Rolls a full vein from the seed. The dragon roll comes first, so a dragon chance of 0.02 and
     * a rich chance of 0.12 give 2% dragon veins and 11.76% rich ones. A dragon's capacity is drawn
     * between the configured bounds (swapped if given in the wrong order).
     */
    @Nonnull
    private static SpiritVeinComponent roll(long chunkIndex, long worldSeed, long nowMillis) {
        SpiritVeinConfig config = Cultivation.getSpiritVeinConfig().get();
        SplittableRandom random = new SplittableRandom(worldSeed ^ (chunkIndex * CHUNK_MIX));
        int tier;
        float maxQi;
        if (random.nextDouble() < config.getSpiritVeinDragonChance()) {
            tier = SpiritVeinComponent.TIER_DRAGON;
            float low = Math.min(config.getSpiritVeinDragonMinQi(), config.getSpiritVeinDragonMaxQi());
            float high = Math.max(config.getSpiritVeinDragonMinQi(), config.getSpiritVeinDragonMaxQi());
            maxQi = low + (float) random.nextDouble() * (high - low);
        } else if (random.nextDouble() < config.getSpiritVeinRichChance()) {
            tier = SpiritVeinComponent.TIER_RICH;
            maxQi = config.getSpiritVeinMaxQi();
        } else {
            tier = SpiritVeinComponent.TIER_ORDINARY;
            maxQi = config.getSpiritVeinMaxQi();
        }
        boolean turbid = random.nextDouble() < config.getSpiritVeinTurbidChance();
        return new SpiritVeinComponent(tier, maxQi, turbid, nowMillis);
    }
}
