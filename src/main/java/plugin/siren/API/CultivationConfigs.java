/*
 * Gives addons and admin tools one static entry point to the plugin's config handles. Each
 * accessor is a one-line delegation to the matching static getter on Cultivation, so it returns
 * exactly what that getter returns, with no copy, cache, state or check kept in this class.
 * Nothing here depends on call order: any accessor can be called at any time and as often as
 * needed, and whatever that getter does at that moment is what the caller sees.
 */
package plugin.siren.API;

import com.hypixel.hytale.server.core.util.Config;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.Config.AllianceConfig;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.BreedingConfig;
import plugin.siren.Utils.Config.CampaignConfig;
import plugin.siren.Utils.Config.CelestialConfig;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.Config.DaoComprehensionConfig;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.Config.DreamTrialConfig;
import plugin.siren.Utils.Config.DuelConfig;
import plugin.siren.Utils.Config.DungeonConfig;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.Config.EndlessLevelingConfig;
import plugin.siren.Utils.Config.FactionConfig;
import plugin.siren.Utils.Config.ForgingConfig;
import plugin.siren.Utils.Config.FormationConfig;
import plugin.siren.Utils.Config.LifeBoundConfig;
import plugin.siren.Utils.Config.ManualConfig;
import plugin.siren.Utils.Config.MarketConfig;
import plugin.siren.Utils.Config.MasterDiscipleConfig;
import plugin.siren.Utils.Config.OathConfig;
import plugin.siren.Utils.Config.PartnerConfig;
import plugin.siren.Utils.Config.PartyConfig;
import plugin.siren.Utils.Config.PathWarConfig;
import plugin.siren.Utils.Config.QiDeviationConfig;
import plugin.siren.Utils.Config.RaceSystemConfig;
import plugin.siren.Utils.Config.RefinementConfig;
import plugin.siren.Utils.Config.RivalConfig;
import plugin.siren.Utils.Config.SecretRealmConfig;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Config.SkillTreeConfig;
import plugin.siren.Utils.Config.SpiritCoreConfig;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.Config.TalismanConfig;
import plugin.siren.Utils.Config.TechniqueConfig;
import plugin.siren.Utils.Config.TideConfig;
import plugin.siren.Utils.Config.TournamentConfig;
import plugin.siren.Utils.Config.TreasureConfig;
import plugin.siren.Utils.Config.UpdateConfig;
import plugin.siren.Utils.Config.WarConfig;
import plugin.siren.Utils.Config.WeaponSpiritConfig;
import plugin.siren.Utils.Config.WebStoreConfig;
import plugin.siren.Utils.Season.SeasonConfig;

/**
 * The plugin's config handles, for addons and admin tools. Each method returns the live
 * {@link Config}: {@code get()} reads the current values, setters on it change them in memory, and
 * {@code save()} writes the file.
 */
public final class CultivationConfigs {

    /**
     * Static accessors only, never instantiated.
     */
    private CultivationConfigs() {
    }

    /**
     * Accessors are named after their config in lower camel case, and the methods are kept in
     * alphabetical order by that name. Each maps one-to-one onto a getXConfig getter of
     * Cultivation. A new config needs a getter there and a matching accessor here.
     */
    @Nonnull
    public static Config<AlchemyConfig> alchemy() {
        return Cultivation.getAlchemyConfig();
    }

    @Nonnull
    public static Config<AllianceConfig> alliance() {
        return Cultivation.getAllianceConfig();
    }

    @Nonnull
    public static Config<BeastConfig> beast() {
        return Cultivation.getBeastConfig();
    }

    @Nonnull
    public static Config<BreakthroughConfig> breakthrough() {
        return Cultivation.getBreakthroughConfig();
    }

    @Nonnull
    public static Config<BreedingConfig> breeding() {
        return Cultivation.getBreedingConfig();
    }

    @Nonnull
    public static Config<CampaignConfig> campaign() {
        return Cultivation.getCampaignConfig();
    }

    @Nonnull
    public static Config<CelestialConfig> celestial() {
        return Cultivation.getCelestialConfig();
    }

    /**
     * Returns the core CultivationConfig handle, which holds the plugin's main settings. It says
     * nothing about the Cultivation class itself; it only reads through that class's getter like
     * every other accessor.
     */
    @Nonnull
    public static Config<CultivationConfig> cultivation() {
        return Cultivation.getCultivationConfig();
    }

    @Nonnull
    public static Config<DaoConfig> dao() {
        return Cultivation.getDaoConfig();
    }

    /**
     * daoComprehension() follows dao() because the order is by method name, and dao sorts before
     * daoComprehension. The two return different config types from separate getters.
     */
    @Nonnull
    public static Config<DaoComprehensionConfig> daoComprehension() {
        return Cultivation.getDaoComprehensionConfig();
    }

    @Nonnull
    public static Config<DreamTrialConfig> dreamTrial() {
        return Cultivation.getDreamTrialConfig();
    }

    @Nonnull
    public static Config<DuelConfig> duel() {
        return Cultivation.getDuelConfig();
    }

