/*
 * Runs as a delayed per-entity tick over every entity that has both cultivation components, and
 * only does work while the player is meditating. Each tick first settles any tribulation reward
 * left pending by the previous tick and updates companion assist and meridian recovery. It then
 * runs the first active ritual in a fixed priority order: refinement, beast evolution, retreat,
 * reincarnation, ascension at max level, breakthrough, then advancement. When no ritual applies,
 * it multiplies the base drain by a chain of multipliers, drains the spirit veins in the centre
 * chunk and along four arms, and credits the result. The ritual paths keep their progress, omen,
 * strike count and composure in CultivationStateComponent across ticks, and listeners may veto
 * each stage through pre-events.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.builtin.weather.components.WeatherTracker;
import com.hypixel.hytale.builtin.weather.resources.WeatherResource;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.BeastEvents;
import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationEvents;
import plugin.siren.API.CultivationMeditationAura;
import plugin.siren.API.ItemEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.ECS.Components.ReincarnationComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Components.SpiritPactComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Ascension.AscensionManager;
import plugin.siren.Utils.Beast.BeastEvolutionManager;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Beast.FamiliarAura;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.AllianceConfig;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.Config.PartnerConfig;
import plugin.siren.Utils.Config.QiDeviationConfig;
import plugin.siren.Utils.Config.RaceConfig;
import plugin.siren.Utils.Config.RefinementConfig;
import plugin.siren.Utils.Config.RetreatConfig;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.CultivationAchievements;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.CultivationModifiers;
import plugin.siren.Utils.Dao.DaoEnlightenmentManager;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.LifeBound.LifeBoundTraits;
import plugin.siren.Utils.Manual.ManualManager;
import plugin.siren.Utils.Manual.ManualRegistry;
import plugin.siren.Utils.Market.MarketCurrency;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.Partner.PartnerManager;
import plugin.siren.Utils.Partner.TwinPactManager;
import plugin.siren.Utils.PathWar.PathWarManager;
import plugin.siren.Utils.QiDeviation.QiDeviationManager;
import plugin.siren.Utils.QiDeviation.QiDeviationRiskManager;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.ReclusiveManager;
import plugin.siren.Utils.Refinement.RefinementManager;
import plugin.siren.Utils.Reincarnation.ReincarnationManager;
import plugin.siren.Utils.Retreat.RetreatManager;
import plugin.siren.Utils.Sect.AllianceManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.SkillTreeManager;
import plugin.siren.Utils.SpiritVeinManager;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.TechniqueUnlockManager;
import plugin.siren.Utils.TerrainDaoResolver;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tribulation.TribulationEncounter;
import plugin.siren.Utils.Tribulation.TribulationOmen;
import plugin.siren.Utils.Tribulation.TribulationPhase;
import plugin.siren.Utils.Tribulation.TribulationStormManager;
import plugin.siren.Utils.Tribulation.TribulationTier;
import plugin.siren.Utils.Tribulation.TribulationVariant;
import plugin.siren.Utils.Tribulation.TribulationWorldEvent;

/**
 * Ticks each meditating player. A running ritual (refinement, beast evolution, retreat,
 * reincarnation, ascension, breakthrough or advancement) is advanced instead of gathering;
 * otherwise the system drains qi from the spirit vein of the player's chunk and from the
 * chunks along the four cardinal arms, applies every meditation multiplier, and credits the
 * drained qi to the player's {@link CultivationComponent}.
 * <p>
 * Each match resolves the player's own world and uses that world's {@link ChunkStore} and
 * seed, so veins are read and regenerated per (world, chunk).
 */
public class CultivationMeditationSystem extends DelayedEntitySystem<EntityStore> {

    /** Particle spawned at the player's position on every tick that gathered qi. */
    private static final String QI_GATHERING_PARTICLE_ID = "Cultivation_QiGathering";

    /**
     * Meditation aura particle ids, from the weakest (index 0) to the strongest (index 2),
     * paired with the thresholds in {@link #MEDITATION_AURA_TIER_SECONDS}.
     */
    private static final String[] MEDITATION_AURA_ASSIST_PARTICLE_IDS = new String[]{
            "Cultivation_MeditationAura_Stirring",
            "Cultivation_MeditationAura_Gathering",
            "Cultivation_MeditationAura_Converging",
    };

    /**
     * Takes the default particle for the aura tier and lets the player's meditation aura from
     * CultivationAPI swap it when one is registered. The tier indexes the array directly, so it
     * must be 0 to 2; pulseMeditationAura derives it from MEDITATION_AURA_TIER_SECONDS, which has
     * the same length as the id array. Keep the two arrays the same length.
     */
    @Nonnull
    private static String meditationAuraParticleId(@Nonnull ComponentAccessor<EntityStore> store,
                                                   @Nonnull Ref<EntityStore> ref, int tier) {
        String base = MEDITATION_AURA_ASSIST_PARTICLE_IDS[tier];
        CultivationMeditationAura aura = CultivationAPI.getMeditationAura(store, ref);
        return aura == null ? base : aura.resolveMeditationTick(base);
    }

    /**
     * Same lookup as the tier aura, but for the breakthrough pulse. Refinement and beast evolution
     * also use this particle, including on their success bursts. The aura is looked up again on
     * every pulse, so a change of aura shows at the next burst.
     */
    @Nonnull
    private static String breakthroughParticleId(@Nonnull ComponentAccessor<EntityStore> store,
                                                 @Nonnull Ref<EntityStore> ref) {
        CultivationMeditationAura aura = CultivationAPI.getMeditationAura(store, ref);
        return aura == null ? BREAKTHROUGH_RITUAL_PARTICLE_ID
                : aura.resolveBreakthroughParticle(BREAKTHROUGH_RITUAL_PARTICLE_ID);
    }

    /**
     * Advancement counterpart of breakthroughParticleId. The ritual-start burst and each later
     * advancement pulse resolve it again, so the player's current aura decides the particle.
     */
    @Nonnull
    private static String advancementParticleId(@Nonnull ComponentAccessor<EntityStore> store,
                                                @Nonnull Ref<EntityStore> ref) {
        CultivationMeditationAura aura = CultivationAPI.getMeditationAura(store, ref);
        return aura == null ? ADVANCEMENT_RITUAL_PARTICLE_ID
                : aura.resolveAdvancementParticle(ADVANCEMENT_RITUAL_PARTICLE_ID);
    }

    /** Meditation seconds at which each aura tier starts (parallel to
     *  {@link #MEDITATION_AURA_ASSIST_PARTICLE_IDS}). Tier 0 starts at 0s. */
    private static final float[] MEDITATION_AURA_TIER_SECONDS = new float[]{0f, 45f, 180f};
    /** Seconds between meditation aura particle bursts. */
    private static final float MEDITATION_AURA_PULSE_INTERVAL_SECONDS = 3f;

    /** Default particle for an advancement ritual pulse. */
    private static final String ADVANCEMENT_RITUAL_PARTICLE_ID = "Cultivation_AdvancementAura";

    /** Default particle for a breakthrough ritual pulse, also used for refinement and beast evolution. */
    private static final String BREAKTHROUGH_RITUAL_PARTICLE_ID = "Cultivation_BreakthroughAura";

    /** Seconds between ritual particle bursts. */
    private static final float RITUAL_PULSE_INTERVAL_SECONDS = 3f;

    /** Volume and pitch of the tribulation thunder. */
    private static final float TRIBULATION_THUNDER_VOLUME = 1f;
    private static final float TRIBULATION_THUNDER_PITCH = 1f;

    /** The tribulation storm stays alive for this many meditation ticks after each pulse,
     *  but never less than {@link #TRIBULATION_STORM_MIN_TTL_MILLIS}. */
    private static final int TRIBULATION_STORM_TTL_TICKS = 3;
    /**
     * Example: with a 0.5 s meditation tick, 0.5 × 3 × 1000 gives 1500 ms, so this 3000 ms floor
     * applies. A 2 s tick gives 6000 ms and the floor has no effect. The world event TTL uses a
     * separate 3-second floor with the same tick count.
     */
    private static final long TRIBULATION_STORM_MIN_TTL_MILLIS = 3000L;

    /** Particle rendered as the Heart-Devil apparition. */
    private static final String HEART_DEVIL_PARTICLE_ID = "VoidImpact";
    /** Particle scale of {@link #HEART_DEVIL_PARTICLE_ID}. */
    private static final float HEART_DEVIL_APPARITION_SCALE = 2.5f;

    /** Block offsets (x, z) of the extra Heart-Devil apparitions spawned around the player,
     *  so at least one is visible in first person. */
    private static final int[][] FIRST_PERSON_RING_OFFSETS = new int[][]{
            {+3, 0}, {-3, 0}, {0, +3}, {0, -3}
    };

    /** Number of torment lines cycled through by the Heart-Devil pulses. */
    private static final int HEART_DEVIL_TORMENT_LINES = 4;

    /** Share of the qi requirement drawn from the chunk under the player, and the share
     *  drawn along each of the four cardinal arms. */
    private static final float CENTRE_DRAIN_SHARE = 0.5f;
    /**
     * The centre share plus four arms at 0.125 each add up to 1.0, so a fully served tick drains
     * exactly amountNeeded. Example: amountNeeded 8 asks 4 of the centre chunk and 1 of each arm.
     * Changing either share changes the total requested unless the other is adjusted to match.
     */
    private static final float NEIGHBOUR_DRAIN_SHARE = 0.125f;

    /** Cardinal-arm directions fanning out from the centre chunk. */
    private static final int[][] CARDINALS = new int[][]{
            {0, -1}, {0, 1}, {-1, 0}, {1, 0}
    };

    /**
     * These two component types build the query and are used to read components straight from the
     * archetype chunk in tick. The other components are fetched through the command buffer by
     * their own static types.
     */
    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
    private final ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType;

    /**
     * intervalSec goes to DelayedEntitySystem, which decides how often tick runs. The component
     * types must be the registered ones, since both the query and the chunk lookups depend on
     * them.
     */
    public CultivationMeditationSystem(float intervalSec,
                                       ComponentType<EntityStore, CultivationComponent> cultivationComponentType,
                                       ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
        this.cultivationStateComponentType = cultivationStateComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Only entities carrying both components reach tick. tick still null-checks both, so an
        // entity that loses one mid-frame is skipped rather than failing.
        return Query.and(cultivationComponentType, cultivationStateComponentType);
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // A stale or removed entity reference ends the tick before any component is read through
        // it.
        Ref<EntityStore> ref = chunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }

        CultivationStateComponent state = chunk.getComponent(index, cultivationStateComponentType);
        if (state == null || !state.isMeditating()) {
            return; // not meditating this tick - nothing to gather
        }

        CultivationComponent cultivation = chunk.getComponent(index, cultivationComponentType);
        if (cultivation == null) {
            return;
        }

        // Resolve the player and the world they are actually in; skip quietly while either
        // is not available.
        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        // Both the player's components are needed. Player supplies the world, and PlayerRef
        // supplies the UUID, messages and validity checks used throughout the ritual and gathering
        // code.
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (player == null || playerRef == null || !playerRef.isValid()) {
            return;
        }
        // The world comes from the player rather than the store, so the chunk store, seed and
        // world name below all belong to the world the player stands in.
        World world = player.getWorld();
        if (world == null) {
            return;
        }

        // Settle a tribulation reward earned on an earlier tick before anything else.
        awardPendingTribulationReward(commandBuffer, ref, state, playerRef);

