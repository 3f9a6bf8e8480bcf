package plugin.siren.Utils;

import com.hypixel.hytale.builtin.weather.components.WeatherTracker;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.Dao.BuiltInPersonalDaos;

/**
 * The rules of the Dao system: choosing and switching the spiritual root, affinity and drift,
 * weather and terrain attunement, the Yin/Yang balance, the Righteous/Devil paths and PK karma.
 * The state lives on {@link DaoComponent}; every tunable lives in {@link DaoConfig}.
 */
public final class DaoManager {

    /** Outcome of {@link #choose}. */
    public enum ChooseResult {
        SUCCESS,
        DISABLED,
        ROOT_DISABLED,
        REALM_TOO_LOW,
        ALREADY_CHOSEN,
        SWITCH_DISABLED,
        ON_COOLDOWN,
        NOT_ENOUGH_QI
    }

    /**
     * Length of one day/night cycle in world seconds, and the share of it that is night. The world
     * clock starts at dawn, so night is the last third of every cycle.
     */
    private static final double DAY_CYCLE_SECONDS = 1200.0;
    private static final double NIGHT_STARTS_AT_FRACTION = 2.0 / 3.0;

    private static final long MILLIS_PER_HOUR = 3_600_000L;

    private DaoManager() {
    }

    @Nonnull
    private static DaoConfig config() {
        return Cultivation.getDaoConfig().get();
    }

    public static boolean isEnabled() {
        return config().isDaoEnabled();
    }

    /** Karma needs both the Dao system and the karma track switched on. */
    public static boolean isKarmaEnabled() {
        DaoConfig config = config();
        return config.isDaoEnabled() && config.isKarmaEnabled();
    }