    @Nonnull
    public static Config<DungeonConfig> dungeon() {
        return Cultivation.getDungeonConfig();
    }

    @Nonnull
    public static Config<DwellingConfig> dwelling() {
        return Cultivation.getDwellingConfig();
    }

    @Nonnull
    public static Config<EndlessLevelingConfig> endlessLeveling() {
        return Cultivation.getEndlessLevelingConfig();
    }

    @Nonnull
    public static Config<FactionConfig> faction() {
        return Cultivation.getFactionConfig();
    }

    @Nonnull
    public static Config<ForgingConfig> forging() {
        return Cultivation.getForgingConfig();
    }

    @Nonnull
    public static Config<FormationConfig> formation() {
        return Cultivation.getFormationConfig();
    }

    @Nonnull
    public static Config<LifeBoundConfig> lifeBound() {
        return Cultivation.getLifeBoundConfig();
    }

    @Nonnull
    public static Config<ManualConfig> manual() {
        return Cultivation.getManualConfig();
    }

    @Nonnull
    public static Config<MarketConfig> market() {
        return Cultivation.getMarketConfig();
    }

    @Nonnull
    public static Config<MasterDiscipleConfig> masterDisciple() {
        return Cultivation.getMasterDiscipleConfig();
    }

    @Nonnull
    public static Config<OathConfig> oath() {
        return Cultivation.getOathConfig();
    }

    @Nonnull
    public static Config<PartnerConfig> partner() {
        return Cultivation.getPartnerConfig();
    }

    @Nonnull
    public static Config<PartyConfig> party() {
        return Cultivation.getPartyConfig();
    }

    @Nonnull
    public static Config<PathWarConfig> pathWar() {
        return Cultivation.getPathWarConfig();
    }

    @Nonnull
    public static Config<QiDeviationConfig> qiDeviation() {
        return Cultivation.getQiDeviationConfig();
    }

    @Nonnull
    public static Config<RaceSystemConfig> raceSystem() {
        return Cultivation.getRaceSystemConfig();
    }

    @Nonnull
    public static Config<RefinementConfig> refinement() {
        return Cultivation.getRefinementConfig();
    }

    @Nonnull
    public static Config<RivalConfig> rival() {
        return Cultivation.getRivalConfig();
    }

    /**
     * season() is the only accessor whose config type comes from the Utils.Season package rather
     * than Utils.Config. Moving SeasonConfig means updating this import as well as the getter.
     */
    @Nonnull
    public static Config<SeasonConfig> season() {
        return Cultivation.getSeasonConfig();
    }

    @Nonnull
    public static Config<SecretRealmConfig> secretRealm() {
        return Cultivation.getSecretRealmConfig();
    }

    @Nonnull
    public static Config<SectConfig> sect() {
        return Cultivation.getSectConfig();
    }

    @Nonnull
    public static Config<SkillTreeConfig> skillTree() {
        return Cultivation.getSkillTreeConfig();
    }

    /**
     * The method name is plural while its type and getter are singular (SpiritCoreConfig,
     * getSpiritCoreConfig). Addons call spiritCores(), so renaming it, like changing any public
     * signature here, breaks callers compiled against this class.
     */
    @Nonnull
    public static Config<SpiritCoreConfig> spiritCores() {
        return Cultivation.getSpiritCoreConfig();
    }

    @Nonnull
    public static Config<SpiritVeinConfig> spiritVein() {
        return Cultivation.getSpiritVeinConfig();
    }

    @Nonnull
    public static Config<TalismanConfig> talisman() {
        return Cultivation.getTalismanConfig();
    }

    @Nonnull
    public static Config<TechniqueConfig> technique() {
        return Cultivation.getTechniqueConfig();
    }

    @Nonnull
    public static Config<TideConfig> tide() {
        return Cultivation.getTideConfig();
    }

    /**
     * tournament() and the accessors after it hand back the handle itself, not a snapshot. Holding
     * the returned object and reading it later therefore shows whatever that handle holds at that
     * later time.
     */
    @Nonnull
    public static Config<TournamentConfig> tournament() {
        return Cultivation.getTournamentConfig();
    }

    @Nonnull
    public static Config<TreasureConfig> treasure() {
        return Cultivation.getTreasureConfig();
    }

    @Nonnull
    public static Config<UpdateConfig> update() {
        // update() returns the UpdateConfig handle. It takes no arguments and changes nothing; it
        // only reads the handle through Cultivation, like the rest of this class.
        return Cultivation.getUpdateConfig();
    }

    @Nonnull
    public static Config<WarConfig> war() {
        return Cultivation.getWarConfig();
    }

    @Nonnull
    public static Config<WeaponSpiritConfig> weaponSpirit() {
        return Cultivation.getWeaponSpiritConfig();
    }

    /**
     * webStore() is the last accessor in the alphabetical order. Any accessor added later goes in
     * by method name so the list stays easy to scan against Cultivation's getters.
     */
    @Nonnull
    public static Config<WebStoreConfig> webStore() {
        return Cultivation.getWebStoreConfig();
    }
}
