package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationBonus;
import plugin.siren.API.CultivationModifierSource;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.BeastSpecies;

/**
 * Registry and aggregator for {@link CultivationModifierSource}s.
 *
 * <p>Multiplier channels are folded as a product over all registered sources;
 * boolean channels are an OR. A source that throws on any channel is logged once
 * and ignored from then on, until it is registered or unregistered again.</p>
 *
 * <p>The snapshot is copy-on-write: register/unregister rebuild it under the lock and
 * publish it with a single volatile store, so readers never need the lock.</p>
 */
public final class CultivationModifiers {

    /** Registered sources in registration order. Mutated only under {@code synchronized}. */
    private static final Map<String, CultivationModifierSource> SOURCES = new LinkedHashMap<>();

    /**
     * Immutable snapshot published after every register/unregister. Accessors
     * read it once into a local and iterate it without locking.
     */
    private static volatile List<Map.Entry<String, CultivationModifierSource>> SNAPSHOT = List.of();

    /** Keys of sources that have thrown; they are skipped and logged only once. */
    private static final Set<String> FAULTED = ConcurrentHashMap.newKeySet();

    /**
     * Static registry only, so no instances.
     */
    private CultivationModifiers() {}

    /**
     * Register (or replace, by key) a source.
     *
     * @param key    entry key (registering the same key twice overwrites)
     * @param source non-null source
     */
    public static synchronized void register(@Nonnull String key, @Nonnull CultivationModifierSource source) {
        // Re-registering an existing key keeps that key's original position in LinkedHashMap
        // order. The replaced source is therefore folded where the first one was.
        SOURCES.put(key, source);
        // A replaced source gets a clean slate.
        FAULTED.remove(key);
        // FAULTED is cleared before the rebuild, so the new snapshot's source is consulted again
        // on the next read.
        rebuildSnapshot();
    }

    /** Remove a source. */
    public static synchronized void unregister(@Nonnull String key) {
        // Removing an unknown key changes nothing but still republishes the snapshot.
        SOURCES.remove(key);
        FAULTED.remove(key);
        rebuildSnapshot();
    }

    /** Rebuild and publish the snapshot (call while holding the lock). */
    private static void rebuildSnapshot() {
        List<Map.Entry<String, CultivationModifierSource>> fresh = new ArrayList<>(SOURCES.size());
        for (Map.Entry<String, CultivationModifierSource> entry : SOURCES.entrySet()) {
            // Each entry is copied with Map.entry so the snapshot does not share entry objects
            // with SOURCES. Map.entry rejects a null key or value.
            fresh.add(Map.entry(entry.getKey(), entry.getValue()));
        }
        // This single volatile write is what publishes the snapshot. Readers see either the whole
        // old list or the whole new one.
        SNAPSHOT = List.copyOf(fresh);
    }

    /** @return {@code true} when no source is registered. */
    public static boolean isEmpty() {
        // This reads the snapshot without the lock, so it can lag behind a register call running
        // on another thread.
        return SNAPSHOT.isEmpty();
    }

    // ------------------------------------------------------------------ folds

    /**
     * Product of {@code read} over every non-faulted source, clamped at 0. A read
     * returning {@code null}, a non-finite or a negative value contributes neutral 1.0;
     * a throwing source is marked faulted.
     */
    private static float product(
            @Nonnull String channel,
            @Nonnull Function<CultivationModifierSource, Float> read) {
        // The snapshot is read once, so a concurrent register or unregister cannot change the list
        // partway through the loop.
        List<Map.Entry<String, CultivationModifierSource>> snapshot = SNAPSHOT;
        if (snapshot.isEmpty()) return 1f;
        float result = 1f;
        for (Map.Entry<String, CultivationModifierSource> entry : snapshot) {
            if (FAULTED.contains(entry.getKey())) continue;
            try {
                Float v = read.apply(entry.getValue());
                // Skipped reads act as 1.0. For example, reads of 1.5, null, -2 and 0.8 fold to
                // 1.5 × 0.8 = 1.2. A read of 0 is accepted and zeroes the whole channel.
                if (v == null || !Float.isFinite(v) || v < 0f) continue;
                result *= v;
            } catch (Throwable t) {
                // Any Throwable, Errors included, marks the source faulted. Factors already folded
                // are kept, and later sources are still read in this call.
                faultIfCurrent(entry, channel, t);
            }
        }
        // A -0.0 factor passes the v < 0f test and can leave -0.0. Math.max turns that into 0.0.
        return Math.max(0f, result);
    }

    /**
     * OR of {@code read} over every non-faulted source. A throwing read
     * contributes {@code false}.
     */
    private static boolean any(
            @Nonnull String channel,
            @Nonnull Predicate<CultivationModifierSource> read) {
        List<Map.Entry<String, CultivationModifierSource>> snapshot = SNAPSHOT;
        if (snapshot.isEmpty()) return false;
        for (Map.Entry<String, CultivationModifierSource> entry : snapshot) {
            if (FAULTED.contains(entry.getKey())) continue;
            try {
                // Returns at the first true. Sources after it are not consulted, so a later
                // throwing source is not marked faulted in this call.
                if (read.test(entry.getValue())) return true;
            } catch (Throwable t) {
                faultIfCurrent(entry, channel, t);
            }
        }
        return false;
    }

    private static void fault(@Nonnull String key, @Nonnull String channel, @Nonnull Throwable t) {
        // Set.add returns false for a key already present. That keeps the warning to one per
        // fault, even when threads race.
        if (FAULTED.add(key)) {
            Cultivation.LOGGER.atWarning().withCause(t).log(
                "Cultivation modifier source '" + key + "' threw on channel '" + channel
                    + "'. It will be ignored from now on; fix the addon and restart.");
        }
    }

