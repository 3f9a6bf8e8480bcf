package plugin.siren.Utils.Expedition;

import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Manual.ManualRegistry;

/**
 * One kind of beast expedition: how long it takes, what it brings back and how much beast XP it
 * is worth. Rewards and XP grow by Expedition-Reward-Level-Scale per level the beast had when it
 * was sent, and by the species' bonus multiplier at claim time. The tuning values that live in
 * BeastConfig are read when used, so a config change applies to expeditions already under way.
 */
public final class ExpeditionType {

    private static final long HOUR_MILLIS = 3_600_000L;

    private static final String SPIRIT_HERB_ITEM_ID = "Cultivation_SpiritHerb";
    private static final String SPIRIT_STONE_ITEM_ID = "Cultivation_SpiritStone";
    private static final String SPIRIT_CORE_ITEM_ID = "Cultivation_SpiritCore";
    private static final String PROFOUND_CORE_ITEM_ID = "Cultivation_ProfoundCore";
    private static final String DIVINE_CORE_ITEM_ID = "Cultivation_DivineCore";

    private final String id;
    private final List<String> aliases;
    private final long durationMillis;
    private final int baseRewardAmount;
    private final float baseBeastXp;
    private final IntFunction<String> rewardItemByLevel;
    private final boolean dropsManual;

    private ExpeditionType(String id, List<String> aliases, long durationMillis, int baseRewardAmount,
                           float baseBeastXp, IntFunction<String> rewardItemByLevel, boolean dropsManual) {
        this.id = id;
        this.aliases = aliases;
        this.durationMillis = durationMillis;
        this.baseRewardAmount = baseRewardAmount;
        this.baseBeastXp = baseBeastXp;
        this.rewardItemByLevel = rewardItemByLevel;
        this.dropsManual = dropsManual;
    }

    /** Two hours gathering Spirit Herbs; no beast XP. */
    @Nonnull
    public static ExpeditionType forageTheMistyVale() {
        return new ExpeditionType("forage_the_misty_vale", List.of("forage", "vale", "misty_vale"),
                2 * HOUR_MILLIS, 6, 0.0F, level -> SPIRIT_HERB_ITEM_ID, false);
    }

    /**
     * Four hours hunting: Spirit Cores, raised to Profound Cores at
     * Expedition-Hunt-Profound-Core-Level and to Divine Cores at -Divine-Core-Level, plus beast XP.
     */
    @Nonnull
    public static ExpeditionType huntTheRidge() {
        return new ExpeditionType("hunt_the_ridge", List.of("hunt", "ridge"),
                4 * HOUR_MILLIS, 3, 150.0F, ExpeditionType::huntCoreFor, false);
    }

    /**
     * Eight hours delving: Spirit Stones, a chance of a manual, and the largest beast XP of the
     * three.
     */
    @Nonnull
    public static ExpeditionType delveTheOldCavern() {
        return new ExpeditionType("delve_the_old_cavern", List.of("delve", "cavern", "old_cavern"),
                8 * HOUR_MILLIS, 12, 400.0F, level -> SPIRIT_STONE_ITEM_ID, true);
    }

    private static String huntCoreFor(int level) {
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        if (level >= cfg.getExpeditionHuntDivineCoreLevel()) return DIVINE_CORE_ITEM_ID;
        if (level >= cfg.getExpeditionHuntProfoundCoreLevel()) return PROFOUND_CORE_ITEM_ID;
        return SPIRIT_CORE_ITEM_ID;
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getTranslationKey() {
        return "server.cultivation.beast.expedition.type." + id + ".name";
    }

    /**
     * True for the id or any alias, ignoring case and treating spaces and hyphens as underscores:
     * "Hunt the Ridge", "hunt-the-ridge" and "hunt" all match Hunt the Ridge.
     */
    public boolean matches(@Nullable String idOrAlias) {
        if (idOrAlias == null || idOrAlias.isBlank()) return false;
        String wanted = idOrAlias.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        return id.equals(wanted) || aliases.contains(wanted);
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    @Nonnull
    public String rewardItemId(int beastGlobalLevel) {
        return rewardItemByLevel.apply(beastGlobalLevel);
    }

    /**
     * Example: Hunt's base 3 for a level-10 beast with the default 0.05 scale and a bonus
     * multiplier of 1.2 gives 3 x 1.5 x 1.2 = 5.4, rounded to 5. Never below 1.
     */
    public int computeRewardAmount(int beastGlobalLevel, float bonusMultiplier) {
        return Math.max(1, Math.round(baseRewardAmount * levelScale(beastGlobalLevel) * Math.max(0.0F, bonusMultiplier)));
    }

    /** 0 for a type that grants no beast XP. */
    public float computeBeastXp(int beastGlobalLevel, float bonusMultiplier) {
        return baseBeastXp * levelScale(beastGlobalLevel) * Math.max(0.0F, bonusMultiplier);
    }

    private static float levelScale(int beastGlobalLevel) {
        return 1.0F + Cultivation.getBeastConfig().get().getExpeditionRewardLevelScale() * Math.max(0, beastGlobalLevel);
    }

    /** Expedition-Delve-Manual-Drop-Chance for a manual-dropping type, 0 otherwise. */
    public float getManualDropChance() {
        return dropsManual ? Cultivation.getBeastConfig().get().getExpeditionDelveManualDropChance() : 0.0F;
    }

    /** A manual item id from the manual drop table, or empty when the table yields none. */
    @Nonnull
    public String rollManualId() {
        String manualId = ManualRegistry.rollDrop();
        return manualId == null ? "" : manualId;
    }
}
