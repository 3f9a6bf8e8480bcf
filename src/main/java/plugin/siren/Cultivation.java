/*
 * Plugin entry point that wires the cultivation game mode into the Hytale server. The constructor
 * binds every tuning and data file to its codec, fills the race table and starts the metrics
 * clients. setup() then registers, in order: ECS component types, NPC actions, the world-gen
 * provider, tick and event systems, interaction codecs, map marker providers, listeners and
 * commands; after that it saves configs, hands each Data/ handle to its manager, runs a config
 * migration pass and starts the background update, build and store checks. Other classes reach
 * this state through the static instance: static getters return Config handles, instance getters
 * return component types that stay null until setup() assigns them. shutdown() flushes
 * leaderboard, ledger and path-war data and clears the runtime state held by the encounter and
 * event managers.
 */
package plugin.siren;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.event.EventRegistration;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandRegistration;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;
import com.hypixel.hytale.server.core.util.Config;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationEvents;
import plugin.siren.API.StoreBenefit;
import plugin.siren.Commands.AscendCmd;
import plugin.siren.Commands.BossCmd;
import plugin.siren.Commands.BountyCmd;
import plugin.siren.Commands.CelestialCmd;
import plugin.siren.Commands.CultivationCmd;
import plugin.siren.Commands.LandCmd;
import plugin.siren.Commands.QuestCmd;
import plugin.siren.Commands.ReincarnateCmd;
import plugin.siren.Commands.SectCmd;
import plugin.siren.Commands.TideCmd;
import plugin.siren.Compatibility.EndlessLeveling.EndlessLevelingCompat;
import plugin.siren.Compatibility.Marriage.MarriageCompat;
import plugin.siren.Compatibility.PlaceholderAPI.PlaceholderCompat;
import plugin.siren.ECS.Components.AlchemyMasteryComponent;
import plugin.siren.ECS.Components.AlchemyRitualComponent;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.BeastMountFlightComponent;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.ECS.Components.BreedingRitualComponent;
import plugin.siren.ECS.Components.CampaignBossComponent;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.ECS.Components.CultivationAchievementsComponent;
import plugin.siren.ECS.Components.CultivationCampaignComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationJournalComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Components.CultivationQuestComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Components.DaoHeartFlawComponent;
import plugin.siren.ECS.Components.DepthsBeastComponent;
import plugin.siren.ECS.Components.DepthsRunComponent;
import plugin.siren.ECS.Components.DungeonBossComponent;
import plugin.siren.ECS.Components.FactionStandingComponent;
import plugin.siren.ECS.Components.FistComponent;
import plugin.siren.ECS.Components.ForgingRitualComponent;
import plugin.siren.ECS.Components.HearthCookingComponent;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.ECS.Components.NamedCharacterComponent;
import plugin.siren.ECS.Components.NourishmentComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.ECS.Components.PunishWindowComponent;
import plugin.siren.ECS.Components.QiDeviationComponent;
import plugin.siren.ECS.Components.QuestGiverComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.ReincarnationComponent;
import plugin.siren.ECS.Components.RiftGuardComponent;
import plugin.siren.ECS.Components.RivalCultivatorComponent;
import plugin.siren.ECS.Components.SeaComponent;
import plugin.siren.ECS.Components.SecretRealmStateComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Components.SpiritPactComponent;
import plugin.siren.ECS.Components.SwordFlightComponent;
import plugin.siren.ECS.Components.TalismanConcealComponent;
import plugin.siren.ECS.Components.TalismanInscribeComponent;
import plugin.siren.ECS.Components.TalismanMasteryComponent;
import plugin.siren.ECS.Components.TechniqueBuffComponent;
import plugin.siren.ECS.Components.TechniqueChargeComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Components.TechniqueMasteryComponent;
import plugin.siren.ECS.Components.TideBeastComponent;
import plugin.siren.ECS.Components.WeaponSpiritPerkComponent;
import plugin.siren.ECS.Components.WorldBossComponent;
import plugin.siren.ECS.NPC.BuilderActionChallengeRival;
import plugin.siren.ECS.NPC.BuilderActionClaimDenling;
import plugin.siren.ECS.NPC.BuilderActionOpenQuestDialog;
import plugin.siren.ECS.NPC.BuilderActionOpenWanderingOffer;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Systems.AlchemyRefiningSystem;
import plugin.siren.ECS.Systems.BeastArtSystem;
import plugin.siren.ECS.Systems.BeastBreedingSystem;
import plugin.siren.ECS.Systems.BeastMountFlightSystem;
import plugin.siren.ECS.Systems.BeastTideBeaconCombatSystem;
import plugin.siren.ECS.Systems.BeastTideDefenseSystem;
import plugin.siren.ECS.Systems.BeastTideWaveSystem;
import plugin.siren.ECS.Systems.BodyTemperingProtectionSystem;
import plugin.siren.ECS.Systems.BodyTemperingXpSystem;
import plugin.siren.ECS.Systems.BountyKillSystem;
import plugin.siren.ECS.Systems.BountyRotationSystem;
import plugin.siren.ECS.Systems.CampaignBossCombatSystem;
import plugin.siren.ECS.Systems.CelestialScheduleSystem;
import plugin.siren.ECS.Systems.CelestialSkySystem;
import plugin.siren.ECS.Systems.CleanseRiteSystem;
import plugin.siren.ECS.Systems.CultivationAuraSystem;
import plugin.siren.ECS.Systems.CultivationDamageSystem;
import plugin.siren.ECS.Systems.CultivationDeathSystem;
import plugin.siren.ECS.Systems.CultivationInventoryHudSystem;
import plugin.siren.ECS.Systems.CultivationMeditationSystem;
import plugin.siren.ECS.Systems.CultivationModifierCombatSystem;
import plugin.siren.ECS.Systems.CultivationMovementCancelSystem;
import plugin.siren.ECS.Systems.DaoCombatSystem;
import plugin.siren.ECS.Systems.DaoLifedrainSystem;
import plugin.siren.ECS.Systems.DaoMasteryAuraSystem;
import plugin.siren.ECS.Systems.DepthsFloorSystem;
import plugin.siren.ECS.Systems.DreamTrialSystem;
import plugin.siren.ECS.Systems.DuelPvpAllowanceSystem;
import plugin.siren.ECS.Systems.DungeonBossCombatSystems;
import plugin.siren.ECS.Systems.DungeonBossSystem;
import plugin.siren.ECS.Systems.FistBlockBreakXpSystem;
import plugin.siren.ECS.Systems.FistCombatSystem;
import plugin.siren.ECS.Systems.FistXpSystem;
import plugin.siren.ECS.Systems.ForgingRitualSystem;
import plugin.siren.ECS.Systems.Formation.FormationAltarBlastGuardSystem;
import plugin.siren.ECS.Systems.Formation.FormationAltarBreakGuardSystem;
import plugin.siren.ECS.Systems.Formation.FormationAltarPlaceGuardSystem;
import plugin.siren.ECS.Systems.Formation.FormationAltarReconcileSystem;
import plugin.siren.ECS.Systems.FormationTrapSystem;
import plugin.siren.ECS.Systems.GrandDaoAuraSystem;
import plugin.siren.ECS.Systems.HallBeaconSystem;
import plugin.siren.ECS.Systems.HearthCookingSystem;
import plugin.siren.ECS.Systems.InnerDemonSystem;
import plugin.siren.ECS.Systems.Land.LandBlockDamageGuardSystem;
import plugin.siren.ECS.Systems.Land.LandBreakGuardSystem;
import plugin.siren.ECS.Systems.Land.LandEntityDamageGuardSystem;
import plugin.siren.ECS.Systems.Land.LandPlaceGuardSystem;
import plugin.siren.ECS.Systems.Land.LandUseBlockGuardSystem;
import plugin.siren.ECS.Systems.LifeBoundCombatSystem;
import plugin.siren.ECS.Systems.MeditationHurtAnimationSystem;
import plugin.siren.ECS.Systems.MerchantScheduleSystem;
import plugin.siren.ECS.Systems.MeridianInjuryCombatSystem;
import plugin.siren.ECS.Systems.MeridianInjurySystem;
import plugin.siren.ECS.Systems.OathBreachCombatSystem;
import plugin.siren.ECS.Systems.PathWarKillSystem;
import plugin.siren.ECS.Systems.PathWarPvpAllowanceSystem;
import plugin.siren.ECS.Systems.PersonalDaoCombatSystem;
import plugin.siren.ECS.Systems.PlacedExplosiveGateSystem;
import plugin.siren.ECS.Systems.ProfileExpirySystem;
import plugin.siren.ECS.Systems.PunishWindowCombatSystem;
import plugin.siren.ECS.Systems.QuestKillSystem;
import plugin.siren.ECS.Systems.QuestScheduleSystem;
import plugin.siren.ECS.Systems.RetreatDamageInterruptSystem;
import plugin.siren.ECS.Systems.RiftCombatSystems;
import plugin.siren.ECS.Systems.RiftSystem;
import plugin.siren.ECS.Systems.RivalCultivatorSystem;
import plugin.siren.ECS.Systems.SeaBoundarySystem;
import plugin.siren.ECS.Systems.SeasonPumpSystem;
import plugin.siren.ECS.Systems.SecretRealmLootSystem;
import plugin.siren.ECS.Systems.SecretRealmPresenceSystem;
import plugin.siren.ECS.Systems.SecretRealmScheduleSystem;
import plugin.siren.ECS.Systems.SectLegacyHallBeaconSystem;
import plugin.siren.ECS.Systems.SectTerritorySystem;
import plugin.siren.ECS.Systems.Shapeshift.ShapeshiftBreakGuardSystem;
import plugin.siren.ECS.Systems.Shapeshift.ShapeshiftPlaceGuardSystem;
import plugin.siren.ECS.Systems.Shapeshift.ShapeshiftUseBlockGuardSystem;
import plugin.siren.ECS.Systems.SiegeBannerBreakSystem;
import plugin.siren.ECS.Systems.SiegeBannerPlaceGuardSystem;
import plugin.siren.ECS.Systems.SiegeSystem;
import plugin.siren.ECS.Systems.SpiritBeastCombatSystem;
import plugin.siren.ECS.Systems.SpiritBeastSystem;
import plugin.siren.ECS.Systems.SpiritDenAmbienceSystem;
import plugin.siren.ECS.Systems.SpiritDenAppraisalSystem;
import plugin.siren.ECS.Systems.SpiritDenBlastGuardSystem;
import plugin.siren.ECS.Systems.SpiritDenBreakGuardSystem;
import plugin.siren.ECS.Systems.SpiritDenPlaceSystem;
import plugin.siren.ECS.Systems.SpiritFieldWeatherSystem;
import plugin.siren.ECS.Systems.SpiritForageSystem;
import plugin.siren.ECS.Systems.SpiritHerbScatterSystem;
import plugin.siren.ECS.Systems.SpiritSenseSystem;
import plugin.siren.ECS.Systems.SwordFlightDeathSystem;
import plugin.siren.ECS.Systems.SwordFlightSystem;
import plugin.siren.ECS.Systems.TalismanConcealSystem;
import plugin.siren.ECS.Systems.TalismanInscribeSystem;
import plugin.siren.ECS.Systems.TechniqueBuffSystem;
import plugin.siren.ECS.Systems.TechniqueChargeSystem;
import plugin.siren.ECS.Systems.TechniqueCombatSystem;
import plugin.siren.ECS.Systems.TechniqueInterruptSystem;
import plugin.siren.ECS.Systems.TechniqueModifierLatchSystem;
import plugin.siren.ECS.Systems.TranscendentAuraSystem;
import plugin.siren.ECS.Systems.TreasureScheduleSystem;
import plugin.siren.ECS.Systems.TreasureVaultSystem;
import plugin.siren.ECS.Systems.TribulationStormSystem;
import plugin.siren.ECS.Systems.WeaponSpiritCombatSystem;
import plugin.siren.ECS.Systems.WeaponSpiritPerkRefreshSystem;
import plugin.siren.ECS.Systems.WorldBossCombatSystems;
import plugin.siren.ECS.Systems.WorldBossSystem;
import plugin.siren.ECS.Technique.DaoFusionTechniques;
import plugin.siren.ECS.Technique.PactTechniques;
import plugin.siren.Events.DepthsDisconnectEventM;
import plugin.siren.Events.Interactions.BeastEggHatchInteraction;
import plugin.siren.Events.Interactions.BeastPenPlaceInteraction;
import plugin.siren.Events.Interactions.BeastTameInteraction;
import plugin.siren.Events.Interactions.CauldronPlaceInteraction;
import plugin.siren.Events.Interactions.CodexOpenInteraction;
import plugin.siren.Events.Interactions.ForgeAnchorPlaceInteraction;
import plugin.siren.Events.Interactions.FormationPlaceInteraction;
import plugin.siren.Events.Interactions.HallOfFameFoundationPlaceInteraction;
import plugin.siren.Events.Interactions.ManualConsumeInteraction;
import plugin.siren.Events.Interactions.NourishmentConsumeInteraction;
import plugin.siren.Events.Interactions.SecretRealmFragmentInteraction;
import plugin.siren.Events.Interactions.SpiritCoreConsumeInteraction;
import plugin.siren.Events.Interactions.SpiritDenInspectInteraction;
import plugin.siren.Events.Interactions.SpiritHearthPlaceInteraction;
import plugin.siren.Events.Interactions.SpiritPillConsumeInteraction;
import plugin.siren.Events.Interactions.TalismanDeskPlaceInteraction;
import plugin.siren.Events.Interactions.TalismanUseInteraction;
import plugin.siren.Events.Interactions.TechniqueActivateInteraction;
import plugin.siren.Events.Interactions.WakingBellConsumeInteraction;
import plugin.siren.Events.PlayerChatEventM;
import plugin.siren.Events.PlayerDisconnectEventM;
import plugin.siren.Events.PlayerReadyEventM;
import plugin.siren.Events.WeaponSpiritDisconnectEventM;
import plugin.siren.Utils.Alchemy.CauldronManager;
import plugin.siren.Utils.Alchemy.CauldronsData;
import plugin.siren.Utils.Ascension.AscensionManager;
import plugin.siren.Utils.Beast.BeastPenManager;
import plugin.siren.Utils.Beast.BeastPensData;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Beast.BuiltInFamiliars;
import plugin.siren.Utils.Beast.SpiritDenManager;
import plugin.siren.Utils.Beast.SpiritDensData;
import plugin.siren.Utils.Boss.WorldBossData;
import plugin.siren.Utils.Boss.WorldBossManager;
import plugin.siren.Utils.Boss.WorldBossMarkers;
import plugin.siren.Utils.Bounty.BountiesData;
import plugin.siren.Utils.Bounty.BountyManager;
import plugin.siren.Utils.Campaign.BuiltInCampaign;
import plugin.siren.Utils.Campaign.CampaignManager;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.Codex.CultivationCodex;
import plugin.siren.Utils.Compass.CompassManager;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.Config.AllianceConfig;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BodyTemperingConfig;
import plugin.siren.Utils.Config.BountyConfig;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.BreedingConfig;
import plugin.siren.Utils.Config.CampaignConfig;
import plugin.siren.Utils.Config.CelestialConfig;
import plugin.siren.Utils.Config.CleanseRiteConfig;
import plugin.siren.Utils.Config.CombatDepthConfig;
import plugin.siren.Utils.Config.CompassConfig;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.Config.DaoComprehensionConfig;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.Config.DaoDuelConfig;
import plugin.siren.Utils.Config.DaoInheritanceConfig;
import plugin.siren.Utils.Config.DaoMasteryConfig;
import plugin.siren.Utils.Config.DepthsConfig;
import plugin.siren.Utils.Config.DreamTrialConfig;
import plugin.siren.Utils.Config.DuelConfig;
import plugin.siren.Utils.Config.DungeonConfig;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.Config.EndlessLevelingConfig;
import plugin.siren.Utils.Config.FactionConfig;
import plugin.siren.Utils.Config.FistConfig;
import plugin.siren.Utils.Config.ForageConfig;
import plugin.siren.Utils.Config.ForgingConfig;
import plugin.siren.Utils.Config.FormationConfig;
import plugin.siren.Utils.Config.GrandDaoConfig;
import plugin.siren.Utils.Config.GrandTournamentConfig;
import plugin.siren.Utils.Config.HearthConfig;
import plugin.siren.Utils.Config.HeavenlyRealmConfig;
import plugin.siren.Utils.Config.HerbScatterConfig;
import plugin.siren.Utils.Config.InnerDemonConfig;
import plugin.siren.Utils.Config.LandConfig;
import plugin.siren.Utils.Config.LeaderboardConfig;
import plugin.siren.Utils.Config.LegacyConfig;
import plugin.siren.Utils.Config.LifeBoundConfig;
import plugin.siren.Utils.Config.ManualConfig;
import plugin.siren.Utils.Config.MarketConfig;
import plugin.siren.Utils.Config.MasterDiscipleConfig;
import plugin.siren.Utils.Config.MeridianConfig;
import plugin.siren.Utils.Config.OathConfig;
import plugin.siren.Utils.Config.PartnerConfig;
import plugin.siren.Utils.Config.PartyConfig;
import plugin.siren.Utils.Config.PathWarConfig;
import plugin.siren.Utils.Config.QiDeviationConfig;
import plugin.siren.Utils.Config.QuestConfig;
import plugin.siren.Utils.Config.RaceConfig;
import plugin.siren.Utils.Config.RaceSystemConfig;
import plugin.siren.Utils.Config.ReclusiveConfig;
import plugin.siren.Utils.Config.RefinementConfig;
import plugin.siren.Utils.Config.ReincarnationConfig;
import plugin.siren.Utils.Config.RetreatConfig;
import plugin.siren.Utils.Config.RiftConfig;
import plugin.siren.Utils.Config.RivalConfig;
import plugin.siren.Utils.Config.SeaOfConsciousnessConfig;
import plugin.siren.Utils.Config.SecretRealmConfig;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Config.SkillTreeConfig;
import plugin.siren.Utils.Config.SolarTermConfig;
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
import plugin.siren.Utils.Config.WorldBossConfig;
import plugin.siren.Utils.Cooking.NourishmentModifierSource;
import plugin.siren.Utils.Cooking.SpiritHearthManager;
import plugin.siren.Utils.Cooking.SpiritHearthsData;
import plugin.siren.Utils.CultivationAchievements;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.CultivationMarkers;
import plugin.siren.Utils.CultivationNotices;
import plugin.siren.Utils.CultivationTitles;
import plugin.siren.Utils.Dao.BuiltInPersonalDaos;
import plugin.siren.Utils.Dao.DaoComprehensionManager;
import plugin.siren.Utils.Dao.DaoEnlightenmentManager;
import plugin.siren.Utils.Dao.DaoMasteryLeaderboard;
import plugin.siren.Utils.Dao.DaoMasteryLeaderboardData;
import plugin.siren.Utils.DaoDuel.DaoDuelEscrowData;
import plugin.siren.Utils.DaoDuel.DaoDuelManager;
import plugin.siren.Utils.DaoDuel.DaoDuelPumpSystem;
import plugin.siren.Utils.DaoDuelTournament.DaoDuelTournamentConfig;
import plugin.siren.Utils.DaoDuelTournament.DaoDuelTournamentData;
import plugin.siren.Utils.DaoDuelTournament.DaoDuelTournamentManager;
import plugin.siren.Utils.DaoDuelTournament.DaoDuelTournamentPumpSystem;
import plugin.siren.Utils.DaoInheritance.DaoInheritanceData;
import plugin.siren.Utils.DaoInheritance.DaoInheritanceManager;
import plugin.siren.Utils.DaoInheritance.DaoInheritanceRivalryManager;
import plugin.siren.Utils.Depths.DepthsManager;
import plugin.siren.Utils.Dungeon.DungeonDefinitions;
import plugin.siren.Utils.Dungeon.DungeonManager;
import plugin.siren.Utils.Dungeon.DungeonRewardData;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Dwelling.DwellingsData;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.Expedition.ExpeditionsData;
import plugin.siren.Utils.Faction.FactionTitles;
import plugin.siren.Utils.Fields.FieldsData;
import plugin.siren.Utils.Fields.FieldsManager;
import plugin.siren.Utils.Forging.ForgeAnchorManager;
import plugin.siren.Utils.Forging.ForgeAnchorsData;
import plugin.siren.Utils.Formation.FormationAugmentBridge;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Formation.FormationsData;
import plugin.siren.Utils.GrandDao.GrandDaoManager;
import plugin.siren.Utils.GrandTournament.GrandTournamentData;
import plugin.siren.Utils.GrandTournament.GrandTournamentManager;
import plugin.siren.Utils.GrandTournament.GrandTournamentPumpSystem;
import plugin.siren.Utils.HallOfFame.HallOfFameFoundationData;
import plugin.siren.Utils.HallOfFame.HallOfFameFoundationManager;
import plugin.siren.Utils.Heaven.HeavenlyRealmData;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Journal.JournalHooks;
import plugin.siren.Utils.LeaderboardData;
import plugin.siren.Utils.Legacy.LegacyData;
import plugin.siren.Utils.Legacy.LegacyManager;
import plugin.siren.Utils.Manual.ManualRegistry;
import plugin.siren.Utils.Market.AuctionData;
import plugin.siren.Utils.Market.AuctionManager;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleData;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.Metrics.HStats;
import plugin.siren.Utils.Metrics.ModifoldAnalytics;
import plugin.siren.Utils.Mission.MissionBeastSlainSystem;
import plugin.siren.Utils.Mission.MissionManager;
import plugin.siren.Utils.Oath.OathBreachHooks;
import plugin.siren.Utils.Oath.OathManager;
import plugin.siren.Utils.Oath.OathsData;
import plugin.siren.Utils.PathWar.PathWarData;
import plugin.siren.Utils.PathWar.PathWarManager;
import plugin.siren.Utils.PathWar.PathWarTitles;
import plugin.siren.Utils.QiAbsorptionItemRegistry;
import plugin.siren.Utils.QiDeviation.QiDeviationManager;
import plugin.siren.Utils.Quest.BuiltInQuestChains;
import plugin.siren.Utils.Quest.QuestGiverManager;
import plugin.siren.Utils.Quest.QuestGiverMarkers;
import plugin.siren.Utils.Quest.QuestManager;
import plugin.siren.Utils.Quest.QuestSiteMarkers;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Realm.SecretRealmMarkers;
import plugin.siren.Utils.Realm.SecretRealmsData;
import plugin.siren.Utils.ReclusiveManager;
import plugin.siren.Utils.Reincarnation.ReincarnationLedger;
import plugin.siren.Utils.Reincarnation.ReincarnationLedgerData;
import plugin.siren.Utils.Reincarnation.ReincarnationManager;
import plugin.siren.Utils.Retreat.RetreatManager;
import plugin.siren.Utils.Rift.RiftData;
import plugin.siren.Utils.Rift.RiftEncounter;
import plugin.siren.Utils.Rift.RiftMarkers;
import plugin.siren.Utils.Rift.RiftWorldEvent;
import plugin.siren.Utils.Rift.VoidRiftManager;
import plugin.siren.Utils.Rival.RivalNemesisData;
import plugin.siren.Utils.Rival.RivalNemesisManager;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Sea.SeaWorldGenProvider;
import plugin.siren.Utils.Season.SeasonConfig;
import plugin.siren.Utils.Season.SeasonHallOfFameData;
import plugin.siren.Utils.Season.SeasonManager;
import plugin.siren.Utils.Season.SeasonTitles;
import plugin.siren.Utils.Sect.AllianceData;
import plugin.siren.Utils.Sect.AllianceManager;
import plugin.siren.Utils.Sect.HallMarkers;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectBanners;
import plugin.siren.Utils.Sect.SectLegacyHallManager;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Sect.SectTitles;
import plugin.siren.Utils.Sect.SectsData;
import plugin.siren.Utils.SpiritSenseMarkers;
import plugin.siren.Utils.Talisman.TalismanDeskManager;
import plugin.siren.Utils.Talisman.TalismanDesksData;
import plugin.siren.Utils.TechniqueFusionManager;
import plugin.siren.Utils.TechniqueHotkeyListener;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tide.BeastTideManager;
import plugin.siren.Utils.Tide.TidesData;
import plugin.siren.Utils.Tournament.TournamentData;
import plugin.siren.Utils.Tournament.TournamentManager;
import plugin.siren.Utils.Tournament.TournamentPumpSystem;
import plugin.siren.Utils.Treasure.TreasureCacheData;
import plugin.siren.Utils.Treasure.TreasureCacheManager;
import plugin.siren.Utils.Tribulation.TribulationEncounter;
import plugin.siren.Utils.Tribulation.TribulationStormManager;
import plugin.siren.Utils.Tribulation.TribulationWorldEvent;
import plugin.siren.Utils.UI.Admin.CultivationConfigSections;
import plugin.siren.Utils.UI.CultivationLightPalette;
import plugin.siren.Utils.UI.CultivationNav;
import plugin.siren.Utils.UI.DaoInheritanceUIPage;
import plugin.siren.Utils.UI.DaoMasteryRankingsUIPage;
import plugin.siren.Utils.Update.BuildIntegrity;
import plugin.siren.Utils.Update.CompatChecker;
import plugin.siren.Utils.Update.UpdateChecker;
import plugin.siren.Utils.Update.WebStoreBenefits;
import plugin.siren.Utils.War.SiegeBannerManager;
import plugin.siren.Utils.War.SiegeBannersData;
import plugin.siren.Utils.War.WarManager;
import plugin.siren.Utils.War.WarsData;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritDevotionHooks;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritModifierSource;
import plugin.siren.Utils.WebStoreData;

