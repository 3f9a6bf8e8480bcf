package plugin.siren.Utils.Rival;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Config.RivalConfig;

/**
 * Manages per-player nemesis records and return rolls.
 *
 * <p>The manager wraps the {@link RivalNemesisData} {@code Config<T>} round-trip so callers can ask for a
 * single record, save after an encounter, or roll a nemesis return. Return probability, max tier and retire
 * threshold are read from {@link RivalConfig} on every call.
 */
public final class RivalNemesisManager {

    /**
     * This class is static-only and is never instantiated.
     */
    private RivalNemesisManager() {
    }

    /**
     * Name pool — picked when minting a brand-new nemesis record.
     */
    private static final String[] NAME_POOL = {
            "Blackfrost the Wanderer",
            "Ashen Reiver",
            "The Hollow Fang",
            "Ninth Sword Kang",
            "Widow's Blade Lian",
            "The Crimson Wraith",
            "Iron Locust Wei",
            "Duskthorn Yao",
            "The Ember Reaper",
            "Silverstorm Feng",
    };

    /**
     * The Config wrapper. Bound via {@link #init(Config)}; null before then, in which case calls just no-op.
     */
    private static @Nullable Config<RivalNemesisData> dataFile;

    /**
     * Bind the persistent data file. Repeated calls overwrite the binding.
     */
    public static void init(@Nonnull Config<RivalNemesisData> file) {
        // The other methods return null or false until this has run.
        dataFile = file;
    }

    /**
     * Reads the persisted record for a player UUID. Returns {@code null} if there is none.
     */
    public static @Nullable RivalNemesisData.NemesisRecord getRecord(@Nonnull String playerUuid) {
        if (dataFile == null) {
            return null;
        }
        return dataFile.get().getRecord(playerUuid);
    }

    /**
     * Returns the record only if it is currently "active" (not retired).
     */
    public static @Nullable RivalNemesisData.NemesisRecord getActive(@Nonnull String playerUuid) {
        RivalNemesisData.NemesisRecord record = getRecord(playerUuid);
        // A retired record counts as no nemesis, both for return rolls and for minting.
        if (record == null || record.isRetired()) {
            return null;
        }
        return record;
    }

    /**
     * Per-tier stat multiplier: +25% per tier above 1. Tier 1 → 1.0, tier 2 → 1.25, tier 3 → 1.5, tier 5 → 2.0.
     */
    public static float tierMultiplier(int tier) {
        // Tier 4 gives 1.75. Tier 0 or below is clamped to 1.0 by the max.
        return 1.0f + 0.25f * Math.max(0, tier - 1);
    }

    /**
     * Rolls the nemesis-return chance across a candidate set of players and returns a random one of the hits
     * (or null). Each player with an active nemesis rolls the return chance independently.
     *
     * @param candidates Players to roll against.
     * @param config     Plugin config — source of the return chance.
     * @return the player and nemesis record of the chosen hit, or {@code null} when no candidate rolled a hit.
     */
    public static @Nullable NemesisReturn rollReturn(@Nonnull Collection<PlayerRef> candidates,
                                                     @Nonnull RivalConfig config) {
        if (dataFile == null) {
            return null;
        }
        float chance = config.getRivalNemesisReturnChance();
        // A chance of zero or less skips all rolls. A chance of 1 or more makes every active
        // candidate a hit, because nextFloat is below 1.
        if (chance <= 0.0f) {
            return null;
        }
        java.util.List<NemesisReturn> hits = new java.util.ArrayList<>();
        for (PlayerRef player : candidates) {
            // The key is UUID.toString(), which matches the canonical form stored in each record.
            RivalNemesisData.NemesisRecord record = getActive(player.getUuid().toString());
            if (record == null) {
                continue;
            }
            // Rolls are independent. With chance 0.25 and two active candidates, at least one hits
            // with probability 1 - 0.75² = 0.4375.
            if (ThreadLocalRandom.current().nextFloat() < chance) {
                hits.add(new NemesisReturn(player, record));
            }
        }
        if (hits.isEmpty()) {
            return null;
        }
        // The winner is picked uniformly among the hits, with no weighting by tier.
        return hits.get(ThreadLocalRandom.current().nextInt(hits.size()));
    }