    /** Marks the entry's key faulted only while that same source is still registered under it. */
    private static synchronized void faultIfCurrent(
            @Nonnull Map.Entry<String, CultivationModifierSource> entry,
            @Nonnull String channel,
            @Nonnull Throwable t) {
        if (SOURCES.get(entry.getKey()) == entry.getValue()) fault(entry.getKey(), channel, t);
    }

    // ----------------------------------------------------------- channel ids

    /** Total qi-gain multiplier. */
    public static float qiGain(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        // The channel name only labels the log line. A fault on any channel makes the source
        // skipped on every channel, traits and bonuses included.
        return product("qiGain", s -> s.qiGainMultiplier(store, ref));
    }

    /** Meditation qi multiplier; {@code inLava} is passed through to each source. */
    public static float meditationQi(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            boolean inLava) {
        return product("meditationQi", s -> s.meditationQiMultiplier(store, ref, inLava));
    }

    /** Outgoing-damage multiplier. */
    public static float damageDealt(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        return product("damageDealt", s -> s.damageDealtMultiplier(store, ref));
    }

    /** Unarmed-damage multiplier. */
    public static float unarmedDamage(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        return product("unarmedDamage", s -> s.unarmedDamageMultiplier(store, ref));
    }

    /** Incoming-damage multiplier. */
    public static float damageTaken(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        return product("damageTaken", s -> s.damageTakenMultiplier(store, ref));
    }

    /** Whether any source grants immunity to the damage cause {@code causeId}. */
    public static boolean isImmuneTo(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull String causeId) {
        return any("immunity", s -> s.isImmuneToDamageCause(store, ref, causeId));
    }

    /** Charge-time multiplier. */
    public static float chargeSeconds(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        return product("chargeSeconds", s -> s.chargeSecondsMultiplier(store, ref));
    }

    /** Whether any source lets the cultivator ignore the dao element lock. */
    public static boolean ignoresDaoElementLock(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        return any("daoLock", s -> s.ignoresDaoElementLock(store, ref));
    }

    /** Per-element dao affinity multiplier. */
    public static float daoAffinity(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull DaoElement element) {
        return product("daoAffinity", s -> s.daoAffinityMultiplier(store, ref, element));
    }

    /** Yin/Yang alignment-shift multiplier; {@code towardYin} selects the direction. */
    public static float alignmentShift(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            boolean towardYin) {
        return product("alignmentShift", s -> s.alignmentShiftMultiplier(store, ref, towardYin));
    }

    /** Yin/Yang balance-tolerance multiplier. */
    public static float balanceTolerance(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        return product("balanceTolerance", s -> s.yinYangBalanceToleranceMultiplier(store, ref));
    }

    /** Ritual difficulty multiplier. */
    public static float ritualDifficulty(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        return product("ritualDifficulty", s -> s.ritualDifficultyMultiplier(store, ref));
    }

    /** Whether any source lets the cultivator meditate in lava. */
    public static boolean canMeditateInLava(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        return any("lavaMeditation", s -> s.canMeditateInLava(store, ref));
    }

    /** Aura-visual scale multiplier. */
    public static float auraScale(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        return product("auraScale", s -> s.auraScaleMultiplier(store, ref));
    }

    /** Talisman-potency multiplier. */
    public static float talismanPotency(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        return product("talismanPotency", s -> s.talismanPotencyMultiplier(store, ref));
    }

    /** Beast bonus multiplier for {@code species}, read from the owner {@code ownerRef}. */
    public static float beastBonus(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ownerRef,
            @Nonnull BeastSpecies species) {
        return product("beastBonus", s -> s.beastBonusMultiplier(store, ownerRef, species));
    }

    // --------------------------------------------------- traits (additive readout)

    /**
     * Every non-faulted source's {@link CultivationModifierSource#traits} concatenated
     * in registration order. A throwing source contributes nothing and is marked
     * faulted.
     */
    @Nonnull
    public static List<Message> traits(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        // The empty-case List.of() is immutable while the filled list is a fresh ArrayList, so
        // callers must not rely on mutating the result.
        List<Map.Entry<String, CultivationModifierSource>> snapshot = SNAPSHOT;
        if (snapshot.isEmpty()) return List.of();
        List<Message> all = new ArrayList<>();
        for (Map.Entry<String, CultivationModifierSource> entry : snapshot) {
            if (FAULTED.contains(entry.getKey())) continue;
            try {
                List<Message> part = entry.getValue().traits(store, ref);
                // A null list from a source contributes nothing and is not treated as a fault.
                if (part != null) all.addAll(part);
            } catch (Throwable t) {
                faultIfCurrent(entry, "traits", t);
            }
        }
        return all;
    }

    // ------------------------------------------------ bonuses (typed magnitudes)

    /**
     * Every non-faulted source's {@link CultivationModifierSource#bonuses} concatenated
     * in registration order. A throwing source contributes nothing and is marked
     * faulted.
     */
    @Nonnull
    public static List<CultivationBonus> bonuses(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        List<Map.Entry<String, CultivationModifierSource>> snapshot = SNAPSHOT;
        // As in traits, the empty-case result is immutable and the filled one is a fresh
        // ArrayList.
        if (snapshot.isEmpty()) return List.of();
        List<CultivationBonus> all = new ArrayList<>();
        for (Map.Entry<String, CultivationModifierSource> entry : snapshot) {
            if (FAULTED.contains(entry.getKey())) continue;
            try {
                List<CultivationBonus> part = entry.getValue().bonuses(store, ref);
                if (part != null) all.addAll(part);
            } catch (Throwable t) {
                faultIfCurrent(entry, "bonuses", t);
            }
        }
        return all;
    }
}