/**
 * The server drives the lifecycle: the constructor runs first, then setup(), and shutdown() at the
 * end. Every field below is assigned in one of the first two, so anything read before setup()
 * finishes may still be null.
 */
public class Cultivation extends JavaPlugin {

	/**
	 * Holds "0.0.0" until the constructor reads the manifest version. It is static so getVersion()
	 * and the load and shutdown log lines can read it without going through the instance.
	 */
	private static String version = "0.0.0";

	/**
	 * Compile-time constant returned by ifDebug(); setup() prints the extra debug banner only when
	 * this is true.
	 */
	private static final boolean DEBUG = false;

	// Set in setup() when the optional Siren:Marriage plugin is present and
	// its API resolves.
	private static boolean marriageCompat = false;

	// Set in setup() when the optional PlaceholderAPI plugin is present and
	// accepts the Cultivation expansion.
	private static boolean placeholderCompat = false;

	// Set in setup() when the optional Endless Leveling plugin is present and
	// its API resolves.
	private static boolean endlessLevelingCompat = false;

	// hStats project UUID.
	private static final String HSTATS_MOD_UUID = "00000000-0000-0000-0000-000000000000";

	// Modifold project slug.
	private static final String MODIFOLD_PROJECT_SLUG = "cultivation";

	/**
	 * Used as the mod id for both registerUpdateCheck and registerBuildCheck at the end of
	 * setup(), so the two checks share one key. It is public, so other classes can pass the same
	 * id.
	 */
	public static final String UPDATE_MOD_ID = "Cultivation";

	/**
	 * Endpoint given to registerUpdateCheck in setup(), which UpdateChecker.start() then uses for
	 * its update check.
	 */
	private static final String UPDATE_MANIFEST_URL = "https://mods.example/api/get/version/cultivation.json";
	/**
	 * Passed to registerUpdateCheck together with the manifest endpoint as the download target for
	 * a newer build.
	 */
	private static final String UPDATE_DOWNLOAD_URL = "https://mods.example/changelog/";

	// Manifest read by the build-integrity check.
	private static final String BUILD_MANIFEST_URL = "https://mods.example/api/get/build/cultivation.json";

	/**
	 * Assigned first thing in the constructor and never cleared in this class. Every static getter
	 * below dereferences it, so those getters must not be called before the plugin object exists.
	 */
	private static Cultivation instance;
	/**
	 * Public so other classes can log through this plugin's logger; forEnclosingClass() takes its
	 * name from Cultivation.
	 */
	public static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

	// spotless:off
	private final Config<CultivationConfig> cultivationConfig;
	/**
	 * Each Config field is final and assigned once in the constructor by withConfig. Callers read
	 * the current value with get() when they need it, rather than caching it.
	 */
	private final Config<SpiritCoreConfig> spiritCoreConfig;
	private final Config<SpiritVeinConfig> spiritVeinConfig;
	private final Config<BreakthroughConfig> breakthroughConfig;
	private final Config<CelestialConfig> celestialConfig;
	private final Config<LifeBoundConfig> lifeBoundConfig;
	private final Config<RaceSystemConfig> raceSystemConfig;
	private final Config<SkillTreeConfig> skillTreeConfig;
	private final Config<AlchemyConfig> alchemyConfig;
	private final Config<TalismanConfig> talismanConfig;
	private final Config<ForgingConfig> forgingConfig;
	private final Config<HearthConfig> hearthConfig;
	private final Config<ForageConfig> forageConfig;
	private final Config<SolarTermConfig> solarTermConfig;
	private final Config<HerbScatterConfig> herbScatterConfig;
	private final Config<SectConfig> sectConfig;
	private final Config<MarketConfig> marketConfig;
	private final Config<TideConfig> tideConfig;
	private final Config<WorldBossConfig> worldBossConfig;
	private final Config<PathWarConfig> pathWarConfig;
	private final Config<SeasonConfig> seasonConfig;
	private final Config<RiftConfig> riftConfig;
	private final Config<DungeonConfig> dungeonConfig;
	/**
	 * Component type fields are not final because they are assigned in setup(), after the
	 * constructor has run. Until then, or if a registration returns null, their getters return
	 * null.
	 */
	private ComponentType<EntityStore, DungeonBossComponent> dungeonBossComponentType;
	private final Config<RivalConfig> rivalConfig;
	private final Config<TreasureConfig> treasureConfig;
	/**
	 * Filled by a factory-only registration in setup(); RivalCultivatorSystem and its nested
	 * systems are registered afterwards.
	 */
	private ComponentType<EntityStore, RivalCultivatorComponent> rivalCultivatorComponentType;
	private final Config<BountyConfig> bountyConfig;
	private final Config<LeaderboardConfig> leaderboardConfig;
	private final Config<DaoMasteryConfig> daoMasteryConfig;
	private final Config<QuestConfig> questConfig;
	private final Config<CampaignConfig> campaignConfig;
	/**
	 * Passed together with namedCharacterComponentType to CampaignManager.init near the end of
	 * setup(), so both must be registered before that call.
	 */
	private ComponentType<EntityStore, CultivationCampaignComponent> cultivationCampaignComponentType;
	/**
	 * Registered with the Sirens-prefixed id "SirensNamedCharacter" and a codec; it goes to
	 * CampaignManager.init with the campaign type.
	 */
	private ComponentType<EntityStore, NamedCharacterComponent> namedCharacterComponentType;
	private final Config<PartyConfig> partyConfig;
	private final Config<FactionConfig> factionConfig;
	/**
	 * Registered with a codec under "SirensFactionStanding"; exposed through
	 * getFactionStandingComponentType().
	 */
	private ComponentType<EntityStore, FactionStandingComponent> factionStandingComponentType;
	private final Config<DreamTrialConfig> dreamTrialConfig;
	private final Config<InnerDemonConfig> innerDemonConfig;
	private final Config<CleanseRiteConfig> cleanseRiteConfig;
	private final Config<DaoConfig> daoConfig;
	private final Config<DaoComprehensionConfig> daoComprehensionConfig;
	private final Config<TechniqueConfig> techniqueConfig;
	private final Config<CombatDepthConfig> combatDepthConfig;
	private final Config<ReincarnationConfig> reincarnationConfig;
	private final Config<FormationConfig> formationConfig;
	private final Config<DuelConfig> duelConfig;
	private final Config<DaoDuelConfig> daoDuelConfig;
	private final Config<DaoDuelTournamentConfig> daoDuelTournamentConfig;
	private final Config<LegacyConfig> legacyConfig;
	private final Config<WarConfig> warConfig;
	private final Config<AllianceConfig> allianceConfig;
	private final Config<LandConfig> landConfig;
	private final Config<RefinementConfig> refinementConfig;
	private final Config<WeaponSpiritConfig> weaponSpiritConfig;
	private final Config<ManualConfig> manualConfig;
	private final Config<DwellingConfig> dwellingConfig;
	private final Config<BeastConfig> beastConfig;
	private final Config<BreedingConfig> breedingConfig;
	private final Config<PartnerConfig> partnerConfig;
	private final Config<ReclusiveConfig> reclusiveConfig;
	private final Config<RetreatConfig> retreatConfig;
	private final Config<CompassConfig> compassConfig;
	private final Config<MasterDiscipleConfig> masterDiscipleConfig;
	private final Config<DaoInheritanceConfig> daoInheritanceConfig;
	private final Config<TournamentConfig> tournamentConfig;
	private final Config<GrandTournamentConfig> grandTournamentConfig;
	private final Config<SecretRealmConfig> secretRealmConfig;
	private final Config<DepthsConfig> depthsConfig;
	private final Config<QiDeviationConfig> qiDeviationConfig;
	private final Config<MeridianConfig> meridianConfig;
	private final Config<EndlessLevelingConfig> endlessLevelingConfig;
	private final Config<UpdateConfig> updateConfig;
	private final Config<WebStoreConfig> webStoreConfig;
	private final Config<BodyTemperingConfig> bodyTemperingConfig;
	private final Config<OathConfig> oathConfig;
	private final Config<FistConfig> fistConfig;
	private final Config<GrandDaoConfig> grandDaoConfig;
	/**
	 * Data/ handles start here. They hold game state rather than tuning; setup() never saves them
	 * itself, and each is handed to a manager's init call instead.
	 */
	private final Config<SectsData> sectsData;
	private final Config<AuctionData> auctionData;
	private final Config<LegacyData> legacyData;
	private final Config<TidesData> tidesData;
	private final Config<WorldBossData> worldBossData;
	private final Config<PathWarData> pathWarData;
	private final Config<SeasonHallOfFameData> seasonHallOfFameData;
	private final Config<HallOfFameFoundationData> hallOfFameFoundationData;
	private final Config<RiftData> riftData;
	private final Config<DungeonRewardData> dungeonRewardData;
	private final Config<RivalNemesisData> rivalNemesisData;
	/**
	 * Tuning and data for the heavenly realm and the sea of consciousness are bound in the
	 * constructor like the rest; the sea config also supplies the boundary tick interval read in
	 * setup().
	 */
	private final Config<HeavenlyRealmConfig> heavenlyRealmConfig;
	private final Config<SeaOfConsciousnessConfig> seaOfConsciousnessConfig;
	private final Config<HeavenlyRealmData> heavenlyRealmData;
	private final Config<MasterDiscipleData> masterDiscipleData;
	/**
	 * Field name is plural while its codec type is TournamentData; it is bound to the file
	 * "Data/TournamentsData" and given to TournamentManager.init.
	 */
	private final Config<TournamentData> tournamentsData;
	private final Config<GrandTournamentData> grandTournamentData;
	private final Config<SecretRealmsData> secretRealmsData;
	private final Config<TreasureCacheData> treasureCacheData;
	private final Config<CauldronsData> cauldronsData;
	private final Config<SpiritHearthsData> spiritHearthsData;
	private final Config<TalismanDesksData> talismanDesksData;
	private final Config<ForgeAnchorsData> forgeAnchorsData;
	private final Config<BeastPensData> beastPensData;
	private final Config<SpiritDensData> spiritDensData;
	private final Config<FieldsData> fieldsData;
	private final Config<ExpeditionsData> expeditionsData;
	private final Config<FormationsData> formationsData;
	private final Config<WarsData> warsData;
	private final Config<SiegeBannersData> siegeBannersData;
	private final Config<AllianceData> allianceData;
	private final Config<DaoInheritanceData> daoInheritanceData;
	private final Config<DwellingsData> dwellingsData;
	private final Config<OathsData> oathsData;
	private final Config<BountiesData> bountiesData;
	private final Config<LeaderboardData> leaderboardData;
	private final Config<DaoMasteryLeaderboardData> daoMasteryLeaderboardData;
	private final Config<ReincarnationLedgerData> reincarnationLedgerData;
	private final Config<DaoDuelEscrowData> daoDuelEscrowData;
	private final Config<DaoDuelTournamentData> daoDuelTournamentData;
	private final Config<WebStoreData> webStoreData;
	/**
	 * Maps a race id to a supplier of that race's stats. LinkedHashMap keeps insertion order, and
	 * registerRaceConfig can add or replace entries after construction.
	 */
	private final Map<String, Supplier<RaceConfig>> raceConfigs;
	/**
	 * Holds only the three built-in race files so setup() can save them; races added later through
	 * registerRaceConfig have no file handle here.
	 */
	private final List<Config<RaceConfig>> builtInRaceConfigs;
	/**
	 * Core player progress type, registered under "SirensCultivation"; it is passed into many of
	 * the tick systems built in setup().
	 */
	private ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
	/**
	 * Factory-only registration with no id or codec; the meditation, dream trial, inner demon,
	 * cleanse rite, movement cancel, hurt animation, retreat interrupt and spirit sense systems
	 * all receive it.
	 */
	private ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType;
	/**
	 * Registered under "SirensCultivationSettings" with a codec; exposed through
	 * getCultivationSettingsComponentType().
	 */
	private ComponentType<EntityStore, CultivationSettingsComponent> cultivationSettingsComponentType;
	/**
	 * ProfileExpirySystem is built with this type and checks it on its 15-second interval.
	 */
	private ComponentType<EntityStore, CultivationProfilesComponent> cultivationProfilesComponentType;
	private ComponentType<EntityStore, BodyTemperingComponent> bodyTemperingComponentType;
	private ComponentType<EntityStore, FistComponent> fistComponentType;
	private ComponentType<EntityStore, RaceComponent> raceComponentType;
	private ComponentType<EntityStore, SkillTreeComponent> skillTreeComponentType;
	/**
	 * Registered under "SirensPillEffects"; the null check for it is logged after the block of
	 * registrations that follows it.
	 */
	private ComponentType<EntityStore, PillEffectComponent> pillEffectComponentType;
	private ComponentType<EntityStore, QiDeviationComponent> qiDeviationComponentType;
	private ComponentType<EntityStore, MeridianInjuryComponent> meridianInjuryComponentType;
	private ComponentType<EntityStore, DaoHeartFlawComponent> daoHeartFlawComponentType;
	private ComponentType<EntityStore, AscensionComponent> ascensionComponentType;
	private ComponentType<EntityStore, ReincarnationComponent> reincarnationComponentType;
	private ComponentType<EntityStore, SeaComponent> seaComponentType;
	private ComponentType<EntityStore, SecretRealmStateComponent> secretRealmStateComponentType;
	private ComponentType<EntityStore, AlchemyMasteryComponent> alchemyMasteryComponentType;
	/**
	 * Factory-only type used by AlchemyRefiningSystem together with cultivationComponentType.
	 */
	private ComponentType<EntityStore, AlchemyRitualComponent> alchemyRitualComponentType;
	private ComponentType<EntityStore, HearthCookingComponent> hearthCookingComponentType;
	private ComponentType<EntityStore, NourishmentComponent> nourishmentComponentType;
	private ComponentType<EntityStore, TalismanMasteryComponent> talismanMasteryComponentType;
	private ComponentType<EntityStore, TalismanInscribeComponent> talismanInscribeComponentType;
	private ComponentType<EntityStore, TalismanConcealComponent> talismanConcealComponentType;
	private ComponentType<EntityStore, ForgingRitualComponent> forgingRitualComponentType;
	private ComponentType<EntityStore, BreedingRitualComponent> breedingRitualComponentType;
	private ComponentType<EntityStore, DaoComponent> daoComponentType;
	private ComponentType<EntityStore, DaoComprehensionComponent> daoComprehensionComponentType;
	/**
	 * Registered under "SirensTechnique" with a codec; TechniqueManager is loaded from config
	 * independently of it.
	 */
	private ComponentType<EntityStore, TechniqueComponent> techniqueComponentType;
	private ComponentType<EntityStore, TechniqueMasteryComponent> techniqueMasteryComponentType;
	private ComponentType<EntityStore, SwordFlightComponent> swordFlightComponentType;
	private ComponentType<EntityStore, TechniqueBuffComponent> techniqueBuffComponentType;
	private ComponentType<EntityStore, PunishWindowComponent> punishWindowComponentType;
	/**
	 * Shared by TechniqueInterruptSystem and TechniqueChargeSystem; both get the same type
	 * instance.
	 */
	private ComponentType<EntityStore, TechniqueChargeComponent> techniqueChargeComponentType;
	private ComponentType<EntityStore, SpiritBeastComponent> spiritBeastComponentType;
	private ComponentType<EntityStore, SpiritPactComponent> spiritPactComponentType;
	/**
	 * SpiritBeastSystem and BeastArtSystem both query this type, while BeastMountFlightSystem is
	 * given spiritBeastComponentType instead.
	 */
	private ComponentType<EntityStore, BeastOwnerComponent> beastOwnerComponentType;
	private ComponentType<EntityStore, TideBeastComponent> tideBeastComponentType;
	private ComponentType<EntityStore, WorldBossComponent> worldBossComponentType;
	private ComponentType<EntityStore, CampaignBossComponent> campaignBossComponentType;
	private ComponentType<EntityStore, RiftGuardComponent> riftGuardComponentType;
	private ComponentType<EntityStore, WeaponSpiritPerkComponent> weaponSpiritPerkComponentType;
	/**
	 * Depths run and depths beast types are factory-only and have getters, so the depths systems
	 * and the disconnect listener can look them up.
	 */
	private ComponentType<EntityStore, DepthsRunComponent> depthsRunComponentType;
	private ComponentType<EntityStore, DepthsBeastComponent> depthsBeastComponentType;
	private ComponentType<EntityStore, BeastMountFlightComponent> beastMountFlightComponentType;
	/**
	 * The only component type held on the chunk store; every other type field here is on the
	 * entity store.
	 */
	private ComponentType<ChunkStore, SpiritVeinComponent> spiritVeinComponentType;
	/**
	 * Registered under "SirensCultivationJournal"; JournalHooks.registerHooks() runs later in
	 * setup().
	 */
	private ComponentType<EntityStore, CultivationJournalComponent> cultivationJournalComponentType;
	private ComponentType<EntityStore, CultivationQuestComponent> cultivationQuestComponentType;
	private ComponentType<EntityStore, CultivationAchievementsComponent> cultivationAchievementsComponentType;
	// spotless:on

