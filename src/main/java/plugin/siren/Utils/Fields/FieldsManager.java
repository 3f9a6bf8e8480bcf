package plugin.siren.Utils.Fields;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.SolarTerm.SolarTermManager;

/**
 * Personal herb fields: planting claims one plot per owner and progress accrues to a capped pool
 * only while the owner's upkeep holds.
 */
public final class FieldsManager {
    /** Outcome of trying to plant a field. */
    public enum Result { DISABLED, PLANTED, ALREADY_PLANTED, NO_ABODE, NOT_PLANTED, NOTHING_TO_HARVEST, UNKNOWN_VARIETY }

    /** How strongly an elemental resonance is currently felt in a field. */
    public enum ResonanceState {
        /** At or above the midpoint between the matched and ambient multipliers. */
        RESONANT,
        /** Above one, but below that midpoint. */
        AMBIENT,
        /** Factor of one. */
        STILL
    }

    /**
     * Stays null until init runs. persist does nothing while it is null.
     */
    private static Config<FieldsData> dataFile;

    /**
     * Copy-on-write, so the unsynchronized getPersonal and all can read while synchronized methods
     * add or remove plots.
     */
    private static final List<FieldPlot> PLOTS = new CopyOnWriteArrayList<>();

    private FieldsManager() {
    }

    public static void init(@Nonnull Config<FieldsData> file) {
        dataFile = file;
        PLOTS.clear();
        // Replaces any plots held in memory with the file's contents.
        PLOTS.addAll(Arrays.asList(file.get().getPlots()));
        Cultivation.LOGGER.atInfo().log("Loaded %d field plot(s).", PLOTS.size());
        // Banks the time that passed while the server was down and drops plots whose owner lost
        // their dwelling. This does nothing while fields are disabled.
        sweep(System.currentTimeMillis());
    }

    public static boolean isEnabled() {
        return Cultivation.getDwellingConfig().get().isFieldsEnabled();
    }

    /** Accrues every plot, then drops plots whose owner no longer holds a dwelling. */
    public static synchronized void sweep(long nowMillis) {
        // While disabled, lastAccrualMillis is left alone. When fields are re-enabled, the whole
        // gap is accrued, limited only by upkeep.
        if (!isEnabled()) {
            return;
        }
        boolean changed = false;
        // Loops over a snapshot, so removing a plot does not disturb the loop.
        for (FieldPlot plot : List.copyOf(PLOTS)) {
            Dwelling dwelling = ownerDwelling(plot);
            if (dwelling == null) {
                // The plot's banked progress is discarded together with the plot.
                PLOTS.remove(plot);
                changed = true;
                continue;
            }
            changed |= accrue(plot, dwelling, nowMillis);
        }
        if (changed) {
            persist();
        }
    }

    /** Plants a field for {@code owner} at their Abode, with the plain {@link HerbVariety#BASE} spirit herb. */
    public static synchronized Result plant(@Nonnull UUID owner) {
        return plantVariety(owner, HerbVariety.BASE);
    }

    /**
     * Plants a named field variety for {@code owner} at their Abode. Unknown ids are refused rather
     * than planted as the base herb.
     */
    public static synchronized Result plant(@Nonnull UUID owner, @Nullable String varietyId) {
        HerbVariety variety = HerbVariety.fromCommandArg(varietyId);
        if (variety == null) {
            return Result.UNKNOWN_VARIETY;
        }
        return plantVariety(owner, variety);
    }