        // The position is required for chunk coordinates, companion lookup, biome and lava checks,
        // and every particle. Without a transform nothing further runs, but the pending reward
        // above has already been settled.
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }

        // Read once here for the drain rate and drain radius of this tick.
        SpiritVeinConfig veinConfig = Cultivation.getSpiritVeinConfig().get();

        // This same vector is passed to the companion resolvers, ritual ticks and particle spawns,
        // so all of them use one position for the tick.
        Vector3d pos = transform.getPosition();

        // Cultivation partner and master-disciple companion meditating alongside this player
        // (null when there is none).
        Ref<EntityStore> partnerRef = PartnerManager.resolvePartner(
                commandBuffer, ref, playerRef, cultivation, state, pos);
        // Resolved independently of the partner. Both may be non-null, and the solo bonus, twin
        // pact and convergence later check only partnerRef.
        Ref<EntityStore> masterDiscipleRef = MasterDiscipleManager.resolveCompanion(
                commandBuffer, ref, playerRef, cultivation, state, pos);
        // The assist flag is true when either companion is present, so a lone master-disciple
        // companion counts here even though it does not block the solo bonus.
        QiDeviationManager.tickCompanionAssist(commandBuffer, ref, playerRef, dt,
                partnerRef != null || masterDiscipleRef != null);
        // Meridian recovery; a partner takes precedence over a master-disciple companion.
        Ref<EntityStore> companionRef = partnerRef != null ? partnerRef : masterDiscipleRef;
        // The companion's PlayerRef can be null when the companion entity has no PlayerRef
        // component. Recovery then receives null alongside the presence flag.
        PlayerRef companionPlayerRef = companionRef == null ? null
                : commandBuffer.getComponent(companionRef, PlayerRef.getComponentType());
        // Passes a constant true flag, whether a companion is present, and the companion's
        // PlayerRef. This runs before the ritual dispatch, so recovery also advances while a
        // ritual is ticking.
        MeridianInjuryManager.tickRecovery(commandBuffer, ref, playerRef, dt,
                true, companionRef != null, companionPlayerRef);

        // Player's current chunk (veins live at chunk granularity).
        int centerChunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        // Flooring before the int cast keeps negative coordinates in the right chunk. For x =
        // −0.5, floor gives −1, the block west of the origin, while a plain cast would give 0 and
        // pick the chunk on the other side.
        int centerChunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));

        ChunkStore chunkStore = world.getChunkStore();
        Store<ChunkStore> chunkDataStore = chunkStore.getStore();
        long worldSeed = world.getWorldConfig().getSeed(); // veins regenerate off the player's own world seed
        // Wall-clock milliseconds drive vein regeneration, the solo streak day and the
        // breakthrough elapsed time. One reading is shared by every step of this tick.
        long now = System.currentTimeMillis();

        // A running ritual is ticked instead of gathering qi.
        if (state.isRefinementAttempting()) {
            // The first matching ritual branch runs and returns. A refinement in progress
            // therefore suspends everything below it, including a breakthrough the player may
            // already qualify for, and no qi is gathered on that tick.
            tickRefinementProgress(dt, commandBuffer, ref, cultivation, state, playerRef,
                    chunkStore, chunkDataStore, worldSeed, now, centerChunkX, centerChunkZ, pos);
            return;
        }

        // Checked after refinement, so the two can never progress on the same tick.
        if (state.isBeastEvolutionAttempting()) {
            tickBeastEvolutionProgress(dt, commandBuffer, ref, cultivation, state, playerRef,
                    chunkStore, chunkDataStore, worldSeed, now, centerChunkX, centerChunkZ, pos);
            return;
        }

        // Retreat gets no chunk arguments and so is not gated by a vein, unlike refinement, beast
        // evolution, breakthrough and advancement.
        if (state.isRetreatAttempting()) {
            tickRetreatProgress(dt, commandBuffer, ref, cultivation, state, playerRef, pos);
            return;
        }

        // Fetched only after the state-flag rituals are ruled out. A reincarnation in progress
        // hands the whole tick to ReincarnationManager.
        ReincarnationComponent reincarnation = commandBuffer.getComponent(
                ref, ReincarnationComponent.getComponentType());
        if (reincarnation != null && reincarnation.isAttempting()) {
            ReincarnationManager.tick(dt, commandBuffer, ref, cultivation, playerRef, pos);
            return;
        }

        // At the maximum level the ascension ritual runs instead.
        if (CultivationManager.isMaxLevel(commandBuffer, ref, cultivation)) {
            // Max level is tested before breakthrough readiness, so at the level cap the ascension
            // ritual runs even when a breakthrough check would also pass.
            AscensionManager.tick(dt, commandBuffer, ref, cultivation, playerRef, chunkStore,
                    chunkDataStore, worldSeed, now, centerChunkX, centerChunkZ, pos);
            return;
        }

        if (CultivationManager.isReadyForBreakthrough(commandBuffer, ref, cultivation)) {
            // Breakthrough readiness is checked before advancement readiness, so when both hold,
            // the breakthrough ritual takes the tick.
            BreakthroughConfig breakthroughConfig = Cultivation.getBreakthroughConfig().get();
            tickBreakthroughProgress(dt, commandBuffer, ref, cultivation, state, playerRef,
                    chunkStore, chunkDataStore, worldSeed, now, centerChunkX, centerChunkZ,
                    breakthroughConfig, pos);
            return;
        }

        // Reached only when no other ritual applies. After this point the tick gathers qi.
        if (CultivationManager.isReadyForAdvancement(commandBuffer, ref, cultivation)) {
            BreakthroughConfig breakthroughConfig = Cultivation.getBreakthroughConfig().get();
            tickAdvancementProgress(dt, commandBuffer, ref, cultivation, state, playerRef,
                    chunkStore, chunkDataStore, worldSeed, now, centerChunkX, centerChunkZ,
                    breakthroughConfig, pos);
            return;
        }

        // Qi to draw from the veins this tick, scaled by every meditation multiplier below.
        float amountNeeded = veinConfig.getSpiritVeinDrainPerSecond() * dt;
        // Every multiplier from here on is applied in sequence. Example: a drain rate of 2/s over
        // a 1 s tick gives 2, and an absorption multiplier of 1.5 makes 3. A zero anywhere in the
        // chain zeroes the tick, which then returns at the amountNeeded check without touching any
        // vein.
        amountNeeded *= CultivationManager.getQiVeinAbsorptionMultiplier(commandBuffer, ref);
        // Weather attunement: the current weather may resonate with the player's chosen element.
        DaoComponent dao = null;
        // The same config gates both the weather and the terrain attunement below.
        DaoConfig weatherDaoConfig = Cultivation.getDaoConfig().get();
        if (weatherDaoConfig.isDaoEnabled() && weatherDaoConfig.isWeatherQiEnabled()) {
            // May be null when the player has no weather tracker or the weather asset is missing.
            // The null goes unchanged to the multiplier and element lookups.
            String weatherId = currentWeatherId(commandBuffer, ref);
            dao = DaoManager.getOrCreate(commandBuffer, ref);
            amountNeeded *= DaoManager.getWeatherQiMultiplier(weatherId, dao);
            // Notify once when the weather starts resonating with the chosen element.
            DaoElement weatherElement = DaoManager.elementForWeather(weatherId);
            if (weatherElement != null && weatherElement == dao.getChosenElement()) {
                // The state holds the last element name announced. The resonance message is sent
                // only when it changes, and the else branch clears it once resonance ends, so
                // returning to the same weather later announces again.
                if (!weatherElement.name().equals(state.getLastNotifiedWeatherElement())) {
                    state.setLastNotifiedWeatherElement(weatherElement.name());
                    playerRef.sendMessage(Text.of("server.cultivation.playerMsg.weatherResonance")
                            .param("element", Text.of(weatherElement.getTranslationKey())));
                }
            } else {
                // Re-arm so a later resonance notifies again.
                state.setLastNotifiedWeatherElement("");
            }
        }
        // Terrain attunement: the biome under the player scales the gain and, on an interval,
        // adds affinity toward its element.
        if (weatherDaoConfig.isDaoEnabled() && weatherDaoConfig.isTerrainDaoEnabled()) {
            if (dao == null) {
                dao = DaoManager.getOrCreate(commandBuffer, ref);
            }
            // The biome is read at the player's floored block column, not the chunk, so two spots
            // in one chunk can resolve to different biomes.
            String biomeName = TerrainDaoResolver.getBiomeName(
                    world, (int) Math.floor(pos.x()), (int) Math.floor(pos.z()));
            DaoElement terrainElement = DaoManager.elementForTerrain(biomeName);
            // The terrain multiplier applies whether or not the biome maps to an element. Only
            // affinity gain and the notice depend on terrainElement being non-null.
            amountNeeded *= DaoManager.getTerrainQiMultiplier(biomeName, dao);
            if (terrainElement != null) {
                // The interval test uses the meditation counter before it advances this tick. In
                // this class the counter is advanced only by pulseMeditationAura, which runs later
                // in the tick and only after qi was drained.
                float meditatedBefore = state.getMeditationSeconds();
                if (crossedInterval(meditatedBefore, meditatedBefore + dt,
                        Math.max(0.5f, weatherDaoConfig.getTerrainAffinityIntervalSeconds()))) {
                    DaoManager.addAffinityAndDrift(commandBuffer, ref, dao, cultivation,
                            terrainElement, weatherDaoConfig.getTerrainAffinityPerInterval(), playerRef);
                }
                if (terrainElement == dao.getChosenElement()
                        && !terrainElement.name().equals(state.getLastNotifiedTerrainElement())) {
                    state.setLastNotifiedTerrainElement(terrainElement.name());
                    playerRef.sendMessage(Text.of("server.cultivation.playerMsg.terrainResonance")
                            .param("element", Text.of(terrainElement.getTranslationKey())));
                }
            } else {
                // A biome with no element clears the terrain notice, so stepping back into a
                // matching biome announces resonance again.
                state.setLastNotifiedTerrainElement("");
            }
        }
        // Sect land: a claimed chunk with a sect dao scales the gain (matched or ambient) and,
        // on an interval, adds affinity toward that element.
        SectConfig sectDaoConfig = Cultivation.getSectConfig().get();
        if (sectDaoConfig.isSectsEnabled() && sectDaoConfig.isSectDaoEnabled()) {
            // Ground dao is looked up by world name and the player's chunk coordinates, so only a
            // sect-claimed chunk under the player counts, not neighbouring claims.
            DaoElement groundDao = SectManager.getGroundDao(
                    world.getName(), centerChunkX, centerChunkZ);
            if (groundDao != null) {
                if (dao == null) {
                    dao = DaoManager.getOrCreate(commandBuffer, ref);
                }
                // A matching chosen element takes the matched multiplier and any other element
                // takes the ambient one. A player with no chosen element compares unequal and
                // takes the ambient value.
                amountNeeded *= (groundDao == dao.getChosenElement())
                        ? sectDaoConfig.getSectDaoMatchedMultiplier()
                        : sectDaoConfig.getSectDaoAmbientMultiplier();
                // The same meditation counter drives both the sect and terrain intervals, so on
                // one tick both can add affinity, each toward its own element.
                float sectMeditatedBefore = state.getMeditationSeconds();
                if (crossedInterval(sectMeditatedBefore, sectMeditatedBefore + dt,
                        Math.max(0.5f, sectDaoConfig.getSectDaoAffinityIntervalSeconds()))) {
                    DaoManager.addAffinityAndDrift(commandBuffer, ref, dao, cultivation,
                            groundDao, sectDaoConfig.getSectDaoAffinityPerInterval(), playerRef);
                }
            }
        }
        // Sect buildings on this chunk.
        amountNeeded *= SectManager.getBuildingMeditationMultiplier(
                world.getName(), centerChunkX, centerChunkZ);
        // qiGain trait on the held life-bound item.
        LifeBoundManager.HeldItemLocation qiGainHeld =
                LifeBoundManager.locateHeldItem(commandBuffer, ref);
        // Null means no life-bound item is held, so no trait applies.
        if (qiGainHeld != null) {
            float qiGainPercent = LifeBoundTraits.amountOf(qiGainHeld.stack(), "qiGain");
            if (qiGainPercent > 0f) {
                // The trait is a percentage. Example: a qiGain of 25 scales the requirement by
                // 1.25. Zero or negative values are ignored rather than reducing the gain.
                amountNeeded *= 1f + qiGainPercent / 100f;
            }
        }
        // Formations on this chunk.
        amountNeeded *= FormationManager.getMeditationRegenMultiplier(
                world.getName(), centerChunkX, centerChunkZ, playerRef.getUuid());
        // Dwelling on this chunk.
        amountNeeded *= DwellingManager.getMeditationRegenMultiplier(
                world.getName(), centerChunkX, centerChunkZ, playerRef.getUuid());
        // Secret realm the player is in.
        amountNeeded *= SecretRealmManager.getQiMultiplier(
                world.getName(), centerChunkX, centerChunkZ, commandBuffer, ref);
        // Spirit beasts: gatherer bonus and familiar aura.
        amountNeeded *= BeastManager.getGathererQiMultiplier(commandBuffer, ref);
        amountNeeded *= FamiliarAura.getQiMultiplier(
                commandBuffer, ref, playerRef.getUuid(), playerRef, pos);
        // Cultivation partner.
        amountNeeded *= PartnerManager.getQiMultiplier(ref, playerRef, partnerRef);
        // Solo cultivation bonus: grows with the solo meditation streak, capped by config.
        PartnerConfig soloConfig = Cultivation.getPartnerConfig().get();
        // The bonus applies only without a cultivation partner, even when a master-disciple
        // companion is present.
        if (partnerRef == null && soloConfig.isSoloCultivationBonusEnabled()) {
            // Example: a 5-day streak at 4 percent per day gives 20, capped by a 15 percent
            // maximum to 15, so the requirement is scaled by 1.15. A negative configured cap
            // becomes 0, which removes the bonus.
            float soloBonusPercent = Math.min(
                    cultivation.getSoloStreakDays() * soloConfig.getSoloQiMultiplierPercentPerStreakDay(),
                    Math.max(0f, soloConfig.getSoloQiMultiplierMaxPercent()));
            amountNeeded *= 1f + Math.max(0f, soloBonusPercent) / 100f;
        }
        // Master-disciple companion.
        amountNeeded *= MasterDiscipleManager.getQiMultiplier(masterDiscipleRef != null);
        // Path war victor.
        amountNeeded *= PathWarManager.getVictorQiMultiplier(commandBuffer, ref);
        // Qi deviation and meridian injury penalties.
        amountNeeded *= QiDeviationManager.getQiMultiplier(commandBuffer, ref);
        // Deviation and injury penalties sit late in the chain but still multiply every bonus
        // above, so the order of the multipliers does not change the product.
        amountNeeded *= MeridianInjuryManager.getMeditationQiMultiplier(commandBuffer, ref);
        // Registered cultivation modifiers, given whether the player stands in lava.
        if (!CultivationModifiers.isEmpty()) {
            // The lava test reads blocks only when at least one modifier is registered, and the
            // modifiers receive that flag.
            boolean inLava = ChunkGeometry.isLavaAt(world,
                    (int) Math.floor(pos.x), (int) Math.floor(pos.y), (int) Math.floor(pos.z));
            amountNeeded *= CultivationModifiers.meditationQi(commandBuffer, ref, inLava);
        }
        // Nothing more runs when the requirement is zero or negative. The vein stays untouched and
        // the previous qi flow value stays on the state.
        if (amountNeeded <= 0f) {
            return;
        }

        // Announce a rich (tier 1) or dragon (tier 2) vein once when the player's chunk tier changes.
        long calloutChunkIndex = ChunkUtil.indexChunk(centerChunkX, centerChunkZ);
        // The centre chunk reference is kept for the alignment step at the end of the tick, which
        // needs the same vein.
        Ref<ChunkStore> calloutChunkRef = chunkStore.getChunkReference(calloutChunkIndex);
        if (calloutChunkRef != null && calloutChunkRef.isValid()) {
            // getOrCreateVein creates the vein from the world seed the first time a chunk is seen,
            // so the announcement can fire on a chunk no one has drained yet.
            SpiritVeinComponent calloutVein = SpiritVeinManager.getOrCreateVein(
                    chunkDataStore, calloutChunkRef, calloutChunkIndex, worldSeed);
            // Any change of tier is stored, including a drop to a tier with no message. Leaving a
            // rich vein for a plain chunk therefore re-arms the announcement for the next rich or
            // dragon vein.
            if (calloutVein.getTier() != state.getLastNotifiedVeinTier()) {
                if (calloutVein.getTier() == 1) {
                    playerRef.sendMessage(Text.of("server.cultivation.playerMsg.richVein"));
                } else if (calloutVein.getTier() == 2) {
                    playerRef.sendMessage(Text.of("server.cultivation.playerMsg.dragonVein"));
                }
                state.setLastNotifiedVeinTier(calloutVein.getTier());
            }
        }

        // Draw from the chunk under the player, then along each cardinal arm up to `reach` chunks.
        int reach = Math.max(1, veinConfig.getSpiritVeinDrainRadiusChunks());
        // Skill tree bonus to the arm reach.
        SkillTreeComponent skillTree = commandBuffer.getComponent(
                ref, SkillTreeComponent.getComponentType());
        if (skillTree != null) {
            // The skill tree bonus widens only the cardinal arms. The centre always draws from its
            // own chunk alone.
            reach += SkillTreeManager.getVeinDrainRadiusBonus(skillTree);
        }
        float totalDrained = 0f;
        // Reach 1 is passed for the centre, but drainArm returns after the first chunk anyway
        // whenever both steps are zero.
        totalDrained += drainArm(chunkStore, chunkDataStore, worldSeed, now,
                centerChunkX, centerChunkZ, 0, 0, amountNeeded * CENTRE_DRAIN_SHARE, 1);
        for (int[] d : CARDINALS) {
            // Each arm receives its own share and carries any shortfall outward within that arm
            // only. Qi left unmet on one arm is not moved to another arm or to the centre.
            totalDrained += drainArm(chunkStore, chunkDataStore, worldSeed, now,
                    centerChunkX, centerChunkZ, d[0], d[1],
                    amountNeeded * NEIGHBOUR_DRAIN_SHARE, reach);
        }

        if (totalDrained <= 0f) {
            // Zero flow is shown whenever the veins gave nothing, and every effect in the block
            // below, streaks, pact, particles and alignment, is skipped for that tick.
            state.setQiFlowPerSecond(0f);
        }

        if (totalDrained > 0f) {
            // A summoned spirit beast receives a share of the drained qi as xp, optionally
            // taken out of the owner's gain.
            float beastShare = shareToBeast(commandBuffer, ref, totalDrained, playerRef);
            // Example with a 10 percent share and 10 qi drained: the beast gets 1 xp either way.
            // When the config takes the share from the owner, the owner is credited 9; otherwise
            // the owner keeps all 10.
            if (Cultivation.getBeastConfig().get().isMeditationShareTakenFromOwner()) {
                totalDrained = Math.max(0f, totalDrained - beastShare);
            }

            // Later steps use credited, the amount addQi reports, rather than the drained total
            // for the flow rate, the rank-up counter and the pact fill.
            float credited = CultivationManager.addQi(commandBuffer, ref, cultivation, totalDrained, playerRef);

            if (credited > 0f) {
                // The counter grows only with qi actually credited. Rush-risk stability at ritual
                // start is computed from this value.
                cultivation.addMeditatedQiSinceRankUp(credited);
            }
            // Qi actually credited per second this tick.
            state.setQiFlowPerSecond(dt > 0f ? credited / dt : 0f);

            // Solo streak: meditating alone on consecutive days extends the streak, a gap resets it.
            if (partnerRef == null && soloConfig.isSoloCultivationBonusEnabled()) {
                cultivation.setSoloLifetimeMeditationHours(
                        cultivation.getSoloLifetimeMeditationHours() + (dt / 3600f));
                // Dividing epoch milliseconds by 86,400,000 gives a UTC day number, so the streak
                // rolls over at UTC midnight, not at the server's local midnight.
                long todayEpochDay = now / 86_400_000L;
                long lastEpochDay = cultivation.getSoloLastMeditationDayEpoch();
                if (todayEpochDay != lastEpochDay) {
                    // A stored day of 0 is treated as the first meditation, and the streak grows
                    // by one. Example: last day 19000 and today 19001 adds a day, while today
                    // 19003 is a gap of 2 and resets the streak to 1. A negative gap only updates
                    // the stored day.
                    long gapDays = lastEpochDay == 0L ? 1L : todayEpochDay - lastEpochDay;
                    if (gapDays == 1L) {
                        cultivation.setSoloStreakDays(cultivation.getSoloStreakDays() + 1);
                    } else if (gapDays > 1L) {
                        cultivation.setSoloStreakDays(1);
                    }
                    cultivation.setSoloLastMeditationDayEpoch(todayEpochDay);
                }
            }

            // Twin pact: meditating with a partner fills the pact reservoir by a percentage
            // of the credited qi.
            if (partnerRef != null && TwinPactManager.isEnabled()) {
                // The pact reservoir fills only when this player has a beast of their own. Their
                // pact component is created through the command buffer on first use.
                SpiritBeastComponent ownPactBeast = commandBuffer.getComponent(
                        ref, SpiritBeastComponent.getComponentType());
                if (ownPactBeast != null && ownPactBeast.hasBeast()) {
                    SpiritPactComponent ownPact = commandBuffer.getComponent(
                            ref, SpiritPactComponent.getComponentType());
                    if (ownPact == null) {
                        ownPact = new SpiritPactComponent();
                        commandBuffer.putComponent(ref, SpiritPactComponent.getComponentType(), ownPact);
                    }
                    TwinPactManager.PactResult pact = TwinPactManager.resolve(
                            commandBuffer, ref, playerRef, ownPact, ownPactBeast);
                    // A null result means no pact was resolved with the partner, so nothing is
                    // filled and pact time does not grow. Example: a fill percent of 5 with 20 qi
                    // credited adds 1 to the reservoir.
                    if (pact != null) {
                        float fillAmount = credited * (Cultivation.getPartnerConfig().get()
                                .getTwinPactFillPercentOfQiDrawn() / 100f);
                        TwinPactManager.addToReservoir(ownPact, fillAmount,
                                pact.getOwnBeastGlobalLevel(), pact.getPartnerBeastGlobalLevel());
                        ownPact.setPactSeconds(ownPact.getPactSeconds() + dt);
                    }
                }
            }

            // Spawned once per tick that drained anything, at the player's position, independent
            // of the aura toggles.
            ParticleUtil.spawnParticleEffect(QI_GATHERING_PARTICLE_ID, pos, commandBuffer);

            // Technique enlightenment roll, weighted by how much of the requirement was met.
            TechniqueUnlockManager.rollEnlightenment(
                    commandBuffer, ref, playerRef, dt,
                    amountNeeded > 0f ? totalDrained / amountNeeded : 0f);

            // Heavenly dao comprehension accrues per meditation second.
            DaoEnlightenmentManager.gainHeavenly(commandBuffer, ref,
                    Cultivation.getDaoComprehensionConfig().get().getHeavenlyDaoPerMeditationSecond() * dt,
                    playerRef);

            // Called only on ticks that drained qi. The meditation counter, the aura tiers and the
            // terrain and sect intervals that read the counter therefore advance only while the
            // veins yield qi.
            pulseMeditationAura(commandBuffer, ref, state, pos, dt);

            // Yin/yang alignment drifts toward the alignment of the vein under the player.
            DaoConfig daoConfig = Cultivation.getDaoConfig().get();
            // Alignment needs the centre chunk loaded and yin/yang active for the player. If the
            // chunk unloaded since the callout check, the shift is skipped for this tick.
            if (daoConfig.isDaoEnabled() && calloutChunkRef != null && calloutChunkRef.isValid()
                    && DaoManager.isYinYangActive(cultivation)) {
                // The same vein as the callout. Its evil-aligned flag becomes the direction of the
                // alignment shift.
                SpiritVeinComponent alignmentVein = SpiritVeinManager.getOrCreateVein(
                        chunkDataStore, calloutChunkRef, calloutChunkIndex, worldSeed);
                if (dao == null) {
                    dao = DaoManager.getOrCreate(commandBuffer, ref);
                }
                RaceConfig raceConfig = Cultivation.getRaceConfig(
                        CultivationManager.getRace(commandBuffer, ref));
                // Passes the per-tick shift, whether the vein is evil-aligned, and the yin bias
                // percent of the player's race from its config.
                DaoManager.shiftAlignment(commandBuffer, ref, dao,
                        daoConfig.getMeditationAlignmentShiftPerTick(),
                        alignmentVein.isEvilAligned(), raceConfig.getQiAlignmentYinBiasPercent());
                if (partnerRef != null) {
                    // A present partner replaces the solo stabilisation. The two never both run in
                    // one tick.
                    PartnerManager.converge(commandBuffer, ref, dao, cultivation, partnerRef);
                } else if (soloConfig.isSoloCultivationBonusEnabled()
                        && soloConfig.isPartnerConvergenceEnabled()) {
                    // Solo meditation stabilizes the alignment toward balance, at a fraction
                    // of the partner convergence rate.
                    float soloShift = soloConfig.getPartnerConvergenceShiftPerTick()
                            * soloConfig.getSoloAlignmentStabilizationFraction();
                    // Example: a partner rate of 2 with a stabilisation fraction of 0.25 gives 0.5
                    // per tick. A zero fraction or rate skips the shift.
                    if (soloShift > 0f) {
                        // Yin under 50 shifts toward yin and otherwise toward yang, so the drift
                        // points toward an even split from either side.
                        boolean towardYin = dao.getYinPercent() < 50f;
                        RaceConfig soloRaceConfig = Cultivation.getRaceConfig(
                                CultivationManager.getRace(commandBuffer, ref));
                        DaoManager.shiftAlignment(commandBuffer, ref, dao, soloShift,
                                towardYin, soloRaceConfig.getQiAlignmentYinBiasPercent());
                    }
                }
                // Runs after any shift or convergence, so the path reflects this tick's final
                // alignment.
                DaoManager.refreshPath(dao, cultivation, playerRef);
            }
        }
    }

    /**
     * Drains up to {@code share} qi along one arm (or from the centre chunk when both steps are 0),
     * regenerating each vein first. Returns the amount drained.
     */
    private static float drainArm(@Nonnull ChunkStore chunkStore, @Nonnull Store<ChunkStore> chunkDataStore,
                                  long worldSeed, long now, int centerX, int centerZ, int dx, int dz,
                                  float share, int reach) {
        // A zero or negative share skips the arm without reading any chunk.
        if (share <= 0f) {
            return 0f;
        }
        float drained = 0f;
        // An arm walks outward up to `reach` chunks, moving any unfilled requirement onto the next chunk.
        for (int step = (dx == 0 && dz == 0) ? 0 : 1; step <= reach; step++) {
            // Only the still-unmet part is requested at each chunk. Example with reach 3 and a
            // share of 1: step 1 yields 0.4, step 2 is unloaded and skipped, and step 3 is asked
            // for 0.6.
            float remaining = share - drained;
            if (remaining <= 0f) {
                break;
            }
            long index = ChunkUtil.indexChunk(centerX + dx * step, centerZ + dz * step);
            // An unloaded chunk is skipped but still uses up one step of reach, so gaps shorten
            // how far an arm can pull.
            Ref<ChunkStore> tileRef = chunkStore.getChunkReference(index);
            if (tileRef == null || !tileRef.isValid()) {
                continue; // unloaded chunk - try the next one out
            }
            SpiritVeinComponent vein = SpiritVeinManager.getOrCreateVein(chunkDataStore, tileRef, index, worldSeed);
            // Regenerating before draining brings the vein up to date for the time elapsed since
            // it was last touched, using the tick's shared timestamp.
            SpiritVeinManager.regenerate(vein, now);
            // The reclusive multiplier is passed to drain separately from the amount still needed.
            float extractionMultiplier = ReclusiveManager.isEnabled()
                    ? ReclusiveManager.getVeinDrainMultiplier() : 1f;
            // The amount drain reports is added to drained. The next step then asks only for what
            // is still missing.
            drained += SpiritVeinManager.drain(vein, remaining, extractionMultiplier);
            if (dx == 0 && dz == 0) {
                // Steps of (0, 0) would address the same chunk on every pass, so the centre stops
                // after one read.
                return drained; // the centre draws only from its own chunk
            }
        }
        return drained;
    }

    /**
     * Gives the summoned spirit beast its share of the drained qi as xp and returns that share;
     * 0 when beasts are disabled, no beast is summoned, or the share is not positive.
     */
    private static float shareToBeast(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref,
                                      float drained, PlayerRef playerRef) {
        // When beasts are disabled, the share is 0 and the owner keeps the full amount even if the
        // config takes the share from the owner.
        if (!BeastManager.isEnabled()) {
            return 0f;
        }
        SpiritBeastComponent beast = commandBuffer.getComponent(ref,
                SpiritBeastComponent.getComponentType());
        // A beast that exists but is not summoned earns nothing from meditation.
        if (beast == null || !beast.hasBeast() || !beast.isSummoned()) {
            return 0f; // no beast, or not summoned
        }
        // Example: a 20 percent share of 5 drained qi is 1, given to the beast as xp and returned
        // to the caller.
        float share = drained * (Cultivation.getBeastConfig().get().getMeditationQiSharePercent() / 100f);
        if (share <= 0f) {
            return 0f;
        }
        BeastManager.addXp(commandBuffer, ref, beast, share, playerRef);
        return share;
    }

    /** Seconds between tribulation strikes for a ritual lasting {@code requiredSeconds}. */
    private static float tribulationIntervalSeconds(CommandBuffer<EntityStore> commandBuffer,
                                                    Ref<EntityStore> ref,
                                                    BreakthroughConfig config,
                                                    float requiredSeconds) {
        // The strike interval comes from CultivationManager with the ritual length. Breakthrough
        // and advancement use it; refinement reads the config interval directly.
        return CultivationManager.getTribulationStrikeIntervalSeconds(
                commandBuffer, ref, config, requiredSeconds);
    }

    /**
     * Adds the tick to the meditation counter and, on the first tick and then every
     * {@link #MEDITATION_AURA_PULSE_INTERVAL_SECONDS}, spawns the aura particle of the tier
     * reached by the meditation time.
     */
    private static void pulseMeditationAura(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                            @Nonnull Ref<EntityStore> ref,
                                            @Nonnull CultivationStateComponent state,
                                            @Nonnull Vector3d pos,
                                            float dt) {
        // With the aura disabled globally, the method returns before the counter is updated, so
        // meditation seconds stop growing and the terrain and sect affinity intervals no longer
        // fire.
        if (!Cultivation.getCultivationConfig().get().isAuraEnabled()) {
            return;
        }
        // Per-player opt-out.
        CultivationSettingsComponent settings = commandBuffer.getComponent(
                ref, CultivationSettingsComponent.getComponentType());
        // A missing settings component counts as opted in. Opting out also stops the meditation
        // counter for that player.
        if (settings != null && !settings.isAuraEnabled()) {
            return;
        }
        float before = state.getMeditationSeconds();
        float after = state.addMeditationSeconds(dt);
        // A counter still at zero marks the first gathering tick, so the aura shows at once
        // instead of after the first 3-second interval.
        boolean firstPulse = before <= 0f;
        // Example with the 3 s interval: a counter going from 2.9 to 3.4 crosses one interval and
        // pulses, while 3.4 to 4.1 does not.
        if (!firstPulse && !crossedInterval(before, after, MEDITATION_AURA_PULSE_INTERVAL_SECONDS)) {
            return;
        }
        int tier = 0;
        // The tiers are scanned from highest to lowest, taking the first threshold met. Example:
        // 200 s gives tier 2 and 60 s gives tier 1. Tier 0 starts at 0, so the loop always finds a
        // tier.
        for (int i = MEDITATION_AURA_TIER_SECONDS.length - 1; i >= 0; i--) {
            if (after >= MEDITATION_AURA_TIER_SECONDS[i]) {
                tier = i;
                break;
            }
        }
        ParticleUtil.spawnParticleEffect(meditationAuraParticleId(commandBuffer, ref, tier), pos, commandBuffer);
    }

    /** Keeps the tribulation storm around the player alive for a few more meditation ticks. */
    private static void pulseTribulationStorm(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                              @Nonnull Ref<EntityStore> ref,
                                              @Nonnull PlayerRef playerRef,
                                              @Nonnull CultivationComponent cultivation,
                                              @Nonnull CultivationStateComponent state,
                                              @Nonnull Vector3d pos,
                                              @Nonnull BreakthroughConfig config) {
        // A disabled storm or an offline player skips the pulse, and the storm then lapses when
        // its TTL runs out.
        if (!config.isTribulationStormEnabled() || !playerRef.isValid()) {
            return;
        }
        // The world comes from the store's external data rather than the player, and its name keys
        // the storm.
        World world = commandBuffer.getStore().getExternalData().getWorld();
        if (world == null) {
            return;
        }
        float tickSeconds = Cultivation.getSpiritVeinConfig().get().getMeditationTickIntervalSeconds();
        long ttl = Math.max(TRIBULATION_STORM_MIN_TTL_MILLIS,
                (long) (tickSeconds * TRIBULATION_STORM_TTL_TICKS * 1000f));
        // The tier follows the effective realm, while strike damage elsewhere uses the base realm
        // ordinal.
        TribulationTier tier = TribulationTier.forRealm(
                CultivationManager.getEffectiveRealm(commandBuffer, ref, cultivation));
        // The storm is keyed by the player's UUID, and endTribulationStorm ends it with that UUID.
        // The current omen is passed on every pulse.
        TribulationStormManager.pulse(playerRef.getUuid(), world.getName(), pos,
                config.getTribulationStormRadius(), ttl, tier, state.getTribulationOmen());
    }

    /**
     * On the first tick of a ritual, decides whether the tribulation rides a storm omen: the
     * natural weather is checked against the configured keywords, listeners may change the
     * verdict, and the result is stored on the state and announced.
     */
    private static void pulseStormOmen(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                       @Nonnull Ref<EntityStore> ref,
                                       @Nonnull PlayerRef playerRef,
                                       @Nonnull CultivationStateComponent state,
                                       @Nonnull BreakthroughConfig config,
                                       @Nonnull Vector3d pos,
                                       boolean justStarted,
                                       boolean breakthroughRitual) {
        // Callers pass justStarted, so the omen is decided once per ritual and kept on the state
        // for later ticks.
        if (!justStarted) {
            return;
        }
        // The reset comes before every early return, so a disabled, opt-in-gated or vetoed omen
        // leaves NONE, and a storm from an earlier ritual never carries over.
        state.setTribulationOmen(TribulationOmen.NONE);
        if (!config.isTribulationStormOmenEnabled()) {
            return;
        }
        CultivationSettingsComponent settings = commandBuffer.getComponent(
                ref, CultivationSettingsComponent.getComponentType());
        // A missing settings component counts as not armed.
        boolean armed = settings != null && settings.isStormOmenArmed();
        if (config.isTribulationStormOmenOptInRequired() && !armed) {
            return;
        }
        String naturalWeatherId = naturalWeatherIdForOmen(commandBuffer, ref, config);
        // A weather id that cannot be resolved is null, which never matches, so the natural
        // verdict is no storm.
        boolean naturalStormDetected = matchesStormOmenKeyword(naturalWeatherId,
                config.getTribulationStormOmenWeatherKeywords());
        CultivationEvents.PreTribulationOmenEvent preEvent = new CultivationEvents.PreTribulationOmenEvent(
                ref, playerRef, naturalStormDetected, breakthroughRitual);
        // A veto leaves the omen at NONE and fires no TribulationOmenEvent.
        if (!CultivationEvents.firePreTribulationOmen(preEvent)) {
            return;
        }
        // A listener may turn the natural verdict either way, so a storm can be granted under
        // clear weather or removed during a real storm.
        boolean storm = preEvent.storm();
        if (!storm) {
            // The calm message goes only to armed players, while the omen event fires for everyone
            // who reached this point.
            if (armed && playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.tribulation.playerMsg.omenCalm"));
            }
            CultivationEvents.fireTribulationOmen(new CultivationEvents.TribulationOmenEvent(
                    ref, playerRef, false, breakthroughRitual));
            return;
        }
        state.setTribulationOmen(TribulationOmen.STORM);
        // The opt-in is used up only when the omen actually comes out as a storm and the config
        // says to consume it.
        if (armed && settings != null && config.isTribulationStormOmenConsumeOptIn()) {
            settings.setStormOmenArmed(false);
        }
        if (playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.tribulation.playerMsg.omenStorm"));
        }
        ParticleUtil.spawnParticleEffect(config.getTribulationStormOmenBoltParticle(), pos, commandBuffer);
        CultivationEvents.fireTribulationOmen(new CultivationEvents.TribulationOmenEvent(
                ref, playerRef, true, breakthroughRitual));
    }

    /**
     * The weather id of the player's environment from the world's weather resource (optionally
     * honouring forced weather); {@code null} when it cannot be resolved.
     */
    @Nullable
    private static String naturalWeatherIdForOmen(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                  @Nonnull Ref<EntityStore> ref,
                                                  @Nonnull BreakthroughConfig config) {
        // The tracker supplies the environment id, so a player without one gets no natural
        // weather.
        WeatherTracker tracker = commandBuffer.getComponent(ref, WeatherTracker.getComponentType());
        if (tracker == null) {
            return null;
        }
        ResourceType<EntityStore, WeatherResource> resourceType;
        try {
            // Any failure to obtain the resource type, including errors, yields null rather than
            // aborting the ritual tick.
            resourceType = WeatherResource.getResourceType();
        } catch (Throwable throwable) {
            return null;
        }
        WeatherResource weatherResource = commandBuffer.getStore().getResource(resourceType);
        if (weatherResource == null) {
            return null;
        }
        int index = 0;
        // With forced weather honoured, a forced index other than 0 wins. 0 falls through to the
        // environment's own weather.
        if (config.isTribulationStormOmenHonourForcedWeather()) {
            index = weatherResource.getForcedWeatherIndex();
        }
        if (index == 0) {
            index = weatherResource.getWeatherIndexForEnvironment(tracker.getEnvironmentId());
        }
        // 0 and Integer.MIN_VALUE both count as no resolvable weather.
        if (index == Integer.MIN_VALUE || index == 0) {
            return null;
        }
        Weather weather = Weather.getAssetMap().getAsset(index);
        return weather == null ? null : weather.getId();
    }

    /** Stores the location strength and auspicious timing read at the start of a breakthrough. */
    private static void latchBreakthroughQualitySignals(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                        @Nonnull Ref<EntityStore> ref,
                                                        @Nonnull CultivationComponent cultivation,
                                                        @Nonnull CultivationStateComponent state,
                                                        @Nonnull BreakthroughConfig breakthroughConfig) {
        // Location strength and auspicious timing are captured once when the breakthrough starts,
        // so moving or a change in weather during the ritual does not change them.
        CultivationConfig config = Cultivation.getCultivationConfig().get();
        state.setLatchedLocationStrengthPercent(
                CultivationManager.computeLocationStrengthPercent(commandBuffer, ref));
        String naturalWeatherId = naturalWeatherIdForOmen(commandBuffer, ref, breakthroughConfig);
        state.setLatchedAuspiciousTimingPercent(CultivationManager.computeAuspiciousTimingPercent(
                commandBuffer, ref, cultivation, config, naturalWeatherId));
    }

    /** True when the weather id contains any of the comma-separated keywords, ignoring case. */
    private static boolean matchesStormOmenKeyword(@Nullable String weatherId, @Nullable String keywordsCsv) {
        // Null or blank input on either side means no match, so an empty keyword list disables
        // natural storm detection.
        if (weatherId == null || weatherId.isBlank() || keywordsCsv == null || keywordsCsv.isBlank()) {
            return false;
        }
        String haystack = weatherId.toLowerCase();
        // Matching is a case-insensitive substring test. Example: the keywords "storm, Thunder"
        // match a weather id "Heavy_Storm" through "storm". Empty entries from stray commas are
        // ignored.
        for (String raw : keywordsCsv.split(",")) {
            String keyword = raw.trim().toLowerCase();
            if (!keyword.isEmpty() && haystack.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /** Starts (on the first tick) and keeps alive the tribulation world event and encounter. */
    private static void pulseTribulationWorldEvent(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                   @Nonnull Ref<EntityStore> ref,
                                                   @Nonnull PlayerRef playerRef,
                                                   @Nonnull CultivationComponent cultivation,
                                                   @Nonnull BreakthroughConfig config,
                                                   boolean justStarted) {
        // A disabled world event or an offline player skips both the start and the encounter
        // pulse.
        if (!config.isTribulationWorldEventEnabled() || !playerRef.isValid()) {
            return;
        }
        CultivationRealm effectiveRealm = CultivationManager.getEffectiveRealm(commandBuffer, ref, cultivation);
        // Realms are compared by enum ordinal against the configured minimum index, so reordering
        // the enum changes which realms qualify.
        if (effectiveRealm.ordinal() < config.getTribulationWorldEventMinRealmIndex()) {
            return;
        }
        // The world event begins only on the ritual's first tick. Later ticks only refresh the
        // encounter.
        if (justStarted) {
            TribulationWorldEvent.begin(commandBuffer, playerRef);
        }
        float tickSeconds = Cultivation.getSpiritVeinConfig().get().getMeditationTickIntervalSeconds();
        // Example: a 0.5 s tick gives 1.5 s, raised to the 3 s floor, while a 2 s tick gives 6 s.
        float ttlSeconds = Math.max(3f, tickSeconds * TRIBULATION_STORM_TTL_TICKS);
        TribulationEncounter.pulse(commandBuffer, ref, playerRef, TribulationTier.forRealm(effectiveRealm),
                ttlSeconds);
    }

    /** Ends meditation once a ritual has completed, unless a listener vetoes it. */
    private static void stopMeditationAfterRitual(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                  @Nonnull Ref<EntityStore> ref,
                                                  @Nonnull CultivationStateComponent state,
                                                  @Nullable PlayerRef playerRef,
                                                  @Nullable CultivationComponent cultivation) {
        // Returns quietly when meditation already stopped, so calling this twice does no harm.
        if (!state.isMeditating()) {
            return;
        }
        // A veto keeps the player meditating even though the ritual's own state was already reset
        // by the caller.
        if (!CultivationEvents.firePreMeditationStop(new CultivationEvents.PreMeditationStopEvent(
                ref, playerRef, CultivationEvents.MeditationStopReason.RITUAL_COMPLETE))) {
            return;
        }
        if (cultivation != null) {
            // The streak end is recorded before the meditating flag is cleared.
            CultivationManager.recordMeditationStreakEnd(commandBuffer, ref, cultivation, state);
        }
        state.setMeditating(false);
        // Both the flag and the animation are cleared, and the stop event follows the chat
        // message.
        CultivationManager.setMeditationAnimation(commandBuffer, ref, false);
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.playerMsg.meditationEndedByRitual"));
        }
        CultivationEvents.fireMeditationStop(new CultivationEvents.MeditationStopEvent(
                ref, playerRef, CultivationEvents.MeditationStopReason.RITUAL_COMPLETE));
    }

    /**
     * The storm is ended by UUID only while the player is valid.
     */
    private static void endTribulationStorm(@Nonnull PlayerRef playerRef) {
        if (playerRef.isValid()) {
            TribulationStormManager.end(playerRef.getUuid());
        }
    }

    private static void endTribulationWorldEvent(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                 @Nonnull Ref<EntityStore> ref,
                                                 @Nonnull PlayerRef playerRef,
                                                 @Nonnull TribulationPhase phase) {
        // The phase signal precedes the end so listeners see the outcome first. Both need a valid
        // player.
        if (playerRef.isValid()) {
            TribulationWorldEvent.signal(commandBuffer, ref, playerRef, phase);
            TribulationWorldEvent.end(commandBuffer, playerRef);
        }
        // The encounter ends even when the player is offline, since it is keyed by the entity
        // reference.
        TribulationEncounter.end(commandBuffer, ref);
    }

    /** True when a multiple of {@code intervalSeconds} lies between the two progress values. */
    private static boolean crossedInterval(float progressBefore, float progressAfter, float intervalSeconds) {
        // A zero or negative interval never reports a crossing, which turns off strikes or pulses
        // using that interval.
        if (intervalSeconds <= 0f) {
            return false;
        }
        // Compares the whole intervals elapsed before and after. Example with an interval of 3:
        // 5.9 gives 1 and 6.2 gives 2, so it returns true. A tick spanning two intervals still
        // reports a single crossing.
        return (int) (progressBefore / intervalSeconds) != (int) (progressAfter / intervalSeconds);
    }

    /**
     * Strikes one tribulation bolt at the player: renders the bolt and thunder, lets a ward pill
     * absorb it, otherwise deals the damage and marks the tribulation reward pending.
     */
    private static void strikeTribulation(CommandBuffer<EntityStore> commandBuffer,
                                          Ref<EntityStore> ref,
                                          CultivationStateComponent state,
                                          PlayerRef playerRef,
                                          Vector3d pos,
                                          int realmIndex,
                                          float damagePercent,
                                          BreakthroughConfig config,
                                          boolean breakthroughRitual,
                                          int expectedStrikes) {
        // NaN marks a player with no health stat. The bolt still renders and a ward can still
        // absorb it, but no damage or reward follows.
        float computed = computeTribulationDamage(commandBuffer, ref, realmIndex, damagePercent, config);
        boolean resolved = !Float.isNaN(computed);
        // The alliance reduction runs before listeners see the damage, so the pre-strike event
        // gets the reduced figure.
        if (resolved) {
            computed = applyAllianceTribulationAssist(commandBuffer, playerRef, pos, computed);
        }
        // Listeners receive 0 as the damage when it could not be computed.
        CultivationEvents.PreTribulationStrikeEvent preEvent = new CultivationEvents.PreTribulationStrikeEvent(
                ref, playerRef, resolved ? computed : 0f, breakthroughRitual);
        // A veto suppresses everything: the visuals, the ward, the strike count and the pending
        // reward.
        if (!CultivationEvents.firePreTribulationStrike(preEvent)) {
            return;
        }
        // Listener damage below zero is clamped to 0.
        float amount = Math.max(0f, preEvent.damage());
        CultivationComponent boltCultivation = commandBuffer.getComponent(
                ref, CultivationComponent.getComponentType());
        // The bolt tier follows the effective realm, and a missing cultivation component passes
        // null to the tier lookup.
        TribulationTier tier = TribulationTier.forRealm(boltCultivation == null ? null
                : CultivationManager.getEffectiveRealm(commandBuffer, ref, boltCultivation));
        DaoComponent dao = commandBuffer.getComponent(ref, DaoComponent.getComponentType());
        // The variant is picked from the player's dao, and the config toggle can turn variants
        // off.
        TribulationVariant variant = TribulationVariant.resolve(dao, config.isTribulationVariantsEnabled());
        ParticleUtil.spawnParticleEffect(variant.boltParticleId(tier), pos, commandBuffer);
        int soundIndex = SoundEvent.getAssetMap().getIndex(variant.soundEventId(config));
        // Integer.MIN_VALUE means the sound event is unknown, so the thunder is skipped and the
        // bolt particle still plays.
        if (soundIndex != Integer.MIN_VALUE) {
            // Everyone else hears the thunder in 3D; the struck player hears it directly.
            int ritualIndex = ref.getIndex();
            // The listener filter drops the ritual entity by store index, so the struck player
            // does not hear the 3D thunder on top of the 2D copy sent below.
            SoundUtil.playSoundEvent3d(soundIndex, SoundCategory.SFX, pos.x, pos.y, pos.z,
                    TRIBULATION_THUNDER_VOLUME, TRIBULATION_THUNDER_PITCH,
                    listener -> listener.getIndex() != ritualIndex, commandBuffer);
            if (playerRef.isValid()) {
                SoundUtil.playSoundEvent2dToPlayer(playerRef, soundIndex, SoundCategory.SFX);
            }
        }
        PillEffectComponent pillEffects = commandBuffer.getComponent(
                ref, PillEffectComponent.getComponentType());
        // A ward charge absorbs the strike. The strike still counts toward the first and final
        // signals, but deals no damage and earns no reward.
        if (pillEffects != null && pillEffects.consumeTribulationShieldCharge()) {
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.wardAbsorbed")
                        .param("charges", String.valueOf(pillEffects.getTribulationShieldCharges())));
            }
            if (breakthroughRitual) {
                // Only breakthroughs record that a ward was used during the attempt.
                state.setWardPillUsedThisAttempt(true);
            }
            CultivationEvents.fireTribulationStrike(new CultivationEvents.TribulationStrikeEvent(
                    ref, playerRef, 0f, breakthroughRitual));
            signalTribulationStrike(commandBuffer, ref, state, playerRef, expectedStrikes);
            return;
        }
        // Past this point the damage was resolved. An unresolved strike that no ward absorbed
        // fires no strike event and is not counted.
        if (!resolved) {
            return;
        }
        // A strike capped to 0 damage still fires its event, counts and marks the reward pending.
        if (amount > 0f) {
            DamageSystems.executeDamage(ref, commandBuffer,
                    new Damage(Damage.NULL_SOURCE, DamageCause.ENVIRONMENT, amount));
        }
        CultivationEvents.fireTribulationStrike(new CultivationEvents.TribulationStrikeEvent(
                ref, playerRef, amount, breakthroughRitual));
        signalTribulationStrike(commandBuffer, ref, state, playerRef, expectedStrikes);
        // The reward is granted at the start of the next tick in awardPendingTribulationReward,
        // after the damage has been applied and the player's survival can be checked.
        state.markTribulationRewardPending(breakthroughRitual);
    }

    /** Counts the strike and signals the first and final strikes to the world event. */
    private static void signalTribulationStrike(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                @Nonnull Ref<EntityStore> ref,
                                                @Nonnull CultivationStateComponent state,
                                                @Nonnull PlayerRef playerRef,
                                                int expectedStrikes) {
        // Whether this is the first strike is read before incrementing, so FIRST_STRIKE is
        // signalled exactly when the index goes from 0 to 1.
        boolean wasFirstStrike = state.getTribulationStrikeIndex() == 0;
        state.incrementTribulationStrikeIndex();
        if (wasFirstStrike) {
            TribulationWorldEvent.signal(commandBuffer, ref, playerRef, TribulationPhase.FIRST_STRIKE);
        }
        // Example: with expectedStrikes 4, the index after the third strike is 3, which meets 4 −
        // 1, so FINAL is signalled from that strike onward. With expectedStrikes 1 the first
        // strike signals both FIRST_STRIKE and FINAL.
        if (state.getTribulationStrikeIndex() >= Math.max(1, expectedStrikes) - 1) {
            TribulationWorldEvent.signal(commandBuffer, ref, playerRef, TribulationPhase.FINAL);
        }
    }

    /**
     * Strike damage as a percentage of max health; capped to leave the player alive when the
     * tribulation is not lethal. {@link Float#NaN} when the player has no health stat.
     */
    private static float computeTribulationDamage(CommandBuffer<EntityStore> commandBuffer,
                                                  Ref<EntityStore> ref,
                                                  int realmIndex,
                                                  float damagePercent,
                                                  BreakthroughConfig config) {
        EntityStatMap statMap = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        if (statMap == null) {
            return Float.NaN;
        }
        EntityStatValue health = statMap.get(DefaultEntityStatTypes.getHealth());
        if (health == null) {
            return Float.NaN;
        }
        // The configured percent is scaled for realm and player by CultivationManager before
        // health is applied.
        float scaledPercent = CultivationManager.getTribulationDamagePercent(
                commandBuffer, ref, realmIndex, damagePercent, config);
        // Example: 100 max health at a scaled 30 percent gives 30 damage.
        float amount = health.getMax() * (scaledPercent / 100f);
        if (!config.isTribulationLethal()) {
            // Example: at 20 health with a minimum of 0, the cap is 19, so 30 becomes 19 and the
            // player survives on 1. At or below min + 1 health the cap is 0.
            float survivableMax = health.get() - health.getMin() - 1f;
            amount = Math.min(amount, Math.max(0f, survivableMax));
        }
        return amount;
    }

    /** Reduces the damage when a member of an allied sect stands within the assist radius. */
    private static float applyAllianceTribulationAssist(CommandBuffer<EntityStore> commandBuffer,
                                                        PlayerRef playerRef,
                                                        Vector3d pos,
                                                        float rawDamage) {
        // With alliances disabled, or a ritualist with no sect, the damage passes through
        // unchanged.
        if (!AllianceManager.isEnabled()) {
            return rawDamage;
        }
        Sect ritualistSect = SectManager.getSectOf(playerRef.getUuid());
        if (ritualistSect == null) {
            return rawDamage;
        }
        AllianceConfig config = Cultivation.getAllianceConfig().get();
        double radius = config.getAllianceTribulationAssistRadiusBlocks();
        // A radius of zero or less turns the assist off.
        if (radius <= 0.0) {
            return rawDamage;
        }
        World world = commandBuffer.getStore().getExternalData().getWorld();
        // Other players must share this world's UUID. Players elsewhere never count, whatever
        // their position.
        UUID worldUuid = world.getWorldConfig().getUuid();
        // The loop returns on the first qualifying ally, so several allies nearby do not stack the
        // reduction.
        for (PlayerRef other : Universe.get().getPlayers()) {
            if (other == null || !other.isValid() || !worldUuid.equals(other.getWorldUuid())
                    || other.getUuid().equals(playerRef.getUuid())) {
                continue;
            }
            Sect otherSect = SectManager.getSectOf(other.getUuid());
            // Members of the ritualist's own sect are skipped. Only members of a different, allied
            // sect can assist.
            if (otherSect == null || otherSect == ritualistSect
                    || !AllianceManager.areAllied(ritualistSect, otherSect)) {
                continue;
            }
            Vector3d otherPos = other.getTransform().getPosition();
            double dx = otherPos.x - pos.x;
            double dz = otherPos.z - pos.z;
            // Distance is horizontal only and compared squared. Example with radius 10: dx 6 and
            // dz 8 give 100, which equals 100 and so counts.
            if (dx * dx + dz * dz <= radius * radius) {
                // The percent is clamped to 0–100. Example: 40 percent turns 30 damage into 18.
                float reductionPercent = Math.max(0f,
                        Math.min(100f, config.getAllianceTribulationDamageReductionPercent()));
                return rawDamage * (1f - reductionPercent / 100f);
            }
        }
        return rawDamage;
    }

    /**
     * Grants the rewards of a survived tribulation strike: a meridian injury roll, karma
     * clearing, heavenly dao, and manual and spirit stone drop rolls (boosted under a storm
     * omen). Nothing is granted when the player has no health stat or is dead.
     */
    private static void awardPendingTribulationReward(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull CultivationStateComponent state,
            @Nonnull PlayerRef playerRef) {
        if (!state.isTribulationRewardPending()) {
            return;
        }
        // The flag is cleared before the survival check, so a player who died from the strike
        // loses that reward permanently.
        state.clearTribulationRewardPending();

        EntityStatMap statMap = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        EntityStatValue health = statMap == null ? null : statMap.get(DefaultEntityStatTypes.getHealth());
        // Health at or below its minimum counts as dead. A missing stat also forfeits the reward.
        if (health == null || health.get() <= health.getMin()) {
            return;
        }

        // Meridian injury roll, weighted by the remaining health fraction.
        if (health.getMax() > 0f) {
            // The injury roll gets the remaining health fraction, for example 15 of 50 gives 0.3.
            // Zero max health skips the roll.
            MeridianInjuryManager.rollTribulationInjury(commandBuffer, ref, playerRef,
                    health.get() / health.getMax());
        }

        // Surviving a tribulation clears karma.
        if (DaoManager.isKarmaEnabled()) {
            DaoComponent dao = commandBuffer.getComponent(ref, DaoComponent.getComponentType());
            if (dao != null && dao.getKarma() > 0f) {
                float before = dao.getKarma();
                DaoManager.clearKarmaForTribulation(dao);
                // The message is sent only when the clearing brought karma to zero, not when it
                // merely reduced it.
                if (playerRef.isValid() && dao.getKarma() <= 0f && before > 0f) {
                    playerRef.sendMessage(Text.of("server.cultivation.karma.playerMsg.settled"));
                }
            }
        }

        DaoEnlightenmentManager.gainHeavenly(commandBuffer, ref,
                Cultivation.getDaoComprehensionConfig().get().getHeavenlyDaoPerTribulationSurvived(),
                playerRef);

        // A storm omen multiplies the drop chances below.
        BreakthroughConfig breakthroughConfig = Cultivation.getBreakthroughConfig().get();
        // The multiplier applies only while omens are enabled and this ritual's omen was STORM.
        // Otherwise the base drop chances are used.
        float lootChanceMultiplier = breakthroughConfig.isTribulationStormOmenEnabled()
                && state.getTribulationOmen() == TribulationOmen.STORM
                ? breakthroughConfig.getTribulationStormOmenLootChanceMultiplier() : 1f;

        // The manual and spirit stone rolls are independent, so one surviving strike can yield
        // both.
        ManualManager.rollAndAward(commandBuffer, ref, playerRef,
                Cultivation.getManualConfig().get().getManualTribulationDropChance()
                        * lootChanceMultiplier,
                "server.cultivation.manual.playerMsg.foundInTribulation");

        DwellingManager.rollSpiritStoneDrop(commandBuffer, ref, playerRef,
                Cultivation.getDwellingConfig().get().getSpiritStoneTribulationDropChance()
                        * lootChanceMultiplier,
                "server.cultivation.dwelling.playerMsg.stoneFromTribulation");
    }

    /**
     * Reward for completing a ritual under a storm omen: lightning affinity, then the first
     * manual from the configured pool whose technique is not yet learned, or spirit stones
     * when no manual could be awarded.
     */
    private static void awardStormOmenRitualReward(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull CultivationComponent cultivation,
            @Nonnull PlayerRef playerRef,
            @Nonnull BreakthroughConfig config) {
        // Lightning affinity is added only when the dao component already exists. This reward does
        // not create one.
        DaoComponent dao = commandBuffer.getComponent(ref, DaoComponent.getComponentType());
        if (dao != null) {
            DaoManager.addAffinityAndDrift(commandBuffer, ref, dao, cultivation, DaoElement.LIGHTNING,
                    config.getTribulationStormOmenLightningAffinity(), playerRef);
        }

        // First pool entry whose technique is not learned yet (or that teaches none).
        TechniqueComponent techniques = TechniqueManager.getOrCreate(commandBuffer, ref);
        String manualId = null;
        // Pool entries are tried in listed order, and the first acceptable one wins, so order sets
        // priority.
        for (String candidate : config.getTribulationStormOmenManualPool().split(",")) {
            String trimmed = candidate.trim();
            if (!trimmed.isEmpty()) {
                ManualRegistry.Manual manual = ManualRegistry.byItemId(trimmed);
                String techniqueId = manual == null ? null : manual.techniqueId();
                // An id unknown to the registry, or a manual with no technique, counts as
                // acceptable, since there is nothing already learned to compare.
                if (techniqueId == null || techniqueId.isEmpty() || !techniques.hasLearned(techniqueId)) {
                    manualId = trimmed;
                    break;
                }
            }
        }

        // If the award fails, the method falls through to spirit stones, just as when no pool
        // entry qualified.
        if (manualId != null && ManualManager.award(commandBuffer, ref, manualId)) {
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.tribulation.playerMsg.omenManual")
                        .param("manual", manualId));
            }
            return;
        }
        // Negative config values become 0. With 0 stones there is no grant and no message.
        int fallbackStones = Math.max(0, config.getTribulationStormOmenFallbackSpiritStones());
        if (fallbackStones > 0 && grantStormOmenSpiritStones(commandBuffer, ref, fallbackStones)
                && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.tribulation.playerMsg.omenSpiritStones")
                    .param("amount", fallbackStones));
        }
    }

    /**
     * Puts the spirit stones into the hotbar, else into storage; returns false when neither took them.
     */
    private static boolean grantStormOmenSpiritStones(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                      @Nonnull Ref<EntityStore> ref,
                                                      int amount) {
        if (amount <= 0) {
            return false;
        }
        // One stack holds the full amount, and it is offered to the hotbar first, then to storage.
        ItemStack stack = new ItemStack("Cultivation_SpiritStone", amount);
        InventoryComponent.Hotbar hotbar = commandBuffer.getComponent(
                ref, InventoryComponent.Hotbar.getComponentType());
        // A false result from the hotbar grant moves on to storage. The stack is not split between
        // the two containers.
        if (hotbar != null && MarketCurrency.grantItem(hotbar.getInventory(), stack)) {
            return true;
        }
        InventoryComponent.Storage storage = commandBuffer.getComponent(
                ref, InventoryComponent.Storage.getComponentType());
        return storage != null && MarketCurrency.grantItem(storage.getInventory(), stack);
    }

    /**
     * The player's current weather id from their {@link WeatherTracker}; {@code null} when the
     * tracker or the weather asset is unavailable.
     */
    @Nullable
    private static String currentWeatherId(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        // Reads the tracker's current weather index, unlike naturalWeatherIdForOmen, which asks
        // the world resource for the environment's weather.
        WeatherTracker tracker = commandBuffer.getComponent(ref,
                WeatherTracker.getComponentType());
        if (tracker == null) {
            return null;
        }
        int weatherIndex = tracker.getWeatherIndex();
        if (weatherIndex == 0) { // 0 = no weather
            return null;
        }
        Weather weather = Weather.getAssetMap().getAsset(weatherIndex);
        return weather == null ? null : weather.getId();
    }

    /**
     * The larger of the player's yin and yang lean fractions when it reaches the Heart-Devil
     * threshold; a negative value when Heart-Devil trials do not apply.
     */
    private static float heartDevilLean(@Nonnull ComponentAccessor<EntityStore> store,
                                        @Nonnull Ref<EntityStore> ref,
                                        @Nonnull CultivationComponent cultivation,
                                        @Nonnull BreakthroughConfig config) {
        // Every negative path returns −1, and callers test for a value of 0 or more, so any
        // disabled setting, inactive yin/yang or missing dao skips the Heart-Devil.
        if (!config.isHeartDevilEnabled()) {
            return -1f;
        }
        if (!DaoManager.isEnabled() || !DaoManager.isYinYangActive(cultivation)) {
            return -1f;
        }
        DaoComponent dao = store.getComponent(ref, DaoComponent.getComponentType());
        if (dao == null) {
            return -1f;
        }
        float yinLean = DaoManager.getYinLeanFraction(dao, cultivation);
        float yangLean = DaoManager.getYangLeanFraction(dao, cultivation);
        float lean = Math.max(yinLean, yangLean);
        // Example with a threshold of 0.6: yin 0.7 and yang 0.1 give 0.7 and qualify, while 0.5 on
        // both sides returns −1.
        return lean >= config.getHeartDevilLeanThreshold() ? lean : -1f;
    }

    /**
     * One Heart-Devil pulse: renders the apparition, shows a torment line, applies the debuff
     * and drains composure scaled by the lean (a clear-mind pill absorbs the drain). Returns
     * {@code true} when composure is exhausted and the player deviates.
     */
    private static boolean strikeHeartDevil(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                            @Nonnull Ref<EntityStore> ref,
                                            @Nonnull CultivationStateComponent state,
                                            @Nonnull PlayerRef playerRef,
                                            @Nonnull Vector3d pos,
                                            float leanFraction,
                                            int pulseIndex,
                                            @Nonnull BreakthroughConfig config,
                                            boolean breakthroughRitual) {
        // Example: a drain of 10 per pulse at a lean of 0.7 becomes 10 × 1.2 = 12. The reclusive
        // multiplier may scale it further before listeners see it.
        float composureDrain = config.getHeartDevilComposureDrainPerPulse() * (0.5f + leanFraction);
        if (ReclusiveManager.isEnabled()) {
            composureDrain *= ReclusiveManager.getTribulationDamageMultiplier();
        }

        CultivationEvents.PreHeartDevilTrialEvent preEvent = new CultivationEvents.PreHeartDevilTrialEvent(
                ref, playerRef, composureDrain, leanFraction, pulseIndex, breakthroughRitual);
        // A veto skips the visuals, the debuff and any composure change, and counts as not
        // deviated.
        if (!CultivationEvents.firePreHeartDevilTrial(preEvent)) {
            return false;
        }
        // Five apparitions in all: one at the player and four three blocks out along the axes.
        ParticleUtil.spawnParticleEffect(HEART_DEVIL_PARTICLE_ID, pos, 0f, 0f, 0f,
                HEART_DEVIL_APPARITION_SCALE, 0f, commandBuffer);
        for (int[] offset : FIRST_PERSON_RING_OFFSETS) {
            ParticleUtil.spawnParticleEffect(HEART_DEVIL_PARTICLE_ID,
                    new Vector3d(pos.x + offset[0], pos.y, pos.z + offset[1]),
                    0f, 0f, 0f, HEART_DEVIL_APPARITION_SCALE, 0f, commandBuffer);
        }
        if (playerRef.isValid()) {
            // The torment line is picked by pulse index so consecutive pulses show different lines.
            String tormentKey = "server.cultivation.heartDevil.torment."
                    + Math.floorMod(pulseIndex, HEART_DEVIL_TORMENT_LINES);
            // The primary title is fixed, and the subtitle cycles through the torment lines by
            // floorMod of the pulse index, so even a negative index maps to 0–3.
            EventTitleUtil.showEventTitleToPlayer(playerRef,
                    Text.of("server.cultivation.heartDevil.title.primary"),
                    Text.of(tormentKey),
                    true);
        }
        // The debuff lands before the clear-mind check, so a player whose drain is absorbed still
        // receives it.
        applyHeartDevilDebuff(commandBuffer, ref, config);

        // The returned composure is reported in the event when a clear-mind charge absorbs the
        // drain.
        float composure = state.armHeartDevilComposure(config.getHeartDevilMaxComposure());
        // A clear-mind charge absorbs this pulse's drain.
        PillEffectComponent pillEffects = commandBuffer.getComponent(
                ref, PillEffectComponent.getComponentType());
        // A clear-mind charge cancels only the composure drain of this pulse. The apparition and
        // debuff have already happened.
        if (pillEffects != null && pillEffects.consumeClearMindCharge()) {
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.heartDevil.playerMsg.clearMind")
                        .param("charges", String.valueOf(pillEffects.getClearMindCharges())));
            }
            CultivationEvents.fireHeartDevilTrial(new CultivationEvents.HeartDevilTrialEvent(
                    ref, playerRef, composure, false, breakthroughRitual));
            return false;
        }
        // The listener's drain is clamped to 0 or more. The player deviates once the remaining
        // composure reaches 0 or below.
        float remaining = state.drainHeartDevilComposure(Math.max(0f, preEvent.composureDrain()));
        boolean deviated = remaining <= 0f;
        CultivationEvents.fireHeartDevilTrial(new CultivationEvents.HeartDevilTrialEvent(
                ref, playerRef, remaining, deviated, breakthroughRitual));
        return deviated;
    }

    /**
     * Applies the configured Heart-Devil debuff effect; does nothing when the effect is blank or
     * unknown or the player has no effect controller.
     */
    private static void applyHeartDevilDebuff(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                              @Nonnull Ref<EntityStore> ref,
                                              @Nonnull BreakthroughConfig config) {
        // A blank effect id turns the debuff off without errors.
        String effectId = config.getHeartDevilDebuffEffect();
        if (effectId == null || effectId.isBlank()) {
            return;
        }
        int effectIndex = EntityEffect.getAssetMap().getIndex(effectId);
        if (effectIndex == Integer.MIN_VALUE) {
            return; // effect not loaded
        }
        EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectIndex);
        EffectControllerComponent controller = commandBuffer.getComponent(
                ref, EffectControllerComponent.getComponentType());
        if (effect != null && controller != null) {
            // EXTEND overlap means repeated pulses lengthen one active debuff instead of stacking
            // copies.
            controller.addEffect(ref, effect, config.getHeartDevilDebuffDurationSeconds(),
                    OverlapBehavior.EXTEND, commandBuffer);
        }
    }

    /**
     * Heart-Devil deviation: demotes a stage when configured (listeners may change it),
     * otherwise takes a percentage of the player's qi.
     */
    private static void failHeartDevil(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                       @Nonnull Ref<EntityStore> ref,
                                       @Nonnull CultivationComponent cultivation,
                                       @Nonnull PlayerRef playerRef,
                                       @Nonnull BreakthroughConfig config,
                                       boolean breakthroughRitual) {
        // The default loss is a share of the qi held when the deviation happens. Example: 200 qi
        // at 25 percent gives 50. Listeners may change it or choose demotion.
        CultivationEvents.PreQiDeviationEvent preEvent = new CultivationEvents.PreQiDeviationEvent(
                ref, playerRef, config.isHeartDevilDeviationDemotes(),
                cultivation.getQi() * (config.getHeartDevilDeviationQiLossPercent() / 100f),
                breakthroughRitual);
        // A vetoed deviation leaves qi and stage alone, but the caller still abandons the ritual.
        if (!CultivationEvents.firePreQiDeviation(preEvent)) {
            return;
        }
        if (playerRef.isValid()) {
            EventTitleUtil.showEventTitleToPlayer(playerRef,
                    Text.of("server.cultivation.heartDevil.title.deviation"),
                    Text.of("server.cultivation.heartDevil.title.deviationSub"),
                    true);
        }
        // Demotion replaces the qi loss, and its event reports 0 lost.
        if (preEvent.demotes()) {
            CultivationManager.demoteStage(commandBuffer, ref, cultivation, playerRef, breakthroughRitual);
            CultivationEvents.fireQiDeviation(new CultivationEvents.QiDeviationEvent(
                    ref, playerRef, true, 0f, breakthroughRitual));
            return;
        }
        float qiDeviationLoss = Math.max(0f, preEvent.qiLoss());
        // The loss is clamped twice, so a listener's oversized value empties qi to 0 rather than
        // below.
        cultivation.setQi(Math.max(0f, cultivation.getQi() - qiDeviationLoss));
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
        if (playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.heartDevil.playerMsg.deviation")
                    .param("qi", String.valueOf(Math.round(qiDeviationLoss))));
        }
        CultivationEvents.fireQiDeviation(new CultivationEvents.QiDeviationEvent(
                ref, playerRef, false, qiDeviationLoss, breakthroughRitual));
    }

    /**
     * Tells the player at ritual start how likely a rushed-foundation deviation is; says nothing
     * when the chance is zero or the risk is disabled.
     */
    private static void announceRushRiskAtRitualStart(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
            @Nonnull CultivationComponent cultivation, boolean advancementRitual) {
        // Nothing is announced when the risk system is off or, for advancement, when rush risk
        // does not apply to advancement.
        QiDeviationConfig deviationConfig = Cultivation.getQiDeviationConfig().get();
        if (!QiDeviationRiskManager.isEnabled(deviationConfig)) {
            return;
        }
        if (advancementRitual && !deviationConfig.isDeviationRushOnAdvancement()) {
            return;
        }
        float qiRequired = CultivationManager.getQiRequiredForNext(commandBuffer, ref, cultivation);
        // Stability compares the qi meditated since the last rank-up with what the next rank
        // requires.
        float stability = QiDeviationRiskManager.getStability(
                cultivation.getMeditatedQiSinceRankUp(), qiRequired, deviationConfig);
        // The risk uses the base realm ordinal, not the effective realm.
        float riskChance = QiDeviationRiskManager.getRiskChance(
                stability, cultivation.getRealm().ordinal(), deviationConfig);
        if (riskChance <= 0f) {
            return;
        }
        // The chance is a fraction shown as a rounded percent. Example: 0.125 becomes 13.
        playerRef.sendMessage(Text.of("server.cultivation.deviation.playerMsg.rushRiskAtStart")
                .param("percent", String.valueOf(Math.round(riskChance * 100f))));
    }

    /**
     * Rushed-foundation deviation at ritual completion: demotes a stage when backsliding is
     * enabled, otherwise takes a percentage of the player's qi.
     */
    private static void failQiDeviationRush(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                            @Nonnull Ref<EntityStore> ref,
                                            @Nonnull CultivationComponent cultivation,
                                            @Nonnull PlayerRef playerRef,
                                            @Nonnull QiDeviationConfig deviationConfig,
                                            boolean breakthroughRitual) {
        if (playerRef.isValid()) {
            EventTitleUtil.showEventTitleToPlayer(playerRef,
                    Text.of("server.cultivation.heartDevil.title.deviation"),
                    Text.of("server.cultivation.deviation.title.rushSub"),
                    true);
        }
        // With backsliding enabled, the player loses a stage instead of qi, and the event reports
        // 0 loss.
        if (deviationConfig.isDeviationRushBackslideEnabled()) {
            CultivationManager.demoteStage(commandBuffer, ref, cultivation, playerRef, breakthroughRitual);
            CultivationEvents.fireQiDeviation(new CultivationEvents.QiDeviationEvent(
                    ref, playerRef, true, 0f, breakthroughRitual));
            return;
        }
        // Example: 300 qi at a 20 percent rush loss takes 60.
        float qiLoss = Math.max(0f, cultivation.getQi() * (deviationConfig.getDeviationRushQiLossPercent() / 100f));
        cultivation.setQi(Math.max(0f, cultivation.getQi() - qiLoss));
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
        if (playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.deviation.playerMsg.rushDeviation")
                    .param("qi", String.valueOf(Math.round(qiLoss))));
        }
        CultivationEvents.fireQiDeviation(new CultivationEvents.QiDeviationEvent(
                ref, playerRef, false, qiLoss, breakthroughRitual));
    }

    /**
     * Ritual gate: regenerates the vein of the player's chunk and requires it to hold at least
     * {@code requiredQi}. A blocked ritual messages the player once per change of reason
     * (vein too weak to ever hold it, or currently depleted). Admin bypass always passes.
     */
    private static boolean ritualVeinReady(@Nonnull ChunkStore chunkStore,
                                           @Nonnull Store<ChunkStore> chunkDataStore,
                                           long worldSeed, long now,
                                           int centerChunkX, int centerChunkZ,
                                           float requiredQi,
                                           @Nonnull CultivationStateComponent state,
                                           @Nonnull PlayerRef playerRef,
                                           @Nonnull String tooWeakKey,
                                           @Nonnull String depletedKey) {
        // Admins pass without any vein read and have any stale notice cleared, so a message
        // appears again once they stop bypassing.
        if (AdminBypass.isActive(playerRef)) {
            state.setVeinBlockNotice(0);
            return true;
        }
        long centerChunkIndex = ChunkUtil.indexChunk(centerChunkX, centerChunkZ);
        Ref<ChunkStore> centerChunkRef = chunkStore.getChunkReference(centerChunkIndex);
        if (centerChunkRef != null && centerChunkRef.isValid()) {
            SpiritVeinComponent centerVein = SpiritVeinManager.getOrCreateVein(
                    chunkDataStore, centerChunkRef, centerChunkIndex, worldSeed);
            // Regeneration runs before the check, so a vein refilled since it was last touched
            // counts its current qi.
            SpiritVeinManager.regenerate(centerVein, now);

            // The gate only reads the vein; the ritual tick does not drain it here.
            if (centerVein.getQi() >= requiredQi) {
                state.setVeinBlockNotice(0);
                return true;
            }

            // Notice 1 = too weak, 2 = depleted; message only when the notice changes.
            boolean tooWeak = centerVein.getMaxQi() < requiredQi;
            int notice = tooWeak ? 1 : 2;
            // Messages go out only when the notice changes. A pass resets it to 0, so every new
            // block is announced once.
            if (state.getVeinBlockNotice() != notice) {
                state.setVeinBlockNotice(notice);
                if (playerRef.isValid()) {
                    playerRef.sendMessage(Text.of(tooWeak ? tooWeakKey : depletedKey)
                            .param("qi", String.valueOf(Math.round(centerVein.getQi())))
                            .param("required", String.valueOf(Math.round(requiredQi))));
                }
            }
            return false;
        }
        // Chunk not loaded: blocked this tick.
        return false;
    }

    /**
     * Advances a retreat by dt, rolls its one-time Heart-Devil trial at the configured checkpoint,
     * and completes it when the required time is reached. It is not gated by any vein. Every path
     * ends with a HUD refresh, so the progress display keeps up even on ticks that return early.
     */
    private static void tickRetreatProgress(float dt,
                                            @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                            @Nonnull Ref<EntityStore> ref,
                                            @Nonnull CultivationComponent cultivation,
                                            @Nonnull CultivationStateComponent state,
                                            @Nonnull PlayerRef playerRef,
                                            @Nonnull Vector3d pos) {
        // Read every tick, so disabling retreats takes effect on the next tick of any retreat in
        // progress.
        RetreatConfig config = Cultivation.getRetreatConfig().get();
        // Retreats disabled mid-ritual: drop the progress and stop meditating.
        if (!config.isRetreatEnabled()) {
            state.resetRetreatProgress();
            stopMeditationAfterRitual(commandBuffer, ref, state, playerRef, cultivation);
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.disabledMidRitual"));
            }
            CultivationManager.refreshHud(commandBuffer, ref, cultivation);
            return;
        }

        // Example: a 30-minute retreat needs 1800 seconds. A zero or negative setting becomes 1
        // second.
        float requiredSeconds = Math.max(1f, config.getRetreatDurationMinutes() * 60f);
        float progressBefore = state.getRetreatProgressSeconds();
        float progress = state.addRetreatProgress(dt);

        // One trial at the configured checkpoint: with the configured chance a Heart-Devil pulse
        // strikes, and a deviation interrupts the retreat.
        if (config.isRetreatTrialEnabled() && !state.isRetreatTrialFired()) {
            // The fraction is clamped to 0–1. Example: 1800 × 0.5 gives a checkpoint at 900 s, hit
            // on the tick whose progress crosses it.
            float trialCheck = requiredSeconds * Math.max(0f, Math.min(1f, config.getRetreatTrialCheckFraction()));
            if (progressBefore < trialCheck && progress >= trialCheck) {
                // The trial is marked fired before the chance roll, so a failed roll or a
                // non-qualifying lean never retries later in the same retreat.
                state.markRetreatTrialFired();
                if (playerRef.isValid()) {
                    EventTitleUtil.showEventTitleToPlayer(playerRef,
                            Text.of("server.cultivation.retreat.title.trial"),
                            Text.of("server.cultivation.retreat.title.trialSub"),
                            true);
                }
                if (ThreadLocalRandom.current().nextFloat() < config.getRetreatTrialChance()) {
                    BreakthroughConfig bt = Cultivation.getBreakthroughConfig().get();
                    // With no qualifying lean, the trial title still shows but nothing strikes.
                    float lean = heartDevilLean(commandBuffer, ref, cultivation, bt);
                    if (lean >= 0f) {
                        boolean broke = strikeHeartDevil(commandBuffer, ref, state,
                                playerRef, pos, lean, 0, bt, /*breakthroughRitual=*/false);
                        if (broke) {
                            // A deviation interrupts the retreat through RetreatManager, but this
                            // method does not call stopMeditationAfterRitual.
                            RetreatManager.onInterruptedByDamage(commandBuffer, ref, cultivation, state, playerRef);
                            CultivationManager.refreshHud(commandBuffer, ref, cultivation);
                            return;
                        }
                    }
                }
            }
        }

        if (progress >= requiredSeconds) {
            // Completion runs before meditation stops, so the retreat resolves even if a listener
            // vetoes the stop.
            RetreatManager.complete(commandBuffer, ref, cultivation, state, playerRef);
            stopMeditationAfterRitual(commandBuffer, ref, state, playerRef, cultivation);
        }
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
    }

    /**
     * Gates on the centre vein and starts the ritual on the first tick that passes, latching its
     * start time and quality signals. Each tick it then pulses the omen, storm and world event,
     * advances progress, and on each strike interval runs either a Heart-Devil pulse or a
     * lightning strike. It ends by abandoning on deviation or completing at the required duration.
     * The attempting flag and the progress seconds on the state carry the ritual between ticks.
     */
    private static void tickBreakthroughProgress(float dt,
                                                 @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                 @Nonnull Ref<EntityStore> ref,
                                                 @Nonnull CultivationComponent cultivation,
                                                 @Nonnull CultivationStateComponent state,
                                                 @Nonnull PlayerRef playerRef,
                                                 @Nonnull ChunkStore chunkStore,
                                                 @Nonnull Store<ChunkStore> chunkDataStore,
                                                 long worldSeed,
                                                 long now,
                                                 int centerChunkX,
                                                 int centerChunkZ,
                                                 @Nonnull BreakthroughConfig config,
                                                 @Nonnull Vector3d pos) {
        // The vein of the player's chunk must hold the breakthrough minimum.
        if (!ritualVeinReady(chunkStore, chunkDataStore, worldSeed, now, centerChunkX, centerChunkZ,
                config.getBreakthroughMinChunkQi(), state, playerRef,
                "server.cultivation.playerMsg.breakthroughVeinTooWeak",
                "server.cultivation.playerMsg.breakthroughVeinDepleted")) {
            // A blocked vein freezes progress. The ritual is not abandoned, and the tick after the
            // vein recovers resumes where it stopped.
            return;
        }

        // The attempting flag on the state marks whether the ritual has started. It stays false
        // until a start passes the listener veto.
        boolean justStarted = !state.isBreakthroughAttempting();
        // Listeners may veto the start of the ritual.
        if (justStarted && !CultivationEvents.firePreRitualStart(new CultivationEvents.PreRitualStartEvent(
                ref, playerRef, CultivationEvents.RitualType.BREAKTHROUGH,
                CultivationManager.getBreakthroughDurationSeconds(commandBuffer, ref, cultivation)))) {
            // After a veto the flag stays unset, so the next ready tick asks the listeners again.
            return;
        }
        state.setBreakthroughAttempting(true);
        if (justStarted) {
            // The start time and the quality signals are set only once, before the start event, so
            // listeners of RitualStartEvent can already read them.
            state.setBreakthroughRitualStartMillis(now);
            latchBreakthroughQualitySignals(commandBuffer, ref, cultivation, state, config);
            CultivationEvents.fireRitualStart(new CultivationEvents.RitualStartEvent(
                    ref, playerRef, CultivationEvents.RitualType.BREAKTHROUGH));
        }
        if (justStarted && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.playerMsg.breakthroughStarting"));
            // Announce the trial: a Heart-Devil when the lean qualifies, else the lightning tribulation.
            if (heartDevilLean(commandBuffer, ref, cultivation, config) >= 0f) {
                playerRef.sendMessage(Text.of("server.cultivation.heartDevil.playerMsg.begins"));
            } else if (config.isTribulationEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.playerMsg.tribulationBegins"));
                // The estimate is shown only for the lightning path, as expected strikes and total
                // percent of health.
                CultivationManager.TribulationEstimate estimate = CultivationManager.estimateTribulationOutcome(
                        commandBuffer, ref, cultivation, config);
                playerRef.sendMessage(Text.of("server.cultivation.playerMsg.tribulationEstimate")
                        .param("strikes", estimate.expectedStrikes())
                        .param("percent", Math.round(estimate.totalPercent())));
            }
            ParticleUtil.spawnParticleEffect(
                    breakthroughParticleId(commandBuffer, ref), pos, commandBuffer);
            // The rush risk is announced once at start, using the meditated qi at that moment.
            announceRushRiskAtRitualStart(commandBuffer, ref, playerRef, cultivation, false);
        }

        // Storm omen, storm and world event run only when the ritual faces a trial.
        boolean facesTrial = config.isTribulationEnabled()
                || heartDevilLean(commandBuffer, ref, cultivation, config) >= 0f;
        // The Heart-Devil lean is checked again every tick, so a lean that starts qualifying
        // mid-ritual also brings in the storm and world event.
        if (facesTrial) {
            pulseStormOmen(commandBuffer, ref, playerRef, state, config, pos, justStarted, /*breakthroughRitual=*/true);
            pulseTribulationStorm(commandBuffer, ref, playerRef, cultivation, state, pos, config);
            pulseTribulationWorldEvent(commandBuffer, ref, playerRef, cultivation, config, justStarted);
        }
        float progressBefore = state.getBreakthroughProgressSeconds();
        state.addBreakthroughProgress(dt);
        float progressAfter = state.getBreakthroughProgressSeconds();
        // The start burst already played on the first tick, so the periodic burst skips it and
        // starts from the next 3-second crossing.
        if (!justStarted && crossedInterval(progressBefore, progressAfter, RITUAL_PULSE_INTERVAL_SECONDS)) {
            ParticleUtil.spawnParticleEffect(breakthroughParticleId(commandBuffer, ref), pos, commandBuffer);
        }
        // The required duration is recomputed every tick, so changes to modifiers during the
        // ritual move the finish line.
        float requiredSeconds = CultivationManager.getBreakthroughDurationSeconds(commandBuffer, ref, cultivation);

        // Each strike interval brings a Heart-Devil pulse when the lean qualifies, else a
        // lightning strike when tribulations are enabled.
        float strikeInterval = tribulationIntervalSeconds(commandBuffer, ref, config, requiredSeconds);
        // Both trial kinds use the previous and new progress, so a tick that crosses the interval
        // triggers at most one pulse or strike.
        if (crossedInterval(progressBefore, progressAfter, strikeInterval)) {
            float lean = heartDevilLean(commandBuffer, ref, cultivation, config);
            if (lean >= 0f) {
                // Example: progress 25 with an interval of 10 gives pulse index 2, the third
                // torment line.
                int pulseIndex = (int) (state.getBreakthroughProgressSeconds() / strikeInterval);
                boolean deviated = strikeHeartDevil(commandBuffer, ref, state, playerRef,
                        pos, lean, pulseIndex, config, /*breakthroughRitual=*/true);
                if (deviated) {
                    // On deviation the order is penalty, affliction, injury roll, then
                    // abandonment. The storm and world event then end as BROKEN, and meditation is
                    // not stopped.
                    failHeartDevil(commandBuffer, ref, cultivation, playerRef, config, /*breakthroughRitual=*/true);
                    QiDeviationManager.afflict(commandBuffer, ref, playerRef, /*breakthroughRitual=*/true);
                    MeridianInjuryManager.rollHeartDevilInjury(commandBuffer, ref, playerRef);
                    CultivationManager.abandonBreakthroughRitual(commandBuffer, ref, state);
                    endTribulationStorm(playerRef);
                    endTribulationWorldEvent(commandBuffer, ref, playerRef, TribulationPhase.BROKEN);
                    CultivationManager.refreshHud(commandBuffer, ref, cultivation);
                    return;
                }
            } else if (config.isTribulationEnabled()) {
                // Example: a 60 s ritual with a 20 s interval expects 3 strikes, which sets when
                // FINAL is signalled. A non-positive interval counts as 1.
                int expectedStrikes = strikeInterval > 0f
                        ? Math.max(1, Math.round(requiredSeconds / strikeInterval))
                        : 1;
                // Damage uses the base realm ordinal, while the bolt tier follows the effective
                // realm.
                strikeTribulation(commandBuffer, ref, state, playerRef,
                        pos, cultivation.getRealm().ordinal(),
                        config.getTribulationDamagePercentOfMaxHealth(), config, /*breakthroughRitual=*/true,
                        expectedStrikes);
            }
        }
        if (state.getBreakthroughProgressSeconds() >= requiredSeconds) {
            // A rushed foundation may deviate at completion.
            QiDeviationConfig deviationConfig = Cultivation.getQiDeviationConfig().get();
            // The rush roll comes only at completion, after all strikes, so a rushed foundation
            // may fail a breakthrough that survived its tribulation.
            if (QiDeviationRiskManager.roll(commandBuffer, ref, playerRef, deviationConfig)) {
                failQiDeviationRush(commandBuffer, ref, cultivation, playerRef, deviationConfig, /*breakthroughRitual=*/true);
                QiDeviationManager.afflict(commandBuffer, ref, playerRef, /*breakthroughRitual=*/true,
                        deviationConfig.getDeviationRushAfflictionMultiplier());
                MeridianInjuryManager.rollRushedFoundationInjury(commandBuffer, ref, playerRef);
                CultivationManager.abandonBreakthroughRitual(commandBuffer, ref, state);
                endTribulationStorm(playerRef);
                endTribulationWorldEvent(commandBuffer, ref, playerRef, TribulationPhase.BROKEN);
                CultivationManager.refreshHud(commandBuffer, ref, cultivation);
                return;
            }
            CultivationManager.completeBreakthrough(commandBuffer, ref, cultivation, playerRef);
            // The omen is read before resetBreakthroughProgress, which may clear it, so the storm
            // reward still knows the omen was endured.
            boolean stormOmenEndured = state.getTribulationOmen() == TribulationOmen.STORM;
            state.resetBreakthroughProgress();
            endTribulationStorm(playerRef);
            endTribulationWorldEvent(commandBuffer, ref, playerRef, TribulationPhase.ENDURED);
            CultivationAchievements.onTribulationEndured(commandBuffer, ref, playerRef);
            if (stormOmenEndured) {
                awardStormOmenRitualReward(commandBuffer, ref, cultivation, playerRef, config);
            }
            // Elapsed time is wall-clock from the latched start, so ticks spent blocked by the
            // vein are included. Example: start at 1,000,000 ms and now at 1,090,000 ms gives 90
            // s.
            float elapsedSeconds = (now - state.getBreakthroughRitualStartMillis()) / 1000f;
            CultivationManager.recordBreakthroughCompletion(commandBuffer, ref, cultivation, elapsedSeconds);
            // Meditation stops last, after every reward and record, so a listener veto of the stop
            // cannot undo them.
            stopMeditationAfterRitual(commandBuffer, ref, state, playerRef, cultivation);
        }
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
    }

    /**
     * Mirrors the breakthrough ritual with advancement settings. It latches no quality signals or
     * start time, the Heart-Devil applies only when enabled for advancement, and the rush roll at
     * completion runs only when enabled for advancement. Deviation resets progress directly
     * instead of abandoning through CultivationManager.
     */
    private static void tickAdvancementProgress(float dt,
                                                @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                @Nonnull Ref<EntityStore> ref,
                                                @Nonnull CultivationComponent cultivation,
                                                @Nonnull CultivationStateComponent state,
                                                @Nonnull PlayerRef playerRef,
                                                @Nonnull ChunkStore chunkStore,
                                                @Nonnull Store<ChunkStore> chunkDataStore,
                                                long worldSeed,
                                                long now,
                                                int centerChunkX,
                                                int centerChunkZ,
                                                @Nonnull BreakthroughConfig config,
                                                @Nonnull Vector3d pos) {
        // Same vein gate as breakthrough, with the advancement minimum.
        if (!ritualVeinReady(chunkStore, chunkDataStore, worldSeed, now, centerChunkX, centerChunkZ,
                config.getAdvancementMinChunkQi(), state, playerRef,
                "server.cultivation.playerMsg.advancementVeinTooWeak",
                "server.cultivation.playerMsg.advancementVeinDepleted")) {
            return;
        }

        // The advancement attempting flag is separate from the breakthrough flag, and both persist
        // on the state between ticks.
        boolean justStarted = !state.isAdvancementAttempting();
        // Listeners may veto the start of the ritual.
        if (justStarted && !CultivationEvents.firePreRitualStart(new CultivationEvents.PreRitualStartEvent(
                ref, playerRef, CultivationEvents.RitualType.ADVANCEMENT,
                CultivationManager.getAdvancementDurationSeconds(commandBuffer, ref, cultivation)))) {
            return;
        }
        state.setAdvancementAttempting(true);
        if (justStarted) {
            CultivationEvents.fireRitualStart(new CultivationEvents.RitualStartEvent(
                    ref, playerRef, CultivationEvents.RitualType.ADVANCEMENT));
        }
        if (justStarted && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.playerMsg.advancementStarting"));
            // Both the advancement Heart-Devil setting and a qualifying lean are required.
            // Otherwise the lightning announcement is used when advancement tribulations are on.
            if (config.isHeartDevilOnAdvancement()
                    && heartDevilLean(commandBuffer, ref, cultivation, config) >= 0f) {
                playerRef.sendMessage(Text.of("server.cultivation.heartDevil.playerMsg.begins"));
            } else if (config.isAdvancementTribulationEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.playerMsg.tribulationBegins"));
            }
            ParticleUtil.spawnParticleEffect(
                    advancementParticleId(commandBuffer, ref), pos, commandBuffer);
            announceRushRiskAtRitualStart(commandBuffer, ref, playerRef, cultivation, true);
        }

        // Storm omen, storm and world event run only when the ritual faces a trial.
        boolean facesTrial = config.isAdvancementTribulationEnabled()
                || config.isHeartDevilOnAdvancement()
                && heartDevilLean(commandBuffer, ref, cultivation, config) >= 0f;
        // facesTrial binds as tribulation-enabled OR (Heart-Devil-on-advancement AND lean
        // qualifies), since && takes precedence over ||.
        if (facesTrial) {
            pulseStormOmen(commandBuffer, ref, playerRef, state, config, pos, justStarted, /*breakthroughRitual=*/false);
            pulseTribulationStorm(commandBuffer, ref, playerRef, cultivation, state, pos, config);
            pulseTribulationWorldEvent(commandBuffer, ref, playerRef, cultivation, config, justStarted);
        }
        float progressBefore = state.getAdvancementProgressSeconds();
        state.addAdvancementProgress(dt);
        float progressAfter = state.getAdvancementProgressSeconds();
        if (!justStarted && crossedInterval(progressBefore, progressAfter, RITUAL_PULSE_INTERVAL_SECONDS)) {
            ParticleUtil.spawnParticleEffect(
                    advancementParticleId(commandBuffer, ref), pos, commandBuffer);
        }
        float requiredSeconds = CultivationManager.getAdvancementDurationSeconds(commandBuffer, ref, cultivation);

        float strikeInterval = tribulationIntervalSeconds(commandBuffer, ref, config, requiredSeconds);
        if (crossedInterval(progressBefore, progressAfter, strikeInterval)) {
            // With the advancement Heart-Devil off, the lean is forced to −1, so only lightning
            // can strike.
            float lean = config.isHeartDevilOnAdvancement()
                    ? heartDevilLean(commandBuffer, ref, cultivation, config)
                    : -1f;
            if (lean >= 0f) {
                int pulseIndex = (int) (state.getAdvancementProgressSeconds() / strikeInterval);
                boolean deviated = strikeHeartDevil(commandBuffer, ref, state, playerRef,
                        pos, lean, pulseIndex, config, /*breakthroughRitual=*/false);
                if (deviated) {
                    failHeartDevil(commandBuffer, ref, cultivation, playerRef, config, /*breakthroughRitual=*/false);
                    QiDeviationManager.afflict(commandBuffer, ref, playerRef, /*breakthroughRitual=*/false);
                    MeridianInjuryManager.rollHeartDevilInjury(commandBuffer, ref, playerRef);
                    // Progress is reset directly, with no abandonment call through
                    // CultivationManager as on the breakthrough path.
                    state.resetAdvancementProgress();
                    endTribulationStorm(playerRef);
                    endTribulationWorldEvent(commandBuffer, ref, playerRef, TribulationPhase.BROKEN);
                    CultivationManager.refreshHud(commandBuffer, ref, cultivation);
                    return;
                }
            } else if (config.isAdvancementTribulationEnabled()) {
                int expectedStrikes = strikeInterval > 0f
                        ? Math.max(1, Math.round(requiredSeconds / strikeInterval))
                        : 1;
                strikeTribulation(commandBuffer, ref, state, playerRef,
                        pos, cultivation.getRealm().ordinal(),
                        config.getAdvancementTribulationDamagePercentOfMaxHealth(), config,
                        /*breakthroughRitual=*/false, expectedStrikes);
            }
        }

        if (state.getAdvancementProgressSeconds() >= requiredSeconds) {
            // A rushed foundation may deviate at completion, when enabled for advancement.
            QiDeviationConfig deviationConfig = Cultivation.getQiDeviationConfig().get();
            // The rush check is skipped entirely unless advancement rush is enabled, even when
            // risk is otherwise active.
            if (deviationConfig.isDeviationRushOnAdvancement()
                    && QiDeviationRiskManager.roll(commandBuffer, ref, playerRef, deviationConfig)) {
                failQiDeviationRush(commandBuffer, ref, cultivation, playerRef, deviationConfig, /*breakthroughRitual=*/false);
                QiDeviationManager.afflict(commandBuffer, ref, playerRef, /*breakthroughRitual=*/false,
                        deviationConfig.getDeviationRushAfflictionMultiplier());
                MeridianInjuryManager.rollRushedFoundationInjury(commandBuffer, ref, playerRef);
                state.resetAdvancementProgress();
                endTribulationStorm(playerRef);
                endTribulationWorldEvent(commandBuffer, ref, playerRef, TribulationPhase.BROKEN);
                CultivationManager.refreshHud(commandBuffer, ref, cultivation);
                return;
            }
            CultivationManager.completeAdvancement(commandBuffer, ref, cultivation, playerRef);
            // As for breakthrough, the omen is captured before the reset.
            boolean stormOmenEndured = state.getTribulationOmen() == TribulationOmen.STORM;
            state.resetAdvancementProgress();
            endTribulationStorm(playerRef);
            endTribulationWorldEvent(commandBuffer, ref, playerRef, TribulationPhase.ENDURED);
            CultivationAchievements.onTribulationEndured(commandBuffer, ref, playerRef);
            if (stormOmenEndured) {
                awardStormOmenRitualReward(commandBuffer, ref, cultivation, playerRef, config);
            }
            stopMeditationAfterRitual(commandBuffer, ref, state, playerRef, cultivation);
        }
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
    }

    /**
     * Ticks a running refinement: gated by the vein, accompanied by tribulation strikes, and
     * resolved through {@link #completeRefinement} once the duration of the target tier is reached.
     */
    private static void tickRefinementProgress(float dt,
                                               @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                               @Nonnull Ref<EntityStore> ref,
                                               @Nonnull CultivationComponent cultivation,
                                               @Nonnull CultivationStateComponent state,
                                               @Nonnull PlayerRef playerRef,
                                               @Nonnull ChunkStore chunkStore,
                                               @Nonnull Store<ChunkStore> chunkDataStore,
                                               long worldSeed,
                                               long now,
                                               int centerChunkX,
                                               int centerChunkZ,
                                               @Nonnull Vector3d pos) {
        // The breakthrough config supplies the omen, storm, world event and strike settings for
        // refinement.
        RefinementConfig refinementConfig = Cultivation.getRefinementConfig().get();
        BreakthroughConfig breakthroughConfig = Cultivation.getBreakthroughConfig().get();
        DaoElement element = DaoElement.fromName(state.getRefinementElement());
        // An element name that no longer resolves, or refinement turned off, clears progress
        // silently, with no message and no stop.
        if (element == null || !refinementConfig.isRefinementEnabled()) {
            // Disabled mid-ritual (or an unreadable element): abandon without a fail penalty.
            state.resetRefinementProgress();
            return;
        }
        if (!ritualVeinReady(chunkStore, chunkDataStore, worldSeed, now, centerChunkX, centerChunkZ,
                refinementConfig.getRefinementMinChunkQi(), state, playerRef,
                "server.cultivation.refinement.playerMsg.veinTooWeak",
                "server.cultivation.refinement.playerMsg.veinDepleted")) {
            return;
        }
        // Refinement has no attempting flag, so zero progress marks the start. The omen and world
        // event therefore begin on the first tick that passes the vein gate.
        boolean justStarted = state.getRefinementProgressSeconds() <= 0f;
        // Unlike breakthrough and advancement, the omen, storm and world event run on every gated
        // refinement tick, with no trial condition.
        pulseStormOmen(commandBuffer, ref, playerRef, state, breakthroughConfig, pos, justStarted, /*breakthroughRitual=*/false);
        pulseTribulationStorm(commandBuffer, ref, playerRef, cultivation, state, pos, breakthroughConfig);
        pulseTribulationWorldEvent(commandBuffer, ref, playerRef, cultivation, breakthroughConfig, justStarted);

        float progressBefore = state.getRefinementProgressSeconds();
        state.addRefinementProgress(dt);
        float progressAfter = state.getRefinementProgressSeconds();
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
        // Example: progress moving from 2.5 to 3.5 crosses 3 s and pulses. With dt under 3 the
        // very first tick never pulses.
        if (crossedInterval(progressBefore, progressAfter, RITUAL_PULSE_INTERVAL_SECONDS)) {
            ParticleUtil.spawnParticleEffect(
                    breakthroughParticleId(commandBuffer, ref), pos, commandBuffer);
        }

        // Tribulation strikes at the configured strike interval.
        float refinementRequiredSeconds = RefinementManager.getDurationSeconds(state.getRefinementTargetTier());
        // The configured strike interval is used as is, and the expected strike count is derived
        // from the duration of the target tier.
        if (crossedInterval(progressBefore, progressAfter,
                breakthroughConfig.getTribulationStrikeIntervalSeconds())) {
            float refinementStrikeInterval = breakthroughConfig.getTribulationStrikeIntervalSeconds();
            // Example: a 90 s tier with a 30 s interval expects 3 strikes. A non-positive interval
            // counts as 1.
            int expectedStrikes = refinementStrikeInterval > 0f
                    ? Math.max(1, Math.round(refinementRequiredSeconds / refinementStrikeInterval))
                    : 1;
            strikeTribulation(commandBuffer, ref, state, playerRef,
                    pos, cultivation.getRealm().ordinal(),
                    refinementConfig.getRefinementTribulationDamagePercentOfMaxHealth(), breakthroughConfig, /*breakthroughRitual=*/false,
                    expectedStrikes);
        }

        // Until the tier duration is reached, the tick ends after progress and any strike.
        if (state.getRefinementProgressSeconds() < refinementRequiredSeconds) {
            return;
        }

        completeRefinement(commandBuffer, ref, state, playerRef, element, refinementConfig);
        // Read after completeRefinement and before the reset. The reset and the ENDURED ending run
        // whatever the outcome, including a lost or swapped item or a vetoed completion.
        boolean stormOmenEndured = state.getTribulationOmen() == TribulationOmen.STORM;
        // The attempt is resolved whatever the outcome - reset it and end the tribulation.
        state.resetRefinementProgress();
        endTribulationStorm(playerRef);
        endTribulationWorldEvent(commandBuffer, ref, playerRef, TribulationPhase.ENDURED);
        CultivationAchievements.onTribulationEndured(commandBuffer, ref, playerRef);
        if (stormOmenEndured) {
            awardStormOmenRitualReward(commandBuffer, ref, cultivation, playerRef, breakthroughConfig);
        }
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
    }

    /**
     * Resolves a completed refinement: re-locates the held item, checks it still matches the
     * target tier, then rolls the success chance. Success refines the item; a failure destroys
     * it when configured, otherwise applies the failure demotion.
     */
    private static void completeRefinement(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nonnull CultivationStateComponent state,
                                           @Nonnull PlayerRef playerRef,
                                           @Nonnull DaoElement element,
                                           @Nonnull RefinementConfig refinementConfig) {
        // The held item is located again at completion, so the stack refined is the one in hand
        // now, not one remembered from the start.
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(commandBuffer, ref);
        if (held == null) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.weaponLost"));
            return;
        }

        // The held item must still refine to the tier captured at start; otherwise it was swapped.
        int targetTier = state.getRefinementTargetTier();
        // The target tier was captured at start. If the item in hand would now refine to a
        // different tier, it is treated as swapped and nothing is changed.
        if (RefinementManager.getTargetTier(held.stack(), element) != targetTier) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.weaponSwapped"));
            return;
        }

        ItemEvents.PreRefinementCompleteEvent preEvent = new ItemEvents.PreRefinementCompleteEvent(
                ref, playerRef, element, targetTier, RefinementManager.getSuccessChance(targetTier));
        // A veto leaves the item untouched, but the caller still resets progress, so the attempt
        // is spent.
        if (!ItemEvents.firePreRefinementComplete(preEvent)) {
            return;
        }

        // The success chance comes from the pre-event, so listeners can raise or lower it.
        // Example: at 0.6, a roll below 0.6 succeeds.
        if (ThreadLocalRandom.current().nextFloat() < preEvent.successChance()) {
            ItemStack refined = RefinementManager.applySuccess(held.stack(), element, targetTier);
            // The current stack is passed along with the replacement, so the slot is expected to
            // still hold it.
            held.container().replaceItemStackInSlot(held.slot(), held.stack(), refined);
            ParticleUtil.spawnParticleEffect(
                    breakthroughParticleId(commandBuffer, ref), positionOf(commandBuffer, ref), commandBuffer);
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.success")
                    .param("element", Text.of(element.getTranslationKey()))
                    .param("tier", RefinementManager.getTierNumeral(targetTier)));
            fireRefinementComplete(ref, playerRef, element, targetTier,
                    ItemEvents.RefinementOutcome.SUCCESS, refined);
            return;
        }

        // Destroy-on-fail removes the item outright and skips the demotion path.
        if (refinementConfig.isRefinementDestroyOnFail()) {
            held.container().removeItemStackFromSlot(held.slot());
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.destroyed"));
            fireRefinementComplete(ref, playerRef, element, targetTier,
                    ItemEvents.RefinementOutcome.DESTROYED, null);
            return;
        }

        // Non-destructive failure: the item may lose refinement tiers.
        ItemStack after = RefinementManager.applyFailure(held.stack(), targetTier);
        // Reference equality marks a failure that changed nothing, so the slot is not rewritten
        // and the plain failure message is sent.
        if (after == held.stack()) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.failed"));
            fireRefinementComplete(ref, playerRef, element, targetTier,
                    ItemEvents.RefinementOutcome.FAILED, after);
            return;
        }
        held.container().replaceItemStackInSlot(held.slot(), held.stack(), after);
        int remainingTier = RefinementManager.getTier(after);
        // A remaining tier of 0 or less means all refinement was stripped. Otherwise the demoted
        // tier is shown.
        if (remainingTier <= 0) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.failedStripped"));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.failedDemoted")
                    .param("tier", RefinementManager.getTierNumeral(remainingTier)));
        }
        fireRefinementComplete(ref, playerRef, element, targetTier,
                ItemEvents.RefinementOutcome.DEMOTED, after);
    }

    /** Publishes the {@link ItemEvents.RefinementCompleteEvent} with the outcome and resulting stack. */
    private static void fireRefinementComplete(@Nonnull Ref<EntityStore> ref,
                                               @Nonnull PlayerRef playerRef,
                                               @Nonnull DaoElement element,
                                               int targetTier,
                                               @Nonnull ItemEvents.RefinementOutcome outcome,
                                               @Nullable ItemStack stack) {
        // Every outcome publishes through this one helper. The stack is null only for DESTROYED.
        ItemEvents.fireRefinementComplete(new ItemEvents.RefinementCompleteEvent(
                ref, playerRef, element, targetTier, outcome, stack));
    }

    /**
     * Ticks a running beast evolution: gated by the vein, accumulates progress toward
     * {@link BeastEvolutionManager#getDurationSeconds} and resolves it through
     * {@link #completeBeastEvolution}.
     */
    private static void tickBeastEvolutionProgress(float dt,
                                                   @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                   @Nonnull Ref<EntityStore> ref,
                                                   @Nonnull CultivationComponent cultivation,
                                                   @Nonnull CultivationStateComponent state,
                                                   @Nonnull PlayerRef playerRef,
                                                   @Nonnull ChunkStore chunkStore,
                                                   @Nonnull Store<ChunkStore> chunkDataStore,
                                                   long worldSeed,
                                                   long now,
                                                   int centerChunkX,
                                                   int centerChunkZ,
                                                   @Nonnull Vector3d pos) {
        // The beast and its target species are checked every tick, so releasing the beast or an
        // unknown target cancels the evolution without penalty.
        SpiritBeastComponent beast = commandBuffer.getComponent(
                ref, SpiritBeastComponent.getComponentType());
        BeastSpecies target = BeastRegistry.get(state.getBeastEvolutionTargetRoleId());
        if (beast == null || !beast.hasBeast() || target == null
                || !BeastEvolutionManager.isEnabled()) {
            // Beast gone, unknown target, or evolution disabled: abandon without a fail penalty.
            state.resetBeastEvolutionProgress();
            return;
        }
        // Vein-gated like the other rituals, using the beast config's minimum chunk qi.
        if (!ritualVeinReady(chunkStore, chunkDataStore, worldSeed, now, centerChunkX, centerChunkZ,
                Cultivation.getBeastConfig().get().getEvolutionMinChunkQi(),
                state, playerRef,
                "server.cultivation.beast.evolve.playerMsg.veinTooWeak",
                "server.cultivation.beast.evolve.playerMsg.veinDepleted")) {
            return;
        }

        float progressBefore = state.getBeastEvolutionProgressSeconds();
        state.addBeastEvolutionProgress(dt);
        float progressAfter = state.getBeastEvolutionProgressSeconds();
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
        // Pulses use the breakthrough aura particle, every 3 s of evolution progress.
        if (crossedInterval(progressBefore, progressAfter, RITUAL_PULSE_INTERVAL_SECONDS)) {
            ParticleUtil.spawnParticleEffect(
                    breakthroughParticleId(commandBuffer, ref), pos, commandBuffer);
        }

        // The duration comes from BeastEvolutionManager and is the same for every target species.
        if (state.getBeastEvolutionProgressSeconds() < BeastEvolutionManager.getDurationSeconds()) {
            return;
        }

        completeBeastEvolution(commandBuffer, ref, state, playerRef, beast, target);
        // Progress is reset after any outcome, so a failed evolution must be started again.
        state.resetBeastEvolutionProgress();
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
    }

    /**
     * Resolves a completed beast evolution: on success the beast is dismissed and evolved into
     * the target species; on failure it may be demoted.
     */
    private static void completeBeastEvolution(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                               @Nonnull Ref<EntityStore> ref,
                                               @Nonnull CultivationStateComponent state,
                                               @Nonnull PlayerRef playerRef,
                                               @Nonnull SpiritBeastComponent beast,
                                               @Nonnull BeastSpecies target) {
        // A beast whose current species cannot be resolved ends the attempt with no roll, no event
        // and no message.
        BeastSpecies from = BeastManager.getSpecies(beast);
        if (from == null) {
            state.resetBeastEvolutionProgress();
            return;
        }

        // The success chance is read from the state rather than computed here.
        if (ThreadLocalRandom.current().nextFloat() < state.getBeastEvolutionSuccessChance()) {
            // The beast is dismissed before the evolution is applied.
            BeastManager.dismiss(commandBuffer, beast);
            BeastEvolutionManager.applySuccess(beast, target);
            ParticleUtil.spawnParticleEffect(
                    breakthroughParticleId(commandBuffer, ref), positionOf(commandBuffer, ref), commandBuffer);
            playerRef.sendMessage(Text.of("server.cultivation.beast.evolve.playerMsg.success")
                    .param("from", Text.of(from.getTranslationKey()))
                    .param("beast", Text.of(target.getTranslationKey())));
            BeastEvents.fireBeastEvolve(new BeastEvents.BeastEvolveEvent(
                    ref, playerRef, beast, from, target, true));
            return;
        }

        // The return value says whether the failure demoted the beast, which picks the message.
        // The realm and stage shown are those after the failure.
        boolean demoted = BeastEvolutionManager.applyFailure(beast);
        playerRef.sendMessage(Text.of(demoted
                        ? "server.cultivation.beast.evolve.playerMsg.failedDemoted"
                        : "server.cultivation.beast.evolve.playerMsg.failed")
                .param("beast", BeastManager.nameOf(beast))
                .param("realm", Text.of(beast.getRealm().getTranslationKey()))
                .param("stage", Text.of(beast.getStage().getTranslationKey())));
        BeastEvents.fireBeastEvolve(new BeastEvents.BeastEvolveEvent(
                ref, playerRef, beast, from, null, false));
    }

    private static Vector3d positionOf(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                       @Nonnull Ref<EntityStore> ref) {
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        // A missing transform falls back to a zero vector, so the success particle spawns at the
        // origin instead of throwing.
        return transform == null ? new Vector3d() : transform.getPosition();
    }

}