	public Cultivation(@Nonnull JavaPluginInit init) {
		// The JavaPlugin base class must receive init before any withConfig call, because
		// withConfig is an inherited method of that base.
		super(init);
		// Published before the configs are bound; each static getter works as soon as the field it
		// reads has been assigned below.
		instance = this;

		// Each withConfig call pairs a file name with the codec that reads and writes it. The
		// three top-level names (Config, UpdateConfig, WebStoreConfig) have no prefix; the rest
		// are grouped under Cultivation/, Arts/, Society/, Compatibility/, Data/ and Race/.
		cultivationConfig = withConfig("Config", CultivationConfig.CODEC);
		updateConfig = withConfig("UpdateConfig", UpdateConfig.CODEC);
		webStoreConfig = withConfig("WebStoreConfig", WebStoreConfig.CODEC);
		// Cultivation/ prefix: spirit core, spirit vein and breakthrough tuning. Spirit vein
		// values also set the meditation, movement-check and spirit-sense tick intervals in
		// setup().
		spiritCoreConfig = withConfig("Cultivation/SpiritCoreConfig", SpiritCoreConfig.CODEC);
		spiritVeinConfig = withConfig("Cultivation/SpiritVeinConfig", SpiritVeinConfig.CODEC);
		breakthroughConfig = withConfig("Cultivation/BreakthroughConfig", BreakthroughConfig.CODEC);
		// Reincarnation, grand dao, celestial, qi deviation, meridian, oath, body tempering, race
		// system and skill tree tuning are bound before the Arts/ group, which has no effect on
		// load order in setup().
		reincarnationConfig =
				withConfig("Cultivation/ReincarnationConfig", ReincarnationConfig.CODEC);
		grandDaoConfig = withConfig("Cultivation/GrandDaoConfig", GrandDaoConfig.CODEC);
		celestialConfig = withConfig("Cultivation/CelestialConfig", CelestialConfig.CODEC);
		qiDeviationConfig =
				withConfig("Cultivation/QiDeviationConfig", QiDeviationConfig.CODEC);
		meridianConfig = withConfig("Cultivation/MeridianConfig", MeridianConfig.CODEC);
		oathConfig = withConfig("Cultivation/OathConfig", OathConfig.CODEC);
		bodyTemperingConfig =
				withConfig("Cultivation/BodyTemperingConfig", BodyTemperingConfig.CODEC);
		raceSystemConfig = withConfig("Cultivation/RaceSystemConfig", RaceSystemConfig.CODEC);
		skillTreeConfig = withConfig("Cultivation/SkillTreeConfig", SkillTreeConfig.CODEC);
		// Arts/ prefix begins. DaoConfig and DaoComprehensionConfig are separate files with
		// separate codecs, each with its own getter.
		daoConfig = withConfig("Arts/DaoConfig", DaoConfig.CODEC);
		daoComprehensionConfig =
				withConfig("Arts/DaoComprehensionConfig", DaoComprehensionConfig.CODEC);
		// techniqueConfig feeds both TechniqueManager and TechniqueFusionManager in setup(), from
		// getTechniques() and getFusions() respectively.
		techniqueConfig = withConfig("Arts/TechniqueConfig", TechniqueConfig.CODEC);
		combatDepthConfig = withConfig("Arts/CombatDepthConfig", CombatDepthConfig.CODEC);
		fistConfig = withConfig("Arts/FistConfig", FistConfig.CODEC);
		manualConfig = withConfig("Arts/ManualConfig", ManualConfig.CODEC);
		// Alchemy, talisman, forging and hearth configs each supply the tick interval of their
		// matching ritual or cooking system in setup().
		alchemyConfig = withConfig("Arts/AlchemyConfig", AlchemyConfig.CODEC);
		talismanConfig = withConfig("Arts/TalismanConfig", TalismanConfig.CODEC);
		forgingConfig = withConfig("Arts/ForgingConfig", ForgingConfig.CODEC);
		hearthConfig = withConfig("Arts/HearthConfig", HearthConfig.CODEC);
		forageConfig = withConfig("Arts/ForageConfig", ForageConfig.CODEC);
		// Bound under the Cultivation/ prefix even though it sits among the Arts/ lines; only the
		// file name decides where it lives.
		solarTermConfig = withConfig("Cultivation/SolarTermConfig", SolarTermConfig.CODEC);
		herbScatterConfig =
				withConfig("Arts/HerbScatterConfig", HerbScatterConfig.CODEC);
		refinementConfig = withConfig("Arts/RefinementConfig", RefinementConfig.CODEC);
		lifeBoundConfig = withConfig("Arts/LifeBoundConfig", LifeBoundConfig.CODEC);
		weaponSpiritConfig =
				withConfig("Arts/WeaponSpiritConfig", WeaponSpiritConfig.CODEC);
		// beastConfig's species list is loaded into BeastRegistry in setup(); breedingConfig sets
		// the breeding ritual tick interval.
		beastConfig = withConfig("Arts/BeastConfig", BeastConfig.CODEC);
		breedingConfig = withConfig("Arts/BreedingConfig", BreedingConfig.CODEC);
		// Society/ prefix begins: sect, market, formation, dwelling, war, alliance, land and duel
		// tuning.
		sectConfig = withConfig("Society/SectConfig", SectConfig.CODEC);
		marketConfig = withConfig("Society/MarketConfig", MarketConfig.CODEC);
		formationConfig = withConfig("Society/FormationConfig", FormationConfig.CODEC);
		dwellingConfig = withConfig("Society/DwellingConfig", DwellingConfig.CODEC);
		warConfig = withConfig("Society/WarConfig", WarConfig.CODEC);
		allianceConfig = withConfig("Society/AllianceConfig", AllianceConfig.CODEC);
		landConfig = withConfig("Society/LandConfig", LandConfig.CODEC);
		duelConfig = withConfig("Society/DuelConfig", DuelConfig.CODEC);
		daoDuelConfig = withConfig("Society/DaoDuelConfig", DaoDuelConfig.CODEC);
		daoDuelTournamentConfig =
				withConfig("Society/DaoDuelTournamentConfig", DaoDuelTournamentConfig.CODEC);
		legacyConfig = withConfig("Society/LegacyConfig", LegacyConfig.CODEC);
		partnerConfig = withConfig("Society/PartnerConfig", PartnerConfig.CODEC);
		// Reclusive, retreat and compass configs are bound under Cultivation/ and have static
		// getters; setup() saves each of them.
		reclusiveConfig = withConfig("Cultivation/ReclusiveConfig", ReclusiveConfig.CODEC);
		retreatConfig = withConfig("Cultivation/RetreatConfig", RetreatConfig.CODEC);
		compassConfig = withConfig("Cultivation/CompassConfig", CompassConfig.CODEC);
		masterDiscipleConfig =
				withConfig("Society/MasterDiscipleConfig", MasterDiscipleConfig.CODEC);
		daoInheritanceConfig =
				withConfig("Society/DaoInheritanceConfig", DaoInheritanceConfig.CODEC);
		tournamentConfig = withConfig("Society/TournamentConfig", TournamentConfig.CODEC);
		grandTournamentConfig =
				withConfig("Society/GrandTournamentConfig", GrandTournamentConfig.CODEC);
		// Secret realm config sets both the realm presence and realm schedule tick intervals in
		// setup().
		secretRealmConfig = withConfig("Society/SecretRealmConfig", SecretRealmConfig.CODEC);
		depthsConfig = withConfig("Society/DepthsConfig", DepthsConfig.CODEC);
		// tideConfig's tick interval is reused by several systems in setup(): the wave system, the
		// loss penalty system, the beacon win cleanup and the world boss system.
		tideConfig = withConfig("Society/TideConfig", TideConfig.CODEC);
		worldBossConfig = withConfig("Society/WorldBossConfig", WorldBossConfig.CODEC);
		pathWarConfig = withConfig("Society/PathWarConfig", PathWarConfig.CODEC);
		seasonConfig = withConfig("Society/SeasonConfig", SeasonConfig.CODEC);
		riftConfig = withConfig("Society/RiftConfig", RiftConfig.CODEC);
		dungeonConfig = withConfig("Society/DungeonConfig", DungeonConfig.CODEC);
		heavenlyRealmConfig = withConfig("Society/HeavenlyRealmConfig", HeavenlyRealmConfig.CODEC);
		seaOfConsciousnessConfig = withConfig("Society/SeaOfConsciousnessConfig", SeaOfConsciousnessConfig.CODEC);
		rivalConfig = withConfig("Society/RivalConfig", RivalConfig.CODEC);
		treasureConfig = withConfig("Society/TreasureConfig", TreasureConfig.CODEC);
		bountyConfig = withConfig("Society/BountyConfig", BountyConfig.CODEC);
		leaderboardConfig = withConfig("Society/LeaderboardConfig", LeaderboardConfig.CODEC);
		daoMasteryConfig = withConfig("Society/DaoMasteryConfig", DaoMasteryConfig.CODEC);
		questConfig = withConfig("Society/QuestConfig", QuestConfig.CODEC);
		campaignConfig = withConfig("Cultivation/CampaignConfig", CampaignConfig.CODEC);
		partyConfig = withConfig("Society/PartyConfig", PartyConfig.CODEC);
		factionConfig = withConfig("Society/FactionConfig", FactionConfig.CODEC);
		dreamTrialConfig = withConfig("Cultivation/DreamTrialConfig", DreamTrialConfig.CODEC);
		innerDemonConfig = withConfig("Cultivation/InnerDemonConfig", InnerDemonConfig.CODEC);
		cleanseRiteConfig =
				withConfig("Cultivation/CleanseRiteConfig", CleanseRiteConfig.CODEC);
		// Compatibility/ prefix; its handoff switches are read in setup() only to word the Endless
		// Leveling log line.
		endlessLevelingConfig =
				withConfig("Compatibility/EndlessLevelingConfig", EndlessLevelingConfig.CODEC);
		// Data/ prefix begins. Each of these handles is passed to a manager's init call in
		// setup(), and setup() saves none of them directly.
		sectsData = withConfig("Data/SectsData", SectsData.CODEC);
		auctionData = withConfig("Data/AuctionData", AuctionData.CODEC);
		legacyData = withConfig("Data/LegacyData", LegacyData.CODEC);
		tidesData = withConfig("Data/TidesData", TidesData.CODEC);
		worldBossData = withConfig("Data/WorldBossData", WorldBossData.CODEC);
		pathWarData = withConfig("Data/PathWarData", PathWarData.CODEC);
		seasonHallOfFameData =
				withConfig("Data/SeasonHallOfFameData", SeasonHallOfFameData.CODEC);
		hallOfFameFoundationData =
				withConfig("Data/HallOfFameFoundationData", HallOfFameFoundationData.CODEC);
		riftData = withConfig("Data/RiftData", RiftData.CODEC);
		dungeonRewardData =
				withConfig("Data/DungeonRewardData", DungeonRewardData.CODEC);
		rivalNemesisData = withConfig("Data/RivalNemesisData", RivalNemesisData.CODEC);
		heavenlyRealmData =
				withConfig("Data/HeavenlyRealmData", HeavenlyRealmData.CODEC);
		masterDiscipleData =
				withConfig("Data/MasterDiscipleData", MasterDiscipleData.CODEC);
		tournamentsData = withConfig("Data/TournamentsData", TournamentData.CODEC);
		grandTournamentData =
				withConfig("Data/GrandTournamentData", GrandTournamentData.CODEC);
		secretRealmsData = withConfig("Data/SecretRealmsData", SecretRealmsData.CODEC);
		treasureCacheData = withConfig("Data/TreasureCacheData", TreasureCacheData.CODEC);
		cauldronsData = withConfig("Data/CauldronsData", CauldronsData.CODEC);
		spiritHearthsData = withConfig("Data/SpiritHearthsData", SpiritHearthsData.CODEC);
		talismanDesksData = withConfig("Data/TalismanDesksData", TalismanDesksData.CODEC);
		forgeAnchorsData = withConfig("Data/ForgeAnchorsData", ForgeAnchorsData.CODEC);
		beastPensData = withConfig("Data/BeastPensData", BeastPensData.CODEC);
		spiritDensData = withConfig("Data/SpiritDensData", SpiritDensData.CODEC);
		fieldsData = withConfig("Data/FieldsData", FieldsData.CODEC);
		expeditionsData = withConfig("Data/ExpeditionsData", ExpeditionsData.CODEC);
		formationsData = withConfig("Data/FormationsData", FormationsData.CODEC);
		warsData = withConfig("Data/WarsData", WarsData.CODEC);
		siegeBannersData = withConfig("Data/SiegeBannersData", SiegeBannersData.CODEC);
		allianceData = withConfig("Data/AllianceData", AllianceData.CODEC);
		daoInheritanceData =
				withConfig("Data/DaoInheritanceData", DaoInheritanceData.CODEC);
		dwellingsData = withConfig("Data/DwellingsData", DwellingsData.CODEC);
		oathsData = withConfig("Data/OathsData", OathsData.CODEC);
		leaderboardData = withConfig("Data/LeaderboardData", LeaderboardData.CODEC);
		daoMasteryLeaderboardData = withConfig("Data/DaoMasteryLeaderboardData", DaoMasteryLeaderboardData.CODEC);
		reincarnationLedgerData = withConfig("Data/ReincarnationLedgerData", ReincarnationLedgerData.CODEC);
		daoDuelEscrowData = withConfig("Data/DaoDuelEscrowData", DaoDuelEscrowData.CODEC);
		daoDuelTournamentData = withConfig("Data/DaoDuelTournamentData", DaoDuelTournamentData.CODEC);
		webStoreData = withConfig("Data/WebStoreData", WebStoreData.CODEC);
		bountiesData = withConfig("Data/BountiesData", BountiesData.CODEC);
		// Filled with method references rather than values so each lookup reads the Config's
		// current value instead of a snapshot taken during construction.
		raceConfigs = new LinkedHashMap<>();
		// RaceConfig.codec is given a different factory per race, so the three files use one codec
		// shape but each is built with its own factory.
		Config<RaceConfig> humanConfig =
				withConfig("Race/Human", RaceConfig.codec(RaceConfig::human));
		Config<RaceConfig> demonConfig =
				withConfig("Race/Demon", RaceConfig.codec(RaceConfig::demon));
		Config<RaceConfig> deityConfig =
				withConfig("Race/Deity", RaceConfig.codec(RaceConfig::deity));
		// Keys are the PlayerRace ids; getRaceConfig looks up by race.getId(), so a key that does
		// not match an id is never found.
		raceConfigs.put(PlayerRace.HUMAN.getId(), humanConfig::get);
		raceConfigs.put(PlayerRace.DEMON.getId(), demonConfig::get);
		raceConfigs.put(PlayerRace.DEITY.getId(), deityConfig::get);
		// List.of gives an immutable list; it is used only to save the three built-in race files
		// at the end of setup().
		builtInRaceConfigs = List.of(humanConfig, demonConfig, deityConfig);

		// Replaces the "0.0.0" default before the metrics clients below are constructed, so they
		// receive the manifest version.
		version = getManifest().getVersion().toString();

		// Usage metrics.
		new HStats(HSTATS_MOD_UUID, version);

		// Like the client above, it is constructed and not stored; it receives the same version
		// string read from the manifest.
		new ModifoldAnalytics(MODIFOLD_PROJECT_SLUG, version);
	}

