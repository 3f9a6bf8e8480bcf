package plugin.siren.Utils.Beast;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BeastSpecies;

/**
 * Static rules for beast evolution: its cost and odds, which grow harder with every link of the
 * chain the beast has already walked, and what success and failure do to the beast. The ritual
 * itself runs in the owner's meditation tick.
 */
public final class BeastEvolutionManager {

    private BeastEvolutionManager() {}

    public static boolean isEnabled() {
        return BeastManager.isEnabled() && Cultivation.getBeastConfig().get().isBeastEvolutionEnabled();
    }

    /** The same for every beast and target. */
    public static float getDurationSeconds() {
        return Cultivation.getBeastConfig().get().getEvolutionDurationSeconds();
    }

    /**
     * Taken from the owner up front. With two evolutions behind the beast: 800 + 600 x 2 = 2000.
     */
    public static float getQiCost(@Nonnull SpiritBeastComponent beast) {
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        return Math.max(0.0F, cfg.getEvolutionQiCost() + cfg.getEvolutionQiCostPerEvolution() * beast.getEvolutions());
    }

    /**
     * 0.70 - 0.15 per evolution already made, never below the configured floor nor above 1.
     */
    public static float getSuccessChance(@Nonnull SpiritBeastComponent beast) {
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        float chance = cfg.getEvolutionBaseSuccessChance()
                - cfg.getEvolutionSuccessChanceLossPerEvolution() * beast.getEvolutions();
        return Math.min(1.0F, Math.max(cfg.getEvolutionMinSuccessChance(), chance));
    }

    /** Whether the beast's realm has reached the species' Evolve-Realm. */
    public static boolean hasReachedEvolveRealm(@Nonnull SpiritBeastComponent beast, @Nonnull BeastSpecies species) {
        return beast.getRealm().ordinal() >= species.getEvolveRealm();
    }

    /**
     * The beast becomes the target species and keeps its realm, stage and XP.
     */
    public static void applySuccess(@Nonnull SpiritBeastComponent beast, @Nonnull BeastSpecies target) {
        beast.evolveTo(target.getRoleId());
    }

    /**
     * With Evolution-Demote-On-Fail the beast drops one stage (PEAK of the realm below after
     * EARLY). Returns whether it lost one; a beast already at the very bottom loses nothing.
     */
    public static boolean applyFailure(@Nonnull SpiritBeastComponent beast) {
        if (!Cultivation.getBeastConfig().get().isEvolutionDemoteOnFail()) return false;
        if (beast.getStage() != CultivationStage.EARLY) {
            beast.setStage(CultivationStage.get(beast.getStage().ordinal() - 1));
            return true;
        }
        if (beast.getRealm().ordinal() == 0) return false;
        beast.setRealm(CultivationRealm.get(beast.getRealm().ordinal() - 1));
        beast.setStage(CultivationStage.PEAK);
        return true;
    }
}