    /**
     * Records a loss by the player. Losing to an active nemesis escalates its tier (capped at the configured
     * maximum); losing to a standard rival mints a fresh nemesis if the player has no active one. Returns
     * {@code true} when a new nemesis was minted.
     */
    public static boolean onPlayerLost(@Nonnull UUID playerUuid, @Nonnull RivalEncounter encounter,
                                       @Nonnull RivalConfig config) {
        if (dataFile == null) {
            return false;
        }
        String uuid = playerUuid.toString();
        RivalNemesisData data = dataFile.get();
        // The nemesis branch never mints a new nemesis, so it always returns false, even after
        // saving.
        if (encounter.isNemesis()) {
            RivalNemesisData.NemesisRecord record = data.getRecord(uuid);
            if (record == null || record.isRetired()) {
                return false;
            }
            // The cap is at least 1. For example, with a max of 3, a tier-3 nemesis stays at 3,
            // but its win is still counted.
            int maxTier = Math.max(1, config.getRivalNemesisMaxTier());
            record.setTier(Math.min(maxTier, record.getTier() + 1));
            // winsAgainstPlayer counts the times the nemesis beat the player.
            record.setWinsAgainstPlayer(record.getWinsAgainstPlayer() + 1);
            record.setLastEncounterMillis(System.currentTimeMillis());
            dataFile.save();
            return false;
        }
        // A living nemesis is never replaced by a second one.
        if (getActive(uuid) != null) {
            return false;
        }
        // A retired record may still exist here. It is used only to avoid reusing its name, and
        // putRecord then replaces it with fresh counters and retired set to false.
        RivalNemesisData.NemesisRecord previous = data.getRecord(uuid);
        RivalNemesisData.NemesisRecord fresh = new RivalNemesisData.NemesisRecord(
                uuid,
                pickName(previous),
                1,
                System.currentTimeMillis());
        data.putRecord(fresh);
        dataFile.save();
        return true;
    }

    /**
     * Records a WIN by the player against their active nemesis. Once the player's total wins reach
     * {@code rivalNemesisWinsToRetire}, the nemesis is retired permanently. Returns {@code true} if the player just
     * retired their nemesis.
     */
    public static boolean onPlayerWon(@Nonnull UUID playerUuid,
                                      @Nonnull RivalConfig config) {
        if (dataFile == null) {
            return false;
        }
        // No encounter is passed in, so the counter rises for any win the caller reports while an
        // active record exists.
        RivalNemesisData.NemesisRecord record = dataFile.get().getRecord(playerUuid.toString());
        if (record == null || record.isRetired()) {
            return false;
        }
        record.setLossesAgainstPlayer(record.getLossesAgainstPlayer() + 1);
        record.setLastEncounterMillis(System.currentTimeMillis());
        boolean justRetired = false;
        // The threshold is at least 1. With a threshold of 3, the first two wins leave the nemesis
        // active, and the third retires it and returns true.
        int winsToRetire = Math.max(1, config.getRivalNemesisWinsToRetire());
        if (record.getLossesAgainstPlayer() >= winsToRetire && !record.isRetired()) {
            record.setRetired(true);
            justRetired = true;
        }
        dataFile.save();
        return justRetired;
    }

    /**
     * Picks a name. If a previous record exists, the picked name is never the same as the previous one.
     */
    private static @Nonnull String pickName(@Nullable RivalNemesisData.NemesisRecord previous) {
        String previousName = previous == null ? null : previous.getName();
        // With a single name, the reroll loop below could never end, so any pick is accepted.
        if (NAME_POOL.length <= 1 || previousName == null) {
            return NAME_POOL[ThreadLocalRandom.current().nextInt(NAME_POOL.length)];
        }
        // Reroll until the name differs from the previous one.
        String candidate;
        // With ten distinct names, this takes about 10/9 ≈ 1.1 draws on average. A previous name
        // not in the pool passes on the first draw.
        do {
            candidate = NAME_POOL[ThreadLocalRandom.current().nextInt(NAME_POOL.length)];
        } while (candidate.equals(previousName));
        return candidate;
    }

    /**
     * Result of a successful nemesis-return roll: the player and their nemesis record.
     */
    public static final class NemesisReturn {
        private final PlayerRef player;
        private final RivalNemesisData.NemesisRecord record;

        /**
         * The constructor is package-private, so only code in this package creates results.
         */
        NemesisReturn(@Nonnull PlayerRef player, @Nonnull RivalNemesisData.NemesisRecord record) {
            this.player = player;
            this.record = record;
        }

        public @Nonnull PlayerRef getPlayer() {
            return player;
        }

        public @Nonnull RivalNemesisData.NemesisRecord getRecord() {
            return record;
        }
    }
}