	/**
	 * Runs once, after construction. Order matters: component types are registered before the
	 * systems that take them as constructor arguments, and configs are read for tick intervals and
	 * registry contents only after the constructor has bound them. A failed registration is only
	 * logged, and setup continues with a null type.
	 */
	@SuppressWarnings("null")
	@Override
	protected void setup() {
		// Opening banner; the shutdown path prints the same header so the two phases stand out in
		// the log.
		LOGGER.atInfo().log("===---==---==---== CULTIVATION ==---==---==---===");
		LOGGER.atInfo().log("Cultivation has began to load.");

		// spotless:off
		this.cultivationComponentType = getEntityStoreRegistry().registerComponent(CultivationComponent.class, "SirensCultivation", CultivationComponent.CODEC);

		// A null result is logged at info level, not as an error, and the field keeps the null
		// that later systems then receive.
		if(this.cultivationComponentType != null) {
			LOGGER.atInfo().log("Registered Cultivation Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Cultivation Component.");
		}

		// This overload takes only a factory, with no string id and no codec, so nothing in this
		// registration says how to serialize the component. The registrations that pass a
		// Sirens-prefixed id pass a CODEC as well.
		this.cultivationStateComponentType = getEntityStoreRegistry().registerComponent(CultivationStateComponent.class, CultivationStateComponent::new);

		if(this.cultivationStateComponentType != null) {
			LOGGER.atInfo().log("Registered Cultivation State Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Cultivation State Component.");
		}

		// Persistent registration with id "SirensCultivationSettings"; the id is the key that ties
		// stored data to this class.
		this.cultivationSettingsComponentType = getEntityStoreRegistry().registerComponent(CultivationSettingsComponent.class, "SirensCultivationSettings", CultivationSettingsComponent.CODEC);

		if(this.cultivationSettingsComponentType != null) {
			LOGGER.atInfo().log("Registered Cultivation Settings Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Cultivation Settings Component.");
		}

		// ProfileExpirySystem, registered later, takes this type; if the type is null here, that
		// system receives null.
		this.cultivationProfilesComponentType = getEntityStoreRegistry().registerComponent(CultivationProfilesComponent.class, "SirensProfiles", CultivationProfilesComponent.CODEC);
		if(this.cultivationProfilesComponentType != null) {
			LOGGER.atInfo().log("Registered Cultivation Profiles Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Cultivation Profiles Component.");
		}

		// Journal type is registered before JournalHooks.registerHooks() runs near the end of
		// setup().
		this.cultivationJournalComponentType = getEntityStoreRegistry().registerComponent(CultivationJournalComponent.class, "SirensCultivationJournal", CultivationJournalComponent.CODEC);
		if(this.cultivationJournalComponentType != null) {
			LOGGER.atInfo().log("Registered Cultivation Journal Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Cultivation Journal Component.");
		}

		// Campaign and named-character types are registered here and handed together to
		// CampaignManager.init later in setup().
		this.cultivationCampaignComponentType = getEntityStoreRegistry().registerComponent(CultivationCampaignComponent.class, "SirensCultivationCampaign", CultivationCampaignComponent.CODEC);
		if(this.cultivationCampaignComponentType != null) {
			LOGGER.atInfo().log("Registered Cultivation Campaign Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Cultivation Campaign Component.");
		}

		this.namedCharacterComponentType = getEntityStoreRegistry().registerComponent(NamedCharacterComponent.class, "SirensNamedCharacter", NamedCharacterComponent.CODEC);
		if(this.namedCharacterComponentType != null) {
			LOGGER.atInfo().log("Registered Named Character Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Named Character Component.");
		}

		// Quest type is passed to QuestManager.init later in setup(), which receives null if this
		// registration failed.
		this.cultivationQuestComponentType = getEntityStoreRegistry().registerComponent(CultivationQuestComponent.class, "SirensCultivationQuest", CultivationQuestComponent.CODEC);
		if(this.cultivationQuestComponentType != null) {
			LOGGER.atInfo().log("Registered Cultivation Quest Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Cultivation Quest Component.");
		}

		// Achievements type is registered before CultivationAchievements.registerTitles() and
		// registerHooks() are called later in this method.
		this.cultivationAchievementsComponentType = getEntityStoreRegistry().registerComponent(CultivationAchievementsComponent.class, "SirensCultivationAchievements", CultivationAchievementsComponent.CODEC);
		if(this.cultivationAchievementsComponentType != null) {
			LOGGER.atInfo().log("Registered Cultivation Achievements Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Cultivation Achievements Component.");
		}

		// Kept in a local instead of a field and handed to QuestGiverComponent.init, so the
		// component class holds its own type. init runs before the null check below, so it
		// receives null if registration failed.
		ComponentType<EntityStore, QuestGiverComponent> questGiverComponentType =
			getEntityStoreRegistry().registerComponent(QuestGiverComponent.class, QuestGiverComponent::new);
		QuestGiverComponent.init(questGiverComponentType);
		if(questGiverComponentType != null) {
			LOGGER.atInfo().log("Registered Quest Giver Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Quest Giver Component.");
		}

		// NPC action builders are registered by string name; NPC definitions that use one of these
		// names resolve to the matching builder, so renaming a key breaks any data that uses the
		// old name.
		NPCPlugin.get().registerCoreComponentType("CultivationQuestDialog", BuilderActionOpenQuestDialog::new);
		NPCPlugin.get().registerCoreComponentType("CultivationChallengeRival", BuilderActionChallengeRival::new);
		NPCPlugin.get().registerCoreComponentType("CultivationOpenWanderingOffer", BuilderActionOpenWanderingOffer::new);
		// The claim denling action is registered with the other three; the three log lines below
		// cover the rival, wandering offer and quest dialog actions.
		NPCPlugin.get().registerCoreComponentType("CultivationClaimDenling", BuilderActionClaimDenling::new);
		LOGGER.atInfo().log("Registered Cultivation Challenge Rival NPC action.");
		LOGGER.atInfo().log("Registered Cultivation Wandering Offer NPC action.");
		LOGGER.atInfo().log("Registered Cultivation Quest Dialog NPC action.");

		// Registered on the chunk store registry rather than the entity store, because spirit
		// veins are attached to chunks; the getter returns a ChunkStore type.
		this.spiritVeinComponentType = getChunkStoreRegistry().registerComponent(SpiritVeinComponent.class, "SirensSpiritVein", SpiritVeinComponent.CODEC);

		if(this.spiritVeinComponentType != null) {
			LOGGER.atInfo().log("Registered Spirit Vein Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Spirit Vein Component.");
		}

		// Body tempering state is persisted under "SirensBodyTempering";
		// BodyTemperingProtectionSystem and BodyTemperingXpSystem are registered later.
		this.bodyTemperingComponentType = getEntityStoreRegistry().registerComponent(BodyTemperingComponent.class, "SirensBodyTempering", BodyTemperingComponent.CODEC);

		if(this.bodyTemperingComponentType != null) {
			LOGGER.atInfo().log("Registered Body Tempering Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Body Tempering Component.");
		}

		// Fist art state is persisted under "SirensFist"; three fist systems are registered later.
		this.fistComponentType = getEntityStoreRegistry().registerComponent(FistComponent.class, "SirensFist", FistComponent.CODEC);

		if(this.fistComponentType != null) {
			LOGGER.atInfo().log("Registered Fist Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Fist Component.");
		}

		// Race choice is persisted under "SirensRace"; the stats for a race come from
		// getRaceConfig, not from this component.
		this.raceComponentType = getEntityStoreRegistry().registerComponent(RaceComponent.class, "SirensRace", RaceComponent.CODEC);

		if(this.raceComponentType != null) {
			LOGGER.atInfo().log("Registered Race Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Race Component.");
		}

		// Skill tree progress is persisted under "SirensSkillTree" with its codec.
		this.skillTreeComponentType = getEntityStoreRegistry().registerComponent(SkillTreeComponent.class, "SirensSkillTree", SkillTreeComponent.CODEC);

		if(this.skillTreeComponentType != null) {
			LOGGER.atInfo().log("Registered Skill Tree Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Skill Tree Component.");
		}

		// These seven codec-backed types are registered back to back; the pill-effect result is
		// logged in the check after the factory-only block below.
		this.pillEffectComponentType = getEntityStoreRegistry().registerComponent(PillEffectComponent.class, "SirensPillEffects", PillEffectComponent.CODEC);
		this.nourishmentComponentType = getEntityStoreRegistry().registerComponent(NourishmentComponent.class, "SirensNourishment", NourishmentComponent.CODEC);
		this.qiDeviationComponentType = getEntityStoreRegistry().registerComponent(QiDeviationComponent.class, "SirensQiDeviation", QiDeviationComponent.CODEC);
		this.meridianInjuryComponentType = getEntityStoreRegistry().registerComponent(MeridianInjuryComponent.class, "SirensMeridianInjury", MeridianInjuryComponent.CODEC);
		this.daoHeartFlawComponentType = getEntityStoreRegistry().registerComponent(DaoHeartFlawComponent.class, "SirensDaoHeartFlaw", DaoHeartFlawComponent.CODEC);
		this.ascensionComponentType = getEntityStoreRegistry().registerComponent(AscensionComponent.class, "SirensAscension", AscensionComponent.CODEC);
		this.reincarnationComponentType = getEntityStoreRegistry().registerComponent(ReincarnationComponent.class, "SirensReincarnation", ReincarnationComponent.CODEC);

		// Sea of consciousness state is persisted under "SirensSea"; SeaBoundarySystem is
		// registered later with the sea config's boundary tick.
		this.seaComponentType = getEntityStoreRegistry().registerComponent(SeaComponent.class, "SirensSea", SeaComponent.CODEC);
		if (this.seaComponentType != null) {
			LOGGER.atInfo().log("Registered Sea of Consciousness Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Sea of Consciousness Component.");
		}
		// Adds a world-gen provider under the name "CultivationSea" to the IWorldGenProvider
		// codec, so world settings that name that type decode to SeaWorldGenProvider.
		IWorldGenProvider.CODEC.register("CultivationSea", SeaWorldGenProvider.class, SeaWorldGenProvider.CODEC);
		LOGGER.atInfo().log("Registered Sea of Consciousness World Gen Provider.");


		// Mastery types (alchemy, talisman) are persisted with ids and codecs, while the ritual,
		// cooking, inscribe, conceal, breeding and secret realm state types on the lines below are
		// factory-only.
		this.alchemyMasteryComponentType = getEntityStoreRegistry().registerComponent(AlchemyMasteryComponent.class, "SirensAlchemyMastery", AlchemyMasteryComponent.CODEC);
		this.alchemyRitualComponentType = getEntityStoreRegistry().registerComponent(AlchemyRitualComponent.class, AlchemyRitualComponent::new);
		this.hearthCookingComponentType = getEntityStoreRegistry().registerComponent(HearthCookingComponent.class, HearthCookingComponent::new);
		this.talismanMasteryComponentType = getEntityStoreRegistry().registerComponent(TalismanMasteryComponent.class, "SirensTalismanMastery", TalismanMasteryComponent.CODEC);
		this.talismanInscribeComponentType = getEntityStoreRegistry().registerComponent(TalismanInscribeComponent.class, TalismanInscribeComponent::new);
		this.forgingRitualComponentType = getEntityStoreRegistry().registerComponent(ForgingRitualComponent.class, ForgingRitualComponent::new);
		this.talismanConcealComponentType = getEntityStoreRegistry().registerComponent(TalismanConcealComponent.class, TalismanConcealComponent::new);
		this.breedingRitualComponentType = getEntityStoreRegistry().registerComponent(BreedingRitualComponent.class, BreedingRitualComponent::new);
		this.secretRealmStateComponentType = getEntityStoreRegistry().registerComponent(SecretRealmStateComponent.class, SecretRealmStateComponent::new);

		if(this.pillEffectComponentType != null) {
			LOGGER.atInfo().log("Registered Pill Effect Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Pill Effect Component.");
		}

		// Dao state is persisted under "SirensDao"; DaoCombatSystem and DaoLifedrainSystem are
		// registered later without component arguments.
		this.daoComponentType = getEntityStoreRegistry().registerComponent(DaoComponent.class, "SirensDao", DaoComponent.CODEC);

		if(this.daoComponentType != null) {
			LOGGER.atInfo().log("Registered Dao Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Dao Component.");
		}

		// Faction standing persists under "SirensFactionStanding" and has its own null check just
		// below.
		this.factionStandingComponentType = getEntityStoreRegistry().registerComponent(FactionStandingComponent.class, "SirensFactionStanding", FactionStandingComponent.CODEC);

		if (this.factionStandingComponentType != null) {
			LOGGER.atInfo().log("Registered Faction Standing Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Faction Standing Component.");
		}

		// Dao comprehension progress persists under "SirensDaoComprehension";
		// DaoComprehensionManager gets its enlightenment roller further down.
		this.daoComprehensionComponentType = getEntityStoreRegistry().registerComponent(DaoComprehensionComponent.class, "SirensDaoComprehension", DaoComprehensionComponent.CODEC);

		if(this.daoComprehensionComponentType != null) {
			LOGGER.atInfo().log("Registered Dao Comprehension Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Dao Comprehension Component.");
		}

		// Technique loadout persists under "SirensTechnique"; mastery below has its own id so the
		// two are stored separately.
		this.techniqueComponentType = getEntityStoreRegistry().registerComponent(TechniqueComponent.class, "SirensTechnique", TechniqueComponent.CODEC);

		if(this.techniqueComponentType != null) {
			LOGGER.atInfo().log("Registered Technique Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Technique Component.");
		}

		this.techniqueMasteryComponentType = getEntityStoreRegistry().registerComponent(TechniqueMasteryComponent.class, "SirensTechniqueMastery", TechniqueMasteryComponent.CODEC);

		if(this.techniqueMasteryComponentType != null) {
			LOGGER.atInfo().log("Registered Technique Mastery Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Technique Mastery Component.");
		}

		// Sword flight, technique buff, punish window and technique charge are factory-only types;
		// SwordFlightSystem, TechniqueBuffSystem and TechniqueChargeSystem are later built with
		// their types.
		this.swordFlightComponentType = getEntityStoreRegistry().registerComponent(SwordFlightComponent.class, SwordFlightComponent::new);
		if(this.swordFlightComponentType != null) {
			LOGGER.atInfo().log("Registered Sword Flight Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Sword Flight Component.");
		}

		this.techniqueBuffComponentType = getEntityStoreRegistry().registerComponent(TechniqueBuffComponent.class, TechniqueBuffComponent::new);
		if(this.techniqueBuffComponentType != null) {
			LOGGER.atInfo().log("Registered Technique Buff Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Technique Buff Component.");
		}

		this.punishWindowComponentType = getEntityStoreRegistry().registerComponent(PunishWindowComponent.class, PunishWindowComponent::new);
		if(this.punishWindowComponentType != null) {
			LOGGER.atInfo().log("Registered Punish Window Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Punish Window Component.");
		}

		this.techniqueChargeComponentType = getEntityStoreRegistry().registerComponent(TechniqueChargeComponent.class, TechniqueChargeComponent::new);
		if(this.techniqueChargeComponentType != null) {
			LOGGER.atInfo().log("Registered Technique Charge Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Technique Charge Component.");
		}

		// Spirit beast and spirit pact persist with codecs; the spirit beast type is later given
		// to BeastMountFlightSystem.
		this.spiritBeastComponentType = getEntityStoreRegistry().registerComponent(SpiritBeastComponent.class, "SirensSpiritBeast", SpiritBeastComponent.CODEC);
		if(this.spiritBeastComponentType != null) {
			LOGGER.atInfo().log("Registered Spirit Beast Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Spirit Beast Component.");
		}

		this.spiritPactComponentType = getEntityStoreRegistry().registerComponent(SpiritPactComponent.class, "SirensSpiritPact", SpiritPactComponent.CODEC);
		if(this.spiritPactComponentType != null) {
			LOGGER.atInfo().log("Registered Spirit Pact Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Spirit Pact Component.");
		}

		// Runtime-only types for beast ownership, mounts, tide beasts, bosses, rift guards, weapon
		// spirit perks, rivals and depths, all registered with a factory. Only the beast owner
		// result is null-checked below.
		this.beastOwnerComponentType = getEntityStoreRegistry().registerComponent(BeastOwnerComponent.class, BeastOwnerComponent::new);
		this.beastMountFlightComponentType = getEntityStoreRegistry().registerComponent(BeastMountFlightComponent.class, BeastMountFlightComponent::new);
		this.tideBeastComponentType = getEntityStoreRegistry().registerComponent(TideBeastComponent.class, TideBeastComponent::new);
		this.worldBossComponentType = getEntityStoreRegistry().registerComponent(WorldBossComponent.class, WorldBossComponent::new);
		this.campaignBossComponentType = getEntityStoreRegistry().registerComponent(CampaignBossComponent.class, CampaignBossComponent::new);
		this.riftGuardComponentType = getEntityStoreRegistry().registerComponent(RiftGuardComponent.class, RiftGuardComponent::new);
		this.weaponSpiritPerkComponentType = getEntityStoreRegistry().registerComponent(WeaponSpiritPerkComponent.class, WeaponSpiritPerkComponent::new);
		this.dungeonBossComponentType = getEntityStoreRegistry().registerComponent(DungeonBossComponent.class, DungeonBossComponent::new);
		this.rivalCultivatorComponentType = getEntityStoreRegistry().registerComponent(RivalCultivatorComponent.class, RivalCultivatorComponent::new);
		this.depthsRunComponentType = getEntityStoreRegistry().registerComponent(DepthsRunComponent.class, DepthsRunComponent::new);
		this.depthsBeastComponentType = getEntityStoreRegistry().registerComponent(DepthsBeastComponent.class, DepthsBeastComponent::new);
		if(this.beastOwnerComponentType != null) {
			LOGGER.atInfo().log("Registered Beast Owner Component.");
		} else {
			LOGGER.atInfo().log("Failed to register Beast Owner Component.");
		}

		// spotless:on

		QiAbsorptionItemRegistry.loadFromConfig(spiritVeinConfig.get().getQiAbsorptionItemModifiers());
		LOGGER.atInfo().log("Loaded Qi Absorption Item Registry from config.");

		// Static registries are filled from the loaded config values here, after the constructor
		// has bound the configs and before the systems and interactions that use them are
		// registered.
		TechniqueManager.loadFromConfig(techniqueConfig.get().getTechniques());
		// Fusion rules come from the same technique config as the techniques, read through
		// getFusions(), and are loaded right after the technique list.
		TechniqueFusionManager.loadFromConfig(techniqueConfig.get().getFusions());
		LOGGER.atInfo().log("Loaded Technique Fusion rules from config.");
		LOGGER.atInfo().log("Loaded Technique rules from config.");

		// Both technique gates are registered after TechniqueManager and TechniqueFusionManager
		// have been loaded from config.
		PactTechniques.registerGate();
		LOGGER.atInfo().log("Registered Twin Spirit Pact technique gate.");
		DaoFusionTechniques.registerGate();
		LOGGER.atInfo().log("Registered Dao Fusion Rite technique gate.");
		// Manual definitions are read from manualConfig's getManuals(); the ReadManual interaction
		// is registered later in this method.
		ManualRegistry.loadFromConfig(manualConfig.get().getManuals());

		// Config species go into BeastRegistry first; BuiltInFamiliars.registerIfAbsent() runs
		// after that load.
		BeastRegistry.loadFromConfig(beastConfig.get().getBeastSpecies());
		BuiltInFamiliars.registerIfAbsent();

		// Menu pages, the light palette and the codex are registered before any command or
		// interaction that opens a page is registered.
		CultivationNav.registerBuiltinPages();
		LOGGER.atInfo().log("Registered Cultivation Menu Pages.");

		CultivationLightPalette.register();
		LOGGER.atInfo().log("Registered Cultivation Lantern Day palette.");

		CultivationCodex.registerBuiltins();
		LOGGER.atInfo().log("Registered Cultivation Codex.");

		// Personal Daos are registered, then DaoComprehensionManager is given
		// DaoEnlightenmentManager::tryRoll as a callback, so the comprehension manager calls the
		// roller through a function reference it holds.
		BuiltInPersonalDaos.registerAll();
		DaoComprehensionManager.setEnlightenmentRoller(
				DaoEnlightenmentManager::tryRoll);
		// Title sets from several features are registered together; the single "Registered
		// Cultivation Titles." log line is printed after the capstone registrations.
		CultivationTitles.registerBuiltins();
		FactionTitles.registerBuiltins();
		PathWarTitles.registerBuiltins();
		SeasonTitles.registerBuiltins();
		TournamentManager.registerTitle();
		DaoDuelTournamentManager.registerTitle();
		CultivationAchievements.registerTitles();
		// Ascension, reincarnation and grand dao built-ins are registered in turn, each followed
		// by its own log line.
		AscensionManager.registerBuiltins();
		LOGGER.atInfo().log("Registered Ascension Capstone.");
		ReincarnationManager.registerBuiltins();
		LOGGER.atInfo().log("Registered Reincarnation.");
		GrandDaoManager.registerBuiltins();
		LOGGER.atInfo().log("Registered Grand Dao Capstone.");
		LOGGER.atInfo().log("Registered Cultivation Titles.");
		// Reclusive preset, retreat and compass built-ins have matching config getters on this
		// class.
		ReclusiveManager.registerBuiltins();
		LOGGER.atInfo().log("Registered Reclusive Cultivator preset.");
		RetreatManager.registerBuiltins();
		LOGGER.atInfo().log("Registered Closed-Door Retreat.");
		CompassManager.registerBuiltins();
		LOGGER.atInfo().log("Registered Progression Compass.");
		// SectBanners.registerBuiltins() returns a count, which is placed straight into the log
		// message, e.g. "Registered 12 sect hall banners." when it returns 12.
		LOGGER.atInfo().log(
				"Registered " + SectBanners.registerBuiltins() + " sect hall banners.");
		// Sect titles, notices and admin config sections are the last built-ins registered before
		// the optional-plugin checks.
		SectTitles.register();
		LOGGER.atInfo().log("Registered sect join/leave titles.");
		CultivationNotices.register();
		LOGGER.atInfo().log("Registered Cultivation titles and notifications.");
		CultivationConfigSections.registerBuiltins();
		LOGGER.atInfo().log("Registered Cultivation config sections.");

		// Marriage is optional: MarriageCompat is only touched once the plugin
		// is known to be loaded, and any failure to resolve its API leaves
		// Partnered Cultivation off.
		if (HytaleServer.get().getPluginManager()
				.getPlugin(PluginIdentifier.fromString("Siren:Marriage")) != null) {
			// Catching Throwable rather than Exception also covers linkage errors such as
			// NoClassDefFoundError, which is thrown when MarriageCompat refers to API classes that
			// cannot be resolved.
			try {
				// Asking for the version is the probe: if it returns, the API resolved and the
				// flag is set; if it throws, the catch below leaves the flag false.
				String marriageVersion = MarriageCompat.getMarriageVersion();
				marriageCompat = true;
				LOGGER.atInfo().log(
						"Marriage %s found - Partnered Cultivation is available.",
						marriageVersion);
			} catch (Throwable t) {
				// Assigned explicitly so the flag is false even if the probe got partway through
				// before failing.
				marriageCompat = false;
				LOGGER.atSevere().withCause(t).log(
						"Marriage is installed but its API could not be resolved - Partnered"
								+ " Cultivation stays off. Check that this mod's manifest lists"
								+ " Siren:Marriage under OptionalDependencies and that the"
								+ " installed Marriage is 2.0.0 or newer.");
			}
		} else if (partnerConfig.get().isPartneredCultivationEnabled()) {
			// Only reached when Marriage is absent. The notice is printed only while the partner
			// config still has partnered cultivation enabled, so a server that turned it off logs
			// nothing here.
			LOGGER.atInfo().log(
					"Marriage is not installed - Partnered Cultivation stays off. Install"
							+ " Siren:Marriage to enable it, or set Partnered-Cultivation-Enabled"
							+ " false to silence this.");
		}

		// Same presence check before touching PlaceholderCompat.
		if (HytaleServer.get().getPluginManager()
				.getPlugin(PluginIdentifier.fromString("HelpChat:PlaceholderAPI")) != null) {
			// register() returns false, rather than throwing, when PlaceholderAPI refuses the
			// expansion; the flag takes that result directly, and the throw path below also leaves
			// it false.
			try {
				placeholderCompat = PlaceholderCompat.register();
				if (placeholderCompat) {
					// The doubled percent signs print literal percent signs, so with "cultivation"
					// substituted for %s the message shows %cultivation_...%, the placeholder form
					// players type.
					LOGGER.atInfo().log("PlaceholderAPI found - %%%s_...%% placeholders are available.",
							"cultivation");
				} else {
					// A refused expansion is logged as a warning, not severe, since the API itself
					// resolved.
					LOGGER.atWarning().log(
							"PlaceholderAPI is installed but refused the '%s' expansion - another"
									+ " mod may already claim that identifier.",
							"cultivation");
				}
			} catch (Throwable t) {
				placeholderCompat = false;
				LOGGER.atSevere().withCause(t).log(
						"PlaceholderAPI is installed but its API could not be resolved -"
								+ " placeholders stay off. Check that this mod's manifest lists %s"
								+ " under OptionalDependencies.",
						"HelpChat:PlaceholderAPI");
			}
		}

		// Same presence check before touching EndlessLevelingCompat; without it
		// both mods would apply their own health and damage bonuses.
		if (HytaleServer.get().getPluginManager()
				.getPlugin(PluginIdentifier.fromString("Airijko:EndlessLevelingCore")) != null) {
			// probe() is the resolution test; endlessLevelingCompat is set only if it returns
			// without throwing.
			try {
				EndlessLevelingCompat.probe();
				endlessLevelingCompat = true;
				// The handoff switches are read here only to word the log line. For example,
				// health on and damage off selects "max health"; both off selects the "nothing"
				// text.
				EndlessLevelingConfig elConfig = endlessLevelingConfig.get();
				LOGGER.atInfo().log(
						"Endless Leveling found - handing over %s so the two do not stack.",
						(elConfig.isHandoffHealth() && elConfig.isHandoffDamage())
								? "max health and outgoing damage"
								: elConfig.isHandoffHealth() ? "max health"
								: elConfig.isHandoffDamage() ? "outgoing damage"
								: "nothing (both handoffs are switched off)");
			} catch (Throwable t) {
				// Reset to false so Cultivation keeps applying its own health and damage when the
				// probe fails.
				endlessLevelingCompat = false;
				LOGGER.atSevere().withCause(t).log(
						"Endless Leveling is installed but its API could not be resolved -"
								+ " Cultivation will apply its own health and damage, which will"
								+ " STACK on top of Endless Leveling's. Check that this mod's"
								+ " manifest lists %s under OptionalDependencies.",
						"Airijko:EndlessLevelingCore");
			}
		}

		// Tick systems take an interval, read from config where one exists, plus the component
		// types they query. They are registered after the component types above are assigned, so a
		// failed registration passes null here.
		getEntityStoreRegistry().registerSystem(new CultivationMeditationSystem(
				spiritVeinConfig.get().getMeditationTickIntervalSeconds(),
				cultivationComponentType, cultivationStateComponentType));
		LOGGER.atInfo().log("Registered Cultivation Meditation System.");
		// Dream trial, inner demon and cleanse rite systems each use a fixed 1.0 interval, not a
		// config value, and share the cultivation and state types.
		getEntityStoreRegistry().registerSystem(new DreamTrialSystem(1.0f,
				cultivationComponentType, cultivationStateComponentType));
		LOGGER.atInfo().log("Registered Dream Trial System.");
		getEntityStoreRegistry().registerSystem(new InnerDemonSystem(1.0f,
				cultivationComponentType, cultivationStateComponentType));
		getEntityStoreRegistry().registerSystem(new CleanseRiteSystem(1.0f,
				cultivationComponentType, cultivationStateComponentType));
		LOGGER.atInfo().log("Registered Cleanse Rite System.");
		LOGGER.atInfo().log("Registered Inner Demon System.");
		// Movement checks run on their own configured interval, separate from the meditation tick,
		// and need only the state type.
		getEntityStoreRegistry()
				.registerSystem(new CultivationMovementCancelSystem(
						spiritVeinConfig.get().getMeditationMovementCheckIntervalSeconds(),
						cultivationStateComponentType));
		LOGGER.atInfo().log("Registered Cultivation Movement Cancel System.");
		// Uses only the cultivation state type; no interval argument is passed.
		getEntityStoreRegistry().registerSystem(
				new MeditationHurtAnimationSystem(cultivationStateComponentType));
		LOGGER.atInfo().log("Registered Meditation Hurt Animation System.");
		// Needs both the cultivation and state types; no interval argument is passed.
		getEntityStoreRegistry()
				.registerSystem(new RetreatDamageInterruptSystem(cultivationComponentType,
						cultivationStateComponentType));
		LOGGER.atInfo().log("Registered Retreat Damage Interrupt System.");
		// Receives the technique charge type, which TechniqueChargeSystem below also uses.
		getEntityStoreRegistry().registerSystem(
				new TechniqueInterruptSystem(techniqueChargeComponentType));
		LOGGER.atInfo().log("Registered Technique Interrupt System.");
		// Spirit sense ticks on the spirit vein config's own interval, separate from the
		// meditation interval.
		getEntityStoreRegistry().registerSystem(
				new SpiritSenseSystem(spiritVeinConfig.get().getSpiritSenseTickIntervalSeconds(),
						cultivationComponentType, cultivationStateComponentType));
		LOGGER.atInfo().log("Registered Spirit Sense System.");
		// Field weather is sampled on an interval from the dwelling config; no component types are
		// passed.
		getEntityStoreRegistry()
				.registerSystem(new SpiritFieldWeatherSystem(dwellingConfig
						.get().getFieldWeatherSampleIntervalSeconds()));
		LOGGER.atInfo().log("Registered Spirit Field Weather System.");
		// Tribulation storm and celestial sky systems both use a fixed 1.0 interval.
		getEntityStoreRegistry().registerSystem(new TribulationStormSystem(1.0f));
		LOGGER.atInfo().log("Registered Tribulation Storm System.");
		getEntityStoreRegistry().registerSystem(new CelestialSkySystem(1.0f));
		LOGGER.atInfo().log("Registered Celestial Sky System.");
		// Aura pulse interval comes from the main config, the Dao mastery aura interval from the
		// Dao mastery config.
		getEntityStoreRegistry().registerSystem(new CultivationAuraSystem(
				cultivationConfig.get().getAuraPulseIntervalSeconds(), cultivationComponentType));
		getEntityStoreRegistry().registerSystem(
				new DaoMasteryAuraSystem(daoMasteryConfig.get().getDaoMasteryAuraPulseIntervalSeconds(),
						cultivationComponentType));
		// Transcendent and grand Dao auras use a fixed 4.0 interval instead of a config value.
		getEntityStoreRegistry()
				.registerSystem(new TranscendentAuraSystem(4.0f, cultivationComponentType));
		getEntityStoreRegistry().registerSystem(new GrandDaoAuraSystem(4.0f, cultivationComponentType));
		// A fixed 0.1 interval, the smallest constant interval passed in this method.
		getEntityStoreRegistry()
				.registerSystem(new CultivationInventoryHudSystem(0.1f, cultivationComponentType));
		LOGGER.atInfo().log("Registered Cultivation Aura System.");
		// 0.25f * 60.0f evaluates to 15.0, so profile expiry runs on a 15.0 interval, a quarter of
		// 60.
		getEntityStoreRegistry().registerSystem(new ProfileExpirySystem(
				0.25f * 60.0f, cultivationProfilesComponentType));
		// Sect territory checks run on a fixed 0.5 interval with the cultivation type.
		getEntityStoreRegistry()
				.registerSystem(new SectTerritorySystem(0.5f, cultivationComponentType));
		LOGGER.atInfo().log("Registered Profile Expiry System.");
		// Damage and combat systems with no-argument constructors follow; they take no interval or
		// component type from this method.
		getEntityStoreRegistry().registerSystem(new CultivationDamageSystem());
		getEntityStoreRegistry().registerSystem(new DaoCombatSystem());
		getEntityStoreRegistry().registerSystem(new SpiritBeastCombatSystem());
		getEntityStoreRegistry().registerSystem(new DaoLifedrainSystem());
		getEntityStoreRegistry().registerSystem(new OathBreachCombatSystem());
		LOGGER.atInfo().log("Registered Cultivation Damage System.");
		// Protection and XP for body tempering are separate systems, registered one after the
		// other.
		getEntityStoreRegistry().registerSystem(new BodyTemperingProtectionSystem());
		getEntityStoreRegistry().registerSystem(new BodyTemperingXpSystem());
		LOGGER.atInfo().log("Registered Body Tempering Systems.");
		// Death and kill systems are grouped: cultivation death, mission beast kills, bounty
		// kills, quest kills and path war kills.
		getEntityStoreRegistry().registerSystem(new CultivationDeathSystem());
		getEntityStoreRegistry().registerSystem(new MissionBeastSlainSystem());
		getEntityStoreRegistry().registerSystem(new BountyKillSystem());
		getEntityStoreRegistry().registerSystem(new QuestKillSystem());
		getEntityStoreRegistry().registerSystem(new PathWarKillSystem());
		LOGGER.atInfo().log("Registered Cultivation Death System.");
		// Life-bound, weapon spirit and personal Dao systems each get their own log line.
		getEntityStoreRegistry().registerSystem(new LifeBoundCombatSystem());
		LOGGER.atInfo().log("Registered Life-Bound Combat System.");
		getEntityStoreRegistry().registerSystem(new WeaponSpiritCombatSystem());
		LOGGER.atInfo().log("Registered Weapon Spirit Combat System.");
		getEntityStoreRegistry().registerSystem(new WeaponSpiritPerkRefreshSystem());
		LOGGER.atInfo().log("Registered Weapon Spirit Perk Refresh System.");
		getEntityStoreRegistry().registerSystem(new PersonalDaoCombatSystem());
		LOGGER.atInfo().log("Registered Personal Dao Combat System.");
		// Sword flight gets its own type and the cultivation type; SwordFlightDeathSystem needs
		// neither.
		getEntityStoreRegistry()
				.registerSystem(new SwordFlightSystem(swordFlightComponentType, cultivationComponentType));
		getEntityStoreRegistry().registerSystem(new SwordFlightDeathSystem());
		LOGGER.atInfo().log("Registered Sword Flight Systems.");
		// Buff and charge systems each receive their technique type; TechniqueCombatSystem takes
		// none.
		getEntityStoreRegistry().registerSystem(new TechniqueBuffSystem(techniqueBuffComponentType));
		getEntityStoreRegistry().registerSystem(new TechniqueChargeSystem(techniqueChargeComponentType));
		getEntityStoreRegistry().registerSystem(new TechniqueCombatSystem());
		LOGGER.atInfo().log("Registered Technique Buff Systems.");
		// Meridian injury ticking receives its type, while MeridianInjuryCombatSystem below takes
		// none.
		getEntityStoreRegistry().registerSystem(new MeridianInjurySystem(meridianInjuryComponentType));
		LOGGER.atInfo().log("Registered Meridian Injury System.");
		// Combat, XP and block-break XP for the fist art are three separate systems.
		getEntityStoreRegistry().registerSystem(new FistCombatSystem());
		getEntityStoreRegistry().registerSystem(new FistXpSystem());
		getEntityStoreRegistry().registerSystem(new FistBlockBreakXpSystem());
		LOGGER.atInfo().log("Registered Fist Art Systems.");
		// The modifier, meridian injury and punish window combat systems are registered in that
		// order.
		getEntityStoreRegistry().registerSystem(new CultivationModifierCombatSystem());
		LOGGER.atInfo().log("Registered Cultivation Modifier Combat System.");
		getEntityStoreRegistry().registerSystem(new MeridianInjuryCombatSystem());
		LOGGER.atInfo().log("Registered Meridian Injury Combat System.");
		getEntityStoreRegistry().registerSystem(new PunishWindowCombatSystem());
		LOGGER.atInfo().log("Registered Punish Window Combat System.");
		// The log text names the ALT, CTRL and SHIFT keys as the modifiers this latch system
		// covers.
		getEntityStoreRegistry().registerSystem(new TechniqueModifierLatchSystem());
		LOGGER.atInfo().log("Registered Technique Hotkey Latch System (ALT/CTRL/SHIFT).");
		// SpiritBeastSystem and BeastArtSystem query the beast owner type, while
		// BeastMountFlightSystem queries the spirit beast type.
		getEntityStoreRegistry().registerSystem(new SpiritBeastSystem(beastOwnerComponentType));
		getEntityStoreRegistry().registerSystem(new BeastArtSystem(beastOwnerComponentType));
		getEntityStoreRegistry().registerSystem(new BeastMountFlightSystem(spiritBeastComponentType));
		LOGGER.atInfo().log("Registered Spirit Beast Systems.");
		// Duel and path war each register their own PvP allowance system.
		getEntityStoreRegistry().registerSystem(new DuelPvpAllowanceSystem());
		LOGGER.atInfo().log("Registered Duel PvP Allowance System.");
		getEntityStoreRegistry().registerSystem(new PathWarPvpAllowanceSystem());
		LOGGER.atInfo().log("Registered Path War PvP Allowance System.");
		// Five land guard systems cover block break, place, block use, entity damage and block
		// damage.
		getEntityStoreRegistry().registerSystem(new LandBreakGuardSystem());
		getEntityStoreRegistry().registerSystem(new LandPlaceGuardSystem());
		getEntityStoreRegistry().registerSystem(new LandUseBlockGuardSystem());
		getEntityStoreRegistry().registerSystem(new LandEntityDamageGuardSystem());
		getEntityStoreRegistry().registerSystem(new LandBlockDamageGuardSystem());
		LOGGER.atInfo().log("Registered Land Protection Systems.");
		// Shapeshift guards cover break, place and block use.
		getEntityStoreRegistry().registerSystem(new ShapeshiftBreakGuardSystem());
		getEntityStoreRegistry().registerSystem(new ShapeshiftPlaceGuardSystem());
		getEntityStoreRegistry().registerSystem(new ShapeshiftUseBlockGuardSystem());
		LOGGER.atInfo().log("Registered Shapeshift Guard Systems.");
		// Formation altar guards cover place, break and blast.
		getEntityStoreRegistry().registerSystem(new FormationAltarPlaceGuardSystem());
		getEntityStoreRegistry().registerSystem(new FormationAltarBreakGuardSystem());
		getEntityStoreRegistry().registerSystem(new FormationAltarBlastGuardSystem());
		LOGGER.atInfo().log("Registered Formation Altar Guard Systems.");
		// Trap interval comes from the formation config; the same interval is reused by
		// BeastTideDefenseSystem below.
		getEntityStoreRegistry()
				.registerSystem(new FormationTrapSystem(formationConfig.get()
						.getTrappingIntervalSeconds(), cultivationComponentType));
		// Alchemy refining ticks on the alchemy config interval and needs both the cultivation and
		// alchemy ritual types.
		getEntityStoreRegistry()
				.registerSystem(new AlchemyRefiningSystem(
						alchemyConfig.get().getRefineTickIntervalSeconds(),
						cultivationComponentType, alchemyRitualComponentType));
		// Hearth cooking needs only its cooking type and the hearth config interval.
		getEntityStoreRegistry()
				.registerSystem(new HearthCookingSystem(
						hearthConfig.get().getCookTickIntervalSeconds(),
						hearthCookingComponentType));
		// Foraging and herb scatter both use a fixed 20.0 interval; the nested HarvestSystem on
		// the next lines is registered separately with no interval.
		getEntityStoreRegistry().registerSystem(new SpiritForageSystem(20.0f));
		getEntityStoreRegistry().registerSystem(new SpiritHerbScatterSystem(20.0f));
		getEntityStoreRegistry().registerSystem(new SpiritHerbScatterSystem.HarvestSystem());
		// Talisman inscribing ticks on the talisman config interval with the cultivation and
		// inscribe types.
		getEntityStoreRegistry()
				.registerSystem(new TalismanInscribeSystem(
						talismanConfig.get().getInscribeTickIntervalSeconds(),
						cultivationComponentType, talismanInscribeComponentType));
		LOGGER.atInfo().log("Registered Talisman Inscribe System.");
		// Forging ticks on the forging config interval with the cultivation and forging ritual
		// types.
		getEntityStoreRegistry()
				.registerSystem(new ForgingRitualSystem(
						forgingConfig.get().getForgeRitualTickIntervalSeconds(),
						cultivationComponentType, forgingRitualComponentType));
		// Talisman concealment needs only its own type and no interval.
		getEntityStoreRegistry()
				.registerSystem(new TalismanConcealSystem(talismanConcealComponentType));
		LOGGER.atInfo().log("Registered Talisman Conceal System.");
		// Placed explosive gate and siege banner guards are event systems with no arguments.
		getEntityStoreRegistry().registerSystem(new PlacedExplosiveGateSystem());
		LOGGER.atInfo().log("Registered Placed Explosive Gate System.");
		getEntityStoreRegistry().registerSystem(new SiegeBannerPlaceGuardSystem());
		getEntityStoreRegistry().registerSystem(new SiegeBannerBreakSystem());
		LOGGER.atInfo().log("Registered Siege Banner Guard Systems.");
		// Breeding ticks on the breeding config interval with the cultivation and breeding ritual
		// types.
		getEntityStoreRegistry()
				.registerSystem(new BeastBreedingSystem(
						breedingConfig.get().getBreedingRitualTickIntervalSeconds(),
						cultivationComponentType, breedingRitualComponentType));
		LOGGER.atInfo().log("Registered Beast Breeding System.");
		// Den ambience runs every 10.0 and appraisal every 90.0; place and guard systems take no
		// interval.
		getEntityStoreRegistry().registerSystem(new SpiritDenPlaceSystem());
		getEntityStoreRegistry().registerSystem(new SpiritDenBreakGuardSystem());
		getEntityStoreRegistry().registerSystem(new SpiritDenBlastGuardSystem());
		getEntityStoreRegistry().registerSystem(new SpiritDenAmbienceSystem(10.0f));
		getEntityStoreRegistry().registerSystem(new SpiritDenAppraisalSystem(90.0f));
		LOGGER.atInfo().log("Registered Spirit Beast Den Systems.");
		// Realm presence and realm schedule read separate intervals from the same secret realm
		// config.
		getEntityStoreRegistry()
				.registerSystem(new SecretRealmPresenceSystem(
						secretRealmConfig.get().getRealmPresenceTickIntervalSeconds(),
						cultivationComponentType));
		LOGGER.atInfo().log("Registered Secret Realm Presence System.");
		getEntityStoreRegistry()
				.registerSystem(new SecretRealmScheduleSystem(
						secretRealmConfig.get().getRealmScheduleTickIntervalSeconds()));
		LOGGER.atInfo().log("Registered Secret Realm Schedule System.");
		// Treasure schedule runs every 30.0 and the vault every 2.0.
		getEntityStoreRegistry().registerSystem(new TreasureScheduleSystem(30.0f));
		getEntityStoreRegistry().registerSystem(new TreasureVaultSystem(2.0f));
		LOGGER.atInfo().log("Registered Treasure Schedule and Vault Systems.");
		// Goes through getBountyConfig() rather than the field; both give the same handle, because
		// instance already points at this object.
		getEntityStoreRegistry()
				.registerSystem(new BountyRotationSystem(
						getBountyConfig().get().getBountyRotationTickIntervalSeconds()));
		LOGGER.atInfo().log("Registered Bounty Rotation System.");
		// Secret realm loot takes no arguments.
		getEntityStoreRegistry().registerSystem(new SecretRealmLootSystem());
		LOGGER.atInfo().log("Registered Secret Realm Loot System.");
		// The depths floor ticks every 1.0; its nested spawn-tag and player-death systems are
		// registered as separate systems.
		getEntityStoreRegistry().registerSystem(new DepthsFloorSystem(1.0f));
		getEntityStoreRegistry().registerSystem(new DepthsFloorSystem.SpawnTagSystem());
		getEntityStoreRegistry().registerSystem(new DepthsFloorSystem.PlayerDeathSystem());
		LOGGER.atInfo().log("Registered Secret Realm Depths Floor System.");
		LOGGER.atInfo().log("Registered Alchemy Refining System.");
		LOGGER.atInfo().log("Registered Formation Trap System.");
		// Siege runs every 2.0 with the cultivation type.
		getEntityStoreRegistry().registerSystem(new SiegeSystem(2.0f, cultivationComponentType));
		LOGGER.atInfo().log("Registered Sect Siege System.");
		// The hall beacon and the legacy hall beacon share the sect config's beacon interval.
		getEntityStoreRegistry()
				.registerSystem(new HallBeaconSystem(
						sectConfig.get().getSectHallBeaconIntervalSeconds()));
		getEntityStoreRegistry()
				.registerSystem(
						new SectLegacyHallBeaconSystem(
								sectConfig.get().getSectHallBeaconIntervalSeconds()));
		// The wave system and its nested spawn-tag system are registered together; only the wave
		// system takes the tide interval.
		getEntityStoreRegistry()
				.registerSystem(
						new BeastTideWaveSystem(tideConfig.get().getTickIntervalSeconds()));
		getEntityStoreRegistry().registerSystem(new BeastTideWaveSystem.SpawnTagSystem());
		LOGGER.atInfo().log("Registered Beast Tide Wave System.");
		// Tide defense ticks on the formation trapping interval, while its loss penalty system
		// uses the tide interval.
		getEntityStoreRegistry().registerSystem(
				new BeastTideDefenseSystem(
						formationConfig.get().getTrappingIntervalSeconds()));
		getEntityStoreRegistry().registerSystem(new BeastTideDefenseSystem.LossPenaltySystem(
				tideConfig.get().getTickIntervalSeconds()));
		// Non-lethal guard takes no interval.
		getEntityStoreRegistry().registerSystem(new BeastTideDefenseSystem.NonLethalGuardSystem());
		LOGGER.atInfo().log("Registered Beast Tide Defense System.");
		// The beacon combat system takes no interval; its win cleanup runs on the tide interval.
		getEntityStoreRegistry().registerSystem(new BeastTideBeaconCombatSystem());
		getEntityStoreRegistry().registerSystem(new BeastTideBeaconCombatSystem.WinCleanupSystem(
				tideConfig.get().getTickIntervalSeconds()));
		LOGGER.atInfo().log("Registered Beast Tide Beacon Combat System.");
		// The world boss system reuses the tide config's tick interval; its spawn-tag and vanish
		// systems take no interval.
		getEntityStoreRegistry()
				.registerSystem(
						new WorldBossSystem(tideConfig.get().getTickIntervalSeconds()));
		getEntityStoreRegistry().registerSystem(new WorldBossSystem.SpawnTagSystem());
		getEntityStoreRegistry().registerSystem(new WorldBossSystem.VanishSystem());
		LOGGER.atInfo().log("Registered Calamity Beast System.");
		// The dungeon boss ticks every 1.0 and the rival cultivator every 10.0, each with nested
		// vanish and kill-related systems.
		getEntityStoreRegistry().registerSystem(new DungeonBossSystem(1.0f));
		getEntityStoreRegistry().registerSystem(new DungeonBossSystem.SpawnTagSystem());
		getEntityStoreRegistry().registerSystem(new DungeonBossSystem.VanishSystem());
		getEntityStoreRegistry().registerSystem(new RivalCultivatorSystem(10.0f));
		getEntityStoreRegistry().registerSystem(new RivalCultivatorSystem.VanishSystem());
		getEntityStoreRegistry().registerSystem(new RivalCultivatorSystem.KillSystem());
		getEntityStoreRegistry().registerSystem(new RivalCultivatorSystem.PlayerDeathSystem());
		LOGGER.atInfo().log("Registered Rival Cultivator System.");
		LOGGER.atInfo().log("Registered Dungeon Boss System.");
		// Contribution, lethality guard and kill systems for world bosses, then contribution and
		// kill systems for dungeon bosses.
		getEntityStoreRegistry().registerSystem(new WorldBossCombatSystems.ContributionSystem());
		getEntityStoreRegistry().registerSystem(new WorldBossCombatSystems.LethalityGuardSystem());
		getEntityStoreRegistry().registerSystem(new WorldBossCombatSystems.KillSystem());
		getEntityStoreRegistry().registerSystem(new DungeonBossCombatSystems.ContributionSystem());
		getEntityStoreRegistry().registerSystem(new DungeonBossCombatSystems.KillSystem());
		LOGGER.atInfo().log("Registered Calamity Beast Combat Systems.");
		// The rift ticks on the rift config interval; the spawn-tag and combat systems that follow
		// take none.
		getEntityStoreRegistry()
				.registerSystem(
						new RiftSystem(riftConfig.get().getRiftTickIntervalSeconds()));
		getEntityStoreRegistry().registerSystem(new RiftSystem.SpawnTagSystem());
		getEntityStoreRegistry().registerSystem(new RiftCombatSystems.ContributionSystem());
		getEntityStoreRegistry().registerSystem(new RiftCombatSystems.LethalityGuardSystem());
		LOGGER.atInfo().log("Registered Void Rift Systems.");
		// Merchant schedule reads its interval from the market config.
		getEntityStoreRegistry().registerSystem(
				new MerchantScheduleSystem(
						marketConfig.get().getMarketMerchantScheduleTickIntervalSeconds()));
		LOGGER.atInfo().log("Registered Merchant Schedule System.");
		// Quest schedule runs every 2.0; CampaignBossCombatSystem takes no interval.
		getEntityStoreRegistry().registerSystem(new QuestScheduleSystem(2.0f));
		LOGGER.atInfo().log("Registered Quest Schedule System.");
		getEntityStoreRegistry().registerSystem(new CampaignBossCombatSystem());
		LOGGER.atInfo().log("Registered Campaign Boss Combat System.");
		// Celestial schedule reads its check interval from the celestial config.
		getEntityStoreRegistry().registerSystem(
				new CelestialScheduleSystem(celestialConfig.get().getCelestialCheckIntervalSeconds()));
		LOGGER.atInfo().log("Registered Celestial Schedule System.");
		// Pump intervals: tournament 30.0, grand tournament, Dao duel and Dao duel tournament 10.0
		// each, season 300.0.
		getEntityStoreRegistry().registerSystem(new TournamentPumpSystem(30.0f));
		getEntityStoreRegistry().registerSystem(new GrandTournamentPumpSystem(10.0f));
		getEntityStoreRegistry().registerSystem(new DaoDuelPumpSystem(10.0f));
		getEntityStoreRegistry().registerSystem(new DaoDuelTournamentPumpSystem(10.0f));
		getEntityStoreRegistry().registerSystem(new SeasonPumpSystem(300.0f));
		LOGGER.atInfo().log("Registered Tournament Pump System.");
		LOGGER.atInfo().log("Registered Sect Hall Beacon System.");
		// Sea boundary ticks on the sea of consciousness config's boundary interval.
		getEntityStoreRegistry()
				.registerSystem(
						new SeaBoundarySystem(seaOfConsciousnessConfig.get().getBoundaryTickSeconds()));
		LOGGER.atInfo().log("Registered Sea of Consciousness Boundary System.");

		// Interaction types are registered by name into the Interaction codec, so asset data
		// naming a type such as "CultivationConsumePill" decodes to the matching class. Renaming a
		// key breaks data that uses the old name.
		this.getCodecRegistry(Interaction.CODEC).register("CultivationConsumeSpiritCore",
				SpiritCoreConsumeInteraction.class, SpiritCoreConsumeInteraction.CODEC);
		this.getCodecRegistry(Interaction.CODEC).register("CultivationConsumePill",
				SpiritPillConsumeInteraction.class, SpiritPillConsumeInteraction.CODEC);
		this.getCodecRegistry(Interaction.CODEC).register("CultivationConsumeNourishment",
				NourishmentConsumeInteraction.class, NourishmentConsumeInteraction.CODEC);
		this.getCodecRegistry(Interaction.CODEC).register("CultivationConsumeWakingBell",
				WakingBellConsumeInteraction.class, WakingBellConsumeInteraction.CODEC);
		this.getCodecRegistry(Interaction.CODEC).register("CultivationActivateTechnique",
				TechniqueActivateInteraction.class, TechniqueActivateInteraction.CODEC);
		this.getCodecRegistry(Interaction.CODEC).register("CultivationPlaceFormation",
				FormationPlaceInteraction.class, FormationPlaceInteraction.CODEC);
		this.getCodecRegistry(Interaction.CODEC).register("CultivationPlaceCauldron",
				CauldronPlaceInteraction.class, CauldronPlaceInteraction.CODEC);
		this.getCodecRegistry(Interaction.CODEC).register("CultivationPlaceSpiritHearth",
				SpiritHearthPlaceInteraction.class, SpiritHearthPlaceInteraction.CODEC);
		this.getCodecRegistry(Interaction.CODEC).register("CultivationPlaceTalismanDesk",
				TalismanDeskPlaceInteraction.class, TalismanDeskPlaceInteraction.CODEC);
		this.getCodecRegistry(Interaction.CODEC).register("CultivationPlaceForge",
				ForgeAnchorPlaceInteraction.class, ForgeAnchorPlaceInteraction.CODEC);
		// Same registration as the others, split across lines; the key is
		// "CultivationPlaceHallOfFameFoundation".
		this
				.getCodecRegistry(Interaction.CODEC)
				.register("CultivationPlaceHallOfFameFoundation",
						HallOfFameFoundationPlaceInteraction.class,
						HallOfFameFoundationPlaceInteraction.CODEC);
		this.getCodecRegistry(Interaction.CODEC).register("CultivationUseTalisman",
				TalismanUseInteraction.class, TalismanUseInteraction.CODEC);
		this.getCodecRegistry(Interaction.CODEC).register("CultivationOpenSecretRealm",
				SecretRealmFragmentInteraction.class, SecretRealmFragmentInteraction.CODEC);
		this.getCodecRegistry(Interaction.CODEC).register("CultivationReadManual",
				ManualConsumeInteraction.class, ManualConsumeInteraction.CODEC);
		// Tame, hatch, pen placement and den inspection make up the beast interactions.
		this.getCodecRegistry(Interaction.CODEC).register("CultivationTameBeast",
				BeastTameInteraction.class, BeastTameInteraction.CODEC);
		this.getCodecRegistry(Interaction.CODEC).register("CultivationHatchBeastEgg",
				BeastEggHatchInteraction.class, BeastEggHatchInteraction.CODEC);
		this.getCodecRegistry(Interaction.CODEC).register("CultivationPlaceBeastPen",
				BeastPenPlaceInteraction.class, BeastPenPlaceInteraction.CODEC);
		this.getCodecRegistry(Interaction.CODEC).register("CultivationInspectSpiritDen",
				SpiritDenInspectInteraction.class, SpiritDenInspectInteraction.CODEC);
		// The codex opener is the last interaction registered before the log line.
		this.getCodecRegistry(Interaction.CODEC).register("CultivationOpenCodex",
				CodexOpenInteraction.class, CodexOpenInteraction.CODEC);
		LOGGER.atInfo().log("Registered Custom Interactions.");

		// Each AddWorldEvent listener attaches one marker provider under a fixed key to the new
		// world's map manager, so every world added after this point gets all eight providers.
		// Each provider is a shared INSTANCE object.
		getEventRegistry().registerGlobal(AddWorldEvent.class, event -> event.getWorld()
				.getWorldMapManager()
				.addMarkerProvider("cultivation_spirit_veins", SpiritSenseMarkers.INSTANCE));
		LOGGER.atInfo().log("Registered Spirit Sense world-map markers.");
		getEventRegistry().registerGlobal(AddWorldEvent.class, event -> event.getWorld()
				.getWorldMapManager()
				.addMarkerProvider("cultivation_sect_halls", HallMarkers.INSTANCE));
		LOGGER.atInfo().log("Registered Sect Hall world-map markers.");
		getEventRegistry().registerGlobal(AddWorldEvent.class, event -> event.getWorld()
				.getWorldMapManager()
				.addMarkerProvider("cultivation_holdings", CultivationMarkers.INSTANCE));
		LOGGER.atInfo().log("Registered Cultivation holdings world-map markers.");
		getEventRegistry().registerGlobal(AddWorldEvent.class, event -> event.getWorld()
				.getWorldMapManager()
				.addMarkerProvider("cultivation_secret_realms", SecretRealmMarkers.INSTANCE));
		LOGGER.atInfo().log("Registered Secret Realm world-map markers.");
		getEventRegistry().registerGlobal(AddWorldEvent.class, event -> event.getWorld()
				.getWorldMapManager()
				.addMarkerProvider("cultivation_world_boss", WorldBossMarkers.INSTANCE));
		LOGGER.atInfo().log("Registered Calamity Beast world-map markers.");
		getEventRegistry().registerGlobal(AddWorldEvent.class, event -> event.getWorld()
				.getWorldMapManager()
				.addMarkerProvider("cultivation_quest_giver", QuestGiverMarkers.INSTANCE));
		LOGGER.atInfo().log("Registered Quest Giver world-map markers.");
		getEventRegistry().registerGlobal(AddWorldEvent.class, event -> event.getWorld()
				.getWorldMapManager()
				.addMarkerProvider("cultivation_quest_site", QuestSiteMarkers.INSTANCE));
		LOGGER.atInfo().log("Registered Quest Site world-map markers.");
		getEventRegistry().registerGlobal(AddWorldEvent.class, event -> event.getWorld()
				.getWorldMapManager()
				.addMarkerProvider("cultivation_void_rift", RiftMarkers.INSTANCE));
		LOGGER.atInfo().log("Registered Void Rift world-map markers.");

		// Ready and chat events use registerGlobal, and disconnect events use plain register; the
		// generic key type differs (String for the global ones, Void for the others).
		EventRegistration<String, PlayerReadyEvent> playerReadyEventRegistration =
				getEventRegistry().registerGlobal(PlayerReadyEvent.class, PlayerReadyEventM::onPlayerReadyEvent);
		// A null or unregistered result is logged as severe, but setup carries on without that
		// listener.
		if(playerReadyEventRegistration != null && playerReadyEventRegistration.isRegistered()) {
			LOGGER.atInfo().log("Registered Player Ready Event.");
		} else {
			LOGGER.atSevere().log("Failed to register Player Ready Event.");
		}

		EventRegistration<Void, PlayerDisconnectEvent> playerDisconnectEventRegistration =
				getEventRegistry().register(PlayerDisconnectEvent.class, PlayerDisconnectEventM::onPlayerDisconnectEvent);
		if(playerDisconnectEventRegistration != null && playerDisconnectEventRegistration.isRegistered()) {
			LOGGER.atInfo().log("Registered Player Disconnect Event.");
		} else {
			LOGGER.atSevere().log("Failed to register Player Disconnect Event.");
		}

		// Three separate disconnect listeners are registered: the general one, one for depths runs
		// and one for weapon spirits.
		EventRegistration<Void, PlayerDisconnectEvent> depthsDisconnectEventRegistration =
				getEventRegistry().register(PlayerDisconnectEvent.class, DepthsDisconnectEventM::onPlayerDisconnectEvent);
		if(depthsDisconnectEventRegistration != null && depthsDisconnectEventRegistration.isRegistered()) {
			LOGGER.atInfo().log("Registered Depths Disconnect Event.");
		} else {
			LOGGER.atSevere().log("Failed to register Depths Disconnect Event.");
		}

		EventRegistration<Void, PlayerDisconnectEvent> weaponSpiritDisconnectEventRegistration =
				getEventRegistry().register(PlayerDisconnectEvent.class, WeaponSpiritDisconnectEventM::onPlayerDisconnectEvent);
		if(weaponSpiritDisconnectEventRegistration != null && weaponSpiritDisconnectEventRegistration.isRegistered()) {
			LOGGER.atInfo().log("Registered Weapon Spirit Disconnect Event.");
		} else {
			LOGGER.atSevere().log("Failed to register Weapon Spirit Disconnect Event.");
		}

		// Chat events are routed to PlayerChatEventM with the same registered-or-severe logging as
		// the ready event.
		EventRegistration<String, PlayerChatEvent> playerChatEventRegistration =
				getEventRegistry().registerGlobal(PlayerChatEvent.class, PlayerChatEventM::onPlayerChatEvent);
		if(playerChatEventRegistration != null && playerChatEventRegistration.isRegistered()) {
			LOGGER.atInfo().log("Registered Player Chat Event.");
		} else {
			LOGGER.atSevere().log("Failed to register Player Chat Event.");
		}

		// The hotkey listener registers itself through its own register() call rather than through
		// the event registry used above.
		new TechniqueHotkeyListener().register();

		// Only the main command's registration result is kept; it is checked after the other nine
		// commands are registered.
		CommandRegistration cultivationCmdRegistration =
				getCommandRegistry().registerCommand(new CultivationCmd());
		getCommandRegistry().registerCommand(new SectCmd());
		getCommandRegistry().registerCommand(new LandCmd());
		getCommandRegistry().registerCommand(new CelestialCmd());
		getCommandRegistry().registerCommand(new TideCmd());
		getCommandRegistry().registerCommand(new BossCmd());
		getCommandRegistry().registerCommand(new BountyCmd());
		getCommandRegistry().registerCommand(new AscendCmd());
		getCommandRegistry().registerCommand(new ReincarnateCmd());
		getCommandRegistry().registerCommand(new QuestCmd());
		if(cultivationCmdRegistration != null && cultivationCmdRegistration.isRegistered()) {
			LOGGER.atInfo().log("Registered Cultivation Command.");
		} else {
			LOGGER.atSevere().log("Failed to register Cultivation Command.");
		}

		// Writes each listed tuning config back to its file after load. Race files are saved later
		// in their own loop, and Data/ handles are not part of this list.
		cultivationConfig.save();
		spiritCoreConfig.save();
		spiritVeinConfig.save();
		breakthroughConfig.save();
		grandDaoConfig.save();
		celestialConfig.save();
		secretRealmConfig.save();
		tideConfig.save();
		worldBossConfig.save();
		pathWarConfig.save();
		seasonConfig.save();
		dungeonConfig.save();
		rivalConfig.save();
		treasureConfig.save();
		bodyTemperingConfig.save();
		lifeBoundConfig.save();
		raceSystemConfig.save();
		skillTreeConfig.save();
		alchemyConfig.save();
		talismanConfig.save();
		sectConfig.save();
		marketConfig.save();
		daoConfig.save();
		daoComprehensionConfig.save();
		techniqueConfig.save();
		fistConfig.save();
		formationConfig.save();
		duelConfig.save();
		warConfig.save();
		allianceConfig.save();
		landConfig.save();
		refinementConfig.save();
		weaponSpiritConfig.save();
		manualConfig.save();
		dwellingConfig.save();
		beastConfig.save();
		breedingConfig.save();
		partnerConfig.save();
		endlessLevelingConfig.save();
		updateConfig.save();
		webStoreConfig.save();
		oathConfig.save();
		questConfig.save();
		campaignConfig.save();
		partyConfig.save();
		factionConfig.save();
		dreamTrialConfig.save();
		solarTermConfig.save();
		herbScatterConfig.save();
		reincarnationConfig.save();
		qiDeviationConfig.save();
		meridianConfig.save();
		combatDepthConfig.save();
		forgingConfig.save();
		hearthConfig.save();
		forageConfig.save();
		daoDuelConfig.save();
		daoDuelTournamentConfig.save();
		legacyConfig.save();
		reclusiveConfig.save();
		retreatConfig.save();
		compassConfig.save();
		masterDiscipleConfig.save();
		daoInheritanceConfig.save();
		tournamentConfig.save();
		grandTournamentConfig.save();
		depthsConfig.save();
		riftConfig.save();
		heavenlyRealmConfig.save();
		seaOfConsciousnessConfig.save();
		bountyConfig.save();
		leaderboardConfig.save();
		daoMasteryConfig.save();
		innerDemonConfig.save();
		cleanseRiteConfig.save();

		// Managers get their Data/ handles here, after the configs are saved and before the
		// migration pass. Dependent steps keep their order; for example,
		// DungeonDefinitions.registerAll() runs before DungeonManager.init.
		CultivationLeaderboard.init(leaderboardData);
		// The Dao mastery leaderboard takes both its data handle and its config.
		DaoMasteryLeaderboard.init(daoMasteryLeaderboardData, daoMasteryConfig);
		ReincarnationLedger.init(reincarnationLedgerData);
		// Dao duel and Dao duel tournament managers each get a config and a data handle.
		DaoDuelManager.init(daoDuelConfig, daoDuelEscrowData);
		DaoDuelTournamentManager.init(daoDuelTournamentConfig, daoDuelTournamentData);
		SectManager.init(sectsData);
		AllianceManager.init(allianceData);
		CelestialManager.init();
		BeastTideManager.init(tidesData);
		WorldBossManager.init(worldBossData);
		PathWarManager.init(pathWarData);
		// The season manager gets its config and the hall-of-fame data together.
		SeasonManager.init(seasonConfig, seasonHallOfFameData);
		HallOfFameFoundationManager.init(hallOfFameFoundationData);
		VoidRiftManager.init(riftData);
		DungeonDefinitions.registerAll();
		DungeonManager.init(dungeonRewardData);
		RivalNemesisManager.init(rivalNemesisData);
		HeavenlyRealmManager.init(heavenlyRealmData);
		SeaOfConsciousnessManager.init();
		TournamentManager.init(tournamentsData);
		GrandTournamentManager.init(grandTournamentData);
		MissionManager.registerHooks();
		MasterDiscipleManager.init(masterDiscipleData);
		QiDeviationManager.init();
		MeridianInjuryManager.init();
		// Two OathManager overloads are called: first with the oaths data, then the no-argument
		// form, and OathBreachHooks.init follows both.
		OathManager.init(oathsData);
		OathManager.init();
		OathBreachHooks.init();
		JournalHooks.registerHooks();
		CultivationAchievements.registerHooks();
		AuctionManager.init(auctionData);
		// LegacyData is shared: LegacyManager and SectLegacyHallManager are both initialised from
		// the same handle, so both work on the same stored state.
		LegacyManager.init(legacyData);
		LegacyManager.register();
		SectLegacyHallManager.init(legacyData);
		SectLegacyHallManager.register();
		// DaoInheritanceData is likewise shared by the rivalry manager and the inheritance
		// manager, and the rivalry manager is initialised and registered first.
		DaoInheritanceRivalryManager.init(daoInheritanceData);
		DaoInheritanceRivalryManager.register();
		DaoInheritanceManager.init(daoInheritanceData);
		DaoInheritanceUIPage.register();
		DaoMasteryRankingsUIPage.register();
		// Advancements and breakthroughs add sect progress XP and announce any
		// resulting sect level-up to the player.
		CultivationEvents.onAdvancement(event -> {
			// A missing or invalid player is skipped, so no sect XP is added for it. Advancements
			// pass false to addMemberProgressXp, and breakthroughs below pass true.
			PlayerRef player = event.player();
			if(player != null && player.isValid()) {
				announceSectLevel(player,
						SectManager.addMemberProgressXp(player.getUuid(), false));
			}
		});
		CultivationEvents.onBreakthrough(event -> {
			// The same as the advancement listener, except the breakthrough flag is true; the
			// return value is the number of levels gained.
			PlayerRef player = event.player();
			if(player != null && player.isValid()) {
				announceSectLevel(player,
						SectManager.addMemberProgressXp(player.getUuid(), true));
			}
		});
		FormationManager.init(formationsData);
		// probe() runs before augmentBlockQuery() is asked for its query.
		FormationAugmentBridge.probe();
		// Chunk-store reconcile system for augment blocks; the query is null
		// when no supported augment mod is loaded.
		Query<ChunkStore> augmentQuery = FormationAugmentBridge.augmentBlockQuery();
		// With no query, FormationAltarReconcileSystem is not registered; it is the only system in
		// this method added to the chunk-store registry.
		if(augmentQuery != null) {
			getChunkStoreRegistry().registerSystem(
					new FormationAltarReconcileSystem(augmentQuery));
		}
		// The war and siege banner managers are initialised before
		// AllianceManager.registerHooks(), while AllianceManager.init ran earlier.
		WarManager.init(warsData);
		SiegeBannerManager.init(siegeBannersData);
		AllianceManager.registerHooks();
		DwellingManager.init(dwellingsData);
		FieldsManager.init(fieldsData);
		SecretRealmManager.init(secretRealmsData);
		TreasureCacheManager.init(treasureCacheData);
		DepthsManager.init();
		CauldronManager.init(cauldronsData);
		SpiritHearthManager.init(spiritHearthsData);
		// Nourishment and weapon spirit modifier sources are registered alongside the manager
		// inits; the devotion hooks follow.
		NourishmentModifierSource.register();
		WeaponSpiritModifierSource.register();
		WeaponSpiritDevotionHooks.register();
		TalismanDeskManager.init(talismanDesksData);
		ForgeAnchorManager.init(forgeAnchorsData);
		BeastPenManager.init(beastPensData);
		SpiritDenManager.init(spiritDensData);
		ExpeditionManager.init(expeditionsData);
		BountyManager.init(bountiesData);
		BountyManager.registerHooks();
		// QuestManager gets its component type and config before the built-in chains are
		// registered and the site roller is set; its hooks are registered last.
		QuestManager.init(cultivationQuestComponentType, questConfig);
		BuiltInQuestChains.registerAll();
		QuestManager.setSiteRoller(QuestGiverManager.SITE_ROLLER);
		QuestManager.registerHooks();
		// CampaignManager is initialised with both campaign-related types and its config, then the
		// built-in campaign and its hooks are registered.
		CampaignManager.init(cultivationCampaignComponentType,
				namedCharacterComponentType, campaignConfig);
		BuiltInCampaign.registerAll();
		CampaignManager.registerHooks();
		BuiltInCampaign.registerHooks();

		// Initialised here with the data handle; WebStoreBenefits.start() is called near the end
		// of setup().
		WebStoreBenefits.init(webStoreData);

		// The |= operator evaluates every call even after one returns true, unlike ||, so every
		// listed config gets its ifConfigUpdate() call. For example, if only the second returns
		// true, configsUpdated becomes true and the remaining calls still run.
		boolean configsUpdated = cultivationConfig.get().ifConfigUpdate();
		configsUpdated |= spiritCoreConfig.get().ifConfigUpdate();
		configsUpdated |= spiritVeinConfig.get().ifConfigUpdate();
		configsUpdated |= breakthroughConfig.get().ifConfigUpdate();
		configsUpdated |= grandDaoConfig.get().ifConfigUpdate();
		configsUpdated |= celestialConfig.get().ifConfigUpdate();
		configsUpdated |= secretRealmConfig.get().ifConfigUpdate();
		configsUpdated |= tideConfig.get().ifConfigUpdate();
		configsUpdated |= worldBossConfig.get().ifConfigUpdate();
		configsUpdated |= pathWarConfig.get().ifConfigUpdate();
		configsUpdated |= riftConfig.get().ifConfigUpdate();
		configsUpdated |= dungeonConfig.get().ifConfigUpdate();
		configsUpdated |= rivalConfig.get().ifConfigUpdate();
		configsUpdated |= treasureConfig.get().ifConfigUpdate();
		configsUpdated |= bodyTemperingConfig.get().ifConfigUpdate();
		configsUpdated |= lifeBoundConfig.get().ifConfigUpdate();
		configsUpdated |= raceSystemConfig.get().ifConfigUpdate();
		configsUpdated |= skillTreeConfig.get().ifConfigUpdate();
		configsUpdated |= alchemyConfig.get().ifConfigUpdate();
		configsUpdated |= talismanConfig.get().ifConfigUpdate();
		configsUpdated |= forgingConfig.get().ifConfigUpdate();
		configsUpdated |= sectConfig.get().ifConfigUpdate();
		configsUpdated |= marketConfig.get().ifConfigUpdate();
		configsUpdated |= daoConfig.get().ifConfigUpdate();
		configsUpdated |= daoComprehensionConfig.get().ifConfigUpdate();
		configsUpdated |= techniqueConfig.get().ifConfigUpdate();
		configsUpdated |= fistConfig.get().ifConfigUpdate();
		configsUpdated |= formationConfig.get().ifConfigUpdate();
		configsUpdated |= duelConfig.get().ifConfigUpdate();
		configsUpdated |= legacyConfig.get().ifConfigUpdate();
		configsUpdated |= warConfig.get().ifConfigUpdate();
		configsUpdated |= landConfig.get().ifConfigUpdate();
		configsUpdated |= refinementConfig.get().ifConfigUpdate();
		configsUpdated |= weaponSpiritConfig.get().ifConfigUpdate();
		configsUpdated |= manualConfig.get().ifConfigUpdate();
		configsUpdated |= dwellingConfig.get().ifConfigUpdate();
		configsUpdated |= beastConfig.get().ifConfigUpdate();
		configsUpdated |= breedingConfig.get().ifConfigUpdate();
		configsUpdated |= partnerConfig.get().ifConfigUpdate();
		configsUpdated |= endlessLevelingConfig.get().ifConfigUpdate();
		configsUpdated |= updateConfig.get().ifConfigUpdate();
		configsUpdated |= webStoreConfig.get().ifConfigUpdate();
		configsUpdated |= oathConfig.get().ifConfigUpdate();
		configsUpdated |= questConfig.get().ifConfigUpdate();
		configsUpdated |= campaignConfig.get().ifConfigUpdate();
		configsUpdated |= partyConfig.get().ifConfigUpdate();
		configsUpdated |= factionConfig.get().ifConfigUpdate();
		configsUpdated |= dreamTrialConfig.get().ifConfigUpdate();
		configsUpdated |= heavenlyRealmConfig.get().ifConfigUpdate();
		configsUpdated |= daoInheritanceConfig.get().ifConfigUpdate();
		configsUpdated |= seasonConfig.get().ifConfigUpdate();
		configsUpdated |= combatDepthConfig.get().ifConfigUpdate();
		configsUpdated |= reincarnationConfig.get().ifConfigUpdate();
		configsUpdated |= solarTermConfig.get().ifConfigUpdate();
		configsUpdated |= herbScatterConfig.get().ifConfigUpdate();

		// When any listed config reports an update, the whole listed set is saved again, not just
		// the ones that changed.
		if(configsUpdated) {
			cultivationConfig.save();
			spiritCoreConfig.save();
			spiritVeinConfig.save();
			breakthroughConfig.save();
			grandDaoConfig.save();
			celestialConfig.save();
			secretRealmConfig.save();
			tideConfig.save();
			worldBossConfig.save();
			pathWarConfig.save();
			seasonConfig.save();
			riftConfig.save();
			dungeonConfig.save();
			rivalConfig.save();
			treasureConfig.save();
			bodyTemperingConfig.save();
			lifeBoundConfig.save();
			raceSystemConfig.save();
			skillTreeConfig.save();
			alchemyConfig.save();
			talismanConfig.save();
			forgingConfig.save();
			sectConfig.save();
			marketConfig.save();
			oathConfig.save();
			weaponSpiritConfig.save();
			breedingConfig.save();
			daoConfig.save();
			techniqueConfig.save();
			formationConfig.save();
			duelConfig.save();
			legacyConfig.save();
			warConfig.save();
			landConfig.save();
			refinementConfig.save();
			manualConfig.save();
			dwellingConfig.save();
			beastConfig.save();
			partnerConfig.save();
			endlessLevelingConfig.save();
			updateConfig.save();
			webStoreConfig.save();
			questConfig.save();
			campaignConfig.save();
			partyConfig.save();
			factionConfig.save();
			dreamTrialConfig.save();
			heavenlyRealmConfig.save();
			daoInheritanceConfig.save();
			combatDepthConfig.save();
			reincarnationConfig.save();
			fistConfig.save();
			daoComprehensionConfig.save();
			solarTermConfig.save();
			herbScatterConfig.save();
			LOGGER.atInfo()
					.log("Updated one or more Cultivation config files to their latest version.");
		}

		// spotless:off
		for(Config<RaceConfig> raceConfig : this.builtInRaceConfigs) {
			// Each built-in race file is saved on every setup, whether or not anything changed.
			raceConfig.save();
		}
		// spotless:on
		LOGGER.atInfo().log("Saved Race config files.");

		// Registers the update check with the mod id, display name, current version and both
		// endpoints.
		CultivationAPI.registerUpdateCheck(UPDATE_MOD_ID, "Cultivation", version, UPDATE_MANIFEST_URL,
				UPDATE_DOWNLOAD_URL);
		// Build-integrity check against the published build manifest.
		CultivationAPI.registerBuildCheck(UPDATE_MOD_ID, "Cultivation", version, getFile(),
				BUILD_MANIFEST_URL);
		// The checkers start only after both checks are registered; UpdateChecker is stopped again
		// in shutdown().
		UpdateChecker.start();
		BuildIntegrity.start();
		// The compatibility checker starts right after the update and build checks.
		CompatChecker.start();

		// Test store benefit registered by default.
		CultivationAPI.registerStoreBenefit(StoreBenefit
				.builder("cultivation:store:test-benefits", "cultivation-test-benefits")
				.name("server.customUI.cultivation.store.benefit.testBenefits")
				.title("server.customUI.cultivation.title.store.testBenefits").build());
		// Started after the test store benefit above has been registered.
		WebStoreBenefits.start();

		// The version comes from the manifest read in the constructor.
		LOGGER.atInfo().log("Version " + version + " of Cultivation has successfully loaded.");
		// The debug banner prints only when ifDebug() returns true, which the DEBUG constant
		// fixes.
		if(ifDebug()) {
			LOGGER.atInfo().log("= =- -=- -=- -=- -=- -=- -=- -=- -= =");
			LOGGER.atInfo().log("Loaded Cultivation in Debug mode.");
		}
		LOGGER.atInfo().log("===---==---==---==---==---==---==---==---===");
	}