    private static Result plantVariety(@Nonnull UUID owner, @Nonnull HerbVariety variety) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        long now = System.currentTimeMillis();
        // Sweeping first drops an orphaned plot of this owner, so a re-founded abode can be
        // planted again.
        sweep(now);
        if (DwellingManager.getPersonal(owner) == null) {
            return Result.NO_ABODE;
        }
        // One plot per owner. The abode check comes first, so an owner with neither gets NO_ABODE.
        if (getPersonal(owner) != null) {
            return Result.ALREADY_PLANTED;
        }
        PLOTS.add(new FieldPlot(owner.toString(), now, variety.getId()));
        persist();
        return Result.PLANTED;
    }

    /**
     * Re-samples the elemental-resonance factor for {@code owner}'s plot. The weather element and
     * the active solar term's element each contribute {@code fieldWeatherMatchMultiplier} when they
     * match the plot's variety, {@code fieldWeatherAmbientMultiplier} otherwise, or {@code 1.0f}
     * when absent; the product is capped by {@code fieldResonanceMaxMultiplier}. A no-op while
     * fields are disabled or the owner has no planted plot.
     */
    public static synchronized void sampleResonance(@Nonnull UUID owner, @Nullable DaoElement weatherElement, long nowMillis) {
        if (!isEnabled()) {
            return;
        }
        FieldPlot plot = getPersonal(owner);
        if (plot == null) {
            return;
        }
        DwellingConfig config = Cultivation.getDwellingConfig().get();
        HerbVariety variety = HerbVariety.forPlot(plot.getVariety());
        DaoElement plotElement = variety.getElement();
        float weatherFactor;
        if (weatherElement == null) {
            weatherFactor = 1.0f;
        } else if (plotElement != null && plotElement == weatherElement) {
            weatherFactor = config.getFieldWeatherMatchMultiplier();
        } else {
            weatherFactor = config.getFieldWeatherAmbientMultiplier();
        }
        DaoElement solarElement = SolarTermManager.isEnabled() ? SolarTermManager.elementOf() : null;
        float solarTermFactor;
        if (solarElement == null) {
            solarTermFactor = 1.0f;
        } else if (plotElement != null && plotElement == solarElement) {
            solarTermFactor = config.getFieldWeatherMatchMultiplier();
        } else {
            solarTermFactor = config.getFieldWeatherAmbientMultiplier();
        }
        // Weather and season factors multiply, capped at the configured maximum.
        float factor = Math.min(weatherFactor * solarTermFactor, config.getFieldResonanceMaxMultiplier());
        plot.setResonance(factor, nowMillis);
    }

    /**
     * The {@link ResonanceState} of {@code plot}'s sample at {@code nowMillis}:
     * {@link ResonanceState#STILL} for a factor of one, {@link ResonanceState#RESONANT} at or above
     * the midpoint between the matched and ambient multipliers, {@link ResonanceState#AMBIENT}
     * otherwise.
     */
    @Nonnull
    public static ResonanceState resonanceStateOf(@Nonnull FieldPlot plot, long nowMillis) {
        float effective = plot.getEffectiveResonance(nowMillis);
        // The small margin above 1.0 makes a neutral factor read as STILL despite float rounding.
        if (effective <= 1.0001f) {
            return ResonanceState.STILL;
        }
        DwellingConfig config = Cultivation.getDwellingConfig().get();
        float matched = config.getFieldWeatherMatchMultiplier();
        float ambient = config.getFieldWeatherAmbientMultiplier();
        // Example: matched 1.5 and ambient 1.1 give a midpoint of 1.3, so a factor of 1.4 is
        // RESONANT and 1.2 is AMBIENT.
        float midpoint = (matched + ambient) / 2.0f;
        return effective >= midpoint ? ResonanceState.RESONANT : ResonanceState.AMBIENT;
    }

    /** Harvest outcome: how many whole herbs were taken, their quality, and the item id of the variety. */
    public record HarvestResult(int count, float quality, String itemId) {
    }

    /** The owner's plot, or {@code null} if they have none planted. */
    @Nullable
    public static FieldPlot getPersonal(@Nonnull UUID owner) {
        String uuid = owner.toString();
        for (FieldPlot plot : PLOTS) {
            // Returns the first plot whose owner string matches, ignoring case.
            if (plot.getOwnerUuid().equalsIgnoreCase(uuid)) {
                return plot;
            }
        }
        return null;
    }

    /**
     * Takes every whole herb banked in the pool, keeping the fractional remainder.
     *
     * @return what was harvested, or {@code null} if there is no plot or no whole herb
     */
    @Nullable
    public static synchronized HarvestResult harvest(@Nonnull UUID owner) {
        long now = System.currentTimeMillis();
        // The sweep can remove this owner's plot, and then the method returns null.
        sweep(now); // bank accrual up to now before tallying
        FieldPlot plot = getPersonal(owner);
        if (plot == null) {
            return null;
        }
        // Example: a banked 3.7 yields 3 herbs and leaves 0.7 in the pool. Anything below 1 yields
        // null and the pool is left unchanged.
        int wholeHerbs = (int) Math.floor(plot.getBankedProgress());
        if (wholeHerbs <= 0) {
            return null;
        }
        Dwelling dwelling = ownerDwelling(plot);
        // A plot with no dwelling found here harvests at quality 0.
        float quality = dwelling == null ? 0f : computeHerbQuality(dwelling);
        String itemId = HerbVariety.forPlot(plot.getVariety()).getItemId();
        // Keep the fractional remainder; remove only the whole herbs.
        plot.setBankedProgress(plot.getBankedProgress() - wholeHerbs);
        persist();
        return new HarvestResult(wholeHerbs, quality, itemId);
    }

    /** Puts back into the owner's pool the {@code count} harvested herbs that found no room. */
    public static synchronized void returnHerbs(@Nonnull UUID owner, int count) {
        FieldPlot plot = getPersonal(owner);
        if (plot == null) {
            return;
        }
        plot.setBankedProgress(plot.getBankedProgress() + count);
        persist();
    }

    /** Snapshot of every plot. */
    public static List<FieldPlot> all() {
        return new ArrayList<>(PLOTS);
    }

    /**
     * The quality (0..1) of herbs harvested now: a base by vein tier plus the formation bonus above
     * 1.0 scaled by {@code herbQualityFormationBonusScale}, clamped to the unit range.
     */
    public static float computeHerbQuality(@Nonnull Dwelling dwelling) {
        DwellingConfig config = Cultivation.getDwellingConfig().get();
        // Vein tier 1 is rich and 2 is dragon. Any other tier uses the normal base.
        float base = switch (dwelling.getVeinTier()) {
            case 1 -> config.getHerbQualityRichBase();
            case 2 -> config.getHerbQualityDragonBase();
            default -> config.getHerbQualityNormalBase();
        };
        float formationMultiplier = getFormationMultiplier(dwelling);
        // A formation multiplier below 1 lowers the quality. Example: base 0.6, multiplier 1.5 and
        // scale 0.4 give 0.6 + 0.2 = 0.8.
        float bonus = (formationMultiplier - 1f) * config.getHerbQualityFormationBonusScale();
        return Math.max(0f, Math.min(1f, base + bonus));
    }

    /** Effective herbs-per-hour for a dwelling: configured rate × vein tier × formation multiplier. */
    public static float getRatePerHour(@Nonnull Dwelling dwelling) {
        DwellingConfig config = Cultivation.getDwellingConfig().get();
        float rate = config.getFieldHerbsPerHour();
        // Example: 2 herbs/h at a rich vein ×1.5 with a formation ×1.2 gives 3.6 herbs/h.
        rate *= switch (dwelling.getVeinTier()) {
            case 1 -> config.getFieldRichVeinMultiplier();
            case 2 -> config.getFieldDragonVeinMultiplier();
            default -> 1f;
        };
        rate *= getFormationMultiplier(dwelling);
        return rate;
    }

    /**
     * The formation's meditation regen multiplier at the dwelling, or {@code 1.0f} when the owner
     * id isn't a valid UUID.
     */
    private static float getFormationMultiplier(@Nonnull Dwelling dwelling) {
        try {
            UUID owner = UUID.fromString(dwelling.getOwnerUuid());
            return FormationManager.getMeditationRegenMultiplier(
                    dwelling.getWorld(), dwelling.getChunkX(), dwelling.getChunkZ(), owner);
        } catch (IllegalArgumentException malformed) {
            return 1.0f;
        }
    }

    /** The per-plot pool cap. */
    public static float getPoolCap() {
        return Cultivation.getDwellingConfig().get().getFieldPoolCap();
    }

    @Nullable
    private static Dwelling ownerDwelling(@Nonnull FieldPlot plot) {
        try {
            return DwellingManager.getPersonal(UUID.fromString(plot.getOwnerUuid()));
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /** Banks the elapsed time that the upkeep window still covers. */
    private static boolean accrue(FieldPlot plot, Dwelling dwelling, long nowMillis) {
        long last = plot.getLastAccrualMillis();
        if (last <= 0L) { // no accrual timestamp yet
            plot.setLastAccrualMillis(nowMillis);
            return true;
        }
        long elapsed = nowMillis - last;
        if (elapsed <= 0) {
            return false;
        }
        // Only time before upkeepUntilMillis counts. If upkeep lapsed before last, covered is 0.
        long covered = Cultivation.getDwellingConfig().get().isUpkeepEnabled()
                ? Math.max(0L, Math.min(elapsed, dwelling.getUpkeepUntilMillis() - last))
                : elapsed; // upkeep off: the whole elapsed time counts
        if (covered > 0L) {
            // The resonance valid at nowMillis is applied to the whole covered span. Example: 1 h
            // covered, 2/h and factor 1.5 give 3.0, limited by the pool cap.
            float gained = covered / 3_600_000f
                    * getRatePerHour(dwelling)
                    * plot.getEffectiveResonance(nowMillis);
            plot.setBankedProgress(Math.min(getPoolCap(), plot.getBankedProgress() + gained));
        }
        // The clock advances even for uncovered time, so time without upkeep is dropped for good
        // rather than banked later.
        plot.setLastAccrualMillis(nowMillis);
        return true;
    }

    private static void persist() {
        if (dataFile == null) {
            return; // not initialised yet
        }
        // Rewrites the whole plot list and saves it on every change.
        dataFile.get().setPlots(PLOTS.toArray(FieldPlot[]::new));
        dataFile.save();
    }
}