    /** The entity's Dao component, created (empty, balanced) when missing. */
    @Nonnull
    public static DaoComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> store,
                                           @Nonnull Ref<EntityStore> ref) {
        DaoComponent component = store.getComponent(ref, DaoComponent.getComponentType());
        if (component == null) {
            component = new DaoComponent();
            store.putComponent(ref, DaoComponent.getComponentType(), component);
        }
        return component;
    }

    // ── Choosing and switching the root ───────────────────────────────────

    /**
     * Sets {@code element} as the root. The first choice is free; a later change needs switching
     * enabled, the cooldown passed and the switch Qi, which is then spent. Gates run in a fixed
     * order and the first failure is returned with nothing changed.
     */
    @Nonnull
    public static ChooseResult choose(@Nonnull ComponentAccessor<EntityStore> store,
                                      @Nonnull Ref<EntityStore> ref,
                                      @Nonnull DaoComponent dao,
                                      @Nonnull CultivationComponent cultivation,
                                      @Nonnull DaoElement element) {
        DaoConfig config = config();
        if (!config.isDaoEnabled()) {
            return ChooseResult.DISABLED;
        }
        if (!isChoosable(element, config)) {
            return ChooseResult.ROOT_DISABLED;
        }
        CultivationRealm unlock = CultivationRealm.fromName(config.getDaoUnlockRealm());
        if (unlock != null && cultivation.getRealm().ordinal() < unlock.ordinal()) {
            return ChooseResult.REALM_TOO_LOW;
        }
        DaoElement current = dao.getChosenElement();
        if (current == element) {
            return ChooseResult.ALREADY_CHOSEN;
        }
        long now = System.currentTimeMillis();
        // Only a change away from an existing root is a switch; the first choice skips every
        // switch gate and costs nothing.
        if (current != null && !AdminBypass.isActive(store, ref)) {
            if (!config.isDaoSwitchEnabled()) {
                return ChooseResult.SWITCH_DISABLED;
            }
            long cooldownMillis = (long) (config.getDaoSwitchCooldownHours() * MILLIS_PER_HOUR);
            if (dao.getLastSwitchMillis() > 0L && now - dao.getLastSwitchMillis() < cooldownMillis) {
                return ChooseResult.ON_COOLDOWN;
            }
            float cost = getSwitchQiCost(cultivation);
            if (cultivation.getQi() < cost) {
                return ChooseResult.NOT_ENOUGH_QI;
            }
            cultivation.setQi(cultivation.getQi() - cost);
            CultivationManager.refreshHud(store, ref, cultivation);
        }
        dao.setChosenElement(element);
        dao.setLastSwitchMillis(now);
        return ChooseResult.SUCCESS;
    }

    /** Qi a root switch costs at the cultivator's realm: base × (realm ordinal + 1). */
    public static float getSwitchQiCost(@Nonnull CultivationComponent cultivation) {
        return config().getDaoSwitchBaseQiCost() * (cultivation.getRealm().ordinal() + 1);
    }

    /** Classic roots always; Shadow roots only with mutant roots on; the off-ring element never. */
    private static boolean isChoosable(@Nonnull DaoElement element, @Nonnull DaoConfig config) {
        return switch (element.getRing()) {
            case CLASSIC -> true;
            case SHADOW -> config.isMutantRootsEnabled();
            case OFF -> false;
        };
    }

    /**
     * On join: a Shadow root held while mutant roots are switched off moves to its Classic
     * counterpart (Ice to Water, Wind to Wood, ...), carrying its affinity along.
     */
    public static void migrateMutantRoot(@Nonnull ComponentAccessor<EntityStore> store,
                                         @Nonnull Ref<EntityStore> ref,
                                         @Nonnull DaoComponent dao,
                                         @Nullable PlayerRef playerRef) {
        DaoElement chosen = dao.getChosenElement();
        if (chosen == null || chosen.getRing() != DaoElement.Ring.SHADOW || config().isMutantRootsEnabled()) {
            return;
        }
        DaoElement fallback = chosen.mutantFallback();
        dao.addAffinity(fallback, dao.getAffinity(chosen));
        dao.setChosenElement(fallback);
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.mutantMigrated")
                    .param("from", Text.of(chosen.getTranslationKey()))
                    .param("to", Text.of(fallback.getTranslationKey())));
        }
    }

    // ── Affinity and drift ───────────────────────────────────────────────

    /**
     * Adds affinity toward {@code element}. The first affinity ever gained toward an element feeds
     * the Elemental personal Dao. With drift on, a root whose affinity another choosable element
     * exceeds by the drift margin moves to that element on its own, without cost or cooldown.
     */
    public static void addAffinityAndDrift(@Nonnull ComponentAccessor<EntityStore> store,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nonnull DaoComponent dao,
                                           @Nonnull CultivationComponent cultivation,
                                           @Nonnull DaoElement element,
                                           float amount,
                                           @Nullable PlayerRef playerRef) {
        DaoConfig config = config();
        if (!config.isDaoEnabled() || amount <= 0f) {
            return;
        }
        // Modifier sources may speed or slow attunement to particular elements.
        float scaled = amount * CultivationModifiers.daoAffinity(store, ref, element);
        if (scaled <= 0f) {
            return;
        }
        boolean firstTime = dao.getAffinity(element) <= 0f;
        float affinity = dao.addAffinity(element, scaled);
        if (firstTime) {
            BuiltInPersonalDaos.onNewElementAttuned(store, ref, playerRef);
        }

        DaoElement chosen = dao.getChosenElement();
        // Drift only moves an existing root; a cultivator without one chooses on the Dao page.
        if (!config.isDaoDriftEnabled() || chosen == null || chosen == element
                || !isChoosable(element, config)) {
            return;
        }
        CultivationRealm unlock = CultivationRealm.fromName(config.getDaoUnlockRealm());
        if (unlock != null && cultivation.getRealm().ordinal() < unlock.ordinal()) {
            return;
        }
        if (affinity - dao.getAffinity(chosen) < config.getDaoDriftMargin()) {
            return;
        }
        dao.setChosenElement(element);
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.drifted")
                    .param("from", Text.of(chosen.getTranslationKey()))
                    .param("to", Text.of(element.getTranslationKey())));
        }
    }

    // ── Yin and Yang ─────────────────────────────────────────────────────

    /** Whether the cultivator's realm has opened the Yin/Yang balance. */
    public static boolean isYinYangActive(@Nonnull CultivationComponent cultivation) {
        if (!isEnabled()) {
            return false;
        }
        CultivationRealm unlock = CultivationRealm.fromName(config().getYinYangUnlockRealm());
        return unlock == null || cultivation.getRealm().ordinal() >= unlock.ordinal();
    }

    /**
     * Shifts the balance by {@code amount} percent toward Yin or Yang, skewed by the race's Yin
     * bias: a positive bias turns that share of a Yang shift into Yin, a negative one turns that
     * share of a Yin shift into Yang. With bias 50, a Yang shift of 2 becomes 1 Yang and 1 Yin,
     * netting no change.
     */
    public static void shiftAlignment(@Nonnull DaoComponent dao, float amount, boolean towardYin,
                                      float raceYinBiasPercent) {
        if (amount <= 0f) {
            return;
        }
        float bias = Math.max(-100f, Math.min(100f, raceYinBiasPercent)) / 100f;
        float delta;
        if (towardYin) {
            // Only a negative bias purifies a Yin shift.
            float toYang = bias < 0f ? amount * -bias : 0f;
            delta = (amount - toYang) - toYang;
        } else {
            // Only a positive bias darkens a Yang shift.
            float toYin = bias > 0f ? amount * bias : 0f;
            delta = toYin - (amount - toYin);
        }
        dao.setYinPercent(dao.getYinPercent() + delta);
    }

    /**
     * {@link #shiftAlignment(DaoComponent, float, boolean, float)} for a live entity: nothing
     * moves while the entity's own realm has not opened Yin/Yang, and modifier sources scale the
     * shift in each direction.
     */
    public static void shiftAlignment(@Nonnull ComponentAccessor<EntityStore> store,
                                      @Nonnull Ref<EntityStore> ref,
                                      @Nonnull DaoComponent dao,
                                      float amount, boolean towardYin, float raceYinBiasPercent) {
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null || !isYinYangActive(cultivation)) {
            return;
        }
        shiftAlignment(dao, amount * CultivationModifiers.alignmentShift(store, ref, towardYin), towardYin,
                raceYinBiasPercent);
    }

    /** How far toward pure Yin the balance leans: 0 at or below the centre, 1 at 100 % Yin. */
    public static float getYinLeanFraction(@Nonnull DaoComponent dao, @Nonnull CultivationComponent cultivation) {
        if (!isYinYangActive(cultivation)) {
            return 0f;
        }
        return Math.max(0f, (dao.getYinPercent() - DaoComponent.BALANCED_YIN_PERCENT) / DaoComponent.BALANCED_YIN_PERCENT);
    }

    /** How far toward pure Yang the balance leans: 0 at or above the centre, 1 at 0 % Yin. */
    public static float getYangLeanFraction(@Nonnull DaoComponent dao, @Nonnull CultivationComponent cultivation) {
        if (!isYinYangActive(cultivation)) {
            return 0f;
        }
        return Math.max(0f, (DaoComponent.BALANCED_YIN_PERCENT - dao.getYinPercent()) / DaoComponent.BALANCED_YIN_PERCENT);
    }

    /** Past the lean threshold on the Yin side, where the Yin powers wake. */
    public static boolean isYinLeaning(@Nonnull DaoComponent dao, @Nonnull CultivationComponent cultivation) {
        return isYinYangActive(cultivation) && dao.getYinPercent() >= config().getLeanThresholdPercent();
    }

    /** Past the lean threshold on the Yang side: the mirror of {@link #isYinLeaning}. */
    public static boolean isYangLeaning(@Nonnull DaoComponent dao, @Nonnull CultivationComponent cultivation) {
        return isYinYangActive(cultivation) && dao.getYinPercent() <= 100f - config().getLeanThresholdPercent();
    }

    /** 1 + the balance bonus while the balance sits inside the window around the centre, else 1. */
    public static float getBalanceQiMultiplier(@Nonnull DaoComponent dao, @Nonnull CultivationComponent cultivation) {
        if (!isYinYangActive(cultivation)) {
            return 1f;
        }
        DaoConfig config = config();
        float offCentre = Math.abs(dao.getYinPercent() - DaoComponent.BALANCED_YIN_PERCENT);
        return offCentre <= config.getBalanceWindowPercent() ? 1f + config.getBalanceBonusPercent() / 100f : 1f;
    }

    /**
     * Healing multiplier from the balance: a Yang lean heals Yang-Heal-Bonus-Percent more,
     * everything else heals normally.
     */
    public static float getHealMultiplier(@Nullable DaoComponent dao, @Nullable CultivationComponent cultivation) {
        if (dao == null || cultivation == null || !isYangLeaning(dao, cultivation)) {
            return 1f;
        }
        return 1f + config().getYangHealBonusPercent() / 100f;
    }

    // ── Paths ────────────────────────────────────────────────────────────

    /** The path the balance puts the cultivator on right now. */
    @Nonnull
    public static CultivationPath getPath(@Nonnull DaoComponent dao, @Nonnull CultivationComponent cultivation) {
        DaoConfig config = config();
        if (!config.isDaoEnabled() || !config.isPathEnabled() || !isYinYangActive(cultivation)) {
            return CultivationPath.UNALIGNED;
        }
        float threshold = config.getPathLeanFractionThreshold();
        if (threshold <= 0f) {
            return CultivationPath.UNALIGNED;
        }
        if (getYinLeanFraction(dao, cultivation) >= threshold) {
            return CultivationPath.DEVIL;
        }
        if (getYangLeanFraction(dao, cultivation) >= threshold) {
            return CultivationPath.RIGHTEOUS;
        }
        return CultivationPath.UNALIGNED;
    }

    /** Recomputes the path and tells the cultivator once when it changes. */
    public static void refreshPath(@Nonnull DaoComponent dao, @Nonnull CultivationComponent cultivation,
                                   @Nullable PlayerRef playerRef) {
        CultivationPath now = getPath(dao, cultivation);
        CultivationPath before = dao.getPath();
        if (now == before) {
            return;
        }
        dao.setPath(now);
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of(now == CultivationPath.UNALIGNED
                            ? "server.cultivation.dao.playerMsg.pathLeft"
                            : "server.cultivation.dao.playerMsg.pathEntered")
                    .param("path", Text.of(now.getTranslationKey()))
                    .param("previous", Text.of(before.getTranslationKey())));
        }
    }

    // ── Karma ────────────────────────────────────────────────────────────

    /**
     * Adds one player kill's karma (capped at the max). A farmed kill costs the same karma; the
     * killer is told it paid nothing else.
     */
    public static void addKillKarma(@Nonnull DaoComponent dao, @Nonnull CultivationComponent cultivation,
                                    boolean farmed, @Nullable PlayerRef playerRef) {
        if (!isKarmaEnabled()) {
            return;
        }
        DaoConfig config = config();
        decayKarma(dao);
        float before = dao.getKarma();
        dao.setKarma(Math.min(config.getKarmaMax(), before + config.getKarmaPerPlayerKill()));
        dao.setKarmaUpdatedAtMillis(System.currentTimeMillis());
        if (playerRef != null && playerRef.isValid() && dao.getKarma() > before) {
            playerRef.sendMessage(Text.of(farmed
                            ? "server.cultivation.karma.playerMsg.gainedFarmed"
                            : "server.cultivation.karma.playerMsg.gained")
                    .param("karma", Math.round(dao.getKarma()))
                    .param("max", Math.round(config.getKarmaMax())));
        }
    }

    /** Charges the karma decay owed for the hours since karma last changed. */
    public static void decayKarma(@Nonnull DaoComponent dao) {
        long now = System.currentTimeMillis();
        long last = dao.getKarmaUpdatedAtMillis();
        dao.setKarmaUpdatedAtMillis(now);
        if (last <= 0L || dao.getKarma() <= 0f || now <= last) {
            return;
        }
        float hours = (now - last) / (float) MILLIS_PER_HOUR;
        dao.setKarma(dao.getKarma() - hours * config().getKarmaDecayPerHour());
    }

    /** Surviving a tribulation settles the account. */
    public static void clearKarmaForTribulation(@Nonnull DaoComponent dao) {
        dao.setKarma(0f);
        dao.setKarmaUpdatedAtMillis(System.currentTimeMillis());
    }

    /** Karma as a fraction of the max, 0..1; 0 while karma is off or the max is 0. */
    public static float getKarmaFraction(@Nonnull DaoComponent dao) {
        if (!isKarmaEnabled()) {
            return 0f;
        }
        float max = config().getKarmaMax();
        return max <= 0f ? 0f : Math.max(0f, Math.min(1f, dao.getKarma() / max));
    }

    // ── Weather, terrain and time ────────────────────────────────────────

    /** The weather id the entity's sky shows, or null without a tracker or a weather. */
    @Nullable
    public static String currentWeatherId(@Nonnull ComponentAccessor<EntityStore> store,
                                          @Nonnull Ref<EntityStore> ref) {
        WeatherTracker tracker = store.getComponent(ref, WeatherTracker.getComponentType());
        if (tracker == null) {
            return null;
        }
        int index = tracker.getWeatherIndex();
        if (index == WeatherTracker.NO_WEATHER) {
            return null;
        }
        Weather weather = Weather.getAssetMap().getAsset(index);
        return weather == null ? null : weather.getId();
    }

    /**
     * The element a weather resonates with, read from words in its id: rain Water, storm/thunder
     * Lightning, snow/blizzard Ice, sun/clear/heat Fire, wind/gale Wind, sand/dust Earth,
     * fog/mist Poison. Null for any other weather or none.
     */
    @Nullable
    public static DaoElement elementForWeather(@Nullable String weatherId) {
        if (weatherId == null || weatherId.isBlank()) {
            return null;
        }
        String id = weatherId.toLowerCase(Locale.ROOT);
        // Storms are tested before rain, so a thunderstorm resonates with Lightning, not Water.
        if (id.contains("storm") || id.contains("thunder") || id.contains("lightning")) return DaoElement.LIGHTNING;
        if (id.contains("snow") || id.contains("blizzard") || id.contains("frost")) return DaoElement.ICE;
        if (id.contains("rain") || id.contains("drizzle") || id.contains("shower")) return DaoElement.WATER;
        if (id.contains("sand") || id.contains("dust")) return DaoElement.EARTH;
        if (id.contains("wind") || id.contains("gale") || id.contains("gust")) return DaoElement.WIND;
        if (id.contains("fog") || id.contains("mist") || id.contains("miasma")) return DaoElement.POISON;
        if (id.contains("sun") || id.contains("clear") || id.contains("heat")) return DaoElement.FIRE;
        return null;
    }

    /**
     * Weather's Qi multiplier for the root: matched weather boosts, weather of the element that
     * overcomes the root dampens, anything else is neutral.
     */
    public static float getWeatherQiMultiplier(@Nullable String weatherId, @Nonnull DaoComponent dao) {
        DaoElement weather = elementForWeather(weatherId);
        DaoElement chosen = dao.getChosenElement();
        if (weather == null || chosen == null) {
            return 1f;
        }
        DaoConfig config = config();
        if (weather == chosen) {
            return config.getWeatherMatchedMultiplier();
        }
        return weather.counters(chosen) ? config.getWeatherCounteredMultiplier() : 1f;
    }

    /**
     * The element a terrain belongs to, read from words in its name (see TerrainDaoResolver for
     * the names it produces). Null for terrain with no element.
     */
    @Nullable
    public static DaoElement elementForTerrain(@Nullable String terrainName) {
        if (terrainName == null || terrainName.isBlank()) {
            return null;
        }
        String name = terrainName.toLowerCase(Locale.ROOT);
        if (name.contains("forest") || name.contains("jungle") || name.contains("grove")) return DaoElement.WOOD;
        if (name.contains("swamp") || name.contains("marsh") || name.contains("bog")) return DaoElement.POISON;
        if (name.contains("ocean") || name.contains("lake") || name.contains("river") || name.contains("shore")) return DaoElement.WATER;
        if (name.contains("desert") || name.contains("volcan") || name.contains("ash")) return DaoElement.FIRE;
        if (name.contains("tundra") || name.contains("glacier") || name.contains("snow")) return DaoElement.ICE;
        if (name.contains("cavern") || name.contains("mine") || name.contains("quarry")) return DaoElement.METAL;
        if (name.contains("mountain") || name.contains("hill") || name.contains("plain")) return DaoElement.EARTH;
        if (name.contains("peak") || name.contains("cliff") || name.contains("sky")) return DaoElement.WIND;
        if (name.contains("void") || name.contains("abyss")) return DaoElement.VOID;
        return null;
    }

    /** Terrain's Qi multiplier: matched terrain, other elemental terrain (ambient), or neutral. */
    public static float getTerrainQiMultiplier(@Nullable String terrainName, @Nonnull DaoComponent dao) {
        DaoElement terrain = elementForTerrain(terrainName);
        if (terrain == null) {
            return 1f;
        }
        DaoConfig config = config();
        return terrain == dao.getChosenElement() ? config.getTerrainMatchedMultiplier() : config.getTerrainAmbientMultiplier();
    }

    /** Whether the world the accessor belongs to is in the night part of its day cycle. */
    public static boolean isNight(@Nonnull ComponentAccessor<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return false;
        }
        double cycle = (world.getWorldSeconds() % DAY_CYCLE_SECONDS) / DAY_CYCLE_SECONDS;
        return cycle >= NIGHT_STARTS_AT_FRACTION;
    }
}