	/**
	 * Flushes the leaderboard, Dao mastery leaderboard, reincarnation ledger and path-war data
	 * first, then stops the update checker, then calls clearAll on each manager that holds runtime
	 * encounter or world-event state.
	 */
	@Override
	protected void shutdown() {
		LOGGER.atInfo().log("===---==---==---== CULTIVATION ==---==---==---===");
		LOGGER.atInfo().log("Cultivation has began to shutdown.");
		LOGGER.atInfo().log("Saving any necessary data.");
		// Flush pending data before shutdown.
		CultivationLeaderboard.flush();
		DaoMasteryLeaderboard.flush();
		ReincarnationLedger.flush();
		PathWarManager.flush();
		UpdateChecker.stop();

		// The clearAll calls follow the flushes, so the pending data above is written before the
		// runtime state is dropped.
		TribulationStormManager.clearAll();
		CelestialManager.clearAll();
		BeastTideManager.clearAll();
		WorldBossManager.clearAll();
		DepthsManager.clearAll();
		HeavenlyRealmManager.clearAll();
		SeaOfConsciousnessManager.clearAll();
		TribulationEncounter.clearAll();
		TribulationWorldEvent.clearAll();
		VoidRiftManager.clearAll();
		RiftWorldEvent.clearAll();
		RiftEncounter.clearAll();
		LOGGER.atInfo().log("Version " + version + " of Cultivation has successfully shutdown.");
		LOGGER.atInfo().log("===---==---==---==---==---==---==---==---===");
	}

	/**
	 * Returns null until the constructor has run; the static getters rely on the same field.
	 */
	public static Cultivation get() {
		return instance;
	}

	/**
	 * Gives "0.0.0" until the constructor reads the manifest version.
	 */
	public static String getVersion() {
		return version;
	}

	public static boolean ifDebug() {
		return DEBUG;
	}

	/**
	 * True only after setup() found the Marriage plugin and resolved its version; false before
	 * setup() runs.
	 */
	public static boolean ifMarriage() {
		return marriageCompat;
	}

	/**
	 * True only when PlaceholderAPI was present and its register() returned true.
	 */
	public static boolean ifPlaceholderAPI() {
		return placeholderCompat;
	}

	/**
	 * True only when Endless Leveling was present and probe() returned without throwing; the
	 * handoff settings are read through the config getter below.
	 */
	public static boolean ifEndlessLeveling() {
		return endlessLevelingCompat;
	}

	/**
	 * Static config getters return the handle, not a value; callers call get() to read the current
	 * contents.
	 */
	public static Config<EndlessLevelingConfig> getEndlessLevelingConfig() {
		return instance.endlessLevelingConfig;
	}

	public static Config<PartnerConfig> getPartnerConfig() {
		return instance.partnerConfig;
	}

	public static Config<ReclusiveConfig> getReclusiveConfig() {
		return instance.reclusiveConfig;
	}

	public static Config<RetreatConfig> getRetreatConfig() {
		return instance.retreatConfig;
	}

	public static Config<plugin.siren.Utils.Config.CompassConfig> getCompassConfig() {
		return instance.compassConfig;
	}

	public static Config<UpdateConfig> getUpdateConfig() {
		return instance.updateConfig;
	}

	public static Config<WebStoreConfig> getWebStoreConfig() {
		return instance.webStoreConfig;
	}

	/**
	 * Instance getters for component types return null until setup() registers the type, or if
	 * that registration failed.
	 */
	public ComponentType<EntityStore, CultivationComponent> getCultivationComponentType() {
		return cultivationComponentType;
	}

	public ComponentType<EntityStore, CultivationStateComponent> getCultivationStateComponentType() {
		return cultivationStateComponentType;
	}

	public ComponentType<EntityStore, CultivationProfilesComponent> getCultivationProfilesComponentType() {
		return cultivationProfilesComponentType;
	}

	public ComponentType<EntityStore, CultivationJournalComponent> getCultivationJournalComponentType() {
		return cultivationJournalComponentType;
	}

	public ComponentType<EntityStore, CultivationQuestComponent> getCultivationQuestComponentType() {
		return cultivationQuestComponentType;
	}

	public ComponentType<EntityStore, CultivationAchievementsComponent> getCultivationAchievementsComponentType() {
		return cultivationAchievementsComponentType;
	}

	public ComponentType<EntityStore, CultivationCampaignComponent> getCultivationCampaignComponentType() {
		return cultivationCampaignComponentType;
	}

	public ComponentType<EntityStore, NamedCharacterComponent> getNamedCharacterComponentType() {
		return namedCharacterComponentType;
	}

	public static Config<CampaignConfig> getCampaignConfig() {
		return instance.campaignConfig;
	}

	public ComponentType<EntityStore, CultivationSettingsComponent> getCultivationSettingsComponentType() {
		return cultivationSettingsComponentType;
	}

	/**
	 * The only getter that returns a chunk-store type.
	 */
	public ComponentType<ChunkStore, SpiritVeinComponent> getSpiritVeinComponentType() {
		return spiritVeinComponentType;
	}

	public ComponentType<EntityStore, RaceComponent> getRaceComponentType() {
		return raceComponentType;
	}

	public ComponentType<EntityStore, SkillTreeComponent> getSkillTreeComponentType() {
		return skillTreeComponentType;
	}

	public ComponentType<EntityStore, SecretRealmStateComponent> getSecretRealmStateComponentType() {
		return secretRealmStateComponentType;
	}

	public static Config<SecretRealmConfig> getSecretRealmConfig() {
		return instance.secretRealmConfig;
	}

	public static Config<DepthsConfig> getDepthsConfig() {
		return instance.depthsConfig;
	}

	public ComponentType<EntityStore, DepthsRunComponent> getDepthsRunComponentType() {
		return depthsRunComponentType;
	}

	public ComponentType<EntityStore, DepthsBeastComponent> getDepthsBeastComponentType() {
		return depthsBeastComponentType;
	}

	public ComponentType<EntityStore, AlchemyMasteryComponent> getAlchemyMasteryComponentType() {
		return alchemyMasteryComponentType;
	}

	public ComponentType<EntityStore, AlchemyRitualComponent> getAlchemyRitualComponentType() {
		return alchemyRitualComponentType;
	}

	public ComponentType<EntityStore, TalismanMasteryComponent> getTalismanMasteryComponentType() {
		return talismanMasteryComponentType;
	}

	public ComponentType<EntityStore, TalismanInscribeComponent> getTalismanInscribeComponentType() {
		return talismanInscribeComponentType;
	}

	public ComponentType<EntityStore, ForgingRitualComponent> getForgingRitualComponentType() {
		return forgingRitualComponentType;
	}

	public ComponentType<EntityStore, TalismanConcealComponent> getTalismanConcealComponentType() {
		return talismanConcealComponentType;
	}

	public ComponentType<EntityStore, BreedingRitualComponent> getBreedingRitualComponentType() {
		return breedingRitualComponentType;
	}

	public ComponentType<EntityStore, AscensionComponent> getAscensionComponentType() {
		return ascensionComponentType;
	}

	public ComponentType<EntityStore, ReincarnationComponent> getReincarnationComponentType() {
		return reincarnationComponentType;
	}

	public ComponentType<EntityStore, QiDeviationComponent> getQiDeviationComponentType() {
		return qiDeviationComponentType;
	}

	public ComponentType<EntityStore, MeridianInjuryComponent> getMeridianInjuryComponentType() {
		return meridianInjuryComponentType;
	}

	public ComponentType<EntityStore, DaoHeartFlawComponent> getDaoHeartFlawComponentType() {
		return daoHeartFlawComponentType;
	}

	public ComponentType<EntityStore, PillEffectComponent> getPillEffectComponentType() {
		return pillEffectComponentType;
	}

	public ComponentType<EntityStore, DaoComponent> getDaoComponentType() {
		return daoComponentType;
	}

	public ComponentType<EntityStore, DaoComprehensionComponent> getDaoComprehensionComponentType() {
		return daoComprehensionComponentType;
	}

	public ComponentType<EntityStore, TechniqueComponent> getTechniqueComponentType() {
		return techniqueComponentType;
	}

	public ComponentType<EntityStore, TechniqueMasteryComponent> getTechniqueMasteryComponentType() {
		return techniqueMasteryComponentType;
	}

	public ComponentType<EntityStore, SwordFlightComponent> getSwordFlightComponentType() {
		return swordFlightComponentType;
	}

	public ComponentType<EntityStore, TechniqueChargeComponent> getTechniqueChargeComponentType() {
		return techniqueChargeComponentType;
	}

	public ComponentType<EntityStore, TechniqueBuffComponent> getTechniqueBuffComponentType() {
		return techniqueBuffComponentType;
	}

	public ComponentType<EntityStore, PunishWindowComponent> getPunishWindowComponentType() {
		return punishWindowComponentType;
	}

	public ComponentType<EntityStore, SpiritBeastComponent> getSpiritBeastComponentType() {
		return spiritBeastComponentType;
	}

	public ComponentType<EntityStore, SpiritPactComponent> getSpiritPactComponentType() {
		return spiritPactComponentType;
	}

	public ComponentType<EntityStore, BeastOwnerComponent> getBeastOwnerComponentType() {
		return beastOwnerComponentType;
	}

	public ComponentType<EntityStore, TideBeastComponent> getTideBeastComponentType() {
		return tideBeastComponentType;
	}

	public ComponentType<EntityStore, WorldBossComponent> getWorldBossComponentType() {
		return worldBossComponentType;
	}

	public ComponentType<EntityStore, CampaignBossComponent> getCampaignBossComponentType() {
		return campaignBossComponentType;
	}

	public ComponentType<EntityStore, RiftGuardComponent> getRiftGuardComponentType() {
		return riftGuardComponentType;
	}

	public ComponentType<EntityStore, WeaponSpiritPerkComponent> getWeaponSpiritPerkComponentType() {
		return weaponSpiritPerkComponentType;
	}

	public ComponentType<EntityStore, DungeonBossComponent> getDungeonBossComponentType() {
		return dungeonBossComponentType;
	}

	public ComponentType<EntityStore, RivalCultivatorComponent> getRivalCultivatorComponentType() {
		return rivalCultivatorComponentType;
	}

	public ComponentType<EntityStore, BeastMountFlightComponent> getBeastMountFlightComponentType() {
		return beastMountFlightComponentType;
	}

	public static Config<CultivationConfig> getCultivationConfig() {
		return instance.cultivationConfig;
	}

	public static Config<SpiritCoreConfig> getSpiritCoreConfig() {
		return instance.spiritCoreConfig;
	}

	public static Config<SpiritVeinConfig> getSpiritVeinConfig() {
		return instance.spiritVeinConfig;
	}

	public static Config<BodyTemperingConfig> getBodyTemperingConfig() {
		return instance.bodyTemperingConfig;
	}

	public ComponentType<EntityStore, BodyTemperingComponent> getBodyTemperingComponentType() {
		return bodyTemperingComponentType;
	}

	public static Config<FistConfig> getFistConfig() {
		return instance.fistConfig;
	}

	public ComponentType<EntityStore, FistComponent> getFistComponentType() {
		return fistComponentType;
	}

	public static Config<GrandTournamentConfig> getGrandTournamentConfig() {
		return instance.grandTournamentConfig;
	}

	public static Config<TournamentConfig> getTournamentConfig() {
		return instance.tournamentConfig;
	}

	public static Config<MasterDiscipleConfig> getMasterDiscipleConfig() {
		return instance.masterDiscipleConfig;
	}

	public static Config<QiDeviationConfig> getQiDeviationConfig() {
		return instance.qiDeviationConfig;
	}

	public static Config<MeridianConfig> getMeridianConfig() {
		return instance.meridianConfig;
	}

	public static Config<OathConfig> getOathConfig() {
		return instance.oathConfig;
	}

	public static Config<GrandDaoConfig> getGrandDaoConfig() {
		return instance.grandDaoConfig;
	}

	public static Config<CelestialConfig> getCelestialConfig() {
		return instance.celestialConfig;
	}

	public static Config<BreakthroughConfig> getBreakthroughConfig() {
		return instance.breakthroughConfig;
	}

	public static Config<LifeBoundConfig> getLifeBoundConfig() {
		return instance.lifeBoundConfig;
	}

	public static Config<RaceSystemConfig> getRaceSystemConfig() {
		return instance.raceSystemConfig;
	}

	public static Config<SkillTreeConfig> getSkillTreeConfig() {
		return instance.skillTreeConfig;
	}

	public static Config<AlchemyConfig> getAlchemyConfig() {
		return instance.alchemyConfig;
	}

	public static Config<TalismanConfig> getTalismanConfig() {
		return instance.talismanConfig;
	}

	public static Config<ForgingConfig> getForgingConfig() {
		return instance.forgingConfig;
	}

	public static Config<HearthConfig> getHearthConfig() {
		return instance.hearthConfig;
	}

	public static Config<ForageConfig> getForageConfig() {
		return instance.forageConfig;
	}

	public static Config<SolarTermConfig> getSolarTermConfig() {
		return instance.solarTermConfig;
	}

	public static Config<HerbScatterConfig> getHerbScatterConfig() {
		return instance.herbScatterConfig;
	}

	public ComponentType<EntityStore, HearthCookingComponent> getHearthCookingComponentType() {
		return hearthCookingComponentType;
	}

	public ComponentType<EntityStore, NourishmentComponent> getNourishmentComponentType() {
		return nourishmentComponentType;
	}

	public static Config<SectConfig> getSectConfig() {
		return instance.sectConfig;
	}

	public static Config<MarketConfig> getMarketConfig() {
		return instance.marketConfig;
	}

	public static Config<TideConfig> getTideConfig() {
		return instance.tideConfig;
	}

	public static Config<WorldBossConfig> getWorldBossConfig() {
		return instance.worldBossConfig;
	}

	public static Config<PathWarConfig> getPathWarConfig() {
		return instance.pathWarConfig;
	}

	public static Config<SeasonConfig> getSeasonConfig() {
		return instance.seasonConfig;
	}

	public static Config<RiftConfig> getRiftConfig() {
		return instance.riftConfig;
	}

	public static Config<DungeonConfig> getDungeonConfig() {
		return instance.dungeonConfig;
	}

		/**
		 * Heavenly realm and sea getters follow the same pattern as the others: static for
		 * configs, instance for the sea component type.
		 */
		public static Config<HeavenlyRealmConfig> getHeavenlyRealmConfig() {
			return instance.heavenlyRealmConfig;
		}
		public static Config<SeaOfConsciousnessConfig> getSeaOfConsciousnessConfig() {
			return instance.seaOfConsciousnessConfig;
		}
		public ComponentType<EntityStore, SeaComponent> getSeaComponentType() {
			return seaComponentType;
		}

		public static Config<RivalConfig> getRivalConfig() {
		return instance.rivalConfig;
	}

	public static Config<RivalNemesisData> getRivalNemesisData() {
		return instance.rivalNemesisData;
	}

	public static Config<TreasureConfig> getTreasureConfig() {
		return instance.treasureConfig;
	}

	public static Config<DungeonRewardData> getDungeonRewardData() {
		return instance.dungeonRewardData;
	}

	public static Config<WorldBossData> getWorldBossData() {
		return instance.worldBossData;
	}

	public static Config<PathWarData> getPathWarData() {
		return instance.pathWarData;
	}

	public static Config<SeasonHallOfFameData> getSeasonHallOfFameData() {
		return instance.seasonHallOfFameData;
	}

	public static Config<HallOfFameFoundationData> getHallOfFameFoundationData() {
		return instance.hallOfFameFoundationData;
	}

	/**
	 * Goes through get() rather than the field; the result is the same, since get() returns
	 * instance.
	 */
	public static Config<BountyConfig> getBountyConfig() {
		return get().bountyConfig;
	}

	public static Config<LeaderboardConfig> getLeaderboardConfig() {
		return get().leaderboardConfig;
	}

	public static Config<DaoMasteryConfig> getDaoMasteryConfig() {
		return get().daoMasteryConfig;
	}

	public static Config<QuestConfig> getQuestConfig() {
		return instance.questConfig;
	}

	public static Config<PartyConfig> getPartyConfig() {
		return instance.partyConfig;
	}

	public static Config<FactionConfig> getFactionConfig() {
		return instance.factionConfig;
	}

	public ComponentType<EntityStore, FactionStandingComponent> getFactionStandingComponentType() {
		return factionStandingComponentType;
	}

	public static Config<DreamTrialConfig> getDreamTrialConfig() {
		return instance.dreamTrialConfig;
	}

	public static Config<InnerDemonConfig> getInnerDemonConfig() {
		return instance.innerDemonConfig;
	}

	public static Config<CleanseRiteConfig> getCleanseRiteConfig() {
		return instance.cleanseRiteConfig;
	}

	public static Config<DaoConfig> getDaoConfig() {
		return instance.daoConfig;
	}

	public static Config<DaoComprehensionConfig> getDaoComprehensionConfig() {
		return instance.daoComprehensionConfig;
	}

	public static Config<TechniqueConfig> getTechniqueConfig() {
		return instance.techniqueConfig;
	}

	public static Config<CombatDepthConfig> getCombatDepthConfig() {
		return instance.combatDepthConfig;
	}

	public static Config<ReincarnationConfig> getReincarnationConfig() {
		return instance.reincarnationConfig;
	}

	public static Config<FormationConfig> getFormationConfig() {
		return instance.formationConfig;
	}

	public static Config<DuelConfig> getDuelConfig() {
		return instance.duelConfig;
	}

	public static Config<DaoDuelConfig> getDaoDuelConfig() {
		return instance.daoDuelConfig;
	}

	public static Config<LegacyConfig> getLegacyConfig() {
		return instance.legacyConfig;
	}

	public static Config<LandConfig> getLandConfig() {
		return instance.landConfig;
	}

	public static Config<WarConfig> getWarConfig() {
		return instance.warConfig;
	}

	public static Config<AllianceConfig> getAllianceConfig() {
		return instance.allianceConfig;
	}

	public static Config<DaoInheritanceConfig> getDaoInheritanceConfig() {
		return instance.daoInheritanceConfig;
	}

	public static Config<RefinementConfig> getRefinementConfig() {
		return instance.refinementConfig;
	}

	public static Config<WeaponSpiritConfig> getWeaponSpiritConfig() {
		return instance.weaponSpiritConfig;
	}

	public static Config<ManualConfig> getManualConfig() {
		return instance.manualConfig;
	}

	public static Config<DwellingConfig> getDwellingConfig() {
		return instance.dwellingConfig;
	}

	public static Config<BeastConfig> getBeastConfig() {
		return instance.beastConfig;
	}

	public static Config<BreedingConfig> getBreedingConfig() {
		return instance.breedingConfig;
	}

	/**
	 * Looks the race up by race.getId(). When no supplier is registered, it falls back to
	 * RaceConfig.human(), the factory's result rather than the Race/Human file's current value.
	 * For example, HUMAN reads the file, while an id missing from the map gets the factory preset.
	 */
	@Nonnull
	public static RaceConfig getRaceConfig(@Nonnull PlayerRace race) {
		Supplier<RaceConfig> supplier = instance.raceConfigs.get(race.getId());

		return supplier == null ? RaceConfig.human() : supplier.get();
	}

	/**
	 * Adds or replaces the supplier for raceId. Replacing a built-in id such as HUMAN's makes
	 * getRaceConfig use the new supplier, while setup() still saves the original Race/Human file.
	 */
	public static void registerRaceConfig(@Nonnull String raceId,
			@Nonnull Supplier<RaceConfig> statsSupplier) {
		instance.raceConfigs.put(raceId, statsSupplier);
	}

	/**
	 * Tells the player their sect reached a new level. Does nothing when no
	 * levels were gained or the player has no sect.
	 */
	private static void announceSectLevel(@Nonnull PlayerRef player, int levelsGained) {
		// levelsGained comes from addMemberProgressXp; zero or a negative value sends nothing. A
		// gain of 1 sends one message showing the sect's current level, not the number gained.
		if(levelsGained <= 0) {
			return;
		}
		// The sect is looked up after the XP was added, so getLevel() reflects the new level.
		Sect sect = SectManager.getSectOf(player.getUuid());
		if(sect == null) {
			return;
		}
		// The sect name is passed as a raw message, so it is shown as stored and not treated as a
		// translation key.
		player.sendMessage(Text.of("server.cultivation.sect.playerMsg.levelUp")
				.param("sect", Message.raw(sect.getName()))
				.param("level", String.valueOf(sect.getLevel())));
	}

}
